/*
 * Message-only and checked, like the other JTBException subclasses here.
 */
package belnorix.exception;

/**
 * An object is not in a state that allows the action.
 */
public class InvalidStateException extends JTBException {
	private static final long serialVersionUID = 1L;

	public InvalidStateException(String message) {
		super(message);
	}
}
