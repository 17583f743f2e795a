/*
 * Tests the e-mail settings service through its `index`, `save` and `testMail` actions against a
 * GreenMail SMTP server. It also reads the stored settings through a freshly built object
 * container to check what persists across a restart. `saveSettings` is shared with the message
 * tests, which call it to point sending at a given port. The tests assert that the password is
 * never returned, and that a blank test-form password falls back to the stored one. They also
 * check that empty fields save as null or fall back to defaults.
 */
package itx.erp.webmail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetup;

import itx.erp.TestServer;
import itx.erp.webmail.conf.EmailSettings;

import jakarta.mail.internet.MimeMessage;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import belnorix.container.ObjectContainer;

/** E-mail settings (index, save, testMail) against a local SMTP server. */
public class EmailSettingsControllerTest {

    @RegisterExtension
    static GreenMailExtension smtp = new GreenMailExtension(new ServerSetup(0, "localhost", ServerSetup.PROTOCOL_SMTP));

    static final String PATH = "/service/emailSettings";

    /** Saves the settings through the screen, pointing at the given local SMTP port. */
    static void saveSettings(TestServer.Client c, int port, String password) throws Exception {
        // A mutable copy is needed so that the optional password can be added; `smtpTls` "0" turns
        // TLS off for the local server.
        Map<String, Object> body = new HashMap<>(Map.of("a", "save", "fromName", "Kantoor", "fromEmail", "kantoor@localhost",
                "smtpHost", "localhost", "smtpPort", String.valueOf(port), "smtpTls", "0", "smtpUsername", ""));
        if (password != null) {
            body.put("smtpPassword", password);
        }
        JsonNode r = c.post(PATH, body);
        assertEquals(200, c.lastStatus, r.toString());
        assertTrue(r.path("success").asBoolean());
    }

    @Test
    void settingsAreSavedReadBackWithoutPasswordAndTestMailDelivers() throws Exception {
        TestServer.Client c = TestServer.admin();
        int port = smtp.getSmtp().getPort();
        saveSettings(c, port, "geheim-wachtwoord");

        JsonNode r = c.get(PATH, Map.of("a", "index"));
        assertEquals(200, c.lastStatus, r.toString());
        JsonNode s = r.path("emailSettings");
        assertEquals("Kantoor", s.path("fromName").asText());
        assertEquals("localhost", s.path("smtpHost").asText());
        assertEquals(port, s.path("smtpPort").asInt());
        assertFalse(s.path("smtpTls").asBoolean());
        // The stored password must appear neither as a field nor anywhere in the response text.
        assertFalse(s.has("smtpPassword"));
        assertFalse(r.toString().contains("geheim-wachtwoord"));

        r = c.post(PATH, Map.of("a", "testMail", "emailAddress", "ontvanger@localhost", "fromName", "Kantoor", "fromEmail", "kantoor@example.com",
                "smtpHost", "localhost", "smtpPort", String.valueOf(port), "smtpTls", "0", "smtpUsername", ""));
        assertEquals(200, c.lastStatus, r.toString());
        assertTrue(smtp.waitForIncomingEmail(5000, 1));
        MimeMessage m = smtp.getReceivedMessages()[0];
        assertEquals("Test mail", m.getSubject());
        assertEquals("ontvanger@localhost", m.getAllRecipients()[0].toString());
        assertEquals("Kantoor <kantoor@example.com>", m.getFrom()[0].toString());

        // a blank password in the test form takes the stored one of the same host and user
        smtp.setUser("kantoor", "pw-smtp");
        // Stores a user and password on the same host and port, so that the following
        // blank-password test can take them; the response is not checked.
        c.post(PATH, Map.of("a", "save", "smtpHost", "localhost", "smtpPort", String.valueOf(port), "smtpUsername", "kantoor",
                "smtpPassword", "pw-smtp"));
        r = c.post(PATH, Map.of("a", "testMail", "emailAddress", "ontvanger@localhost", "smtpHost", "localhost",
                "smtpPort", String.valueOf(port), "smtpUsername", "kantoor", "smtpPassword", ""));
        assertEquals(200, c.lastStatus, r.toString());
        // The count of two includes the earlier test mail, so this waits for exactly one new
        // delivery.
        assertTrue(smtp.waitForIncomingEmail(5000, 2));
    }

    /** A fresh container from beans.xml, as at the next start, over the same data dir. */
    static EmailSettings settingsAfterRestart() throws Exception {
        // The settings are parsed again from `beans.xml` into a new container, so `emailSettings`
        // reflects what was persisted, not the running instance.
        ObjectContainer fresh = new itx.erp.ErpObjectContainer();
        try (InputStream is = EmailSettingsControllerTest.class.getResourceAsStream("/itx/erp/base/conf/beans.xml")) {
            fresh.parseXml(is);
        }
        // The cast assumes the `emailSettings` bean is an `EmailSettings`.
        return (EmailSettings) fresh.getBean("emailSettings");
    }

    @Test
    void savedSettingsSurviveARestartOfTheContainer() throws Exception {
        TestServer.Client c = TestServer.admin();
        int port = smtp.getSmtp().getPort();
        JsonNode r = c.post(PATH, Map.of("a", "save", "fromName", "Na herstart", "smtpHost", "localhost",
                "smtpPort", String.valueOf(port), "smtpTls", "1", "smtpPassword", "pw1"));
        assertEquals(200, c.lastStatus, r.toString());

        EmailSettings s = settingsAfterRestart();
        assertEquals("Na herstart", s.getFromName());
        assertEquals("localhost", s.getSmtpHost());
        assertEquals(port, s.getSmtpPort());
        assertTrue(s.getSmtpTls());
        assertEquals("pw1", s.getSmtpPassword());
    }

    @Test
    void emptyFieldsAreSavedAndReadBackAfterARestart() throws Exception {
        TestServer.Client c = TestServer.admin();
        // Empty strings for host and port, with no from fields sent at all.
        JsonNode r = c.post(PATH, Map.of("a", "save", "smtpHost", "", "smtpPort", ""));
        assertEquals(200, c.lastStatus, r.toString());

        r = c.get(PATH, Map.of("a", "index"));
        assertEquals(200, c.lastStatus, r.toString());
        // An empty port reads back as JSON null, while `fromName` and `fromEmail`, not sent in
        // this save, read back as `Toolbox` and `info@localhost`.
        assertTrue(r.path("emailSettings").path("smtpPort").isNull());
        assertEquals("Toolbox", r.path("emailSettings").path("fromName").asText());
        assertEquals("info@localhost", r.path("emailSettings").path("fromEmail").asText());

        EmailSettings s = settingsAfterRestart();
        assertNull(s.getSmtpPort());
        // After a restart the port is still null and TLS reads as false.
        assertFalse(s.getSmtpTls());
        assertEquals("info@localhost", s.getFromEmail());
    }
}
