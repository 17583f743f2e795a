/*
 * Checks the web front end: the index page filled from app settings and the session user, raw
 * static files with their content type, 404 replies for unknown paths, the translation script, and
 * the licence endpoints. The company name set for the index check is reset to null in finally, so
 * other tests see the default.
 */
package itx.erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import itx.erp.ErpObjectContainer;
import itx.erp.TestServer;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Index page, static files and 404, translations script, licence. */
public class WebBaseTest {

    /**
     * Decodes a raw response body as UTF-8.
     */
    static String text(HttpResponse<byte[]> r) {
        return new String(r.body(), StandardCharsets.UTF_8);
    }

    @Test
    void indexPageRendersThePassedValuesAndLoadsTheScripts() throws Exception {
        TestServer.Client c = TestServer.admin();
        // The title is built from this setting followed by the fixed application name and version.
        ErpObjectContainer.getInstance().getAppConfig().setSetting("companyName", "Firma BV");
        try {
            HttpResponse<byte[]> r = c.getRaw("/", Map.of());
            String html = text(r);
            assertEquals(200, r.statusCode());
            assertTrue(r.headers().firstValue("Content-Type").orElse("").startsWith("text/html"));
            assertTrue(html.contains("<title>Firma BV - Contractbeheer 1.0</title>"), html);
            // The page embeds server values as JavaScript globals. For the admin session the user
            // id is 1, and desktop mode is 0 because the desktopMode property is not set.
            assertTrue(html.contains("var servicePath = '/service';"));
            assertTrue(html.contains("var desktopMode = 0;"));
            assertTrue(html.contains("var userId = 1;"));
            assertTrue(html.contains("var isAdmin = true;"));
            assertTrue(html.contains("function showAlert(title, message)"));
            assertTrue(html.contains("<script src=\"/service/lang\"></script>"));
            assertTrue(html.contains("<script src=\"/service/license?a=index\"></script>"));
        } finally {
            ErpObjectContainer.getInstance().getAppConfig().setSetting("companyName", (String) null);
        }
        // not logged in: the page still renders, with the login form
        String anon = text(new TestServer.Client().getRaw("/", Map.of()));
        assertTrue(anon.contains("var userId = 0;") && anon.contains("var isAdmin = false;") && anon.contains("id=\"login\""));
    }

    @Test
    void staticFilesAreServedAndUnknownPathsGet404() throws Exception {
        TestServer.Client c = new TestServer.Client();
        // This test never calls TestServer.admin(), so it starts the server itself before the
        // first request.
        TestServer.start();
        HttpResponse<byte[]> r = c.getRaw("/static/index.html", Map.of());
        assertEquals(200, r.statusCode());
        assertEquals("text/html", r.headers().firstValue("Content-Type").orElse(""));
        // Served raw from /static, the template still holds the unreplaced ${servicePath}
        // placeholder, unlike the rendered "/".
        assertTrue(text(r).contains("${servicePath}"));
        assertEquals(404, c.getRaw("/static/missing.css", Map.of()).statusCode());
        // An unknown non-static path still answers with JSON. The default true in asBoolean(true)
        // makes a missing success field fail the check.
        JsonNode nf = c.get("/no/such/page", Map.of());
        assertEquals(404, c.lastStatus);
        assertFalse(nf.path("success").asBoolean(true));
    }

    @Test
    void langScriptDefinesTheTranslationFunction() throws Exception {
        HttpResponse<byte[]> r = TestServer.admin().getRaw("/service/lang", Map.of());
        String js = text(r);
        assertEquals(200, r.statusCode());
        // The script has to start by defining the function _ and then fill the x map with
        // translated keys.
        assertTrue(js.startsWith("function _(t) {"));
        assertTrue(js.contains("x['contract_status.active'] = 'Actief';"));
    }

    @Test
    void licenceScriptSettingsAndCodesRefused() throws Exception {
        TestServer.Client c = TestServer.admin();
        HttpResponse<byte[]> r = c.getRaw("/service/license", Map.of("a", "index"));
        // Only the media type before any ";" is compared, so a charset parameter does not matter.
        assertEquals("application/javascript", r.headers().firstValue("Content-Type").orElse("").split(";")[0]);
        assertTrue(text(r).startsWith("showAlert('License', 'Free usage period: "), text(r));

        // The code is sent with surrounding spaces. The settings read below show it stored trimmed
        // as "ABC-1", and marked not valid.
        JsonNode s = c.post("/service/license", Map.of("a", "saveSettings", "appLicenseCode", " ABC-1 "));
        assertTrue(s.path("success").asBoolean());
        assertFalse(s.path("validLicense").asBoolean(true));
        s = c.get("/service/license", Map.of("a", "settings"));
        assertEquals("ABC-1", s.path("appLicenseCode").asText());
        assertFalse(s.path("licenseValidLicense").asBoolean(true));
        // checkLicenseCode judges a code without storing it: the saved code is still "ABC-1"
        // afterwards.
        s = c.get("/service/license", Map.of("a", "checkLicenseCode", "code", "XYZ"));
        assertEquals("License code is not valid", s.path("licenseMessage").asText());
        assertFalse(s.path("licenseValidLicense").asBoolean(true));
        assertEquals("ABC-1", s.path("appLicenseCode").asText());
    }
}
