/*
 * Attaches a WebSession to each request and sends unauthenticated requests to the auth controller.
 * It must run after routing, because it reads the controller already set on the WebRequest.
 * Static, app index and not-found controllers pass without a login, though their session is still
 * looked up and attached.
 */
package itx.core.web.filter;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.erp.ErpObjectContainer;
import itx.erp.base.controller.AppIndexController;
import itx.erp.base.controller.FourOhFourController;
import itx.erp.base.controller.StaticController;
import itx.erp.base.model.WebSession;
import itx.erp.base.service.WebSessionService;

import belnorix.exception.ContainerException;
import belnorix.util.DateUtil;

public class RequestAuthFilter implements RequestFilter {

    protected ErpObjectContainer oc;
    protected WebSessionService webSessionService;

    public RequestAuthFilter() throws ContainerException {
        oc = ErpObjectContainer.getInstance();
        webSessionService = oc.getWebSessionService();
    }

    @Override
    public void execute(RequestFilterList rfl) throws Exception {
        
        WebRequest req = rfl.getWebRequest(); 
        
        if (oc.getAppConfig().isDesktopMode()){
            
            // In desktop mode every request gets a new session as user 1, which skips the cookie
            // lookup and the login check.
            WebSession wslocal = new WebSession();
            wslocal.setUserId(1);
            req.setWebSession(wslocal);            
            
            rfl.next();
            return;
        }        
        
        
        String sessionCode = req.getCookieValue("jtbauth");
        // cleanupSessions runs on every request, before the session named by the jtbauth cookie is
        // read.
        webSessionService.cleanupSessions(null, null);
        WebSession session = webSessionService.readSession(sessionCode);
        req.setWebSession(session);
        
        BaseController c = rfl.getWebRequest().getController();

        if (c instanceof StaticController) {
            rfl.next();
            return;
        } else if (c instanceof AppIndexController) {
            rfl.next();
            return;
        } else if (c instanceof FourOhFourController) {
            rfl.next();
            return;
        }

        if ((session == null) || (session.getUserId() == null)) {
            // Replaces the routed controller, so authController serves the request instead of the
            // page that was asked for.
            c = oc.getController("authController");
            req.setController(c);
        } else {
            // An expiry of -1 skips both the timestamp update and the cookie refresh.
            if (session.getExpiry().intValue() != -1){
                oc.getWebSessionService().updateTimestamp(session);
                req.setCookie("jtbauth", session.getCookieValue(), DateUtil.unixTimestamp().intValue() + session.getExpiry().intValue());
            }
        }

        rfl.next();
    }

}
