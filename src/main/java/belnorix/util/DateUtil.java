/*
 * Converts dates to and from the app's text forms and does calendar arithmetic. Parsing tries
 * three strict patterns in order and accepts the first that consumes the whole text. The shared
 * formats lock their core format and parse methods, so one instance serves all threads. Arithmetic
 * goes through a fresh Calendar in the default time zone.
 */
package belnorix.util;

import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers. The shared formats are safe to use from several threads at once.
 */
public class DateUtil {

	/** Date and time as stored in the database, e.g. 2024-01-31 13:45:00 */
	public static final SimpleDateFormat dateForm2 = new SharedDateFormat("yyyy-MM-dd HH:mm:ss");
	/** Date only, e.g. 2024-01-31 */
	public static final SimpleDateFormat dateForm3 = new SharedDateFormat("yyyy-MM-dd");
	/** Date as shown to users, e.g. 31-01-2024 */
	public static final SimpleDateFormat dateForm4 = new SharedDateFormat("dd-MM-yyyy");

	/**
	 * Parses text in one of the forms dateForm2, dateForm3 or dateForm4. The whole text must match;
	 * returns null on null, empty or unparseable text.
	 */
	public static Date string2date(String str) {
		if (str == null) {
			return null;
		}
		str = str.trim();
		if (str.length() == 0) {
			return null;
		}
		for (SimpleDateFormat f : new SimpleDateFormat[] { dateForm2, dateForm3, dateForm4 }) {
			ParsePosition pos = new ParsePosition(0);
			Date d = f.parse(str, pos);
			// The full-length check rejects partial matches. "2024-01-31 13:45" fails dateForm2
			// for lacking seconds, and dateForm3 stops at index 10 of 16, so the result is null.
			if (d != null && pos.getIndex() == str.length()) {
				return d;
			}
		}
		return null;
	}

	public static String datetime2string(Date d) {
		if (d == null) {
			return null;
		}
		return dateForm2.format(d);
	}

	/** Seconds since the epoch. */
	public static Integer unixTimestamp() {
		return (int) (System.currentTimeMillis() / 1000L);
	}

	/** The date as a number yyyymmdd, e.g. 20240131; 0 for null. */
	public static int date2ymd(Date d) {
		if (d == null) {
			return 0;
		}
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		// Calendar months start at 0, hence the +1: 31 January 2024 gives 2024*10000 + 1*100 + 31
		// = 20240131.
		return c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH);
	}

	public static int ymdNow() {
		return date2ymd(new Date());
	}

	public static Date nextDay(Date d, int n) {
		return add(d, Calendar.DAY_OF_MONTH, n);
	}

	public static Date nextWeek(Date d, int n) {
		return add(d, Calendar.DAY_OF_MONTH, n * 7);
	}

	/** Adds months; a day past the end of the target month becomes its last day (31 jan + 1 = 28/29 feb). */
	public static Date nextMonth(Date d, int n) {
		return add(d, Calendar.MONTH, n);
	}

	/**
	 * Adds n units (day, week, month or year) to the date. A null count leaves the date as it is;
	 * a null date or an unknown unit gives null.
	 */
	public static Date calcDate(Date d, String unit, Integer n) {
		if (d == null || unit == null) {
			return null;
		}
		int count = n == null ? 0 : n;
		switch (unit) {
		case "day":
			return nextDay(d, count);
		case "week":
			return nextWeek(d, count);
		case "month":
			return nextMonth(d, count);
		case "year":
			// A year is twelve months, so 29 February 2024 plus one year gives 28 February 2025.
			return nextMonth(d, count * 12);
		default:
			return null;
		}
	}

	protected static Date add(Date d, int field, int n) {
		if (d == null) {
			return null;
		}
		Calendar c = Calendar.getInstance();
		// Working on a new Calendar leaves the given Date unchanged, and a new Date is returned.
		c.setTime(d);
		c.add(field, n);
		return c.getTime();
	}

	/** A strict SimpleDateFormat whose formatting and parsing are synchronized. */
	protected static class SharedDateFormat extends SimpleDateFormat {
		private static final long serialVersionUID = 1L;

		public SharedDateFormat(String pattern) {
			super(pattern);
			// Strict parsing rejects impossible dates such as 2024-02-30 instead of rolling them
			// into March.
			setLenient(false);
		}

		@Override
		public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
			// The public format(Date) and parse(String) of DateFormat call these two methods, so
			// the lock here covers them as well.
			return super.format(date, toAppendTo, pos);
		}

		@Override
		public synchronized Date parse(String text, ParsePosition pos) {
			return super.parse(text, pos);
		}
	}
}
