/*
 * Renders the application's HTML entry page. handleRequest loads index.html as a string, runs it
 * as a FreeMarker template with per-request variables (paths, user id, admin flag, title prefix,
 * public version) and writes the result as text/html. init creates the FreeMarker Configuration on
 * the first request and reuses it afterwards.
 */
package itx.erp.base.controller;

import freemarker.cache.StringTemplateLoader;
import freemarker.template.Configuration;
import freemarker.template.Template;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.erp.ErpObjectContainer;
import itx.erp.base.service.UserService;
import itx.erp.helper.ErpConfig;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

public class AppIndexController extends BaseController {
	protected Configuration cfg = null;
	
	protected ErpConfig appConfig;

	public void setAppConfig(ErpConfig appConfig) {
		this.appConfig = appConfig;
	}
	
	protected UserService userService;

	public void setUserService(UserService userService) { this.userService = userService; }
	
	protected void init() throws IOException {
		// Only the first call builds cfg; later calls keep the existing instance.
		if ( cfg == null ) {
			cfg = new Configuration();

			// Charset the template files are stored in
			cfg.setDefaultEncoding("UTF-8");
			
			cfg.setTemplateLoader(new StringTemplateLoader());
		}
	}

	@Override
	public void handleRequest(WebRequest req) throws Exception {
		this.init();
		String strTpl = appConfig.getResourceAsString("src/main/resources/static/index.html");
		Template tpl = new Template("mytpl", new StringReader(strTpl));
		Map<String, Object> vars = new HashMap<String, Object>();
		vars.put("contextPath", req.getContextPath());
		vars.put("servicePath", req.getContextPath() + "/service");
		vars.put("desktopMode", appConfig.isDesktopMode() ? 1 : 0);
		// A missing user id becomes 0, so the template always receives a number.
		vars.put("userId", req.getUserId() != null ? req.getUserId() : 0);
		// The admin flag is passed as the text "true" or "false" rather than as a boolean.
		vars.put("strIsAdmin", userService.isAdmin(req.getUserId()) ? "true" : "false" );
		String companyName = appConfig.getSetting("companyName");
		String titlePrefix = "";
		// A blank or whitespace-only name gives an empty prefix; a companyName of "North" gives
		// "North - ".
		if ( companyName != null && companyName.trim().length()>0)
			titlePrefix = companyName + " - ";
		vars.put("titlePrefix", titlePrefix);
		String publicVersion = ErpObjectContainer.getInstance().getProperty("publicVersion");
		vars.put("publicVersion", publicVersion);
		
		StringWriter w = new StringWriter();

		tpl.process(vars, w);
		w.close();
		req.getResponse().setContentType("text/html");
		req.getResponse().getOutputStream().write(w.toString().getBytes() );
	}

}
