package itx.erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import itx.erp.ErpObjectContainer;
import itx.erp.TestServer;
import itx.erp.base.model.User;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import belnorix.db.common.SqlConnection;
import belnorix.util.CryptUtil;

/** Log in / log off / 401, users, groups; and the rules they rest on. */
public class AuthUsersGroupsTest {

    static final String USERS = "/service/users";
    static final String GROUPS = "/service/groups";

    static int saveGroup(TestServer.Client c, String name) throws Exception {
        JsonNode r = c.post(GROUPS, Map.of("a", "save", "userGroupId", "", "group_name", name));
        assertTrue(r.path("success").asBoolean(), r.toString());
        return r.path("group").path("userGroupId").asInt();
    }

    static int saveUser(TestServer.Client c, String name, List<String> groupIds) throws Exception {
        JsonNode r = c.post(USERS, Map.of("a", "save", "username", name, "password", "pw-" + name, "userType", "user",
                "activated", "1", "email", name + "@example.org", "firstname", "Fien", "lastname", "Tester", "group_id", groupIds));
        assertTrue(r.path("success").asBoolean(), r.toString());
        return r.path("user").path("userId").asInt();
    }

    @Test
    void loginLogoffAnd401WhenNotLoggedIn() throws Exception {
        TestServer.start();
        TestServer.Client anon = new TestServer.Client();
        JsonNode r = anon.get(USERS, Map.of("a", "index"));
        assertEquals(401, anon.lastStatus);
        assertTrue(r.path("authenticationError").asBoolean());

        r = anon.post("/service/auth", Map.of("a", "auth", "username", "admin", "password", "wrong"));
        assertFalse(r.path("success").asBoolean());
        assertEquals("Ongeldige gebruikersnaam/wachtwoord", r.path("message").asText());

        TestServer.Client c = TestServer.admin();
        c.get(USERS, Map.of("a", "index"));
        assertEquals(200, c.lastStatus);
        assertTrue(c.get("/service/auth", Map.of("a", "logoff")).path("success").asBoolean());
        c.get(USERS, Map.of("a", "index"));
        assertEquals(401, c.lastStatus);
    }

    @Test
    void usersAreSavedListedViewedAndDeleted() throws Exception {
        TestServer.Client c = TestServer.admin();
        String name = "user" + System.nanoTime();
        int gid = saveGroup(c, "grp-" + name);
        int uid = saveUser(c, name, List.of(String.valueOf(gid)));

        assertTrue(c.get(USERS, Map.of("a", "index")).path("objects").toString().contains("\"" + name + "\""));
        assertTrue(c.get(USERS, Map.of("a", "groups")).toString().contains("grp-" + name));
        JsonNode v = c.get(USERS, Map.of("a", "view", "userId", uid));
        assertEquals(name + "@example.org", v.path("user").path("email").asText());
        assertEquals(gid, v.path("user").path("userGroupIds").path(0).asInt());

        JsonNode sel = c.get(USERS, Map.of("a", "listUserGroups", "q", name));
        assertTrue(sel.path("headers").has("name"));
        assertTrue(sel.path("records").toString().contains("\"user-" + uid + "\""));

        JsonNode dup = c.post(USERS, Map.of("a", "save", "username", name + " ", "group_id", List.of()));
        assertTrue(dup.path("errors").has("username"), dup.toString());

        // the new user logs in with its password, not with the stored hash; a password stored
        // before hashing, in clear text or as SHA-256, still logs in
        TestServer.login(name, "pw-" + name);
        SqlConnection db = ErpObjectContainer.getInstance().getSqlConnection();
        String stored = db.queryValue("select password from base__user where user_id = ?", String.class, uid);
        assertFalse(new TestServer.Client().post("/service/auth", Map.of("a", "auth", "username", name, "password", stored))
                .path("success").asBoolean());
        for (String old : new String[] { "pw-" + name, CryptUtil.sha256("pw-" + name) }) {
            db.query("update base__user set password = ? where user_id = ?", old, uid);
            TestServer.login(name, "pw-" + name);
        }
        // the same password is hashed with a salt of its own each time
        User u1 = new User(), u2 = new User();
        u1.setPasswordHashed("pw-" + name);
        u2.setPasswordHashed("pw-" + name);
        assertNotEquals(u1.getPassword(), u2.getPassword());

        assertTrue(c.get(USERS, Map.of("a", "delete", "userId", uid)).path("success").asBoolean());
        JsonNode gone = c.get(USERS, Map.of("a", "view", "userId", uid));
        assertEquals(500, c.lastStatus);
        assertEquals("User not found", gone.path("message").asText());
        assertEquals("Unable to delete admin", c.get(USERS, Map.of("a", "delete", "userId", 1)).path("message").asText());
    }

    @Test
    void groupsAreSavedViewedWithMembersAndSorted() throws Exception {
        TestServer.Client c = TestServer.admin();
        String name = "grp" + System.nanoTime();
        int g1 = saveGroup(c, name + "-a");
        int g2 = saveGroup(c, name + "-b");
        int uid = saveUser(c, "member" + name, List.of(String.valueOf(g1)));

        JsonNode v = c.get(GROUPS, Map.of("a", "view", "groupId", g1));
        assertEquals(name + "-a", v.path("userGroup").path("groupName").asText());
        assertEquals(uid, v.path("users").path(0).path("userId").asInt());

        JsonNode dup = c.post(GROUPS, Map.of("a", "save", "group_name", name + "-a "));
        assertTrue(dup.path("errors").has("group_name"), dup.toString());

        assertTrue(c.post(GROUPS, Map.of("a", "updateSort", "ids", g2 + "," + g1)).path("success").asBoolean());
        String list = c.get(GROUPS, Map.of("a", "index")).path("objects").toString();
        assertTrue(list.indexOf(name + "-b") < list.indexOf(name + "-a"), list);
    }

    @Test
    void nonAdminIsRefusedOnUsersGroupsAndLicenceButMayListUserGroups() throws Exception {
        TestServer.Client admin = TestServer.admin();
        String name = "plain" + System.nanoTime();
        saveUser(admin, name, List.of());
        TestServer.Client c = TestServer.login(name, "pw-" + name);
        for (String[] call : new String[][] { { USERS, "index" }, { GROUPS, "index" }, { "/service/license", "settings" },
                { "/service/license", "checkLicenseCode" }, { "/service/activity", "index" } }) {
            JsonNode r = c.get(call[0], Map.of("a", call[1]));
            assertEquals(500, c.lastStatus, call[0]);
            assertEquals("Only admin allowed", r.path("message").asText());
        }
        c.get(USERS, Map.of("a", "listUserGroups"));
        assertEquals(200, c.lastStatus);
    }

    @Test
    void anExpiredSessionIsRefused() throws Exception {
        TestServer.Client admin = TestServer.admin();
        String name = "exp" + System.nanoTime();
        int uid = saveUser(admin, name, List.of());
        TestServer.Client c = TestServer.login(name, "pw-" + name);
        c.get(USERS, Map.of("a", "listUserGroups"));
        assertEquals(200, c.lastStatus);
        // 13 hours later: past the 12 hour expiry of a session without "remember me"
        ErpObjectContainer.getInstance().getSqlConnection()
                .query("update base__web_session set timestamp = timestamp - 46800 where user_id = ?", uid);
        c.get(USERS, Map.of("a", "listUserGroups"));
        assertEquals(401, c.lastStatus);
    }
}
