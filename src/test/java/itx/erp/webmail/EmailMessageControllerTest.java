/*
 * Drives the webmail message service end to end, with a GreenMail SMTP server as the receiving
 * side. The `data` helper builds the JSON form, and `load` reads a message back. One test saves a
 * draft with a file, downloads and deletes that file, then saves again with `sendMail` and checks
 * the MIME message that arrives. The other test points SMTP at a port nothing listens on and
 * checks that the failed send keeps the draft. Both tests first store SMTP settings through
 * `EmailSettingsControllerTest.saveSettings`.
 */
package itx.erp.webmail;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetup;

import itx.erp.TestServer;

import jakarta.mail.BodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** Composing, loading, attachments and sending of e-mail messages. */
public class EmailMessageControllerTest {

    /**
     * Port 0 lets GreenMail bind a free port, which the tests read back through
     * `smtp.getSmtp().getPort()`.
     */
    @RegisterExtension
    static GreenMailExtension smtp = new GreenMailExtension(new ServerSetup(0, "localhost", ServerSetup.PROTOCOL_SMTP));

    static final String PATH = "/service/emailMessage";

    /** The message as the form sends it; its body makes the part larger than 1000 bytes. */
    static String data(String subject) throws Exception {
        // Of the three recipients, the one with an empty e-mail is expected to be dropped, so a
        // load shows two `tos`; the blank name of the second one is kept as is.
        return TestServer.JSON.writeValueAsString(Map.of("subject", subject, "textContent", "<p>Beste klant Müller, " + subject + " € 2,10</p>"
                + "<p>Met vriendelijke groet.</p>".repeat(40),
                "tos", List.of(Map.of("type", "to", "name", "Anna Jansen", "email", "anna@localhost"),
                        Map.of("type", "to", "name", "", "email", "bob@localhost"),
                        Map.of("type", "to", "name", "Leeg", "email", ""))));
    }

    static JsonNode load(TestServer.Client c, int id) throws Exception {
        // Returns only the `emailMessage` node, so callers check fields without the wrapper, after
        // the status is asserted to be 200.
        JsonNode r = c.get(PATH, Map.of("a", "load", "emailMessageId", id));
        assertEquals(200, c.lastStatus, r.toString());
        return r.path("emailMessage");
    }

    @Test
    void messageIsSavedLoadedItsFileDownloadedAndDeletedAndSent() throws Exception {
        TestServer.Client c = TestServer.admin();
        // A null password means no `smtpPassword` field is sent, and GreenMail here needs no
        // login.
        EmailSettingsControllerTest.saveSettings(c, smtp.getSmtp().getPort(), null);
        byte[] file = "a".repeat(3000).getBytes(StandardCharsets.UTF_8);

        // Without `emailMessageId` the save creates a new message, whose id is returned and reused
        // by every later call.
        JsonNode r = c.multipart(PATH, Map.of("a", "save", "data", data("Offerte 17")), "file", "offerte.txt", file);
        assertEquals(200, c.lastStatus, r.toString());
        int id = r.path("emailMessageId").asInt();

        JsonNode m = load(c, id);
        assertEquals("Offerte 17", m.path("subject").asText());
        assertEquals("draft", m.path("status").asText());
        assertEquals(2, m.path("tos").size());
        assertEquals("Anna Jansen", m.path("tos").get(0).path("toName").asText());
        assertEquals("bob@localhost", m.path("tos").get(1).path("toEmail").asText());
        assertEquals(1, m.path("files").size());
        assertEquals("offerte.txt", m.path("files").get(0).path("filename").asText());

        int fileId = m.path("files").get(0).path("emailFileId").asInt();
        assertArrayEquals(file, c.getRaw(PATH, Map.of("a", "downloadFile", "id", fileId)).body());
        assertEquals(200, c.lastStatus);

        assertTrue(c.get(PATH, Map.of("a", "deleteFile", "fileId", fileId)).path("result").asBoolean());
        assertEquals(0, load(c, id).path("files").size());
        // A plain save without `sendMail` must not send anything.
        assertEquals(0, smtp.getReceivedMessages().length);

        byte[] pdf = "%PDF-bijlage".getBytes(StandardCharsets.UTF_8);
        // Passing the existing id updates that message, with a new subject and attachment, rather
        // than creating another one.
        r = c.multipart(PATH, Map.of("a", "save", "emailMessageId", String.valueOf(id), "data", data("Offerte 18"),
                "sendMail", "1"), "file", "bijlage.pdf", pdf);
        assertEquals(200, c.lastStatus, r.toString());
        assertEquals(id, r.path("emailMessageId").asInt());
        assertEquals("sent", load(c, id).path("status").asText());

        // GreenMail counts one received message per recipient, so two recipients give two.
        assertTrue(smtp.waitForIncomingEmail(5000, 2));
        MimeMessage mail = smtp.getReceivedMessages()[0];
        assertEquals("Offerte 18", mail.getSubject());
        assertEquals(2, mail.getAllRecipients().length);
        assertTrue(mail.getAllRecipients()[0].toString().contains("Anna Jansen"));
        // parsed from the raw parts: the app's javax.mail handlers share the classpath with jakarta.mail
        MimeMultipart mp = new MimeMultipart(new ByteArrayDataSource(mail.getRawInputStream(), mail.getContentType()));
        // Part 0 is the HTML body and part 1 the only attachment; the file deleted earlier is not
        // sent.
        assertEquals(2, mp.getCount());
        assertTrue(new String(mp.getBodyPart(0).getInputStream().readAllBytes(), StandardCharsets.UTF_8)
                .contains("Beste klant Müller, Offerte 18 € 2,10"));
        BodyPart attachment = mp.getBodyPart(1);
        assertEquals("bijlage.pdf", attachment.getFileName());
        assertArrayEquals(pdf, attachment.getInputStream().readAllBytes());
    }

    @Test
    void failedSendLeavesTheDraft() throws Exception {
        TestServer.Client c = TestServer.admin();
        int closedPort;
        // Binding port 0 and closing the socket yields a port that most likely has no listener, so
        // the SMTP connection fails.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        EmailSettingsControllerTest.saveSettings(c, closedPort, null);

        // Null file arguments send the multipart form without a file part.
        JsonNode r = c.multipart(PATH, Map.of("a", "save", "data", data("Niet verzonden")), null, null, null);
        int id = r.path("emailMessageId").asInt();
        r = c.multipart(PATH, Map.of("a", "save", "emailMessageId", String.valueOf(id), "data", data("Niet verzonden"),
                "sendMail", "1"), null, null, null);
        // The send failure comes back as HTTP 500 with `success` false, yet the load below shows
        // the draft's subject and recipients saved.
        assertEquals(500, c.lastStatus, r.toString());
        assertFalse(r.path("success").asBoolean());

        JsonNode m = load(c, id);
        assertEquals("draft", m.path("status").asText());
        assertEquals("Niet verzonden", m.path("subject").asText());
        assertEquals(2, m.path("tos").size());
        assertEquals(0, smtp.getReceivedMessages().length);
    }
}
