package belnorix.db.common;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import belnorix.db.model.DatabaseModel;
import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;
import belnorix.util.DateUtil;
import belnorix.util.NumberUtil;

/**
 * JDBC access for the services: every value is bound as a statement parameter. Dates are bound as
 * text "yyyy-MM-dd HH:mm:ss", booleans as 1/0. Rows come back as BaseStringMaps of text values.
 * Subclasses open the JDBC connection.
 */
public abstract class SqlConnection {

	/**
	 * Set by the subclass's connect(); every other method uses it, so connect must run first.
	 */
	protected Connection connection;

	/** Lower-case column name -> declared type, by table; only tables that have columns. */
	protected Map<String, Map<String, String>> tableColumns = new HashMap<>();

	/** Lower-case name of the primary key column, by table. */
	protected Map<String, String> tablePrimaryKeys = new HashMap<>();

	public abstract void connect() throws SQLException;

	/**
	 * The current row as a map of text values by column label; NULL stays a null value.
	 */
	public static BaseStringMap resultSet2StringMap(ResultSet rs) throws SQLException {
		BaseStringMap bsm = new BaseStringMap();
		ResultSetMetaData md = rs.getMetaData();
		// Column labels are used, so a select alias becomes the key; every value is read with
		// getString, so numbers arrive as text.
		for (int i = 1; i <= md.getColumnCount(); i++) {
			bsm.setProperty(md.getColumnLabel(i), rs.getString(i));
		}
		return bsm;
	}

	// ------------------------------------------------------------------ plain queries

	/**
	 * Runs one statement of any kind (DDL, insert, update, delete).
	 */
	public synchronized void query(String sql, Object... params) throws SQLException {
		try (PreparedStatement ps = prepare(sql, false, params)) {
			ps.execute();
		}
		// Only statements that start with create, alter or drop after trimming clear the column
		// cache, so the next record call reads the changed table again; " CREATE TABLE t (...)"
		// qualifies, for example.
		String s = sql.trim().toLowerCase();
		if (s.startsWith("create") || s.startsWith("alter") || s.startsWith("drop")) {
			clearTableCache();
		}
	}

	/**
	 * Open result set; closing it also closes its statement.
	 */
	public synchronized ResultSet queryResultSet(String sql, Object... params) throws SQLException {
		PreparedStatement ps = prepare(sql, false, params);
		try {
			ResultSet rs = ps.executeQuery();
			ps.closeOnCompletion();
			return rs;
		} catch (SQLException e) {
			// On failure no result set reaches the caller, so the statement is closed here.
			ps.close();
			throw e;
		}
	}

	/**
	 * First column of the first row as Integer, String or Date; null when there is no row or the
	 * value is NULL or does not convert.
	 */
	@SuppressWarnings("unchecked")
	public synchronized <T> T queryValue(String sql, Class<T> cls, Object... params) throws SQLException {
		try (PreparedStatement ps = prepare(sql, false, params); ResultSet rs = ps.executeQuery()) {
			if (!rs.next()) {
				return null;
			}
			// No row or NULL gives null before cls is checked, so an unsupported type throws only
			// when a value exists.
			Object v = rs.getObject(1);
			if (v == null) {
				return null;
			}
			if (cls == String.class) {
				return (T) rs.getString(1);
			}
			if (cls == Integer.class) {
				// Numeric values are truncated by intValue, so 3.7 gives 3; text goes through
				// NumberUtil.tryParseInt.
				return (T) (v instanceof Number ? Integer.valueOf(((Number) v).intValue()) : NumberUtil.tryParseInt(v.toString()));
			}
			if (cls == Date.class) {
				return (T) DateUtil.string2date(rs.getString(1));
			}
			throw new SQLException("Unsupported value type: " + cls.getName());
		}
	}

	public Integer queryInteger(String sql, Object... params) throws SQLException {
		return queryValue(sql, Integer.class, params);
	}

	/**
	 * First row, or null when there is none.
	 */
	public synchronized BaseStringMap queryBsm(String sql, Object... params) throws SQLException {
		try (PreparedStatement ps = prepare(sql, false, params); ResultSet rs = ps.executeQuery()) {
			return rs.next() ? resultSet2StringMap(rs) : null;
		}
	}

