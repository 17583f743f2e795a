/*
 * Holds one e-mail address of a customer in a BaseStringMap, with one key per property, in the
 * same way as Address and Phone.
 */
package itx.erp.customer.model;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;

public class Email implements BaseStringMapObject {

	protected BaseStringMap bsm = new BaseStringMap();

	public Email() {
	}

	/**
	 * Sets only the address and description; email_id, customer_id and sort stay unset until they
	 * are set or a loaded map replaces the whole map.
	 */
	public Email(String emailAddress, String description) {
		setEmailAddress(emailAddress);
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

	public Integer getEmailId() {return bsm.getPropertyInt("email_id");}
	public void setEmailId(Integer i) {bsm.setProperty("email_id", i);}

	public Integer getCustomerId() {return bsm.getPropertyInt("customer_id");}
	public void setCustomerId(Integer i) {bsm.setProperty("customer_id", i);}

	public String getEmailAddress() {return bsm.getProperty("email_address");}
	public void setEmailAddress(String p) {bsm.setProperty("email_address", p);}

	public String getDescription() {return bsm.getProperty("description");}
	public void setDescription(String p) {bsm.setProperty("description", p);}

	public Integer getSort() {return bsm.getPropertyInt("sort");}
	public void setSort(Integer i) {bsm.setProperty("sort", i);}
}
