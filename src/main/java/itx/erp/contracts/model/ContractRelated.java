package itx.erp.contracts.model;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;

/**
 * A link from a contract to another (contract__contract_related), in the contract's sort order.
 */
public class ContractRelated implements BaseStringMapObject {

	protected BaseStringMap bsm = new BaseStringMap();

	@Override
	public BaseStringMap getBaseStringMap() {
		return bsm;
	}

	@Override
	public void setBaseStringMap(BaseStringMap bsm) {
		this.bsm = bsm;
	}

	public Integer getContractRelatedId() {return bsm.getPropertyInt("contract_related_id");}
	public void setContractRelatedId(Integer i) {bsm.setProperty("contract_related_id", i);}

	public Integer getContractId() {return bsm.getPropertyInt("contract_id");}
	public void setContractId(Integer i) {bsm.setProperty("contract_id", i);}

	public Integer getRefContractId() {return bsm.getPropertyInt("ref_contract_id");}
	public void setRefContractId(Integer i) {bsm.setProperty("ref_contract_id", i);}

	public Integer getSort() {return bsm.getPropertyInt("sort");}
	public void setSort(Integer i) {bsm.setProperty("sort", i);}
}
