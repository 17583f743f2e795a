package belnorix.service;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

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
		List<T> list = new ArrayList<>();
		try (ResultSet rs = connection.queryResultSet(sql, params)) {
			while (rs.next()) {
				T o;
				try {
					o = cls.getDeclaredConstructor().newInstance();
				} catch (ReflectiveOperationException e) {
					throw new JTBException("Cannot create " + cls.getName(), e);
				}
				o.setBaseStringMap(SqlConnection.resultSet2StringMap(rs));
				list.add(o);
				if (first) {
					break;
				}
			}
		}
		return list;
	}
}
