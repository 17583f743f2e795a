/*
 * Drives the file and activity-log endpoints through an admin TestServer client. The first test
 * follows one upload through its whole life: stored on disk as "<id>-<name>", found by search,
 * edited through saveSettings, downloaded, opened through the stub opener, then deleted from both
 * disk and search. The second test checks that uploads and edits leave activity entries with old
 * and new values, that the log pages 15 at a time, and how a customer id in an activity is shown.
 * Names carry System.nanoTime() so that searches only match this run's data.
 */
package itx.erp.base;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import itx.erp.ErpObjectContainer;
import itx.erp.TestServer;
import itx.erp.base.model.Activity;
import itx.erp.base.service.ActivityService;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Activity log, files. openFile uses stubs/bin/xdg-open, which must come first on PATH. */
public class FilesActivityTest {

    /**
     * Every files action goes to this one path, and the "a" parameter picks the action.
     */
    static final String FILES = "/service/files";

    /**
     * Posts a multipart save with the bytes as the "file" part, fails the test unless success is
     * true (the whole reply is the failure message), and returns the "file" node with dbFileId and
     * size. ref_description is "desc " + name, which the activity test later reads back as the
     * first logged new value.
     */
    static JsonNode upload(TestServer.Client c, String name, byte[] data) throws Exception {
        JsonNode r = c.multipart(FILES, Map.of("a", "save", "ref_description", "desc " + name, "note", "n"), "file", name, data);
        assertTrue(r.path("success").asBoolean(), r.toString());
        return r.path("file");
    }

    @Test
    void filesAreUploadedSearchedEditedDownloadedOpenedAndDeleted() throws Exception {
        TestServer.Client c = TestServer.admin();
        String name = "doc" + System.nanoTime() + ".txt";
        byte[] data = ("inhoud van " + name).getBytes(StandardCharsets.UTF_8);
        JsonNode f = upload(c, name, data);
        int id = f.path("dbFileId").asInt();
        // The stored name joins the id and the upload name with a dash, so the id must be taken
        // from the reply before this path can be built.
        Path onDisk = TestServer.dataDir().resolve("files").resolve(id + "-" + name);
        assertArrayEquals(data, Files.readAllBytes(onDisk));
        assertEquals(data.length, f.path("size").asInt());

        // The query is the unique upload name, so exactly one row is expected.
        JsonNode s = c.get(FILES, Map.of("a", "search", "q", name));
        assertEquals(1, s.path("rowCount").asInt());
        assertEquals(id, s.path("files").path(0).path("dbFileId").asInt());

        assertTrue(c.post(FILES, Map.of("a", "saveSettings", "dbFileId", id, "refDescription", "nieuw", "note", "x"))
                .path("success").asBoolean());
        assertEquals("nieuw", c.get(FILES, Map.of("a", "view", "dbFileId", id)).path("file").path("refDescription").asText());

        // getRaw keeps the body as bytes, so the download can be compared byte for byte with what
        // was uploaded.
        HttpResponse<byte[]> d = c.getRaw(FILES, Map.of("a", "downloadFile", "dbFileId", id));
        assertArrayEquals(data, d.body());
        assertEquals("attachment; filename=\"" + id + "-" + name + "\"", d.headers().firstValue("Content-Disposition").get());

        // The desktopMode property is not set yet, so the server refuses and returns error true
        // with this message instead of opening the file.
        JsonNode o = c.get(FILES, Map.of("a", "openFile", "dbFileId", id));
        assertTrue(o.path("error").asBoolean());
        assertEquals("Not in desktop mode", o.path("message").asText());
        // The stub opener records the paths it is called with in this log, and XDG_OPEN_LOG can
        // move it.
        Path log = Path.of(System.getenv().getOrDefault("XDG_OPEN_LOG", "/tmp/xdg-open.log"));
        // The property is set only around the one call and cleared in finally, so later requests
        // and tests run in non-desktop mode again.
        System.setProperty("jtoolbox.desktopMode", "1");
        try {
            assertTrue(c.get(FILES, Map.of("a", "openFile", "dbFileId", id)).path("success").asBoolean());
        } finally {
            System.clearProperty("jtoolbox.desktopMode");
        }
        String opened = onDisk.toString();
        // Polls the log up to 50 times, 100 ms apart (about 5 seconds), because the opener may
        // write its log after the reply has come back.
        for (int i = 0; i < 50 && !(Files.exists(log) && Files.readString(log).contains(opened)); i++) {
            Thread.sleep(100);
        }
        assertTrue(Files.readString(log).contains(opened), "opener not called with " + opened);

        // The delete has to remove both the file on disk and the search hit.
        assertTrue(c.get(FILES, Map.of("a", "delete", "dbFileId", id)).path("success").asBoolean());
        assertFalse(Files.exists(onDisk));
        assertEquals(0, c.get(FILES, Map.of("a", "search", "q", name)).path("rowCount").asInt());
    }

