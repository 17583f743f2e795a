/*
 * Serves admin-only JSON reads of activity records. handleRequest rejects non-admin users before
 * any action runs, then hands the request to executeAction. indexAction turns request filters and
 * a page number into an options map for ActivityService.searchActivity and returns one page with
 * its counts. viewAction returns a single activity by id. All actions share the injected
 * ErpConfig, ActivityService and UserService, which must be set before the first request.
 */
package itx.erp.base.controller;

import com.fasterxml.jackson.core.exc.StreamWriteException;
import com.fasterxml.jackson.databind.DatabindException;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.erp.base.model.Activity;
import itx.erp.base.service.ActivityService;
import itx.erp.base.service.UserService;
import itx.erp.helper.ErpConfig;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import belnorix.db.common.QueryResult;
import belnorix.exception.AuthorizationException;
import belnorix.exception.InvalidStateException;

public class ActivityController extends BaseController {
	protected ErpConfig appConfig;
	protected ActivityService activityService;
	protected UserService userService;
	
	public ErpConfig getAppConfig() {
		return appConfig;
	}
	public void setAppConfig(ErpConfig appConfig) {
		this.appConfig = appConfig;
	}
	public ActivityService getActivityService() {
		return activityService;
	}
	public void setActivityService(ActivityService activityService) {
		this.activityService = activityService;
	}
	public UserService getUserService() {
		return userService;
	}
	public void setUserService(UserService userService) {
		this.userService = userService;
	}
	@Override
	public void handleRequest(WebRequest webRequest) throws Exception {
		// The admin check comes before executeAction, so no action method in this class runs for a
		// non-admin user; the AuthorizationException propagates to the caller.
		if (!userService.isAdmin(webRequest.getUserId()))
			throw new AuthorizationException("Only admin allowed");
		this.executeAction(webRequest);
	}
	public void indexAction(WebRequest req) throws SQLException, StreamWriteException, DatabindException, IOException, InvalidStateException {
		// Converts the page number to a row offset: pageNo 2 with a limit of 25 gives start 50. A
		// missing pageNo defaults to 0, so start is 0.
		Integer start = req.getParamInt("pageNo", 0)*appConfig.getLimit();
		
		Map<String, Object> opts = new HashMap<String, Object>();
		
		// controller specified
		opts.put("start", start);
		opts.put("pageSize", appConfig.getLimit());
		
		// req specified
		opts.put("refObject", req.getParameter("refObject"));
		opts.put("refId", req.getParamInt("refId"));
		opts.put("shortDescription", req.getParameter("shortDescription"));
		
		QueryResult<Activity> qr = activityService.searchActivity(opts);
		
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("success", true);
		// The paging values in the reply come from the QueryResult, not from the local start and
		// limit values.
		result.put("acts", qr.getObjects());
		result.put("rowCount", qr.getRowCount());
		result.put("pageSize", qr.getPageSize());
		result.put("start", qr.getStart());
		req.renderJson(result);
	}
	public void viewAction(WebRequest req) throws StreamWriteException, DatabindException, IOException, SQLException {
		Integer activityId = req.getParamInt("activityId");
		Activity act = activityService.readActivity(activityId);
		
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("success", true);
		result.put("activity", act);
		req.renderJson(result);
	}
}
