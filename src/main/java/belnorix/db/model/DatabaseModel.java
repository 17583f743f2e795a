/*
 * Turns one schema resource into a list of SQL statements for SqlConnection.initModel, reading it
 * through DbAppConfig.getResourceAsInput on every call to getStatements.
 */
package belnorix.db.model;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import belnorix.app.DbAppConfig;
import belnorix.util.StringUtil;

/**
 * The tables of one module: "schema" is the classpath path of a plain SQL file whose statements
 * ("create table if not exists ...") are separated by ";".
 */
public class DatabaseModel {

	protected String schema;

	public void setSchema(String schema) {
		this.schema = schema;
	}

	/**
	 * The statements of the schema file; blank statements are left out.
	 */
	public List<String> getStatements() throws IOException {
		List<String> statements = new ArrayList<>();
		// With no schema set, the model has no statements.
		if (schema == null) {
			return statements;
		}
		InputStream is = DbAppConfig.getResourceAsInput(schema);
		if (is == null) {
			throw new IOException("Schema not found: " + schema);
		}
		String sql;
		try (InputStream in = is) {
			sql = StringUtil.inputStream2String(in);
		}
		// Every ; ends a statement, including one inside quotes, so schema statements must not
		// contain it.
		for (String s : sql.split(";")) {
			if (!s.trim().isEmpty()) {
				statements.add(s.trim());
			}
		}
		return statements;
	}
}