    @Test
    void activityLogIsSearchedWithFiltersAndPagingAndViewedWithValues() throws Exception {
        TestServer.Client c = TestServer.admin();
        String name = "act" + System.nanoTime() + ".txt";
        int id = upload(c, name, new byte[] { 1, 2, 3 }).path("dbFileId").asInt();
        // This refDescription change is what produces the second entry, "file-update", on top of
        // the "file-new" entry from the upload.
        c.post(FILES, Map.of("a", "saveSettings", "dbFileId", id, "refDescription", "anders"));

        // The unique name, refObject DbFile and the file id together narrow the log to this file's
        // two entries, newest first.
        JsonNode r = c.get("/service/activity", Map.of("shortDescription", name, "refObject", "DbFile", "refId", id));
        assertEquals(2, r.path("rowCount").asInt(), r.toString());
        JsonNode newest = r.path("acts").path(0);
        assertEquals("file-update", newest.path("code").asText());
        assertEquals("file-new", r.path("acts").path(1).path("code").asText());
        JsonNode created = c.get("/service/activity", Map.of("a", "view", "activityId", r.path("acts").path(1).path("activityId").asInt()))
                .path("activity").path("values").path(0);
        assertEquals("desc " + name, created.path("newValue").asText());

        JsonNode v = c.get("/service/activity", Map.of("a", "view", "activityId", newest.path("activityId").asInt()));
        JsonNode val = v.path("activity").path("values").path(0);
        assertEquals("refDescription", val.path("refField").asText());
        assertEquals("desc " + name, val.path("oldValue").asText());
        assertEquals("anders", val.path("newValue").asText());

        // paging: 15 a page, newest first
        int total = c.get("/service/activity", Map.of()).path("rowCount").asInt();
        // Tops the log up to at least 16 entries so that page 1 is not empty. With 5 entries the
        // loop uploads 11 files. With 16 or more it uploads none.
        for (int i = total; i < 16; i++) {
            upload(c, "p" + i + name, new byte[] { 1 });
        }
        total = c.get("/service/activity", Map.of()).path("rowCount").asInt();
        // Page 0 holds 15 rows and page 1 starts at offset 15 with the rest, at most 15. For
        // example, 20 entries leave 5 rows on page 1.
        assertEquals(15, c.get("/service/activity", Map.of("pageNo", 0)).path("acts").size());
        JsonNode p1 = c.get("/service/activity", Map.of("pageNo", 1));
        assertEquals(15, p1.path("start").asInt());
        assertEquals(Math.min(15, total - 15), p1.path("acts").size());

        // a customer id change is shown with the customer's name, or customer-<id> when none is found
        Integer customerId = 987654;
        Activity a = new Activity();
        a.setShortDescription("klant gewijzigd " + name);
        // Old value null and new value the id. The view lists this as value 0 and adds a derived
        // customerName as value 1. No customer has this id, so the name falls back to
        // "customer-987654".
        a.addValue("customerId", null, customerId);
        ((ActivityService) ErpObjectContainer.getInstance().getBean("activityService")).saveActivity(a);
        v = c.get("/service/activity", Map.of("a", "view", "activityId", a.getActivityId()));
        JsonNode cn = v.path("activity").path("values").path(1);
        assertEquals("customerName", cn.path("refField").asText());
        assertEquals("customer-" + customerId, cn.path("newValue").asText());
    }
}
