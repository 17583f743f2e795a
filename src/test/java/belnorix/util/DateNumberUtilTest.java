package belnorix.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;

import org.junit.jupiter.api.Test;

class DateNumberUtilTest {

	static String ymd(Date d) {
		return DateUtil.dateForm3.format(d);
	}

	@Test
	void string2dateReadsTheThreeFormsWhole() {
		assertEquals("2024-03-05 14:07:09", DateUtil.datetime2string(DateUtil.string2date("2024-03-05 14:07:09")));
		assertEquals("2024-03-05 00:00:00", DateUtil.datetime2string(DateUtil.string2date("2024-03-05")));
		assertEquals("2024-03-05 00:00:00", DateUtil.datetime2string(DateUtil.string2date("05-03-2024")));
		assertNull(DateUtil.string2date(null));
		assertNull(DateUtil.string2date(""));
		assertNull(DateUtil.string2date("2024-03-05x"));
		assertNull(DateUtil.string2date("2024-02-30"));
		assertEquals(20240305, DateUtil.date2ymd(DateUtil.string2date("05-03-2024")));
	}

	@Test
	void calcDateAddsUnitsAndKeepsMonthEnds() {
		Date jan31 = DateUtil.string2date("2024-01-31");
		assertEquals("2024-02-01", ymd(DateUtil.calcDate(jan31, "day", 1)));
		assertEquals("2024-02-14", ymd(DateUtil.calcDate(jan31, "week", 2)));
		assertEquals("2024-02-29", ymd(DateUtil.calcDate(jan31, "month", 1)));
		assertEquals("2025-02-28", ymd(DateUtil.calcDate(DateUtil.string2date("2024-02-29"), "year", 1)));
		assertEquals("2024-01-31", ymd(DateUtil.calcDate(jan31, "month", null)));
		assertNull(DateUtil.calcDate(jan31, "fortnight", 1));
		assertNull(DateUtil.calcDate(null, "day", 1));
	}

	@Test
	void currencyTextInTheUsualForms() {
		assertEquals(1234.56, NumberUtil.tryCurrencyToDouble("1.234,56"));
		assertEquals(1234.56, NumberUtil.tryCurrencyToDouble("1234.56"));
		assertEquals(1234.56, NumberUtil.tryCurrencyToDouble("1,234.56"));
		assertEquals(12.5, NumberUtil.tryCurrencyToDouble("€ 12,50"));
		assertEquals(1234567.0, NumberUtil.tryCurrencyToDouble("1.234.567"));
		assertNull(NumberUtil.tryCurrencyToDouble("twelve"));
		assertNull(NumberUtil.tryCurrencyToDouble(" € "));
		assertNull(NumberUtil.tryParseInt("12a"));
		assertEquals("€ 1.234,57", NumberUtil.formatPrice(1234.565));
	}
}
