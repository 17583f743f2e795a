package itx.erp.contracts.model;

import java.util.Date;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;

/**
 * One alert of a contract task on a date, with its status (open, inprogress, done) and note.
 */
public class ContractTaskEvent implements BaseStringMapObject {

	protected BaseStringMap bsm = new BaseStringMap();

	@Override
	public BaseStringMap getBaseStringMap() {
		return bsm;
	}

	@Override
	public void setBaseStringMap(BaseStringMap bsm) {
		this.bsm = bsm;
	}

	public Integer getContractTaskEventId() {return bsm.getPropertyInt("contract_task_event_id");}
	public void setContractTaskEventId(Integer i) {bsm.setProperty("contract_task_event_id", i);}

	public Integer getContractTaskId() {return bsm.getPropertyInt("contract_task_id");}
	public void setContractTaskId(Integer i) {bsm.setProperty("contract_task_id", i);}

	public Integer getContractId() {return bsm.getPropertyInt("contract_id");}
	public void setContractId(Integer i) {bsm.setProperty("contract_id", i);}

	public Date getTaskDate() {return bsm.getPropertyDate("task_date");}
	public void setTaskDate(Date d) {bsm.setProperty("task_date", d);}

	public String getStatus() {return bsm.getProperty("status");}
	public void setStatus(String p) {bsm.setProperty("status", p);}

	public String getNote() {return bsm.getProperty("note");}
	public void setNote(String p) {bsm.setProperty("note", p);}

	public Date getEdited() {return bsm.getPropertyDateTime("edited");}

	public Date getCreated() {return bsm.getPropertyDateTime("created");}
}
