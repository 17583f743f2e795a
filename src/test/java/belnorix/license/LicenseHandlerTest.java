package belnorix.license;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import belnorix.app.DbAppConfig;

class LicenseHandlerTest {

	static class Config extends DbAppConfig {
		public Integer getAppVersion() { return 1; }
		public String getAppName() { return "test"; }
	}

	@TempDir
	Path dir;

	@Test
	void freePeriodThenRefused() throws Exception {
		Config c = new Config();
		c.setDatabaseFile(dir.resolve("app.db").toString());
		c.open();

		LicenseHandler lh = new LicenseHandler();
		assertTrue(lh.allowUsage(c));
		assertTrue(lh.hasUserMessage());
		assertTrue(lh.getUserMessage().contains("30 days left"), lh.getUserMessage());

		assertFalse(lh.checkLicense(c, "ABCD-1234"));
		assertFalse(lh.validLicense());
		assertNotNull(lh.getMessage());
		assertFalse(lh.checkLicense(c, ""));

		long day = 24L * 60 * 60 * 1000;
		c.setProperty("appInitTime", Long.toString(System.currentTimeMillis() - 29 * day - 60000));
		assertTrue(lh.allowUsage(c));
		assertTrue(lh.getUserMessage().contains("1 day left"), lh.getUserMessage());

		c.setProperty("appInitTime", Long.toString(System.currentTimeMillis() - 31 * day));
		lh = new LicenseHandler();
		assertFalse(lh.allowUsage(c));
		assertTrue(lh.hasUserMessage());
		assertTrue(lh.getUserMessage().contains("ended"));
	}
}
