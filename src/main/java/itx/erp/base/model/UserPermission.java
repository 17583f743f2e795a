/*
 * Wraps one permission row in a BaseStringMap that links either a user or a group to a referenced
 * object, a reference id and an access method. Each getter and setter reads or writes one
 * string-keyed column of the shared map, so setBaseStringMap replaces every value at once. Two
 * derived getters build labels from whichever of user_id or group_id is set, and user_id wins when
 * both are set.
 */
package itx.erp.base.model;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;

public class UserPermission implements BaseStringMapObject {
	protected BaseStringMap bsm = new BaseStringMap();
	
	@Override
	public BaseStringMap getBaseStringMap() {
		return bsm;
	}

	@Override
	public void setBaseStringMap(BaseStringMap bsm) {
		this.bsm = bsm;		
	}
	
	public Integer getUserPermissionId() {
		return bsm.getPropertyInt("user_permission_id");
	}
	
	public void setUserPermissionId(Integer id) {
		bsm.setProperty("user_permission_id", id);
	}
	
	public Integer getUserId() {
		return bsm.getPropertyInt("user_id");
	}
	
	public void setUserId(Integer id) {
		bsm.setProperty("user_id", id);
	}
	
	public Integer getGroupId() {
		return bsm.getPropertyInt("group_id");
	}
	
	public void setGroupId(Integer id) {
		bsm.setProperty("group_id", id);
	}
	
	public String getRefObject() {
		return bsm.getProperty("ref_object");
	}
	
	public void setRefObject(String refObject) {
		bsm.setProperty("ref_object", refObject);
	}
	
	public Integer getRefId() {
		return bsm.getPropertyInt("ref_id");
	}
	
	public void setRefId(Integer id) {
		bsm.setProperty("ref_id", id);
	}	
	
	public String getAccessMethod() {
		return bsm.getProperty("access_method");
	}
	
	public void setAccessMethod(String accessMethod) {
		bsm.setProperty("access_method", accessMethod);
	}
	
	/**
	 * Gives "user-7" when user_id is 7, otherwise "group-3" when group_id is 3, and null when
	 * neither is set.
	 */
	public String getRefUserGroupId() {
		if (getUserId() != null) {
			return "user-" + getUserId();
		} else if (getGroupId() != null) {
			return "group-" + getGroupId();
		}
		return null;
	}
	
	/**
	 * Prefers the username or group_name column, which no setter here fills, so it is present only
	 * when the loaded map carried that column.
	 */
	public String getTextValue() {
		String str = null;
		if (getUserId() != null) {
			str = bsm.getProperty("username");
		} else if (getGroupId() != null) {
			str = bsm.getProperty("group_name");
		}
		
		// A missing or blank name falls back to the same "user-N" or "group-N" form, or "?" when
		// no owner id is set, so the result is never null.
		if (str == null || str.trim().length() == 0) {
			if (getUserId() != null) {
				str = "user-" + getUserId();
			} else if (getGroupId() != null) {
				str = "group-" + getGroupId();
			} else {
				str = "?";
			}
		}
		return str;
	}
}
