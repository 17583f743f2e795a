package itx.erp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Job 1: the started program has its data dir, settings.ini and data.db with every module's tables and default rows. */
public class StartAppTest {

    static String one(Connection db, String sql, String... params) throws Exception {
        try (PreparedStatement st = db.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                st.setString(i + 1, params[i]);
            }
            try (ResultSet rs = st.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    @Test
    void startCreatesDatabaseWithTablesAndDefaultsAndServes() throws Exception {
        TestServer.Client c = TestServer.admin();
        Path dir = TestServer.dataDir();
        assertTrue(Files.readString(dir.resolve("settings.ini")).contains("[main]"));
        assertTrue(Files.isDirectory(dir.resolve("tmp")));
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("data.db"))) {
            for (String t : new String[] { "base__user", "base__setting", "base__web_session", "customer__customer",
                    "contract__contract_task", "sales__slotplan_pricetype", "webmail__email_message" }) {
                assertEquals(t, one(db, "select name from sqlite_master where type='table' and name=?", t));
            }
            assertEquals("admin", one(db, "select user_type from base__user where username='admin'"));
            assertEquals("Standaard", one(db, "select name from contract__contract_type"));
            assertEquals("Standaard", one(db, "select name from sales__slotplan_pricetype"));
        }
        c.get("/service/users", Map.of("a", "index"));
        assertEquals(200, c.lastStatus);
    }
}
