package itx.erp.contracts.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;

/**
 * A task of a contract: when its notice moment comes, an event (alert) is made. The notice moment
 * is on_date or since_date_recurrent (from the task date), or before/after the contract's start,
 * renewal or end date by the notice period (time_notice, time_notice_unit). The next alert date and
 * status and the events are read along, outside the map.
 */
public class ContractTask implements BaseStringMapObject {

	protected BaseStringMap bsm = new BaseStringMap();

	protected Date nextAlertDate;

	protected String nextStatus;

	protected String warningMessage;

	protected List<ContractTaskEvent> events = new ArrayList<ContractTaskEvent>();

	@Override
	public BaseStringMap getBaseStringMap() {
		return bsm;
	}

	@Override
	public void setBaseStringMap(BaseStringMap bsm) {
		this.bsm = bsm;
	}

	public Integer getContractTaskId() {return bsm.getPropertyInt("contract_task_id");}
	public void setContractTaskId(Integer i) {bsm.setProperty("contract_task_id", i);}

	public Integer getContractId() {return bsm.getPropertyInt("contract_id");}
	public void setContractId(Integer i) {bsm.setProperty("contract_id", i);}

	public String getDescription() {return bsm.getProperty("description");}
	public void setDescription(String p) {bsm.setProperty("description", p);}

	public boolean isActive() {
		Boolean b = bsm.getPropertyBool("active");
		return b != null && b;
	}
	public void setActive(Boolean b) {bsm.setProperty("active", b);}

	public String getNoticeMoment() {return bsm.getProperty("notice_moment");}
	public void setNoticeMoment(String p) {bsm.setProperty("notice_moment", p);}

	public Date getTaskDate() {return bsm.getPropertyDate("task_date");}
	public void setTaskDate(Date d) {bsm.setProperty("task_date", d);}

	public Integer getTimeNotice() {return bsm.getPropertyInt("time_notice");}
	public void setTimeNotice(Integer i) {bsm.setProperty("time_notice", i);}

	public String getTimeNoticeUnit() {return bsm.getProperty("time_notice_unit");}
	public void setTimeNoticeUnit(String p) {bsm.setProperty("time_notice_unit", p);}

	public String getNote() {return bsm.getProperty("note");}
	public void setNote(String p) {bsm.setProperty("note", p);}

	public String getStatus() {return bsm.getProperty("status");}

	public Date getNextAlertDate() {
		return nextAlertDate;
	}

	public void setNextAlertDate(Date nextAlertDate) {
		this.nextAlertDate = nextAlertDate;
	}

	public String getNextStatus() {
		return nextStatus;
	}

	public void setNextStatus(String nextStatus) {
		this.nextStatus = nextStatus;
	}

	public List<ContractTaskEvent> getEvents() {
		return events;
	}

	public void setEvents(List<ContractTaskEvent> events) {
		this.events = events;
	}

	public String getWarningMessage() {
		return warningMessage;
	}

	/**
	 * Sets the warning message when the notice moment counts from a contract date that the
	 * contract lacks (no event can be made then); else clears it.
	 */
	public void createWarningMessage(Contract contract) {
		warningMessage = null;
		String moment = getNoticeMoment();
		if (moment == null)
			return;

		if (moment.endsWith("_start") && contract.getStartDate() == null) {
			warningMessage = "Het contract heeft geen startdatum: deze taak krijgt geen melding.";
		} else if ((moment.endsWith("_renewal") || moment.endsWith("_end")) && contract.getEndDate() == null) {
			warningMessage = "Het contract heeft geen einddatum: deze taak krijgt geen melding.";
		}
	}
}
