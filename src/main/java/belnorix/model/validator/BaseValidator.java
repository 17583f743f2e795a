/*
 * Keeps one check per field in registration order and runs them against one object, collecting the
 * messages of failed checks by field name.
 */
package belnorix.model.validator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Field checks for an object. Every field is registered with a check, or with null when it has
 * none (it is still a field that a KeyValueListMapper may set). A check returns null or a valid
 * result when the field passes.
 */
public class BaseValidator<T> {

	protected Map<String, Function<T, ValidatorResult>> validators = new LinkedHashMap<String, Function<T, ValidatorResult>>();

	protected Map<String, String> errors = new LinkedHashMap<String, String>();

	public void addValidator(String field, Function<T, ValidatorResult> check) {
		// Registering a field again replaces its check but keeps its original position in the
		// order.
		validators.put(field, check);
	}

	public List<String> getFields() {
		return new ArrayList<String>(validators.keySet());
	}

	/**
	 * Runs every check; true when none fails. The failures are kept in getErrors().
	 */
	public boolean validate(T obj) {
		// getErrors returns this same map, so a later validate empties the errors an earlier
		// caller still holds.
		errors.clear();
		for (Map.Entry<String, Function<T, ValidatorResult>> e : validators.entrySet()) {
			if (e.getValue() == null)
				continue;
			ValidatorResult r = e.getValue().apply(obj);
			if (r != null && !r.isValid())
				errors.put(e.getKey(), r.getMessage());
		}
		return errors.isEmpty();
	}

	public Map<String, String> getErrors() {
		return errors;
	}
}
