/*
 * Holds the outcome of the last licence check and free-period check in fields read through the
 * getters, so each getter reflects only the call made before it. checkLicense always sets
 * validLicense to false and stores a refusal message. allowUsage compares the app's first-start
 * time with the clock and writes userMessage.
 */
package belnorix.license;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;

import belnorix.app.DbAppConfig;
import belnorix.util.DateUtil;

/**
 * The licence check. No licence code can be verified here, so every code is refused; the program
 * may be used during a free period counted from the first start (DbAppConfig.getAppInitTime()).
 */
public class LicenseHandler {

	public static final int FREE_USAGE_DAYS = 30;

	/**
	 * 86,400,000; a long, so FREE_USAGE_DAYS * DAY_MILLIS (2,592,000,000 for 30 days) does not
	 * overflow int.
	 */
	protected static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

	protected boolean validLicense = false;
	protected String message = null;
	protected String userMessage = null;

	/**
	 * Refuses the code, with the reason in getMessage().
	 */
	public Boolean checkLicense(DbAppConfig appConfig, String code) {
		validLicense = false;
		if (code == null || code.trim().isEmpty())
			message = "No license code entered";
		else
			message = "License code is not valid";
		return validLicense;
	}

	/**
	 * True only during the free usage period; getUserMessage() tells the days left, or that the
	 * period has ended.
	 */
	public boolean allowUsage(DbAppConfig appConfig) {
		Long initTime;
		try {
			initTime = appConfig.getAppInitTime();
		} catch (SQLException | IOException e) {
			// An unreadable start time is treated like a missing one, and usage is refused.
			initTime = null;
		}
		if (initTime == null) {
			userMessage = "The start of the free usage period could not be read";
			return false;
		}

		long end = initTime + FREE_USAGE_DAYS * DAY_MILLIS;
		long now = System.currentTimeMillis();
		if (now >= end) {
			userMessage = "The free usage period of " + FREE_USAGE_DAYS + " days ended on "
					+ DateUtil.dateForm4.format(new Date(end)) + ".";
			return false;
		}

		// Days left round up, so 1.5 days gives 2. The cap keeps a start time in the future from
		// showing more than 30.
		long daysLeft = Math.min(FREE_USAGE_DAYS, (end - now + DAY_MILLIS - 1) / DAY_MILLIS);
		userMessage = "Free usage period: " + daysLeft + (daysLeft == 1 ? " day" : " days") + " left.";
		return true;
	}

	public boolean validLicense() {
		return validLicense;
	}

	public String getMessage() {
		return message;
	}

	public boolean hasUserMessage() {
		return userMessage != null && !userMessage.isEmpty();
	}

	public String getUserMessage() {
		return userMessage;
	}
}
