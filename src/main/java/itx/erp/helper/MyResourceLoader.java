/*
 * Passes a resource path to DbAppConfig and returns the stream it opens.
 */
package itx.erp.helper;

import java.io.InputStream;

import belnorix.app.DbAppConfig;

/**
 * Opens a classpath resource, falling back to the /src location when not running from a jar.
 */
public class MyResourceLoader {

    public InputStream getResource(String path) {
        return DbAppConfig.getResourceAsInput(path);
    }

}
