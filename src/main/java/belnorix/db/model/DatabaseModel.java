package belnorix.db.model;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import belnorix.app.DbAppConfig;

/**
 * The tables of one module: "schema" is the classpath path of a plain SQL file whose statements
 * ("create table if not exists ...") are separated by ";".
 */
public class DatabaseModel {

	protected String schema;

	public String getSchema() {
		return schema;
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}

	/**
	 * The statements of the schema file, read from the classpath or else from src/main/resources.
	 */
	public List<String> getStatements() throws IOException {
		if (schema == null) {
			return new ArrayList<>();
		}
		InputStream is = DbAppConfig.getResourceAsInput(schema);
		if (is == null) {
			File f = new File("src/main/resources" + (schema.startsWith("/") ? "" : "/") + schema);
			if (!f.isFile()) {
				throw new IOException("Schema not found: " + schema);
			}
			is = new FileInputStream(f);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = is) {
			in.transferTo(out);
		}
		return split(out.toString(StandardCharsets.UTF_8));
	}

	/**
	 * Splits at ";" outside quotes and "--" comments; blank statements are left out.
	 */
	protected static List<String> split(String sql) {
		List<String> statements = new ArrayList<>();
		StringBuilder cur = new StringBuilder();
		char quote = 0;
		for (int i = 0; i < sql.length(); i++) {
			char c = sql.charAt(i);
			if (quote != 0) {
				if (c == quote) {
					quote = 0;
				}
			} else if (c == '\'' || c == '"') {
				quote = c;
			} else if (c == '-' && i + 1 < sql.length() && sql.charAt(i + 1) == '-') {
				int end = sql.indexOf('\n', i);
				i = end < 0 ? sql.length() : end;
				cur.append('\n');
				continue;
			} else if (c == ';') {
				add(statements, cur);
				continue;
			}
			cur.append(c);
		}
		add(statements, cur);
		return statements;
	}

	private static void add(List<String> statements, StringBuilder cur) {
		String s = cur.toString().trim();
		if (!s.isEmpty()) {
			statements.add(s);
		}
		cur.setLength(0);
	}
}
