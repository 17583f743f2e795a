/*
 * Reports and manages the application license through LicenseHandler. indexAction writes a
 * JavaScript snippet for the pages. When usage is not allowed, the snippet removes toolbox links
 * and shows a license alert; when usage is allowed, it only shows any user message. Three
 * admin-only actions read the stored license code, store a new one, or test a code. Each builds a
 * fresh LicenseHandler and returns its verdict and messages as JSON.
 */
package itx.erp.base.controller;

import com.fasterxml.jackson.core.exc.StreamWriteException;
import com.fasterxml.jackson.databind.DatabindException;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.erp.base.service.UserService;
import itx.erp.helper.ErpConfig;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import belnorix.exception.AuthorizationException;
import belnorix.license.LicenseHandler;
import belnorix.util.StringUtil;

public class LicenseController extends BaseController {
	protected ErpConfig appConfig;
	protected UserService userService;

	public ErpConfig getAppConfig() {
		return appConfig;
	}

	public void setAppConfig(ErpConfig appConfig) {
		this.appConfig = appConfig;
	}
	
	public UserService getUserService() {
		return userService;
	}

	public void setUserService(UserService userService) {
		this.userService = userService;
	}

	@Override
	public void handleRequest(WebRequest webRequest) throws Exception {
		// Dispatch has no admin check; the settings, save and check actions each test isAdmin
		// themselves, so indexAction is reachable by any user.
		this.executeAction(webRequest);
	}
	
	public void indexAction(WebRequest req ) throws IOException {
		LicenseHandler lh = new LicenseHandler();
		req.getResponse().setContentType("application/javascript");
		PrintWriter pw = new PrintWriter(req.getResponse().getOutputStream() );
		if ( ! lh.allowUsage(appConfig) ) {
			String licenseMessage = "Contract management reached its end of free usage. Please see vendor.example for more information";
			// The handler's user message, when present, replaces the fixed text.
			if ( lh.hasUserMessage() ) {
				licenseMessage = lh.getUserMessage();
			}
			// Removes toolbox actions from rendered pages, except on pages marked as exempt
			pw.println("window.addEventListener('EzTemplate.updated', function() {\n" + 
					"\t$('.toolbox a').each(function(index, node) {\n" + 
					"\t\tif ( $(node).closest('.page-no-license-check').length > 0 ) return;\n" + 
					"\t\tif ($(node).hasClass('fa-chevron-circle-left')) return;\n"+
					"\t\tif ($(node).hasClass('fa-times-circle')) return;\n" + 
					"\n" + 
					"\t\t$(node).remove();\n" + 
					"\t});\n" + 
					"});\n");
			// The message is escaped with escapeJson because it is written into a single-quoted
			// JavaScript string.
			pw.println("showAlert('License', '" + StringUtil.escapeJson(licenseMessage) + "');");
		} else if ( lh.hasUserMessage() ) {
			pw.println("showAlert('License', '" + StringUtil.escapeJson(lh.getUserMessage()) + "');");
		}
		
		// flush and close push the buffered script into the response stream.
		pw.flush();
		pw.close();
	}

	public void saveSettingsAction(WebRequest req) throws StreamWriteException, DatabindException, IOException, SQLException, AuthorizationException {

		if (!userService.isAdmin(req.getUserId()))
			throw new AuthorizationException("Only admin allowed");
		
		String lc = req.getParameter("appLicenseCode");
		if ( lc == null )
			lc ="";
		lc = lc.trim();
		// The trimmed code is stored in the config before it is checked, so a code that fails the
		// check is still saved; a missing parameter stores an empty string.
		appConfig.setLicenseCode(lc);
		
		LicenseHandler lh = new LicenseHandler();
		Boolean validLicense = lh.checkLicense(this.appConfig, lc);
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("success", true);
		result.put("validLicense", validLicense);
		req.renderJson(result);
	}
	
	public void settingsAction(WebRequest req) throws StreamWriteException, DatabindException, IOException, SQLException, AuthorizationException {
		if (!userService.isAdmin(req.getUserId()))
			throw new AuthorizationException("Only admin allowed");

		LicenseHandler lh = new LicenseHandler();
		// checkLicense is called here only so that getMessage and validLicense on the same handler
		// describe the stored code; its return value is ignored.
		lh.checkLicense(appConfig, appConfig.getLicenseCode());
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("success", true);
		result.put("appLicenseCode", appConfig.getLicenseCode());
		result.put("licenseMessage", lh.getMessage());
		result.put("licenseValidLicense", lh.validLicense());
		
		req.renderJson(result);
	}
	

	public void checkLicenseCodeAction(WebRequest req) throws AuthorizationException, SQLException, StreamWriteException, DatabindException, IOException {
		if (!userService.isAdmin(req.getUserId()))
			throw new AuthorizationException("Only admin allowed");
		
		LicenseHandler lh = new LicenseHandler();
		// The submitted code is only tested: unlike in saveSettingsAction, nothing is stored, and
		// appLicenseCode in the reply is still the saved code.
		lh.checkLicense(appConfig, req.getParameter("code"));
		
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("success", true);
		result.put("appLicenseCode", appConfig.getLicenseCode());
		result.put("userMessage", lh.getUserMessage());
		result.put("licenseMessage", lh.getMessage());
		result.put("licenseValidLicense", lh.validLicense());
		
		req.renderJson(result);
	}

}
