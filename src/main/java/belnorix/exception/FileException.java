package belnorix.exception;

import java.io.IOException;

/**
 * A file or directory could not be read, written or created. An IOException, as callers that
 * declare only IOException (EmailService.resolveDataFile) let it pass.
 */
public class FileException extends IOException {
	private static final long serialVersionUID = 1L;

	public FileException(String message) {
		super(message);
	}
}
