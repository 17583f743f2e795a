/*
 * Checked root of ContainerException, AuthorizationException, FileException and
 * InvalidStateException, so catching it covers these four.
 */
package belnorix.exception;

/**
 * Base of the framework's checked exceptions; its message is what the user gets to see.
 */
public class JTBException extends Exception {
	private static final long serialVersionUID = 1L;

	public JTBException(String message) {
		super(message);
	}

	public JTBException(String message, Throwable cause) {
		super(message, cause);
	}
}
