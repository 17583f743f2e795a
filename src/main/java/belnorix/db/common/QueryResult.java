/*
 * Turns a result set into one page of model objects plus the full row count. fill walks every row
 * and counts them all, but builds objects only inside the window [start, start + pageSize). It
 * then closes the result set. The page settings can be set beforehand or passed in opts.
 */
package belnorix.db.common;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import belnorix.model.BaseStringMapObject;

/**
 * One page of model objects from a result set, with the total number of rows.
 */
public class QueryResult<T extends BaseStringMapObject> {

	protected List<T> objects = new ArrayList<>();
	protected Integer start;
	protected Integer pageSize;
	protected Integer rowCount;

	public void fill(Class<T> cls, ResultSet rs) throws SQLException {
		fill(cls, rs, null);
	}

	/**
	 * Counts every row into rowCount and keeps the objects of the rows from start, at most
	 * pageSize of them; opts ("start", "pageSize") override the values set before. Without them
	 * every row is kept. The result set is closed.
	 */
	public void fill(Class<T> cls, ResultSet rs, Map<String, Object> opts) throws SQLException {
		if (opts != null) {
			if (opts.get("start") != null) {
				// Values in opts must be Integers; the cast fails on any other type.
				start = (Integer) opts.get("start");
			}
			if (opts.get("pageSize") != null) {
				pageSize = (Integer) opts.get("pageSize");
			}
		}
		// A null or negative start begins at the first row. For example, start 20 and pageSize 10
		// keep rows 20 to 29 (zero-based) and still count every row.
		int first = start != null ? Math.max(start, 0) : 0;
		int count = 0;
		try {
			while (rs.next()) {
				if (count >= first && (pageSize == null || count < first + pageSize)) {
					T o = newObject(cls);
					o.setBaseStringMap(SqlConnection.resultSet2StringMap(rs));
					objects.add(o);
				}
				count++;
			}
		} finally {
			// Closed even when building an object fails.
			rs.close();
		}
		rowCount = count;
	}

	protected T newObject(Class<T> cls) {
		try {
			// Needs an accessible no-arg constructor; a failure becomes an unchecked
			// IllegalStateException.
			return cls.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create " + cls.getName(), e);
		}
	}

	public List<T> getObjects() {
		return objects;
	}

	public Integer getStart() {
		return start;
	}

	public void setStart(Integer start) {
		this.start = start;
	}

	public Integer getPageSize() {
		return pageSize;
	}

	public void setPageSize(Integer pageSize) {
		this.pageSize = pageSize;
	}

	public Integer getRowCount() {
		return rowCount;
	}

	public void setRowCount(Integer rowCount) {
		this.rowCount = rowCount;
	}
}
