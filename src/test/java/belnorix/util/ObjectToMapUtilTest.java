package belnorix.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ObjectToMapUtilTest {

	public static class Mail {
		String address;
		Mail(String address) { this.address = address; }
		public String getEmailAddress() { return address; }
	}

	public static class Person {
		public String getCustomerName() { return "Jansen"; }
		public boolean isActive() { return true; }
		public String getNote() { return null; }
		public List<Mail> getEmails() {
			List<Mail> l = new ArrayList<>();
			l.add(new Mail("a@example.org"));
			l.add(new Mail("b@example.org"));
			return l;
		}
		public Map<String, Object> getMymap() {
			Map<String, Object> m = new HashMap<>();
			m.put("bla", "hoho");
			return m;
		}
	}

	@Test
	void flattensGettersListsAndMapsInFieldOrder() {
		Map<String, Object> m = ObjectToMapUtil.convert2map(new Person(), "customerName", "emails.emailAddress",
				"mymap.bla", "active", "note", "unknownField", "customerName");
		assertEquals(List.of("customerName", "emails.0.emailAddress", "emails.1.emailAddress", "mymap.bla", "active", "note"),
				new ArrayList<>(m.keySet()));
		assertEquals("Jansen", m.get("customerName"));
		assertEquals("b@example.org", m.get("emails.1.emailAddress"));
		assertEquals("hoho", m.get("mymap.bla"));
		assertEquals(true, m.get("active"));
		assertNull(m.get("note"));
	}
}