	public synchronized List<BaseStringMap> queryBsmList(String sql, Object... params) throws SQLException {
		List<BaseStringMap> list = new ArrayList<>();
		try (PreparedStatement ps = prepare(sql, false, params); ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				list.add(resultSet2StringMap(rs));
			}
		}
		return list;
	}

	public List<BaseStringMap> queryList(String sql, Object... params) throws SQLException {
		return queryBsmList(sql, params);
	}

	/**
	 * Rows by the value of keyField, in query order; a later row with the same key replaces an
	 * earlier one.
	 */
	public Map<String, BaseStringMap> queryMap(String keyField, String sql, Object... params) throws SQLException {
		Map<String, BaseStringMap> map = new LinkedHashMap<>();
		for (BaseStringMap bsm : queryBsmList(sql, params)) {
			// A LinkedHashMap keeps query order; a repeated key replaces the row but keeps the
			// first one's position, so keys 1, 2, 1 give the order 1, 2 with the last row for 1.
			map.put(bsm.getProperty(keyField), bsm);
		}
		return map;
	}

	/**
	 * Runs an insert statement and returns the id of the new row.
	 */
	public synchronized Integer insertQuery(String sql, Object... params) throws SQLException {
		try (PreparedStatement ps = prepare(sql, true, params)) {
			ps.executeUpdate();
			// Relies on the RETURN_GENERATED_KEYS statement prepared above.
			return generatedId(ps);
		}
	}

	// ------------------------------------------------------------------ records

	/**
	 * Inserts the keys of bsm that are columns of the table; returns the id of the new row.
	 */
	public synchronized Integer insertRecord(String table, BaseStringMap bsm) throws SQLException {
		// No field is skipped, so a primary key value in bsm is inserted as given.
		return insert(table, bsm, null);
	}

	/**
	 * Updates the rows matching the given where clause with the keys of bsm that are columns of
	 * the table.
	 */
	public synchronized void updateRecord(String table, String where, BaseStringMap bsm) throws SQLException {
		// The where text is used as written, with no values of its own, and no field is skipped.
		update(table, where, new ArrayList<>(), bsm, null);
	}

	public Integer save(String table, String pkField, BaseStringMapObject o) throws SQLException {
		return save(table, pkField, o.getBaseStringMap());
	}

	/**
	 * Inserts when pkField is empty, else updates the row with that id. Only keys that are columns
	 * of the table are written; "created" is set on insert and "edited" on every save where the
	 * table has them. The id of a new row is put back into the map. Returns the id.
	 */
	public synchronized Integer save(String table, String pkField, BaseStringMap bsm) throws SQLException {
		String id = bsm.getProperty(pkField);
		// A blank id means a new row; pkField is left out of the insert so the database assigns
		// it.
		if (id == null || id.trim().isEmpty()) {
			Integer newId = insertNew(table, bsm, pkField);
			// Written back so the caller's map holds the new id for later saves.
			bsm.setProperty(pkField, newId);
			return newId;
		}
		// Set before update so the new time is among the written columns.
		if (columns(table).containsKey("edited")) {
			bsm.setProperty("edited", now());
		}
		List<Object> whereParams = new ArrayList<>();
		whereParams.add(id.trim());
		Set<String> skip = new LinkedHashSet<>();
		// Skip entries are lower-case because update compares lower-cased keys; the key itself is
		// not rewritten, and created keeps its insert time.
		skip.add(pkField.toLowerCase());
		skip.add("created");
		update(table, pkField + " = ?", whereParams, bsm, skip);
		return bsm.getPropertyInt(pkField);
	}

	/**
	 * Saves the children of one parent: each gets fkField = fkValue and its list position as
	 * "sort" (when the table has that column); rows of that parent not in the list are deleted.
	 */
	public synchronized void saveOTM(String table, String fkField, Object fkValue,
			List<? extends BaseStringMapObject> list) throws SQLException {
		// The table's own primary key, so rows are matched by it rather than by a field named by
		// the caller.
		String pk = primaryKey(table);
		boolean hasSort = columns(table).containsKey("sort");
		List<Object> keep = new ArrayList<>();
		// fkValue goes first to match the ? of fkField in the delete below; each saved id follows,
		// in the order of the not in marks.
		keep.add(fkValue);
		StringBuilder in = new StringBuilder();
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				BaseStringMap bsm = list.get(i).getBaseStringMap();
				bsm.setProperty(fkField, fkValue);
				if (hasSort) {
					bsm.setProperty("sort", i);
				}
				// save writes fkField and sort into the caller's maps, inserts or updates each row
				// and returns its id.
				keep.add(save(table, pk, bsm));
				in.append(in.length() > 0 ? ", ?" : "?");
			}
		}
		// Two children saved as ids 5 and 7 give delete from t where fk = ? and id not in (?, ?)
		// with values [fk, 5, 7]; an empty or null list deletes every row of that parent.
		String sql = "delete from " + table + " where " + fkField + " = ?";
		if (in.length() > 0) {
			sql += " and " + pk + " not in (" + in + ")";
		}
		query(sql, keep.toArray());
	}

	/**
	 * Makes the link rows of one parent exactly one row per distinct item: an item is a
	 * BaseStringMapObject carrying otherField, or the id itself. Items without an id are skipped.
	 */
	public synchronized void saveMTM(String linkTable, String fkField, Object fkValue, String otherField,
			List<?> list) throws SQLException {
		// All links of the parent are removed first, so the list replaces them rather than adding
		// to them.
		query("delete from " + linkTable + " where " + fkField + " = ?", fkValue);
		if (list == null) {
			return;
		}
		Set<String> done = new LinkedHashSet<>();
		for (Object item : list) {
			Object other = item;
			if (item instanceof BaseStringMapObject) {
				other = ((BaseStringMapObject) item).getBaseStringMap().getProperty(otherField);
			}
			// Ids are compared trimmed: a list of "3", an object carrying " 3" and "4" inserts
			// links for 3 and 4 only.
			if (other == null || other.toString().trim().isEmpty() || !done.add(other.toString().trim())) {
				continue;
			}
			BaseStringMap link = new BaseStringMap();
			link.setProperty(fkField, fkValue);
			link.setProperty(otherField, other.toString().trim());
			// No field is skipped; created and edited are set if the link table has them.
			insertNew(linkTable, link, null);
		}
	}

	/**
	 * Runs the statements of a database model (its schema), e.g. the "create table if not
	 * exists" statements of a module.
	 */
	public synchronized void initModel(DatabaseModel dm) throws SQLException, IOException {
		// One Statement runs every schema statement in order, and the first failure stops the
		// rest.
		try (Statement st = connection.createStatement()) {
			for (String sql : dm.getStatements()) {
				st.execute(sql);
			}
		} finally {
			// Cleared even on failure, since statements run before it may already have changed
			// tables.
			clearTableCache();
		}
	}

	// ------------------------------------------------------------------ helpers

	/**
	 * Inserts a new row, setting "created" and "edited" where the table has them.
	 */
	protected Integer insertNew(String table, BaseStringMap bsm, String skipField) throws SQLException {
		Map<String, String> columns = columns(table);
		// One time string for both columns, so created equals edited on a new row.
		String now = now();
		if (columns.containsKey("created")) {
			bsm.setProperty("created", now);
		}
		if (columns.containsKey("edited")) {
			bsm.setProperty("edited", now);
		}
		return insert(table, bsm, skipField);
	}

	protected static String now() {
		return DateUtil.datetime2string(new Date());
	}

	protected Integer insert(String table, BaseStringMap bsm, String skipField) throws SQLException {
		Map<String, String> columns = columns(table);
		StringBuilder names = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		List<Object> params = new ArrayList<>();
		for (Map.Entry<String, String> e : bsm.getMap().entrySet()) {
			// Keys match columns case-insensitively, but the SQL names the column by the key's own
			// spelling; skipField is compared the same way.
			String col = e.getKey().toLowerCase();
			if (!columns.containsKey(col) || (skipField != null && col.equals(skipField.toLowerCase()))) {
				continue;
			}
			// Names, marks and params grow together, so the nth name, ? and value line up in map
			// order.
			names.append(names.length() > 0 ? ", " : "").append(e.getKey());
			marks.append(marks.length() > 0 ? ", ?" : "?");
			params.add(columnValue(columns.get(col), e.getValue()));
		}
		// With no matching key the row gets only column defaults.
		String sql = names.length() == 0 ? "insert into " + table + " default values"
				: "insert into " + table + " (" + names + ") values (" + marks + ")";
		try (PreparedStatement ps = prepare(sql, true, params.toArray())) {
			ps.executeUpdate();
			return generatedId(ps);
		}
	}

	protected void update(String table, String where, List<Object> whereParams, BaseStringMap bsm, Set<String> skip)
			throws SQLException {
		Map<String, String> columns = columns(table);
		StringBuilder sets = new StringBuilder();
		List<Object> params = new ArrayList<>();
		for (Map.Entry<String, String> e : bsm.getMap().entrySet()) {
			String col = e.getKey().toLowerCase();
			if (!columns.containsKey(col) || (skip != null && skip.contains(col))) {
				continue;
			}
			sets.append(sets.length() > 0 ? ", " : "").append(e.getKey()).append(" = ?");
			params.add(columnValue(columns.get(col), e.getValue()));
		}
		// Nothing to set means no statement runs at all, even when the where clause would match
		// rows.
		if (sets.length() == 0) {
			return;
		}
		// The where placeholders come after the set ones in the SQL, so their values go last.
		params.addAll(whereParams);
		try (PreparedStatement ps = prepare("update " + table + " set " + sets + " where " + where, false,
				params.toArray())) {
			ps.executeUpdate();
		}
	}

	/**
	 * An empty text is stored as NULL in a numeric column (integer, real, ...), as is.
	 */
	protected Object columnValue(String declaredType, String value) {
		// Whitespace-only counts as empty. "" becomes null for INTEGER, BIGINT, REAL or DECIMAL,
		// but stays "" for TEXT and for a column with no declared type. A null value passes
		// through unchanged.
		if (value != null && value.trim().isEmpty()) {
			String t = declaredType == null ? "" : declaredType.toLowerCase();
			if (t.contains("int") || t.contains("real") || t.contains("num") || t.contains("floa")
					|| t.contains("doub") || t.contains("dec")) {
				return null;
			}
		}
		return value;
	}

	/**
	 * Columns of a table (lower-case name -> declared type), looked up once per table.
	 */
	protected Map<String, String> columns(String table) throws SQLException {
		Map<String, String> cols = tableColumns.get(table);
		if (cols != null) {
			return cols;
		}
		cols = new HashMap<>();
		String pk = null;
		try (PreparedStatement ps = connection.prepareStatement("select name, type, pk from pragma_table_info(?)")) {
			ps.setString(1, table);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					String name = rs.getString(1).toLowerCase();
					cols.put(name, rs.getString(2));
					if (rs.getInt(3) == 1) {
						pk = name;
					}
				}
			}
		}
		// An unknown table yields no rows; nothing is cached, so the table is found once it is
		// created.
		if (cols.isEmpty()) {
			throw new SQLException("No such table: " + table);
		}
		// Cached under the table name as given, so differently spelled names are looked up
		// separately.
		tableColumns.put(table, cols);
		if (pk != null) {
			tablePrimaryKeys.put(table, pk);
		}
		return cols;
	}

	protected String primaryKey(String table) throws SQLException {
		// Called for its side effect of filling tablePrimaryKeys.
		columns(table);
		String pk = tablePrimaryKeys.get(table);
		if (pk == null) {
			throw new SQLException("Table " + table + " has no primary key column");
		}
		return pk;
	}

	protected synchronized void clearTableCache() {
		tableColumns.clear();
		tablePrimaryKeys.clear();
	}

	protected PreparedStatement prepare(String sql, boolean generatedKeys, Object... params) throws SQLException {
		PreparedStatement ps = generatedKeys ? connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)
				: connection.prepareStatement(sql);
		try {
			// Values are bound in array order to the first, second and later ?; a null array binds
			// nothing.
			if (params != null) {
				for (int i = 0; i < params.length; i++) {
					bind(ps, i + 1, params[i]);
				}
			}
		} catch (SQLException e) {
			// Closed here because a failed bind leaves the caller no statement to close.
			ps.close();
			throw e;
		}
		return ps;
	}

	protected void bind(PreparedStatement ps, int index, Object v) throws SQLException {
		if (v == null) {
			ps.setObject(index, null);
		} else if (v instanceof Integer) {
			ps.setInt(index, (Integer) v);
		} else if (v instanceof Long) {
			ps.setLong(index, (Long) v);
		} else if (v instanceof Double) {
			ps.setDouble(index, (Double) v);
		} else if (v instanceof Boolean) {
			ps.setInt(index, ((Boolean) v) ? 1 : 0);
		} else if (v instanceof Date) {
			ps.setString(index, DateUtil.datetime2string((Date) v));
		} else if (v instanceof Collection || v instanceof Object[]) {
			// One ? takes one value, so a list for in (...) must be spread into one ? per item, as
			// saveOTM does.
			throw new SQLException("A list cannot be bound to one parameter (" + index + ")");
		} else {
			// Any other type is bound as its toString text.
			ps.setString(index, v.toString());
		}
	}

	protected Integer generatedId(PreparedStatement ps) throws SQLException {
		try (ResultSet rs = ps.getGeneratedKeys()) {
			// The first column of the first generated-key row, or null when there is none.
			return rs.next() ? rs.getInt(1) : null;
		}
	}
}
