/*
 * Runs a query through the shared connection and turns its result set into model objects with
 * QueryResult. Both public methods go through query, so the connection must be set before either
 * is called.
 */
package belnorix.service;

import java.sql.SQLException;
import java.util.List;

import belnorix.db.common.QueryResult;
import belnorix.db.common.SqlConnection;
import belnorix.exception.JTBException;
import belnorix.model.BaseStringMapObject;

/**
 * Base of the services: holds the connection and maps query rows onto model objects.
 */
public class ServiceBase {

	protected SqlConnection connection;

	public SqlConnection getConnection() {
		return connection;
	}

	public void setConnection(SqlConnection connection) {
		this.connection = connection;
	}

	/**
	 * The first row as an object of the class, or null when there is no row.
	 */
	public <T extends BaseStringMapObject> T queryToObject(Class<T> cls, String sql, Object... params)
			throws SQLException, JTBException {
		List<T> l = query(cls, sql, true, params);
		return l.isEmpty() ? null : l.get(0);
	}

	public <T extends BaseStringMapObject> List<T> queryToList(Class<T> cls, String sql, Object... params)
			throws SQLException, JTBException {
		return query(cls, sql, false, params);
	}

	protected <T extends BaseStringMapObject> List<T> query(Class<T> cls, String sql, boolean first, Object... params)
			throws SQLException, JTBException {
		QueryResult<T> qr = new QueryResult<>();
		if (first) {
			// For a single object the page size is set to 1, and queryToObject then takes the
			// first element, or null when nothing came back.
			qr.setPageSize(1);
		}
		qr.fill(cls, connection.queryResultSet(sql, params));
		return qr.getObjects();
	}
}
