/*
 * A message-only JTBException; because it is checked, callers must catch or declare it.
 */
package belnorix.exception;

/**
 * A file or directory could not be read, written or created.
 */
public class FileException extends JTBException {
	private static final long serialVersionUID = 1L;

	public FileException(String message) {
		super(message);
	}
}
