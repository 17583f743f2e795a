/*
 * Thrown by ObjectContainer for parse, lookup and wiring failures; the cause form keeps the
 * underlying reflection or XML exception.
 */
package belnorix.exception;

/**
 * The object container could not make or find a bean.
 */
public class ContainerException extends JTBException {
	private static final long serialVersionUID = 1L;

	public ContainerException(String message) {
		super(message);
	}

	public ContainerException(String message, Throwable cause) {
		super(message, cause);
	}
}
