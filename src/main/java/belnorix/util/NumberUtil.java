/*
 * Parses numbers from text without throwing, returning null where no value can be read. Also
 * formats prices for display with comma decimals and dot grouping.
 */
package belnorix.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;

public class NumberUtil {

	public static Integer tryParseInt(String s) {
		if (s == null) {
			return null;
		}
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public static Long tryParseLong(String s) {
		if (s == null) {
			return null;
		}
		try {
			return Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public static Double tryParseDouble(String s) {
		if (s == null) {
			return null;
		}
		try {
			double d = Double.parseDouble(s.trim());
			// Text that parses to a non-finite value, such as "NaN" or "1e999", gives null.
			return Double.isFinite(d) ? d : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Reads an amount as typed by a user: "12,50", "1.234,56", "1234.56", "1,234.56", "€ 12,50",
	 * "-3,5". When both separators occur the last one is the decimal mark; a single one of a kind is
	 * the decimal mark, repeated ones group thousands. Null when no amount can be read.
	 */
	public static Double tryCurrencyToDouble(String s) {
		if (s == null) {
			return null;
		}
		// The euro sign, "EUR" and every space, non-breaking ones included, are removed first, so
		// "€ 1 234,50" becomes "1234,50".
		String v = s.replace("€", "").replace("EUR", "").replace('\u00a0', ' ').replace(" ", "").trim();
		if (v.length() == 0) {
			return null;
		}
		int lastComma = v.lastIndexOf(',');
		int lastDot = v.lastIndexOf('.');
		// When both separators occur, the later one is the decimal mark. So "1.234,56" becomes
		// 1234.56, and "1,234.56" takes the else branch to the same value.
		if (lastComma >= 0 && lastDot >= 0) {
			if (lastComma > lastDot) {
				v = v.replace(".", "").replace(',', '.');
			} else {
				v = v.replace(",", "");
			}
		} else if (lastComma >= 0) {
			// With only commas, one comma is the decimal mark, so "12,50" gives 12.5. Several
			// commas group thousands, so "1,234,567" gives 1234567.
			v = v.indexOf(',') == lastComma ? v.replace(',', '.') : v.replace(",", "");
		} else if (lastDot >= 0 && v.indexOf('.') != lastDot) {
			v = v.replace(".", "");
		}
		if (!v.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)")) {
			return null;
		}
		return Double.parseDouble(v);
	}

	/** A price for display, e.g. "€ 1.234,50"; empty for null. */
	public static String formatPrice(Double d) {
		if (d == null) {
			return "";
		}
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setDecimalSeparator(',');
		symbols.setGroupingSeparator('.');
		symbols.setMinusSign('-');
		DecimalFormat df = new DecimalFormat("#,##0.00", symbols);
		// BigDecimal.valueOf uses the double's shortest decimal text, so 2.675 rounds half up to
		// 2.68 and prints as "€ 2,68".
		BigDecimal bd = BigDecimal.valueOf(d).setScale(2, RoundingMode.HALF_UP);
		return "€ " + df.format(bd);
	}

	/** "1, 2,x,3" gives [1, 2, 3]: parts that are no integer are skipped; null gives an empty list. */
	public static List<Integer> csl2int(String s) {
		List<Integer> list = new ArrayList<Integer>();
		if (s == null) {
			return list;
		}
		for (String part : s.split(",")) {
			Integer i = tryParseInt(part);
			if (i != null) {
				list.add(i);
			}
		}
		return list;
	}
}
