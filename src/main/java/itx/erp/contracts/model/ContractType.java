package itx.erp.contracts.model;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;

public class ContractType implements BaseStringMapObject {

	protected BaseStringMap bsm = new BaseStringMap();

	@Override
	public BaseStringMap getBaseStringMap() {
		return bsm;
	}

	@Override
	public void setBaseStringMap(BaseStringMap bsm) {
		this.bsm = bsm;
	}

	public Integer getContractTypeId() {return bsm.getPropertyInt("contract_type_id");}
	public void setContractTypeId(Integer i) {bsm.setProperty("contract_type_id", i);}

	public String getName() {return bsm.getProperty("name");}
	public void setName(String p) {bsm.setProperty("name", p);}

	public Integer getSort() {return bsm.getPropertyInt("sort");}
	public void setSort(Integer i) {bsm.setProperty("sort", i);}

	public boolean isActive() {
		Boolean b = bsm.getPropertyBool("active");
		return b != null && b;
	}
	public void setActive(Boolean b) {bsm.setProperty("active", b);}
}
