package itx.erp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;

import org.junit.jupiter.api.Test;

import itx.erp.helper.ErpConfig;

/** The started program has its data dir, writes settings.ini when missing, and has data.db with every module's tables and default rows. */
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
        // settings.ini as the program writes it when there is none (the test server writes its own first)
        Path ini = dir.resolve("settings.ini");
        String own = Files.readString(ini);
        Files.delete(ini);
        try {
            new ErpConfig();
            assertEquals("[main]\nserverPort=49365\nlocalOnly=1\ndesktopMode=1\nstartBrowser=1\n\n", Files.readString(ini));
        } finally {
            Files.writeString(ini, own);
        }
        assertTrue(Files.isDirectory(dir.resolve("tmp")));
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("data.db"))) {
            for (String t : new String[] { "base__user", "base__setting", "base__web_session", "customer__customer",
                    "contract__contract_task", "sales__slotplan_pricetype", "webmail__email_message" }) {
                assertEquals(t, one(db, "select name from sqlite_master where type='table' and name=?", t));
            }
            assertEquals("admin", one(db, "select user_type from base__user where username='admin'"));
            assertNotEquals("admin123", one(db, "select password from base__user where username='admin'"));
            assertEquals("Standaard", one(db, "select name from contract__contract_type"));
            assertEquals("Standaard", one(db, "select name from sales__slotplan_pricetype"));
        }
        c.get("/service/users", Map.of("a", "index"));
        assertEquals(200, c.lastStatus);
    }
}
