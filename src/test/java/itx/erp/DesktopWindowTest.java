package itx.erp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import itx.erp.gui.BrowserStage;
import itx.erp.helper.ErpConfig;

import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.scene.layout.BorderPane;
import javafx.scene.web.WebView;
import javafx.stage.Window;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import belnorix.setting.IniParser;

/**
 * Desktop mode: the window shows the index page, keeps its size in the settings, and
 * closing it stops the server. Runs a second StartApp on its own port, so the shared test server
 * stays up. Needs a display (Xvfb in CI).
 */
public class DesktopWindowTest {

    /** Runs c on the JavaFX thread; null while the toolkit or the window is not there yet. */
    static <T> T onFx(Callable<T> c) {
        CompletableFuture<T> f = new CompletableFuture<>();
        try {
            Platform.runLater(() -> {
                try {
                    f.complete(c.call());
                } catch (Exception e) {
                    f.complete(null);
                }
            });
            return f.get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            return null;
        }
    }

    static BrowserStage stage() {
        for (Window w : Window.getWindows()) {
            if (w instanceof BrowserStage) {
                return (BrowserStage) w;
            }
        }
        return null;
    }

    static String script(String js) {
        return onFx(() -> {
            WebView v = (WebView) ((BorderPane) stage().getScene().getRoot()).getCenter();
            return v.getEngine().getLoadWorker().getState() == Worker.State.SUCCEEDED
                    ? String.valueOf(v.getEngine().executeScript(js)) : null;
        });
    }

    @Test
    void windowShowsTheIndexPageKeepsItsSizeAndClosingStopsTheServer() throws Exception {
        Assumptions.assumeTrue(System.getenv("DISPLAY") != null, "no display");
        TestServer.start();
        ErpConfig cfg = ErpObjectContainer.getInstance().getAppConfig();
        IniParser ini = cfg.getIniParser();
        String sharedPort = ini.get("main", "serverPort");
        String sharedUrl = System.getProperty("erp.weburl");
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        StartApp app = new StartApp();
        System.setProperty("jtoolbox.desktopMode", "1");
        try {
            ini.set("main", "serverPort", port);
            try {
                app.startServer();
            } finally {
                ini.set("main", "serverPort", sharedPort);
            }
            Thread browser = new Thread(app::startBrowser);
            browser.setDaemon(true);
            browser.start();

            String page = null;
            for (int i = 0; i < 300 && (page == null || !page.contains("License")); i++) {
                Thread.sleep(100);
                page = script("location.href + '|' + document.getElementById('version').textContent + '|' + typeof _"
                        + " + '|' + document.getElementById('session').textContent + '|' + document.getElementById('alerts').textContent");
            }
            assertTrue(page != null && page.startsWith("http://localhost:" + port + "/|Versie 1.0|function|User 1 (admin)|License: "),
                    String.valueOf(page));

            onFx(() -> {
                stage().setWidth(850);
                return null;
            });
            Integer saved = null;
            Double w = null;
            for (int i = 0; i < 50 && (saved == null || saved != w.intValue() || saved == 1000); i++) {
                Thread.sleep(100);
                w = onFx(() -> stage().getScene().getWidth());
                saved = cfg.getSettingInt("app_width");
            }
            assertTrue(saved != null && saved != 1000 && saved == w.intValue(), saved + " / " + w);

            onFx(() -> {
                stage().hide();
                return null;
            });
            browser.join(20000);
            assertFalse(browser.isAlive());
            assertTrue(app.server.isStopped());
            assertThrows(ConnectException.class, () -> HttpClient.newHttpClient().send(
                    HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/")).build(), HttpResponse.BodyHandlers.discarding()));
        } finally {
            System.clearProperty("jtoolbox.desktopMode");
            System.setProperty("erp.weburl", sharedUrl);
        }
        TestServer.admin();
    }
}
