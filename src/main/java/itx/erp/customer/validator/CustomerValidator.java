/*
 * Checks a customer before it is stored; only customerName has a check, and the type,
 * registration, VAT and bank fields are registered with null instead of a check function.
 */
package itx.erp.customer.validator;

import itx.erp.customer.model.Customer;

import belnorix.model.validator.BaseValidator;
import belnorix.model.validator.ValidatorResult;

public class CustomerValidator extends BaseValidator<Customer> {

	public CustomerValidator() {
		super.addValidator("customerId", null);
		super.addValidator("customerType", null);
		// A null or whitespace-only name is rejected as "verplicht".
		super.addValidator("customerName", (c) -> {
			// Read once into a local, so the null test and the trim act on the same value.
			String name = c.getCustomerName();
			if (name == null || name.trim().length() == 0) {
				return new ValidatorResult(false, "verplicht");
			}
			return null;
		});
		super.addValidator("contactPerson", null);
		super.addValidator("cocNumber", null);
		super.addValidator("vatNumber", null);
		super.addValidator("iban", null);
		super.addValidator("bic", null);
		super.addValidator("note", null);
	}
}
