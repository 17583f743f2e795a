/*
 * Chooses the controller for a request from its path and stores it on the WebRequest before the
 * next filter runs.
 */
package itx.core.web.filter;

import itx.core.web.BaseController;
import itx.erp.ErpObjectContainer;

import jakarta.servlet.http.HttpServletRequest;

import belnorix.container.UrlBean;

public class RequestRouteFilter implements RequestFilter {

    @Override
    public void execute(RequestFilterList rfl) throws Exception {

        ErpObjectContainer objectContainer = ErpObjectContainer.getInstance();

        HttpServletRequest req = rfl.getWebRequest().getRequest();

        String uri = req.getRequestURI();
        int contextPathLen = req.getContextPath().length();
        if (contextPathLen > 0) {
            // Strips the context path so registered URLs match relative to the application; for
            // example, /app/customers becomes /customers.
            uri = uri.substring(contextPathLen);
        }

        UrlBean b = objectContainer.lookupUrl(uri);
        BaseController c = null;

        // Precedence runs from an exact registered URL, to anything under /static/, to any path
        // ending in a slash. Everything else, or a ref that is not a controller, falls to
        // fourOhFourController.
        if (b != null) {
            c = objectContainer.getController(b.getRef());
        } else if (uri.startsWith("/static/")) {
            c = objectContainer.getController("staticController");
        } else if (uri.endsWith("/")) {
            c = objectContainer.getController("appIndexController");
        }

        if (c == null) {
            c = objectContainer.getController("fourOhFourController");
        }

        rfl.getWebRequest().setController(c);

        rfl.next();
    }
}
