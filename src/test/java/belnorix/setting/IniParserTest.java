package belnorix.setting;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IniParserTest {

	@TempDir
	Path dir;

	@Test
	void loadSetDefaultsAndSaveIfNew() throws Exception {
		Path f = dir.resolve("settings.ini");
		IniParser p = new IniParser(f.toString());
		p.load();
		assertNull(p.get("main", "serverPort"));
		assertEquals(7, p.getInt("main", "serverPort", 7));
		assertTrue(p.getBool("main", "localOnly", true));
		p.set("main", "serverPort", 49365);
		p.set("main", "localOnly", 0);
		p.saveIfNew();
		assertTrue(Files.isRegularFile(f));

		// the user's edits are read, and not overwritten by saveIfNew
		Files.writeString(f, "; comment\n[main]\nserverPort = 8080\nlocalOnly=no\nbad=x\n");
		IniParser q = new IniParser(f.toString());
		q.load();
		assertEquals(8080, q.getInt("main", "serverPort", 1));
		assertFalse(q.getBool("main", "localOnly", true));
		assertEquals(5, q.getInt("main", "bad", 5));
		q.set("main", "startBrowser", 1);
		q.saveIfNew();
		q.load();
		assertNull(q.get("main", "startBrowser"));

		IniParser r = new IniParser(dir.resolve("other.ini").toString());
		r.set("main", "serverPort", 1);
		r.saveIfNew();
		r.load();
		assertEquals("1", r.get("main", "serverPort"));
	}
}
