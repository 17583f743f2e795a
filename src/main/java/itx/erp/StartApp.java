/*
 * Starts an embedded Jetty server with one servlet for every path, then opens the browser window
 * or blocks until the server stops. main reads the config, sets system properties and calls
 * startServer. It then runs startBrowser or join and exits with 0. On any failure it shows the
 * deepest cause in a dialog and exits with 1.
 */
package itx.erp;

import itx.erp.controller.RouterController;
import itx.erp.gui.BrowserApplication;
import itx.erp.helper.ErpConfig;

import jakarta.servlet.MultipartConfigElement;

import java.net.InetSocketAddress;

import javax.swing.JOptionPane;

import belnorix.util.AppLogger;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class StartApp {

    protected Server server;
    protected ErpObjectContainer oc;

    public void startServer() throws Exception {
        
        oc = ErpObjectContainer.getInstance();

        ErpConfig appConfig = oc.getAppConfig();
        
        Integer serverPort = appConfig.getServerPort();
        // Binds to localhost only in local-only or desktop mode; otherwise it listens on all
        // interfaces.
        String bindAddress = (appConfig.isLocalOnly() || appConfig.isDesktopMode()) ? "localhost" : "0.0.0.0";
        
        
        // The advertised URL always uses localhost, whatever the bind address.
        System.setProperty("erp.weburl", "http://localhost:" + serverPort + "/");
        
        AppLogger.log("Binding @ " + bindAddress + ":" + serverPort);

        this.server = new Server(new InetSocketAddress(bindAddress, serverPort));


        ServletHandler handler = new ServletHandler();
        ServletHolder sh = handler.addServletWithMapping(RouterController.class, "/*");

        // Multipart uploads spool to the data directory's tmp folder; WebRequest.getParts relies
        // on this configuration.
        sh.getRegistration().setMultipartConfig(new MultipartConfigElement(oc.getTempDir()));
        
        ServletContextHandler sch = new ServletContextHandler();
        sch.setHandler(handler);

        server.setHandler(sch);
        server.start();
        // Background contract tasks start only after the server is up.
        oc.getContractTaskExecuter().start();


    }

    public void startBrowser() {
        // stop the server once the browser window is hidden
        BrowserApplication.onhidden = (evt) -> {
            try {
                this.server.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        };
        BrowserApplication app = new BrowserApplication();
        app.start();
    }

    public static void main(String[] args) {

        try {

            ErpObjectContainer oc = ErpObjectContainer.getInstance();
            // Any desktopMode value other than the string "0", a missing one included, sets the
            // property.
            if (!"0".equals(oc.getAppConfig().getIniParser().get("main", "desktopMode"))){
                System.setProperty("jtoolbox.desktopMode", "1");
            }
            
            StartApp app = new StartApp();
            app.startServer();
            if (oc.getAppConfig().startBrowser()){
                app.startBrowser();
            }else{
                // Without the browser, this blocks until the server stops, then falls through to
                // exit.
                app.server.join();
            }
            
            System.exit(0);
        } catch (Exception ex) {
            Throwable cause = ex;
            while (cause.getCause() != null){
                cause = cause.getCause();
            }
            JOptionPane.showMessageDialog(null, "Error: " + cause.getMessage());
            ex.printStackTrace();
            System.exit(1);
        }
    }
}
