package itx.erp.base.model;

import java.util.Objects;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;

/**
 * One field of an activity: its old and new value, both kept as text.
 */
public class ActivityValue implements BaseStringMapObject {

	protected BaseStringMap bsm = new BaseStringMap();

	@Override
	public BaseStringMap getBaseStringMap() {
		return bsm;
	}

	@Override
	public void setBaseStringMap(BaseStringMap bsm) {
		this.bsm = bsm;
	}

	public Integer getActivityValueId() {
		return bsm.getPropertyInt("activity_value_id");
	}
	public void setActivityValueId(Integer i) {
		bsm.setProperty("activity_value_id", i);
	}

	public Integer getActivityId() {
		return bsm.getPropertyInt("activity_id");
	}
	public void setActivityId(Integer i) {
		bsm.setProperty("activity_id", i);
	}

	public String getRefField() {
		return bsm.getProperty("ref_field");
	}
	public void setRefField(String s) {
		bsm.setProperty("ref_field", s);
	}

	public String getOldValue() {
		return bsm.getProperty("old_value");
	}
	public void setOldValue(Object o) {
		bsm.setProperty("old_value", o);
	}

	public String getNewValue() {
		return bsm.getProperty("new_value");
	}
	public void setNewValue(Object o) {
		bsm.setProperty("new_value", o);
	}

	public boolean isChanged() {
		return !Objects.equals(getOldValue(), getNewValue());
	}
}
