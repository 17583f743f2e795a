/*
 * Checks a contract before it is stored; the name is the only field with a check, so dates, notice
 * and renewal values reach the store as given, with no range or order test here.
 */
package itx.erp.contracts.validator;

import itx.erp.contracts.model.Contract;

import belnorix.model.validator.BaseValidator;
import belnorix.model.validator.ValidatorResult;

public class ContractValidator extends BaseValidator<Contract> {

	public ContractValidator() {
		// Every property except name is registered with null in place of a check function.
		super.addValidator("contractId", null);
		super.addValidator("status", null);
		// A null or whitespace-only name is rejected as "verplicht".
		super.addValidator("name", (c) -> {
			if (c.getName() == null || c.getName().trim().length() == 0) {
				return new ValidatorResult(false, "verplicht");
			}
			return null;
		});
		super.addValidator("amountDescription", null);
		super.addValidator("contractTypeId", null);
		super.addValidator("customerId", null);
		super.addValidator("startDate", null);
		super.addValidator("endDate", null);
		super.addValidator("timeNotice", null);
		super.addValidator("timeNoticeUnit", null);
		super.addValidator("renewPeriod", null);
		super.addValidator("renewUnit", null);
		super.addValidator("autoRenew", null);
		super.addValidator("note", null);
	}
}
