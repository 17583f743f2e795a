/*
 * Front servlet for the ERP web layer, and it answers GET and POST the same way. Each request is
 * wrapped in a WebRequest and run through a route filter and then an auth filter, added in that
 * order. The controller the WebRequest then reports is asked to handle it. Any exception becomes a
 * JSON body with error, success and message plus an HTTP 500. During init, the app's filesystem
 * root is stored in the shared config of the container singleton.
 */
package itx.erp.controller;

import com.fasterxml.jackson.databind.ObjectMapper;

import itx.core.web.WebRequest;
import itx.core.web.filter.RequestAuthFilter;
import itx.core.web.filter.RequestFilterList;
import itx.core.web.filter.RequestRouteFilter;
import itx.erp.ErpObjectContainer;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import belnorix.exception.ContainerException;
import belnorix.exception.JTBException;

public class RouterController extends HttpServlet {
	private static final long serialVersionUID = 1L;

	/**
	 * Taken from the singleton in the constructor, so init can reach the app config.
	 */
	protected ErpObjectContainer objectContainer = null;
	
    public RouterController() {
        super();
        objectContainer = ErpObjectContainer.getInstance();
    }

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		// The real filesystem path of the web app root, as the servlet container resolves it.
		String r = config.getServletContext().getRealPath(".");
		try {
			objectContainer.getAppConfig().setServletRoot(r);
		} catch (ContainerException e) {
			// A failure here is only printed, and init still completes.
			e.printStackTrace();
		}
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// Set before the try, so error responses carry the header as well.
		resp.setHeader("Access-Control-Allow-Origin", "*");
		try {
			WebRequest webReq = new WebRequest(req, resp);
			RequestFilterList rfl = new RequestFilterList();
			rfl.addFilter(new RequestRouteFilter());
			rfl.addFilter(new RequestAuthFilter());
			rfl.execute(webReq);
			// The controller is read from the WebRequest only after both filters have run.
			webReq.getController().handleRequest(webReq);
		} catch (Exception ex) {
			ex.printStackTrace();
			Map<String, Object> err = new HashMap<String, Object>();
			err.put("error", true);
			err.put("success", false);
			// Picks the message to report. A cause that is a JTBException gives its own message.
			// An InvocationTargetException yields its cause's message. A direct JTBException gives
			// its message. Anything else falls back to toString, which is the class name plus the
			// message.
			if (ex.getCause() != null && ex.getCause() instanceof JTBException) {
				err.put("message", ex.getCause().getMessage());
			} else if (ex instanceof InvocationTargetException && ex.getCause() != null) {
				err.put("message", ex.getCause().getMessage());
			} else if (ex instanceof JTBException) {
				err.put("message", ex.getMessage());
			} else {
				err.put("message", ex.toString());
			}
			resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			resp.setContentType("application/json");
			ObjectMapper om = new ObjectMapper();
			om.writeValue(resp.getOutputStream(), err);
		}
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// POST goes through exactly the same filter chain and error handling as GET.
		doGet(req, resp);
	}

}
