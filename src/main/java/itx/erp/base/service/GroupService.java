/*
 * Stores and reads user groups in base__user_group through a SqlLiteConnection that must be set
 * with setConnection before any call. Every read orders groups by sort, then id. searchGroups can
 * filter on an exact group_name, which UserGroupValidator uses for its duplicate check, and
 * updateSort sets one group's position.
 */
package itx.erp.base.service;

import itx.erp.base.model.UserGroup;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import belnorix.db.common.QueryBuilder;
import belnorix.db.common.QueryResult;
import belnorix.db.sqlite.SqlLiteConnection;
import belnorix.model.BaseStringMap;
import belnorix.util.MapUtil;

public class GroupService {
	/**
	 * No constructor sets this, so every method fails until setConnection has been called.
	 */
	protected SqlLiteConnection connection;
	
	public SqlLiteConnection getConnection() {
		return connection;
	}
	
	public void setConnection(SqlLiteConnection connection) {
		this.connection = connection;
	}
		
	/**
	 * @param ug
	 * @throws IOException 
	 * @throws SQLException 
	 */
	public void saveGroup(UserGroup ug) throws IOException, SQLException {
		connection.save("base__user_group", "user_group_id", ug);
	}
	
	/**
	 * @return
	 * @throws SQLException 
	 */
	public List<UserGroup> readAll() throws SQLException {
		// Reads every column and wraps each row map in a UserGroup, keeping the sort and id order
		// of the query.
		List<BaseStringMap> list = connection.queryList("select * from base__user_group order by sort, user_group_id");
		List<UserGroup> groups = new ArrayList<>();
		for (BaseStringMap bsm : list) {
			UserGroup ug = new UserGroup();
			ug.setBaseStringMap(bsm);
			groups.add(ug);
		}
		return groups;
	}
	
	/**
	 * @param userGroupId
	 * @return
	 * @throws SQLException 
	 */
	public UserGroup readGroup(Integer userGroupId) throws SQLException {
		// Selects a fixed column set without sort, so the returned group carries no sort value,
		// unlike those from searchGroups.
		QueryBuilder b = new QueryBuilder(connection);
		b.setTable("base__user_group");
		b.addSelectField("user_group_id");
		b.addSelectField("group_name");
		b.addSelectField("edited");
		b.addSelectField("created");
		b.addWhere("user_group_id = ?", userGroupId);
		b.setRawOrderBy("sort asc, user_group_id asc");
		ResultSet rs = b.queryResultSet();
		// No matching row gives null; the result set is closed on both the empty path and the
		// found path.
		if (!rs.next()) {
			rs.close();
			return null;
		}
		// Converts the current row while the cursor is still on it, before the set is closed.
		BaseStringMap bsm = SqlLiteConnection.resultSet2StringMap(rs);
		rs.close();
		UserGroup ug = new UserGroup();
		ug.setBaseStringMap(bsm);
		return ug;
	}
	
	/**
	 * @param opts
	 * @return
	 * @throws SQLException 
	 */
	public QueryResult<UserGroup> searchGroups(Map<String, Object> opts) throws SQLException {
		QueryBuilder b = new QueryBuilder(connection);
		b.setTable("base__user_group");
		b.addSelectField("user_group_id");
		b.addSelectField("group_name");
		b.addSelectField("sort");
		b.addSelectField("edited");
		b.addSelectField("created");
		// An exact match rather than LIKE, so the validator finds only identical names.
		if (MapUtil.hasProperty(opts, "group_name")) {
			b.addWhere("group_name = ?", opts.get("group_name").toString());
		}
		b.setRawOrderBy("sort asc, user_group_id asc");
		ResultSet rs = b.queryResultSet();
		QueryResult<UserGroup> t = new QueryResult<>();
		t.fill(UserGroup.class, rs, opts);
		return t;
	}	
	
	/**
	 * Update group sort index.
	 * @param userGroupId
	 * @param sort
	 * @throws SQLException 
	 */
	public void updateSort(Integer userGroupId, Integer sort) throws SQLException {		
		// Stores the value as given and renumbers no other group, so groups with equal sort values
		// fall back to ordering by id.
		connection.query("update base__user_group set sort = ? where user_group_id = ?", sort, userGroupId);
	}
}
