/*
 * Holds one user group's id, name, sort order and timestamps in a BaseStringMap; User keeps
 * instances of it as its memberships.
 */
package itx.erp.base.model;

import java.util.Date;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;
import belnorix.util.DateUtil;

public class UserGroup implements BaseStringMapObject {

	protected BaseStringMap bsm = new BaseStringMap();
	
	public UserGroup() {
		
	}
	
	/**
	 * userGroupId must be non-null, because setUserGroupId calls toString on it.
	 */
	public UserGroup(Integer userGroupId, String groupName) {
		setUserGroupId(userGroupId);
		setGroupName(groupName);
	}
	
	public Integer getUserGroupId() {
		return bsm.getPropertyInt("user_group_id");
	}
	public void setUserGroupId(Integer i) {
		// The id is stored as its decimal text, e.g. 12 becomes "12", which getUserGroupId reads
		// back as an integer.
		bsm.setProperty("user_group_id", i.toString());
	}
	
	public String getGroupName() {
		return bsm.getProperty("group_name");
	}
	public void setGroupName(String s) {
		bsm.setProperty("group_name", s);
	}
	
	public Integer getSort() {
		return bsm.getPropertyInt("sort");
	}
	public void setSort(Integer i) {
		bsm.setProperty("sort", i);
	}

	public Date getEdited() {
		return bsm.getPropertyDateTime("edited");
	}
	/**
	 * Dates go in as DateUtil text and come out through getPropertyDateTime.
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



	@Override
	public BaseStringMap getBaseStringMap() {
		return bsm;
	}

	@Override
	public void setBaseStringMap(BaseStringMap bsm) {
		this.bsm = bsm;
	}
	
}
