/*
 * Pairs a pass/fail flag with a message, and BaseValidator records the message only when the flag
 * is false.
 */
package belnorix.model.validator;

/**
 * The outcome of one field check.
 */
public class ValidatorResult {

	protected boolean valid;
	protected String message;

	public ValidatorResult(boolean valid, String message) {
		this.valid = valid;
		this.message = message;
	}

	public boolean isValid() {
		return valid;
	}

	public String getMessage() {
		return message;
	}
}
