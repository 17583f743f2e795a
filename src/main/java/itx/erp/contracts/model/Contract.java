package itx.erp.contracts.model;

import itx.erp.ErpObjectContainer;
import itx.erp.base.model.DbFile;
import itx.erp.base.model.UserPermission;
import itx.erp.customer.model.Customer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;
import belnorix.util.DateUtil;

/**
 * Scalar fields live in the BaseStringMap under snake_case keys; customer_name and
 * contract_type_name come from joins and are not columns of contract__contract. The customer,
 * tasks, files, related contracts and permissions are plain fields kept outside that map.
 */
public class Contract implements BaseStringMapObject {

	protected BaseStringMap bsm = new BaseStringMap();

	protected Customer customer;

	protected List<ContractTask> tasks = new ArrayList<ContractTask>();

	protected List<DbFile> files = new ArrayList<DbFile>();

	protected List<Contract> relatedContracts = new ArrayList<Contract>();

	protected List<UserPermission> permissions = new ArrayList<UserPermission>();

	// set to false for a related contract the requesting user may not see
	protected boolean allowView = true;

	@Override
	public BaseStringMap getBaseStringMap() {
		return bsm;
	}

	@Override
	public void setBaseStringMap(BaseStringMap bsm) {
		this.bsm = bsm;
	}

	public Integer getContractId() {return bsm.getPropertyInt("contract_id");}
	public void setContractId(Integer i) {bsm.setProperty("contract_id", i);}

	public Integer getContractTypeId() {return bsm.getPropertyInt("contract_type_id");}
	public void setContractTypeId(Integer i) {bsm.setProperty("contract_type_id", i);}

	/**
	 * The joined contract_type_name, else the name of the contract type of contract_type_id.
	 */
	public String getContractTypeName() {
		if (bsm.hasProperty("contract_type_name") || getContractTypeId() == null)
			return bsm.getProperty("contract_type_name");
		try {
			ContractType t = ErpObjectContainer.getInstance().getContractService().readContractType(getContractTypeId());
			return t == null ? null : t.getName();
		} catch (Exception e) {
			return null;
		}
	}

	public Integer getCustomerId() {return bsm.getPropertyInt("customer_id");}
	public void setCustomerId(Integer i) {bsm.setProperty("customer_id", i);}

	/**
	 * The joined customer_name, else the name of the loaded customer.
	 */
	public String getCustomerName() {
		String n = bsm.getProperty("customer_name");
		if (n == null && customer != null)
			n = customer.getCustomerName();
		return n;
	}

	public String getName() {return bsm.getProperty("name");}
	public void setName(String p) {bsm.setProperty("name", p);}

	public String getAmountDescription() {return bsm.getProperty("amount_description");}
	public void setAmountDescription(String p) {bsm.setProperty("amount_description", p);}

	public Date getStartDate() {return bsm.getPropertyDate("start_date");}
	public void setStartDate(Date d) {bsm.setProperty("start_date", d);}

	public Date getEndDate() {return bsm.getPropertyDate("end_date");}
	public void setEndDate(Date d) {bsm.setProperty("end_date", d);}

	public boolean isAutoRenew() {
		Boolean b = bsm.getPropertyBool("auto_renew");
		return b != null && b;
	}
	public void setAutoRenew(Boolean b) {bsm.setProperty("auto_renew", b);}

	public Integer getTimeNotice() {return bsm.getPropertyInt("time_notice");}
	public void setTimeNotice(Integer i) {bsm.setProperty("time_notice", i);}

	public String getTimeNoticeUnit() {return bsm.getProperty("time_notice_unit");}
	public void setTimeNoticeUnit(String p) {bsm.setProperty("time_notice_unit", p);}

	public Integer getRenewPeriod() {return bsm.getPropertyInt("renew_period");}
	public void setRenewPeriod(Integer i) {bsm.setProperty("renew_period", i);}

	public String getRenewUnit() {return bsm.getProperty("renew_unit");}
	public void setRenewUnit(String p) {bsm.setProperty("renew_unit", p);}

	public String getStatus() {return bsm.getProperty("status");}
	public void setStatus(String p) {bsm.setProperty("status", p);}

	public String getNote() {return bsm.getProperty("note");}
	public void setNote(String p) {bsm.setProperty("note", p);}

	public Date getEdited() {return bsm.getPropertyDateTime("edited");}

	public Date getCreated() {return bsm.getPropertyDateTime("created");}

	/**
	 * The last day to give notice: the end date less the notice period, the end date itself when
	 * there is no notice period (or its unit is unknown), null without an end date.
	 */
	public Date getRenewalDate() {
		Date end = getEndDate();
		if (end == null)
			return null;

		Integer n = getTimeNotice();
		Date d = DateUtil.calcDate(end, getTimeNoticeUnit(), n == null ? null : -n);
		return d == null ? end : d;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public List<ContractTask> getTasks() {
		return tasks;
	}

	public void setTasks(List<ContractTask> tasks) {
		this.tasks = tasks;
	}

	public List<DbFile> getFiles() {
		return files;
	}

	public void setFiles(List<DbFile> files) {
		this.files = files;
	}

	public List<Contract> getRelatedContracts() {
		return relatedContracts;
	}

	public void setRelatedContracts(List<Contract> relatedContracts) {
		this.relatedContracts = relatedContracts;
	}

	public List<UserPermission> getPermissions() {
		return permissions;
	}

	public void setPermissions(List<UserPermission> permissions) {
		this.permissions = permissions;
	}

	public void addPermission(UserPermission p) {
		permissions.add(p);
	}

	public boolean isAllowView() {
		return allowView;
	}

	public void setAllowView(boolean allowView) {
		this.allowView = allowView;
	}
}
