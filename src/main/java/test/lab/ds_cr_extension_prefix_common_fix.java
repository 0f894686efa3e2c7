/*
 * One-off maintenance program that removes the extension-element-prefixes attribute from XSLT
 * stylesheets stored in dsprop_table rows whose propname is DSWorkflow_Transform_ or
 * FormStateSaved. main takes the home directory, opens a file log under its logs folder and calls
 * doProcess. doProcess opens a JDBC connection and passes it to
 * fix_dsprop_table_contentrule_extension_prefix, which reads each matching row, rewrites its text
 * through RemoveElementPrefix and prettyString, and writes it back. The static logger is set only
 * in main, and the instance methods call it without a null check.
 */
package test.lab;

import com.xerox.docushare.db.jdbc.DatabaseJDBC;
import com.xerox.docushare.util.JDOMUtil;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;
import org.jdom.xpath.XPath;

// Remove xslt attribute extension-element-prefixes from stored workflow transforms and saved form states.
public class ds_cr_extension_prefix_common_fix {
	static String sLogFileName = "cr_extension_prefix_common_fix.log";
	/**
	 * Built in main from dsHome; if the FileHandler cannot be created there, the program stops
	 * before touching the database.
	 */
	static String sLogFileFullPath = "";
	static Logger logger = null;
	static String dsHome="";
	
	public static void main(String[] argv) {
		if (argv!=null && argv.length>=1){
			dsHome = argv[0];
		}
		else{
			System.out.println("Please provide the full path of DocuShare Home directory as 1st arguments and try again!");
			System.exit(-1);
		}
		
		// Either form yields the same path, e.g. "/opt/ds/" and "/opt/ds" both give
		// "/opt/ds/logs/cr_extension_prefix_common_fix.log" on a system using "/" as separator.
		if (dsHome.endsWith(File.separator)){
			sLogFileFullPath = dsHome +"logs"+File.separator+sLogFileName;
		}
		else{
			sLogFileFullPath = dsHome + File.separator + "logs" + File.separator+sLogFileName;
		}
		System.out.println("Program start to update database to fix " + 
		"extension_prefix_common content rule data.\nThe log file stored at " + sLogFileFullPath);
			
		logger = Logger.getLogger("MyLog");
	 

		FileHandler fh;

		try {
		    // This block configure the logger with handler and formatter  
		    fh = new FileHandler(sLogFileFullPath);
			logger.addHandler(fh);
		    SimpleFormatter formatter = new SimpleFormatter();  
		    fh.setFormatter(formatter);  
		    logger.info("Program start to update database to fix " + 
				"extension_prefix_common content rule data.\nThe log file stored at " + sLogFileFullPath);

		} catch (SecurityException e) {  
			logger.warning("Create log file " + sLogFileFullPath + " failed with SecurityException. Program exit without update database!");   
			System.out.println("Create log file " + sLogFileFullPath + " failed with SecurityException. Program exit without update database!");
			e.printStackTrace();
			// Exits before any connection is opened, so no row is changed.
			System.exit(0);
		} catch (IOException e) {  
			logger.warning("Create log file " + sLogFileFullPath + " failed with IOException. Program exit without update database!");   
			System.out.println("Create log file " + sLogFileFullPath + " failed with IOException. Program exit without update database!");
			e.printStackTrace();
			System.exit(0);
		} 
		ds_cr_extension_prefix_common_fix myTest = new ds_cr_extension_prefix_common_fix();
		myTest.doProcess();
		System.exit(0);

	}

