/*
 * Moves bytes between files and streams, and cleans uploaded file names for storage.
 */
package belnorix.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.Normalizer;

public class FileUtil {

	/** Copies the file to the stream; the stream is left open. */
	public static void file2outputstream(File file, OutputStream os) throws IOException {
		try (InputStream is = new FileInputStream(file)) {
			is.transferTo(os);
		}
		os.flush();
	}

	/** Writes the stream to the file (replacing it) and returns the number of bytes written. */
	public static Integer inputStream2File(InputStream is, String file) throws IOException {
		long n;
		try (OutputStream os = new FileOutputStream(file)) {
			// The input stream is not closed here, so the caller still owns it.
			n = is.transferTo(os);
		}
		return (int) n;
	}

	/**
	 * The last part of an uploaded file name (a browser may send a whole path), with accents
	 * dropped and every character other than letters, digits, space, '.', '-', '_', '(' and ')'
	 * replaced by '_'. Gives "file" when nothing usable is left.
	 */
	public static String normalizedBasename(String name) {
		if (name == null) {
			return "file";
		}
		int p = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		String base = name.substring(p + 1);
		// NFD splits accented letters into a base letter plus a mark, and removing the marks turns
		// "Café Menü?.pdf" into "Cafe Menu?.pdf". The next step then makes it "Cafe Menu_.pdf".
		base = Normalizer.normalize(base, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
		base = base.replaceAll("[^A-Za-z0-9 ._()\\-]", "_").trim();
		// Names made only of dots, such as "." or "..", and names that are empty after trimming
		// fall back to "file".
		if (base.replace(".", "").length() == 0) {
			return "file";
		}
		return base;
	}
}
