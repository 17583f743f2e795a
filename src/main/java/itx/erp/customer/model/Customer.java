/*
 * Customer model whose scalar fields live in a BaseStringMap under snake_case keys. Typed getters
 * and setters convert values on access, and dates are stored as strings through DateUtil and
 * parsed back as date-times. Addresses, phones, emails and contracts are plain fields kept outside
 * the map. setBaseStringMap therefore swaps every scalar value at once while leaving those lists
 * as they are. mymap is a separate map that no accessor here reads.
 */
package itx.erp.customer.model;

import itx.erp.contracts.model.Contract;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;
import belnorix.util.DateUtil;

public class Customer implements BaseStringMapObject  {

	/**
	 * Backing store for every scalar property, created empty by the constructor.
	 */
	protected BaseStringMap bsm;

	public Map<String, Object> getMymap() {
		return mymap;
	}

	public void setMymap(Map<String, Object> mymap) {
		this.mymap = mymap;
	}

	/**
	 * Independent of bsm; no getter in this class reads from it.
	 */
	protected Map<String, Object> mymap = new HashMap<String, Object>();
	
	public Customer() {
		bsm = new BaseStringMap();
	}
	
	public Integer getCustomerId() {return bsm.getPropertyInt("customer_id");}
	public void setCustomerId(Integer i) {bsm.setProperty("customer_id", i);}

	public String getCustomerType() {return bsm.getProperty("customer_type");}
	public void setCustomerType(String p) {bsm.setProperty("customer_type", p);}

	/**
	 * Maps "personal" to "Prive" and "business" to "Zakelijk". Any other value, null included,
	 * comes back unchanged.
	 */
	public String getCustomerTypeText() {
		String ct = getCustomerType();
		if ("personal".equals(ct)) return "Prive";
		if ("business".equals(ct)) return "Zakelijk";
		return ct;
	}

	public String getCustomerName() {return bsm.getProperty("customer_name");}
	public void setCustomerName(String p) {bsm.setProperty("customer_name", p);}

	public String getContactPerson() {return bsm.getProperty("contact_person");}
	public void setContactPerson(String p) {bsm.setProperty("contact_person", p);}
	
	public String getCocNumber() {return bsm.getProperty("coc_number");}
	public void setCocNumber(String p) {bsm.setProperty("coc_number", p);}
	
	public String getVatNumber() {return bsm.getProperty("vat_number");}
	public void setVatNumber(String p) {bsm.setProperty("vat_number", p);}

	public String getIban() {return bsm.getProperty("iban");}
	public void setIban(String p) {bsm.setProperty("iban", p);}
	
	public String getBic() {return bsm.getProperty("bic");}
	public void setBic(String p) {bsm.setProperty("bic", p);}
	
	public String getNote() {return bsm.getProperty("note");}
	public void setNote(String p) {bsm.setProperty("note", p);}
	
	public Date getEdited() {return bsm.getPropertyDateTime("edited");}
	/**
	 * Stored as a formatted string and turned back into a Date by getEdited; setCreated/getCreated
	 * work the same way.
	 */
	public void setEdited(Date d) {bsm.setProperty("edited", DateUtil.datetime2string(d));}

	public Date getCreated() {return bsm.getPropertyDateTime("created");}
	public void setCreated(Date d) {bsm.setProperty("created", DateUtil.datetime2string(d));}

	/**
	 * getId and getDefaultText are generic accessors that map onto the customer id and the name.
	 */
	public Integer getId() {return getCustomerId();}

	public String getDefaultText() {return getCustomerName();}
	
	/**
	 * These lists stay null until set; CustomersController.buildCustomer and viewAction fill them.
	 */
	protected List<Address> addresses;

	protected List<Phone> phones;
	
	protected List<Email> emails;

	protected List<Contract> contracts;
	
	@Override
	public BaseStringMap getBaseStringMap() {
		return bsm;
	}

	@Override
	public void setBaseStringMap(BaseStringMap bsm) {
		this.bsm = bsm;
	}

	public List<Address> getAddresses() {
		return addresses;
	}

	public void setAddresses(List<Address> addresses) {
		this.addresses = addresses;
	}

	public List<Phone> getPhones() {
		return phones;
	}

	public void setPhones(List<Phone> phones) {
		this.phones = phones;
	}

	public List<Email> getEmails() {
		return emails;
	}

	public void setEmails(List<Email> emails) {
		this.emails = emails;
	}

	public List<Contract> getContracts() {
		return contracts;
	}

	public void setContracts(List<Contract> contracts) {
		this.contracts = contracts;
	}


}
