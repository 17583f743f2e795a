/*
 * Holds one customer address with its BaseStringMap as the only storage; each getter and setter
 * reads or writes one snake_case key, so a map swapped in with setBaseStringMap changes every
 * value at once.
 */
package itx.erp.customer.model;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;

public class Address implements BaseStringMapObject {

	/**
	 * Starts empty, so every getter on a new address reads a key that was never set.
	 */
	protected BaseStringMap bsm = new BaseStringMap();

	@Override
	public BaseStringMap getBaseStringMap() {
		return bsm;
	}

	@Override
	public void setBaseStringMap(BaseStringMap bsm) {
		// Keeps the given map itself, not a copy, so later changes made through either reference
		// show in both.
		this.bsm = bsm;
	}

	public Integer getAddressId() {return bsm.getPropertyInt("address_id");}
	public void setAddressId(Integer i) {bsm.setProperty("address_id", i);}

	/**
	 * customer_id is the link to the owning customer; nothing here checks that it points at an
	 * existing one.
	 */
	public Integer getCustomerId() {return bsm.getPropertyInt("customer_id");}
	public void setCustomerId(Integer i) {bsm.setProperty("customer_id", i);}

	public String getStreet() {return bsm.getProperty("street");}
	public void setStreet(String p) {bsm.setProperty("street", p);}

	public String getStreetNo() {return bsm.getProperty("street_no");}
	public void setStreetNo(String p) {bsm.setProperty("street_no", p);}

	public String getZipcode() {return bsm.getProperty("zipcode");}
	public void setZipcode(String p) {bsm.setProperty("zipcode", p);}

	public String getCity() {return bsm.getProperty("city");}
	public void setCity(String p) {bsm.setProperty("city", p);}

	public String getCountry() {return bsm.getProperty("country");}
	public void setCountry(String p) {bsm.setProperty("country", p);}

	public String getNote() {return bsm.getProperty("note");}
	public void setNote(String p) {bsm.setProperty("note", p);}

	public Integer getSort() {return bsm.getPropertyInt("sort");}
	public void setSort(Integer i) {bsm.setProperty("sort", i);}
}
