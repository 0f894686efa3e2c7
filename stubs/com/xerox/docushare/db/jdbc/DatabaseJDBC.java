// Stand-in for DocuShare's database class: opens a JDBC connection from the ds.db.* system properties.
package com.xerox.docushare.db.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class DatabaseJDBC {

	public DatabaseJDBC(boolean flag) {
	}

	public void startDrivers() throws ClassNotFoundException {
		Class.forName(System.getProperty("ds.db.driver", "org.postgresql.Driver"));
	}

	public Connection getRealConnection() throws SQLException {
		return DriverManager.getConnection(System.getProperty("ds.db.url"), System.getProperty("ds.db.user"), System.getProperty("ds.db.password"));
	}
}
