/*
 * Admin-only JSON actions for user groups. handleRequest refuses non-admin users, then hands the
 * request to executeAction. The actions list all groups, show one group with a trimmed view of its
 * members, store a new display order from a list of ids, and create or update a group through a
 * request mapper and UserGroupValidator. Group reads and writes go through GroupService; member
 * lookup goes through UserService.
 */
package itx.erp.base.controller;

import com.fasterxml.jackson.core.exc.StreamWriteException;
import com.fasterxml.jackson.databind.DatabindException;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.erp.base.model.User;
import itx.erp.base.model.UserGroup;
import itx.erp.base.model.validator.UserGroupValidator;
import itx.erp.base.service.GroupService;
import itx.erp.base.service.UserService;
import itx.erp.exception.ObjectNotFoundException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import belnorix.db.common.QueryResult;
import belnorix.exception.AuthorizationException;
import belnorix.exception.ContainerException;
import belnorix.model.mapper.KeyValueListMapper;
import belnorix.util.NumberUtil;

public class GroupsController extends BaseController {
	protected GroupService groupService;
	protected UserService userService;
	
	public GroupService getGroupService() {
		return groupService;
	}

	public void setGroupService(GroupService groupService) {
		this.groupService = groupService;
	}
	
	public UserService getUserService() {
		return userService;
	}

	public void setUserService(UserService userService) {
		this.userService = userService;
	}


	@Override
	public void handleRequest(WebRequest webRequest) throws Exception {
		if (!userService.isAdmin(webRequest.getUserId()))
			throw new AuthorizationException("Only admin allowed");
		this.executeAction(webRequest);
	}

	public void indexAction(WebRequest r) throws StreamWriteException, DatabindException, IOException, SQLException {
		// A null options argument is passed and the QueryResult itself is rendered, so this
		// response carries no success flag.
		QueryResult<UserGroup> qr = groupService.searchGroups(null);
		r.renderJson(qr);
	}

	public void viewAction( WebRequest req ) throws Exception {
		// A missing groupId yields null, which is passed to readGroup. A group that is not found
		// raises ObjectNotFoundException instead of rendering JSON.
		Integer groupId = req.getParamInt("groupId", null);
		UserGroup ug = groupService.readGroup(groupId);
		if (ug == null)
			throw new ObjectNotFoundException("Group not found");
		
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("userGroup", ug);

		List<User> users = userService.readByGroup(ug.getUserGroupId());
		List<Map<String, Object>> recusers = new ArrayList<Map<String, Object>>();
		// Each member is copied into a map holding only the id, username, type, email and names,
		// so no other User fields reach the response.
		for ( int x=0; x<users.size(); x++ ) {
			User u = users.get(x);
			Map<String, Object> m = new HashMap<String, Object>();
			m.put("userId", u.getUserId());
			m.put("username", u.getUsername());
			m.put("userType", u.getUserType());
			m.put("email", u.getEmail());
			m.put("firstname", u.getFirstname());
			m.put("lastname", u.getLastname());
			recusers.add( m );
		}
		result.put("users", recusers);
		
		req.renderJson(result);
	}
	

	public void updateSortAction(WebRequest r) throws SQLException, IOException {
		String ids = r.getKvl().getValue("ids");
		// Without an ids value, the method returns without rendering any response.
		if ( ids==null )
			return;
		
		String[] arrIds = ids.split(",");
		
		for ( int x=0; x<arrIds.length; x++ ) {
			Integer id = NumberUtil.tryParseInt(arrIds[x]);
			if ( id == null )
				continue;
			
			// The sort value is the position in the list, not a count of valid ids: "7,x,3" gives
			// id 7 sort 0, skips "x", and gives id 3 sort 2.
			groupService.updateSort(id, x);
		}

		Map<String, Object> result = new HashMap<String, Object>();
		result.put("success", true);
		r.renderJson(result);
	}

	public void saveAction(WebRequest r) throws SQLException, ContainerException, IllegalAccessException,
			InvocationTargetException, IOException, ObjectNotFoundException {
		Integer userGroupId = r.getParamInt("user_group_id");
		UserGroup ug = new UserGroup();
		// Without user_group_id, a new empty group is mapped and saved. With an id that is not
		// found, readGroup's null leads to ObjectNotFoundException.
		if (userGroupId != null)
			ug = groupService.readGroup(userGroupId);
		if (ug == null)
			throw new ObjectNotFoundException("Group not found");

		UserGroupValidator v = new UserGroupValidator();
		KeyValueListMapper m = new KeyValueListMapper(r.getKvl(), v, ug);
		// validate checks ug only after map() has run on it. On failure, the validator's errors
		// are returned and nothing is saved.
		m.map();
		
		Map<String, Object> result = new HashMap<String, Object>();

		if (v.validate(ug)) {
			groupService.saveGroup(ug);
			result.put("success", true);
			result.put("group", ug);
		} else {
			result.put("errors", v.getErrors());
			result.put("error", true);
		}

		r.renderJson(result);
	}
}
