/*
 * Opens the JDBC connection from a file path set beforehand, so setPath must come before connect.
 */
package belnorix.db.sqlite;

import java.sql.DriverManager;
import java.sql.SQLException;

import belnorix.db.common.SqlConnection;

/**
 * A SqlConnection to a SQLite database file (xerial sqlite-jdbc); the file is made when missing.
 */
public class SqlLiteConnection extends SqlConnection {

	protected String path;

	public void setPath(String path) {
		this.path = path;
	}

	@Override
	public void connect() throws SQLException {
		if (path == null) {
			throw new SQLException("No database path set");
		}
		connection = DriverManager.getConnection("jdbc:sqlite:" + path);
		// A fresh connection may reach another database file, so cached columns are dropped.
		clearTableCache();
	}
}
