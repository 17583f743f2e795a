/*
 * Reads, writes, deletes and searches user records in base__user through the inherited connection,
 * along with group membership rows in base__user_group_link. A full read selects the user row,
 * then loads the linked groups with a second join query, so a returned User carries its groups.
 * Deletion re-reads the stored user and removes dependent rows before the user row. Admin status
 * comes from the stored record or a system property.
 */
package itx.erp.base.service;

import itx.erp.base.model.User;
import itx.erp.base.model.UserGroup;
import itx.erp.exception.ObjectNotFoundException;
import itx.erp.helper.ErpConfig;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import belnorix.db.common.QueryBuilder;
import belnorix.db.common.QueryResult;
import belnorix.db.common.SqlConnection;
import belnorix.exception.InvalidStateException;
import belnorix.exception.JTBException;
import belnorix.model.BaseStringMap;
import belnorix.service.ServiceBase;

public class UserService extends ServiceBase {

    protected ErpConfig appConfig;

    public ErpConfig getAppConfig() {
        return appConfig;
    }

    public void setAppConfig(ErpConfig appConfig) {
        this.appConfig = appConfig;
    }

    /**
     * Saves the user row keyed by user_id first, then hands u.getUserId() and u.getGroup() to
     * saveMTM, which writes the base__user_group_link rows for that user.
     */
    public void saveUser(User u) throws IOException, SQLException {

        connection.save("base__user", "user_id", u);

        connection.saveMTM("base__user_group_link", "user_id", u.getUserId(), "user_group_id", u.getGroup());
    }

    /**
     * Works in two steps: the username is resolved to an id, then readUser(Integer) loads the
     * record and groups. An unknown username returns null without the second query.
     */
    public User readUser(String username) throws SQLException {
        Integer userId = connection.queryValue("select user_id from base__user where username = ?", Integer.class, username);
        if (userId != null) {
            return readUser(userId);
        }
        return null;
    }

    /**
     * Separate from readUser, whose select omits the password column; a null id skips the query.
     */
    public String readPassword(Integer userId) throws SQLException {
        if (userId == null) {
            return null;
        }
        return connection.queryValue("select password from base__user where user_id = ?", String.class, userId);
    }

    public User readUser(Integer userId) throws SQLException {
        QueryBuilder b = new QueryBuilder(connection);
        b.setTable("base__user");
        b.addSelectField("user_id");
        b.addSelectField("username");
        b.addSelectField("user_type");
        b.addSelectField("email");
        b.addSelectField("firstname");
        b.addSelectField("lastname");
        b.addSelectField("activated");

        b.addSelectField("edited");
        b.addSelectField("created");

        b.addWhere("user_id = ?", userId);

        ResultSet rs = b.queryResultSet();
        // When no row matches, the result set is closed and null is returned.
        if (!rs.next()) {
            rs.close();
            return null;
        }
        // The row is copied into a map before rs.close(), after which the result set cannot be
        // read.
        BaseStringMap bsm = SqlConnection.resultSet2StringMap(rs);
        rs.close();
        User u = new User();
        u.setBaseStringMap(bsm);

        List<UserGroup> ugs = readByUser(u.getUserId());
        u.setGroups(ugs);
        return u;
    }

    public List<UserGroup> readByUser(Integer userId) throws SQLException {
        QueryBuilder b = new QueryBuilder(connection);
        b.setTable("base__user_group");
        b.addJoin("base__user_group_link",
                "base__user_group_link.user_group_id = base__user_group.user_group_id", null);
        // Qualified because both joined tables have a user_group_id column, as the join condition
        // shows.
        b.addSelectField("base__user_group", "user_group_id");
        b.addSelectField("group_name");
        b.addSelectField("edited");
        b.addSelectField("created");

        b.addWhere("base__user_group_link.user_id = ?", userId);

        ResultSet rs = b.queryResultSet();

        QueryResult<UserGroup> t = new QueryResult<>();
        t.fill(UserGroup.class, rs);

        return t.getObjects();
    }

    public void deleteUser(User u) throws SQLException, InvalidStateException, ObjectNotFoundException {
        // Only the passed user's id is used. Re-reading makes the admin check run on the stored
        // username, and a missing row raises ObjectNotFoundException.
        u = readUser(u.getUserId());
        if (u == null) {
            throw new ObjectNotFoundException("User not found");
        }
        if ("admin".equals(u.getUsername())) {
            throw new InvalidStateException("Unable to delete admin");
        }
        // Capability and group link rows for the user are removed before the user row itself.
        connection.query("delete from base__capability where user_id = ?", u.getUserId());
        connection.query("delete from base__user_group_link where user_id = ?", u.getUserId());
        connection.query("delete from base__user where user_id = ?", u.getUserId());
    }

    public QueryResult<User> searchUsers(Map<String, Object> opts) throws SQLException {
        QueryBuilder b = new QueryBuilder(connection);
        b.setTable("base__user");
        b.addSelectField("user_id");
        b.addSelectField("username");
        b.addSelectField("email");
        b.addSelectField("firstname");
        b.addSelectField("lastname");
        b.addSelectField("activated");

        b.addSelectField("edited");
        b.addSelectField("created");

        // The only filter is an exact username match; with null opts or no username key the query
        // has no where clause.
        if (opts != null && opts.containsKey("username")) {
            b.addWhere("username = ?", opts.get("username").toString());
        }

        ResultSet rs = b.queryResultSet();

        QueryResult<User> t = new QueryResult<>();
        t.fill(User.class, rs, opts);

        return t;
    }

    public List<User> readByGroup(Integer userGroupId) throws SQLException, JTBException {
        String sql = "select u.* from base__user u join base__user_group_link ugl on (u.user_id = ugl.user_id) where ugl.user_group_id = ? ";

        return queryToList(User.class, sql, userGroupId);
    }

    /**
     * Checks run in order and return true on the first match: the system property
     * jtoolbox.desktopMode equal to "1" (for any id, even null), then a stored user_type or
     * username of "admin", or a user_id of "1". Example: user 1 with type "user" still counts as
     * admin.
     */
    public boolean isAdmin(Integer userId) throws SQLException {
        if ("1".equals(System.getProperty("jtoolbox.desktopMode"))) {
            return true;
        }

        if (userId == null) {
            return false;
        }

        BaseStringMap rec = connection.queryBsm("select * from base__user where user_id = ?", userId);
        if (rec == null) {
            return false;
        }

        if ("admin".equals(rec.getProperty("user_type"))) {
            return true;
        }

        if ("admin".equals(rec.getProperty("username"))) {
            return true;
        }

        if ("1".equals(rec.getProperty("user_id"))) {
            return true;
        }

        return false;
    }

}
