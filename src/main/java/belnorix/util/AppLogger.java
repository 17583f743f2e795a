/*
 * Prints a message to standard output, prefixed with the current time as yyyy-MM-dd HH:mm:ss.
 */
package belnorix.util;

import java.util.Date;

public class AppLogger {

	/** Writes the message with a timestamp to standard output. */
	public static void log(String message) {
		System.out.println(DateUtil.datetime2string(new Date()) + " " + message);
	}
}
