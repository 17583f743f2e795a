/*
 * Represents an account as a BaseStringMap of columns plus a list of UserGroup memberships. Dates
 * are written as formatted strings and read back as date-times, and passwords are hashed through
 * CryptUtil on the way in. checkPassword fetches the stored password through the UserService of
 * the shared ErpObjectContainer rather than from this object. Group membership is edited in memory
 * by clearGroups and enableGroup and is otherwise untouched here.
 */
package itx.erp.base.model;

import itx.erp.ErpObjectContainer;
import itx.erp.base.service.UserService;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import belnorix.exception.ContainerException;
import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;
import belnorix.util.CryptUtil;
import belnorix.util.DateUtil;

public class User implements BaseStringMapObject {

	protected BaseStringMap bsm;
	
	protected List<UserGroup> groups = new ArrayList<UserGroup>();
	
	public User() {
		bsm = new BaseStringMap();
	}
	
	@Override
	public BaseStringMap getBaseStringMap() {
		return bsm;
	}

	@Override
	public void setBaseStringMap(BaseStringMap bsm) {
		this.bsm = bsm;
	}
	
	
	public Integer getUserId() {
		return bsm.getPropertyInt("user_id");
	}
	public void setUserId(Integer id) {
		bsm.setProperty("user_id", id);
	}

	public String getUsername() {
		return bsm.getProperty("username");
	}
	public void setUsername(String n) {
		bsm.setProperty("username", n);
	}
	public String getUserType() {
		return bsm.getProperty("user_type");
	}
	public void setUserType(String n) {
		bsm.setProperty("user_type", n);
	}

	public String getEmail() {
		return bsm.getProperty("email");
	}
	public void setEmail(String e) {
		bsm.setProperty("email", e);
	}
	
	public String getPassword() {
		return bsm.getProperty("password");
	}
	public void setPassword(String p) {
		bsm.setProperty("password", p);
	}
	
	public String getFirstname() {
		return bsm.getProperty("firstname");
	}
	public void setFirstname(String p) {
		bsm.setProperty("firstname", p);
	}
	
	public String getLastname() {
		return bsm.getProperty("lastname");
	}
	public void setLastname(String p) {
		bsm.setProperty("lastname", p);
	}
	

	public Date getEdited() {
		return bsm.getPropertyDateTime("edited");
	}
	/**
	 * Stores the date through DateUtil.datetime2string, so the map holds text that getEdited
	 * parses back.
	 */
	public void setEdited(Date d) {
		bsm.setProperty("edited", DateUtil.datetime2string(d));
	}

	public Date getCreated() {
		return bsm.getPropertyDateTime("created");
	}
	public void setCreated(Date d) {
		bsm.setProperty("created", DateUtil.datetime2string(d));
	}
	

	public Boolean isActivated() {
		return bsm.getPropertyBool("activated");
	}
	public void setActivated(Boolean b) {
		// b must not be null, since the ternary unboxes it; true is stored as 1 and false as 0.
		bsm.setProperty("activated", b ? 1 : 0);
	}

	// hash the plain-text password with a random salt and store the hash in this User object
	public void setPasswordHashed(String plainPassword) {
		this.setPassword(CryptUtil.hashPassword(plainPassword));
	}
	
	// check login
	public boolean checkPassword(String password) throws ContainerException, SQLException {
		// Needs the user id to be set, because the stored password is read by id rather than from
		// this object's map; a null candidate is refused before any lookup.
		if(password == null)
			return false;
		
		ErpObjectContainer container = ErpObjectContainer.getInstance();
		UserService userService = container.getUserService();
		
		String userpw = userService.readPassword(this.getUserId());
		if(userpw == null)
			userpw = "";
		
		// compare in clear text only with a password that was stored unhashed
		if(!CryptUtil.isPasswordHash(userpw) && password.equals(userpw))
			return true;
		
		// compare as encrypted
		if(CryptUtil.checkPassword(password, userpw))
			return true;
		
		return false;
	}
	
	public List<UserGroup> getGroup() {
		return groups;
	}
	
	/**
	 * Ids are returned in the list's order; a group built by enableGroup carries only its id.
	 */
	public Integer[] getUserGroupIds() {
		Integer[] i = new Integer[groups.size()];
		for(int x=0; x<groups.size(); x++) {
			i[x] = groups.get(x).getUserGroupId();
		}
		return i;
	}
	
	public void setGroups(List<UserGroup> groups) {
		this.groups = groups;
	}
	
	public void clearGroups() {
		groups.clear();
	}
	
	/**
	 * Adding is idempotent: an id already in the list, compared with equals, leaves the list
	 * unchanged, so repeated form values yield one membership.
	 */
	public void enableGroup(Integer userGroupId) {
		for(int x=0; x<groups.size(); x++) {
			if(groups.get(x).getUserGroupId().equals(userGroupId))
				return;
		}
		
		UserGroup ug = new UserGroup();
		ug.setUserGroupId(userGroupId);
		groups.add(ug);
	}
}
