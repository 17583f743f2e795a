/*
 * Holds one phone number of a customer in a BaseStringMap, with one key per property, in the same
 * way as Address and Email.
 */
package itx.erp.customer.model;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;

public class Phone implements BaseStringMapObject {

	protected BaseStringMap bsm = new BaseStringMap();

	public Phone() {
	}

	/**
	 * Sets only the number and description; phone_id, customer_id and sort stay unset until they
	 * are set or a loaded map replaces the whole map.
	 */
	public Phone(String phonenr, String description) {
		setPhonenr(phonenr);
		setDescription(description);
	}

	@Override
	public BaseStringMap getBaseStringMap() {
		return bsm;
	}

	@Override
	public void setBaseStringMap(BaseStringMap bsm) {
		// Keeps the given map itself, so every getter reads from it from then on.
		this.bsm = bsm;
	}

	public Integer getPhoneId() {return bsm.getPropertyInt("phone_id");}
	public void setPhoneId(Integer i) {bsm.setProperty("phone_id", i);}

	public Integer getCustomerId() {return bsm.getPropertyInt("customer_id");}
	public void setCustomerId(Integer i) {bsm.setProperty("customer_id", i);}

	public String getPhonenr() {return bsm.getProperty("phonenr");}
	public void setPhonenr(String p) {bsm.setProperty("phonenr", p);}

	public String getDescription() {return bsm.getProperty("description");}
	public void setDescription(String p) {bsm.setProperty("description", p);}

	public Integer getSort() {return bsm.getPropertyInt("sort");}
	public void setSort(Integer i) {bsm.setProperty("sort", i);}
}
