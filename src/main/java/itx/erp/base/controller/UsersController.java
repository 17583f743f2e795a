/*
 * Handles user administration requests: listing, viewing, saving and deleting users, listing
 * groups, and a combined user-and-group lookup. handleRequest requires an admin check through
 * UserService for every action except the lookup, then dispatches through the inherited
 * executeAction. Saving copies form fields onto a loaded or new User, rebuilds its group list,
 * validates it with UserValidator and only then persists it. The lookup runs one SQL query over
 * both the user and group tables and shapes the rows for a TableSelectorResponse. The three
 * services are injected through setters.
 */
package itx.erp.base.controller;

import com.fasterxml.jackson.core.exc.StreamWriteException;
import com.fasterxml.jackson.databind.DatabindException;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.erp.base.model.TableSelectorResponse;
import itx.erp.base.model.User;
import itx.erp.base.model.UserGroup;
import itx.erp.base.model.validator.UserValidator;
import itx.erp.base.service.GroupService;
import itx.erp.base.service.UserService;
import itx.erp.exception.ObjectNotFoundException;
import itx.erp.helper.ErpConfig;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import belnorix.db.common.QueryResult;
import belnorix.exception.AuthorizationException;
import belnorix.model.BaseStringMap;
import belnorix.util.NumberUtil;

public class UsersController extends BaseController {

	protected ErpConfig appConfig;
	protected UserService userService;
	protected GroupService groupService;
	
	
	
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

	public GroupService getGroupService() {
		return groupService;
	}

	public void setGroupService(GroupService groupService) {
		this.groupService = groupService;
	}

	@Override
	public void handleRequest(WebRequest req) throws Exception {
		
		// Only a request whose "a" parameter equals listUserGroups skips the admin check; any
		// other value, including a missing one, needs userService.isAdmin to return true, or an
		// AuthorizationException is thrown.
		if(!"listUserGroups".equals(req.getParameter("a"))) {
			if(!userService.isAdmin(req.getUserId()))
				throw new AuthorizationException("Only admin allowed");
		}
		
		super.executeAction(req);
	}
	
	public void indexAction(WebRequest req) throws Exception {

		QueryResult<User> r = userService.searchUsers(null);
		req.renderJson(r);
		
	}
	
	public void groupsAction(WebRequest req) throws StreamWriteException, DatabindException, IOException, SQLException {
		List<UserGroup> groups = groupService.readAll();
		req.renderJson(groups);
	}
	
	public void viewAction(WebRequest req) throws Exception {
		// The explicit null default means a missing userId reaches readUser as null; a null result
		// becomes an ObjectNotFoundException.
		Integer userId = req.getParamInt("userId", null);
		User user = userService.readUser(userId);
		if(user == null)
			throw new ObjectNotFoundException("User not found");
		
		Map response = new HashMap<>();
		response.put("user", user);
		
		List<UserGroup> groups = groupService.readAll();
		response.put("groups", groups);
		
		req.renderJson(response);
	}
	
	public void saveAction(WebRequest req) throws Exception {
		// This action reads user_id, not userId as viewAction and deleteAction do; no id means a
		// new User is built.
		Integer userId = req.getParamInt("user_id");
		
		User u = new User();
		if(userId != null) {
			u = userService.readUser(userId);
			if(u == null)
				throw new ObjectNotFoundException("User not found");
		}
		
		UserValidator v = new UserValidator();
		
		// The unboxed comparison is by value, so a new user (null id) and every user except id 1
		// get these three fields from the request.
		if(u.getUserId() == null || u.getUserId() != 1) { // first user keeps activation, type and username
			u.setActivated(req.getParamBool("activated"));
			u.setUserType(req.getParameter("userType"));
			u.setUsername(req.getParameter("username"));
		}
		
		// iff password defined in edit then change password
		if(req.hasParameter("password") && req.getParameter("password").length() > 0) {
			u.setPasswordHashed(req.getParameter("password"));
		}
		
		u.setEmail(req.getParameter("email"));
		u.setFirstname(req.getParameter("firstname"));
		u.setLastname(req.getParameter("lastname"));
		
		// Clearing first makes the submitted group_id values replace the old membership; ids that
		// do not parse as integers are skipped, and repeats are ignored by enableGroup.
		u.clearGroups();
		List<String> groupIds = req.getKvl().getArrayList("group_id");
		for(String strgid : groupIds) {
			Integer gid = NumberUtil.tryParseInt(strgid);
			if(gid == null)
				continue;
			
			u.enableGroup(gid);
		}
		
		Map<String,Object> result = new HashMap<>();
		// Nothing is saved unless the validator accepts the user; on rejection the reply carries
		// error=true and the validator's errors instead of success.
		if(v.validate(u)) {
			userService.saveUser(u);
			result.put("success", true);
			result.put("user", u);
		}
		else { // validation errors
			result.put("errors", v.getErrors());
			result.put("error", true);
		}
		
		req.renderJson(result);
	}
	
	public void deleteAction(WebRequest req) throws Exception {
		Integer userId = req.getParamInt("userId");
		
		User u = userService.readUser(userId);
		if(u == null)
			throw new ObjectNotFoundException("User not found");
		userService.deleteUser(u);
		
		Map<String,Object> result = new HashMap<>();
		result.put("success", true);
		req.renderJson(result);
	}
	
	public void listUserGroupsAction(WebRequest req) throws SQLException, StreamWriteException, DatabindException, IOException {

		String sql = "select * from ( " + 
				"\tselect 'user' type, u.user_id id, u.username name, u.email, u.firstname, u.lastname " + 
				"\tfrom base__user u  {{where_user}} " + 
				"\tUNION " + 
				"\tselect 'group' type, ug.user_group_id id, ug.group_name name, '', '', '' " + 
				"\tfrom base__user_group ug  {{where_group}} ) a order by lower(a.name) ";
		
		List<Object> params = new ArrayList<Object>();
		String q = req.getParameter("q");
		// A blank or missing q leaves both placeholders empty, so every user and group is listed;
		// otherwise q becomes a prefix pattern, e.g. q "jo" binds "jo%" once for the user branch
		// and once for the group branch, in that order.
		if(q != null && q.trim().length() > 0) {
			sql = sql.replace("{{where_user}}", "where u.username like ? ");
			sql = sql.replace("{{where_group}}", "where ug.group_name like ? ");
			params.add(q + "%");
			params.add(q + "%");
		}
		else {
			sql = sql.replace("{{where_user}}", "");
			sql = sql.replace("{{where_group}}", "");
		}
		
		List<BaseStringMap> recs = userService.getConnection().queryBsmList(sql, params.toArray());
		
		// make multi table selector list
		List<Map> records = new ArrayList<Map>();
		for(int x=0; x<recs.size(); x++) {
			BaseStringMap rec = recs.get(x);
			
			// Ids are prefixed with the row type so that users and groups sharing a number stay
			// distinct, e.g. user 7 becomes "user-7" and group 7 becomes "group-7".
			rec.setProperty("id", rec.getProperty("type") + "-" + rec.getProperty("id"));
			rec.setProperty("defaultText", rec.getProperty("name"));
			
			records.add(rec.getMap());
		}
		
		Map<String,Object> opts = new HashMap<String,Object>();
		opts.put("start", 0);
		opts.put("pageSize", 5);
		opts.put("q", req.getParameter("q"));
		
		TableSelectorResponse r = new TableSelectorResponse();
		r.addHeader("type", "Type");
		r.addHeader("name", "Naam");
		r.addRecords(records);
		
		req.renderJson(r);
	}
	
}
