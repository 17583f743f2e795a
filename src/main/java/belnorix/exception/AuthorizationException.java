/*
 * A message-only JTBException; because it is checked, callers must catch or declare it.
 */
package belnorix.exception;

/**
 * The current user may not do this.
 */
public class AuthorizationException extends JTBException {
	private static final long serialVersionUID = 1L;

	public AuthorizationException(String message) {
		super(message);
	}
}
