/*
 * Tests a command-line program that removes an extension-element-prefixes attribute from stored
 * XML. Each test runs it in a separate JVM against an H2 database in a temporary folder, then
 * checks the exit code, the captured console output and the stored rows. setUp builds the table
 * from stubs/dsprop_table.sql and inserts three rows; it must run first because it sets dbUrl,
 * which sql and run both use. One test calls RemoveElementPrefix directly.
 */
package test.lab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ds_cr_extension_prefix_common_fixTest {
	static final String XSL = "<xsl:stylesheet xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" version=\"1.0\" extension-element-prefixes=\"ext\"><xsl:template match=\"/\" /></xsl:stylesheet>";
	/**
	 * This is the exact attribute text in XSL, with its leading space, so XSL.replace(PREFIXES,
	 * "") gives the stylesheet the program is expected to write.
	 */
	static final String PREFIXES = " extension-element-prefixes=\"ext\"";
	static final String XML_DECLARATION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n";
	/**
	 * The form carries its own prefixes attribute with the value "keep", which PREFIXES does not
	 * match, so the expected value for row 2 keeps it and loses only the nested stylesheet's
	 * attribute.
	 */
	static final String FORM = "<form extension-element-prefixes=\"keep\"><actionScript><transform>" + XSL + "</transform></actionScript></form>";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	String dbUrl;
	String output;

	@Before
	public void setUp() throws Exception {
		// A file URL under the temporary root gives each test a fresh database that the child
		// process can also open.
		dbUrl = "jdbc:h2:" + tmp.getRoot() + "/ds";
		sql(new String(Files.readAllBytes(Paths.get("stubs/dsprop_table.sql")), "UTF-8"));
		// Only the 'DSWorkflow_Transform_' and 'FormStateSaved' rows should change; row 3 with the
		// same XSL is the control.
		sql("INSERT INTO dsprop_table VALUES (1, 'DSWorkflow_Transform_', '" + XSL + "'), (2, 'FormStateSaved', '" + FORM + "'), (3, 'Other', '" + XSL + "')");
	}

	/**
	 * Returns the first column of the first row for a query, or null for an update; every call
	 * opens and closes its own connection.
	 */
	String sql(String statement) throws Exception {
		try (Connection conn = DriverManager.getConnection(dbUrl); Statement st = conn.createStatement()) {
			if (!st.execute(statement)) {
				return null;
			}
			ResultSet rs = st.getResultSet();
			rs.next();
			return rs.getString(1);
		}
	}

	String textval(int handle_id) throws Exception {
		return sql("SELECT textval FROM dsprop_table WHERE handle_id=" + handle_id);
	}

	int run(String url, String... args) throws Exception {
		// The child uses this JRE and classpath, and gets the driver and URL as system properties
		// that the DatabaseJDBC stub reads.
		List<String> command = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), "-Dds.db.driver=org.h2.Driver", "-Dds.db.url=" + url, "test.lab.ds_cr_extension_prefix_common_fix"));
		command.addAll(Arrays.asList(args));
		File out = tmp.newFile();
		// Stderr is merged into the file, and waitFor blocks until the child exits.
		int exit = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out).start().waitFor();
		output = new String(Files.readAllBytes(out.toPath()), "UTF-8");
		return exit;
	}

	@Test
	public void fixesWorkflowTransformsAndSavedFormStatesOnly() throws Exception {
		File home = tmp.newFolder("home");
		new File(home, "logs").mkdir();
		assertEquals(0, run(dbUrl, home.getPath()));
		assertEquals(XML_DECLARATION + XSL.replace(PREFIXES, "") + "\r\n", textval(1));
		assertEquals(XML_DECLARATION + FORM.replace(PREFIXES, "") + "\r\n", textval(2));
		assertEquals(XSL, textval(3));
		String log = new String(Files.readAllBytes(new File(home, "logs/cr_extension_prefix_common_fix.log").toPath()), "UTF-8");
		assertTrue(log, log.trim().endsWith("fixed 2 records"));
	}

	@Test
	public void asksForTheHomeWithoutAnArgument() throws Exception {
		assertEquals(255, run(dbUrl));
		assertTrue(output, output.contains("Please provide the full path of DocuShare Home directory"));
	}

	@Test
	public void leavesTheDatabaseWhenTheLogFileCannotBeMade() throws Exception {
		// The home has no logs folder, so the log file cannot be made; the exit code is still 0
		// and row 1 is unchanged.
		assertEquals(0, run(dbUrl, tmp.newFolder("home").getPath()));
		assertTrue(output, output.contains("failed with IOException. Program exit without update database!"));
		assertEquals(XSL, textval(1));
	}

	@Test
	public void stopsWhenTheDatabaseCannotBeOpened() throws Exception {
		File home = tmp.newFolder("home");
		new File(home, "logs").mkdir();
		// No driver accepts "jdbc:none", so the connection fails, yet the exit code is still 0.
		assertEquals(0, run("jdbc:none", home.getPath()));
		assertTrue(output, output.contains("createDBConnection from Database get exception"));
		assertFalse(output, output.contains("start process dsprop_table"));
	}

	@Test
	public void keepsXmlThatDoesNotParse() {
		// "<form>" is never closed, so parsing fails and the input comes back unchanged.
		assertEquals("<form>", ds_cr_extension_prefix_common_fix.RemoveElementPrefix("<form>", "FormStateSaved"));
	}
}