	public void doProcess() {

			Connection theConn=null;
			
			try {
				DatabaseJDBC db = new DatabaseJDBC(true);
				db.startDrivers();
				theConn =db.getRealConnection();				
			}
			catch (Exception e){
				// A failed connection is logged and the method returns, after which main still
				// exits with status 0.
				logger.warning("createDBConnection from Database get exception: " + e.getMessage() + ". Program exit without update database!");
				System.out.println("createDBConnection from Database get exception: " + e.getMessage() + ". Program exit without update database!");
				e.printStackTrace();
				return;
			}
			
			try {
				fix_dsprop_table_contentrule_extension_prefix(theConn);
			} catch (Exception e) {	
				logger.info("doProcess met exception:" + e.getMessage());
				e.printStackTrace();
			} finally {
				// The connection is closed whether the fix method returned normally or threw.
				if (theConn != null) {
					try {
						theConn.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
			}
	}

	public void fix_dsprop_table_contentrule_extension_prefix(Connection theConn)  {
		logger.info("====== start process dsprop_table table =======");
		PreparedStatement ps = null;
		try {
			// A null or closed connection is only logged; no query runs.
			if (theConn != null && !theConn.isClosed()) {
				

				String queryString = "SELECT handle_id, textval, propname FROM dsprop_table where propname='DSWorkflow_Transform_' or propname='FormStateSaved'";
 
				ps = theConn.prepareStatement(queryString);
				ResultSet rs = ps.executeQuery();
				int count = 0;

				long lHandle_id=0;
				String sTextval="";
				String sPropname="";

				// Each row has its own try block, so a failure on one row is printed and the loop
				// moves on to the next.
				while (rs.next()) {
					try	{

						lHandle_id = rs.getLong(1);
						sTextval = rs.getString(2);
						sPropname = rs.getString(3);

						// Every selected row is reported this way; rows are not checked for the
						// attribute before rewriting.
						logger.info("abnormal value data detected for handle_id "+ lHandle_id+" sPropname="+sPropname+". Now,fix it.");
						logger.info("sTextval===\n"+sTextval+"\n===========\n");
						String sNewTextval = RemoveElementPrefix(sTextval,sPropname);

						// The row is located by the same handle_id and propname that were read. If
						// no row matches, the exception below goes to the per-row catch, which
						// skips both the commit and the count.
						String updateSql = "UPDATE dsprop_table SET textval=? WHERE handle_id=? AND propname=?";					 
						PreparedStatement preparedstatement = theConn.prepareStatement(updateSql);

						preparedstatement.setString(1, sNewTextval);
						preparedstatement.setLong(2, lHandle_id);
						preparedstatement.setString(3, sPropname);
 
						int iUpdateResult = preparedstatement.executeUpdate();
						if (iUpdateResult <= 0) {
							logger.info("update dsprop_table table failed with result "+iUpdateResult);
							throw new Exception("record does not exist. handle_id="+lHandle_id+" sPropname="+sPropname);
						}

						// With auto-commit on, each update is already committed. With it off, each
						// row is committed on its own, so rows fixed before a later failure stay
						// changed.
						if (theConn != null && !theConn.getAutoCommit()) {
							theConn.commit();
						}
 
						if (preparedstatement != null) {
							try {
								preparedstatement.close();
							} catch (Exception e) {
								// ignore				
							}
						}

						count++;

					} catch (Exception e) {						
						e.printStackTrace();
					} 
				}


				// A count of zero also results when every row failed, not only when no rows
				// matched.
				if (count==0){
					logger.info("No abnormal data detected.");
				}
				else{
					logger.info("fixed " + count + " records");
				}
			} else {
				logger.info("There is problem here, database connection is null or closed!");
			}
		} catch (SQLException e1) {
			
			logger.info("fix dsprop_table met exception:" + e1.getMessage());
			e1.printStackTrace();

		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}	
	}

	/**
	 * Returns the input text unchanged if parsing or serializing throws, so that row is written
	 * back as it was.
	 */
	static String RemoveElementPrefix(String xmlStr, String sPropname){

		try {
			Document document = JDOMUtil.jdomParse(xmlStr);
			Element stylesheetElement = null;

			// Workflow transforms hold the stylesheet as their root element. The propname match
			// here ignores case, while the FormStateSaved match below is exact.
			if (sPropname.equalsIgnoreCase("DSWorkflow_Transform_")){
				stylesheetElement = document.getRootElement();
			}
			else if (sPropname.equals("FormStateSaved")) {
				// local-name() matches the elements whatever their namespace prefix. The path is
				// actionScript, then transform, then stylesheet, found at any depth.
				XPath nsPath = XPath.newInstance("//*[local-name() = 'actionScript']/*[local-name() = 'transform']/*[local-name() = 'stylesheet']");
				stylesheetElement = JDOMUtil.selectElement(document.getRootElement(), nsPath);
			}

			// For any other propname, or when the path finds nothing, the document is serialized
			// again without changes.
			if(stylesheetElement!=null){
				// JDOM's removeAttribute(String) removes only an attribute with this name in no
				// namespace.
				stylesheetElement.removeAttribute("extension-element-prefixes");
			}

			return prettyString(document);
		} catch (IOException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return xmlStr;
	}
	
	/**
	 * The result comes from JDOM's XMLOutputter with its default format. It is also printed to
	 * standard output for each processed row.
	 */
	public final static String prettyString(Document xml) throws Exception {
		Transformer tf = TransformerFactory.newInstance().newTransformer();
		tf.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		tf.setOutputProperty(OutputKeys.INDENT, "yes");
		XMLOutputter outputter = new XMLOutputter();
		String sOut=outputter.outputString(xml);
		System.out.println(sOut);
		
		return sOut;
	}
	
}
