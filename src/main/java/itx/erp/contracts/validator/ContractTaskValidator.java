/*
 * Validates a contract task field by field before it is stored. Each field name gets a check that
 * returns a failing ValidatorResult with a Dutch message, or null when the value passes. The
 * notice moment decides which other fields are required through needsTaskDate and
 * needsNoticePeriod, so the date, number and unit checks all read it. Only the contract check
 * touches the database, through the shared ContractService connection.
 */
package itx.erp.contracts.validator;

import itx.erp.ErpObjectContainer;
import itx.erp.contracts.model.ContractTask;
import itx.erp.contracts.service.ContractService;

import java.util.Arrays;
import java.util.List;

import belnorix.exception.ContainerException;
import belnorix.model.validator.BaseValidator;
import belnorix.model.validator.ValidatorResult;

/**
 * Lets through only tasks that ContractService.buildTasksEvents can plan: a known notice moment; a
 * task date for on_date and since_date_recurrent; for every moment but on_date a notice number
 * and a unit that DateUtil knows (at least 1 for since_date_recurrent, which repeats by it).
 */
public class ContractTaskValidator extends BaseValidator<ContractTask> {

	/**
	 * Matched with equals, so case and spacing must be exact: a value such as " on_date" is not
	 * blank, so it passes the first check and is then rejected here as "ongeldige waarde".
	 */
	protected static final List<String> NOTICE_MOMENTS = Arrays.asList("on_date", "since_date_recurrent",
		"before_start", "after_start", "before_renewal", "after_renewal", "before_end", "after_end");

	protected static final List<String> UNITS = Arrays.asList("day", "week", "month", "year");

	/**
	 * Fetched from the container while the validator is built; a field initializer runs inside the
	 * constructor, which is why the constructor declares ContainerException.
	 */
	protected ContractService contractService = ErpObjectContainer.getInstance().getContractService();

	public ContractTaskValidator() throws ContainerException {
		super.addValidator("contractTaskId", null);
		super.addValidator("contractId", (ct) -> {
			if (ct.getContractId() == null) {
				return new ValidatorResult(false, "verplicht");
			}
			try {
				Integer count = contractService.getConnection().queryValue(
					"select count(*) from contract__contract where contract_id = ?", Integer.class, ct.getContractId());
				// A count of 0 means no contract row has that id, and a null count is treated the
				// same way.
				if (count == null || count == 0) {
					return new ValidatorResult(false, "onbekend contract");
				}
			} catch (Exception ex) {
				// A lookup that throws also reports "onbekend contract", so a task is never
				// accepted when its contract could not be checked.
				ex.printStackTrace();
				return new ValidatorResult(false, "onbekend contract");
			}
			return null;
		});
		super.addValidator("description", (ct) -> {
			if (ct.getDescription() == null || ct.getDescription().trim().length() == 0) {
				return new ValidatorResult(false, "verplicht");
			}
			return null;
		});
		super.addValidator("active", null);
		super.addValidator("noticeMoment", (ct) -> {
			if (ct.getNoticeMoment() == null || ct.getNoticeMoment().trim().length() == 0) {
				return new ValidatorResult(false, "verplicht");
			}
			if (!NOTICE_MOMENTS.contains(ct.getNoticeMoment())) {
				return new ValidatorResult(false, "ongeldige waarde");
			}
			return null;
		});
		super.addValidator("taskDate", (ct) -> {
			if (needsTaskDate(ct) && ct.getTaskDate() == null) {
				return new ValidatorResult(false, "verplicht");
			}
			return null;
		});
		super.addValidator("timeNotice", (ct) -> {
			if (!needsNoticePeriod(ct)) {
				return null;
			}
			if (ct.getTimeNotice() == null) {
				return new ValidatorResult(false, "verplicht");
			}
			// For example, since_date_recurrent with 0 is rejected, while before_end with 0
			// passes.
			int min = "since_date_recurrent".equals(ct.getNoticeMoment()) ? 1 : 0;
			if (ct.getTimeNotice() < min) {
				return new ValidatorResult(false, "ongeldige waarde");
			}
			return null;
		});
		super.addValidator("timeNoticeUnit", (ct) -> {
			if (!needsNoticePeriod(ct)) {
				return null;
			}
			if (ct.getTimeNoticeUnit() == null || ct.getTimeNoticeUnit().trim().length() == 0) {
				return new ValidatorResult(false, "verplicht");
			}
			if (!UNITS.contains(ct.getTimeNoticeUnit())) {
				return new ValidatorResult(false, "ongeldige waarde");
			}
			return null;
		});
		super.addValidator("note", null);
	}

	protected boolean needsTaskDate(ContractTask ct) {
		return "on_date".equals(ct.getNoticeMoment()) || "since_date_recurrent".equals(ct.getNoticeMoment());
	}

	/**
	 * A null or unknown moment gives false here, so only the noticeMoment check reports it and the
	 * number and unit checks stay silent.
	 */
	protected boolean needsNoticePeriod(ContractTask ct) {
		return NOTICE_MOMENTS.contains(ct.getNoticeMoment()) && !"on_date".equals(ct.getNoticeMoment());
	}
}
