package belnorix.container;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import belnorix.exception.ContainerException;

class ObjectContainerTest {

	public static class Service {
		public int port;
		public Boolean on;
		public double rate;
		public String name;
		public Object dep;
		public Service other;
		public int inits;
		public void setPort(int p) { port = p; }
		public void setOn(Boolean b) { on = b; }
		public void setRate(double r) { rate = r; }
		public void setName(String n) { name = n; }
		public void setDep(StringBuilder d) { dep = d; }
		public void setOther(Service s) { other = s; }
		public void start() { inits++; }
	}

	public static class Factory implements BeanFactory {
		public Object createObject() { return new StringBuilder("made"); }
	}

	static final String XML = "<beans>\n<property name=\"publicVersion\" value=\"1.0\"/>\n"
			+ "<bean id=\"dep\" factory=\"belnorix.container.ObjectContainerTest$Factory\"/>\n"
			+ "<bean id=\"a\" class=\"belnorix.container.ObjectContainerTest$Service\" init=\"start\">"
			+ "<property name=\"port\" value=\"8080\"/><property name=\"on\" value=\"true\"/>"
			+ "<property name=\"rate\" value=\"2.5\"/><property name=\"name\" value=\"x\"/>"
			+ "<property name=\"dep\" ref=\"dep\"/><property name=\"other\" ref=\"b\"/></bean>\n"
			+ "<bean id=\"b\" class=\"belnorix.container.ObjectContainerTest$Service\">"
			+ "<property name=\"other\" ref=\"a\"/></bean>\n"
			+ "<bean id=\"broken\" class=\"belnorix.container.ObjectContainerTest$Service\">"
			+ "<property name=\"port\" value=\"abc\"/></bean>\n"
			+ "<url path=\"/service/a\" ref=\"a\"/>\n</beans>";

	@Test
	void beansFromXml() throws Exception {
		ObjectContainer c = new ObjectContainer();
		c.parseXml(new ByteArrayInputStream(XML.getBytes(StandardCharsets.UTF_8)));
		assertEquals("1.0", c.getProperty("publicVersion"));
		assertEquals("a", c.urls.get("/service/a").getRef());

		Service a = (Service) c.getBean("a");
		assertSame(a, c.getBean("a"));
		assertEquals(1, a.inits);
		assertEquals(8080, a.port);
		assertEquals(true, a.on);
		assertEquals(2.5, a.rate);
		assertEquals("x", a.name);
		assertSame(c.getBean("dep"), a.dep);
		assertEquals("made", a.dep.toString());
		assertSame(a, a.other.other);

		assertThrows(ContainerException.class, () -> c.getBean("missing"));
		assertThrows(ContainerException.class, () -> c.getBean("broken"));
	}
}
