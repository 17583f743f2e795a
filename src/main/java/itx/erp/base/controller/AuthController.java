/*
 * Handles login and logout over JSON. handleRequest dispatches on the "a" parameter to authAction
 * or logoffAction. For any other request without a web session, it answers 401 with an
 * authenticationError body. authAction checks the username and password through UserService, asks
 * WebSessionService for a session and sets the jtbauth cookie. logoffAction destroys one or all of
 * the user's sessions and clears the session from the request.
 */
package itx.erp.base.controller;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.erp.base.model.User;
import itx.erp.base.model.WebSession;
import itx.erp.base.service.UserService;
import itx.erp.base.service.WebSessionService;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import belnorix.exception.ContainerException;
import belnorix.util.DateUtil;

public class AuthController extends BaseController {
	protected UserService userService;
	protected WebSessionService webSessionService;
	public UserService getUserService() {
		return userService;
	}
	public void setUserService(UserService userService) {
		this.userService = userService;
	}
	public WebSessionService getWebSessionService() {
		return webSessionService;
	}
	public void setWebSessionService(WebSessionService webSessionService) {
		this.webSessionService = webSessionService;
	}
	@Override
	public void handleRequest(WebRequest req) throws Exception {
		if ( "auth".equals(req.getParameter("a"))) {
			this.authAction(req);
			return;
		} 
		if ( "logoff".equals(req.getParameter("a"))) {
			this.logoffAction(req);
			return;
		}
		// This point is reached only for requests other than auth and logoff; when a session
		// exists, nothing is written here.
		if ( req.getWebSession() == null ) {
			req.getResponse().setStatus(401);
			Map<String, Object> result = new HashMap<String, Object>();
			result.put("authenticationError", true);
			result.put("message", "User not authenticated");
			req.renderJson(result);
		}
	}

	public void authAction(WebRequest req) throws SQLException, IOException, ContainerException {
		String username = req.getParameter("username");
		if ( username != null )
			username = username.trim();
		String password = req.getParameter("password");
		
		Map<String, Object> result = new HashMap<String, Object>();
		
		User user = userService.readUser(username);
		// An unknown user and a wrong password produce the same message, so the response does not
		// reveal which check failed.
		if ( user == null || (!user.checkPassword(password)) ) {
			result.put("message", "Ongeldige gebruikersnaam/wachtwoord");
			result.put("success", false);
		} else {
			// When rememberme is set, -1 is passed as createSession's second argument instead of
			// null. The cookie expires at the current Unix timestamp plus the session's
			// getExpiry(), e.g. 1,000,000 plus 3600 gives 1,003,600.
			Boolean rememberMe = req.getParamBool("rememberme");

			// Create a new session
			WebSession ws = webSessionService.createSession(user,
					rememberMe ? -1 : null);
			
			// set cookie
			req.setCookie("jtbauth", ws.getCookieValue(), DateUtil.unixTimestamp().intValue() + ws.getExpiry().intValue());
			
			result.put("success", true);
		}
		
		req.renderJson(result);
	}
	
	public void logoffAction(WebRequest req) throws SQLException, IOException {
		WebSession ws = req.getWebSession();
		// All of the user's sessions are destroyed only when allsessions is set and a session with
		// a user id exists; every other case destroys just the current session.
		if (req.getParamBool("allsessions") && ws != null && ws.getUserId() != null ) {
			webSessionService.destroySessionsForUser(ws.getUserId());
		} else {
			webSessionService.destroySession(ws);
		}

		req.setWebSession(null);
		
		
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("success", true);
		
		req.renderJson(result);
	}
	
}
