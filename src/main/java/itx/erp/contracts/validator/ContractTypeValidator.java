/*
 * Checks a contract type before it is stored; only the name must be non-blank, and the id, sort
 * and active fields are registered with null instead of a check function.
 */
package itx.erp.contracts.validator;

import itx.erp.contracts.model.ContractType;

import belnorix.model.validator.BaseValidator;
import belnorix.model.validator.ValidatorResult;

public class ContractTypeValidator extends BaseValidator<ContractType> {

	public ContractTypeValidator() {
		super.addValidator("contractTypeId", null);
		// A null or whitespace-only name is rejected as "verplicht".
		super.addValidator("name", (ct) -> {
			if (ct.getName() == null || ct.getName().trim().length() == 0) {
				return new ValidatorResult(false, "verplicht");
			}
			return null;
		});
		super.addValidator("sort", null);
		super.addValidator("active", null);
	}
}
