/*
 * Collects the pieces of one select in lists and joins them into SQL only when a query runs.
 * baseSql forms the select, from, joins and where parts, and sql adds order, limit and offset.
 * queryCount wraps the base select in a count, and queryResultSet runs the full one through
 * SqlConnection with the values bound in order.
 */
package belnorix.db.common;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds a select on one table with joins, where conditions (each in parentheses, joined with
 * AND), a raw order by, offset and limit; values, offset and limit are bound as parameters.
 */
public class QueryBuilder {

	protected SqlConnection connection;
	protected String table;
	protected List<String> selectFields = new ArrayList<>();
	protected List<String> joins = new ArrayList<>();
	protected List<String> wheres = new ArrayList<>();
	/**
	 * Where values in the order addWhere was called, which must match the order of ? in the
	 * conditions; joins and order by add none.
	 */
	protected List<Object> params = new ArrayList<>();
	protected String rawOrderBy;
	protected Integer offset;
	protected Integer limit;

	public QueryBuilder(SqlConnection connection) {
		this.connection = connection;
	}

	public void setTable(String table) {
		this.table = table;
	}

	public void addSelectField(String field) {
		selectFields.add(field);
	}

	public void addSelectField(String table, String field) {
		selectFields.add(table + "." + field);
	}

	public void addSelectField(String table, String field, String alias) {
		selectFields.add(table + "." + field + " as " + alias);
	}

	public void addJoin(String table, String on, String alias) {
		joins.add(join("join", table, on, alias));
	}

	public void addLeftJoin(String table, String on, String alias) {
		joins.add(join("left join", table, on, alias));
	}

	protected String join(String kind, String table, String on, String alias) {
		return kind + " " + table + (alias != null ? " " + alias : "") + " on (" + on + ")";
	}

	public void addWhere(String condition, Object... params) {
		// Parentheses keep an OR inside one condition. addWhere("a = ?", 1) then addWhere("b = ?
		// or c = ?", 2, 3) gives where (a = ?) and (b = ? or c = ?) with values [1, 2, 3].
		wheres.add("(" + condition + ")");
		// A null array, as from addWhere(c, (Object[]) null), adds no values.
		if (params != null) {
			this.params.addAll(Arrays.asList(params));
		}
	}

	public String getRawOrderBy() {
		return rawOrderBy;
	}

	public void setRawOrderBy(String rawOrderBy) {
		this.rawOrderBy = rawOrderBy;
	}

	public void setOffset(Integer offset) {
		this.offset = offset;
	}

	public void setLimit(Integer limit) {
		this.limit = limit;
	}

	/**
	 * The select without order by, offset and limit.
	 */
	protected String baseSql() {
		StringBuilder sql = new StringBuilder("select ");
		sql.append(selectFields.isEmpty() ? "*" : String.join(", ", selectFields));
		sql.append(" from ").append(table);
		for (String j : joins) {
			sql.append(" ").append(j);
		}
		if (!wheres.isEmpty()) {
			sql.append(" where ").append(String.join(" and ", wheres));
		}
		return sql.toString();
	}

	/**
	 * The full select; limit and offset are added to the given parameters.
	 */
	protected String sql(List<Object> allParams) {
		StringBuilder sql = new StringBuilder(baseSql());
		if (rawOrderBy != null) {
			sql.append(" order by ").append(rawOrderBy);
		}
		// These placeholders follow the where ones, so their values go after params: limit 10 and
		// offset 20 append [10, 20]. An offset alone still needs a limit clause before it, so -1
		// is bound, which SQLite takes as no limit.
		if (limit != null || offset != null) {
			sql.append(" limit ?");
			allParams.add(limit != null ? limit : -1);
			if (offset != null) {
				sql.append(" offset ?");
				allParams.add(offset);
			}
		}
		return sql.toString();
	}

	/**
	 * Number of rows matching the joins and conditions, whatever offset and limit.
	 */
	public Integer queryCount() throws SQLException {
		// Uses baseSql, so order, limit and offset neither change the count nor add placeholders;
		// params alone fill it.
		return connection.queryInteger("select count(*) from (" + baseSql() + ")", params.toArray());
	}

	public ResultSet queryResultSet() throws SQLException {
		// A copy, so running the query again does not pile up limit and offset values in params.
		List<Object> allParams = new ArrayList<>(params);
		String sql = sql(allParams);
		return connection.queryResultSet(sql, allParams.toArray());
	}
}
