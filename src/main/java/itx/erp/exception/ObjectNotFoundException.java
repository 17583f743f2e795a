/*
 * Exception that carries only a message, for an object that could not be found.
 */
package itx.erp.exception;

import belnorix.exception.JTBException;

public class ObjectNotFoundException extends JTBException {

    private static final long serialVersionUID = 1L;

    public ObjectNotFoundException(String message) {
        super(message);
    }

}
