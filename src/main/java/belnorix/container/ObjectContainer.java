/*
 * Reads one or more beans.xml streams into shared maps of properties, url routes and bean
 * definitions, and builds beans lazily on request. getBean makes a bean from its definition and
 * caches it in singletons before wiring it. Wiring through setProperty calls getBean again for
 * every ref, so a chain of references is built depth-first under the same lock. parseXml must have
 * loaded a definition before getBean can find it. A later file or element with the same id, name
 * or path replaces the earlier entry.
 */
package belnorix.container;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import belnorix.exception.ContainerException;

/**
 * Holds the beans described in a beans.xml:
 *
 * <pre>
 * &lt;beans&gt;
 *   &lt;property name="publicVersion" value="1.0"/&gt;
 *   &lt;bean id="sqlConnection" factory="my.DbFactory"/&gt;
 *   &lt;bean id="appConfig" class="my.Config" init="init"&gt;
 *     &lt;property name="connection" ref="sqlConnection"/&gt;
 *     &lt;property name="name" value="demo"/&gt;
 *   &lt;/bean&gt;
 *   &lt;url path="/service/customers" ref="customersController"/&gt;
 * &lt;/beans&gt;
 * </pre>
 *
 * Beans are singletons, made on the first getBean: by the no-arg constructor of "class" or by
 * the BeanFactory named in "factory"; each property calls the one-argument setter set&lt;Name&gt;
 * with the bean named in "ref" or the text in "value"; then the no-arg method named in "init" runs.
 */
public class ObjectContainer {

	protected static ObjectContainer instance = null;

	/**
	 * Global name to value pairs from top-level property elements; a missing value attribute is
	 * stored as an empty string, because getAttribute returns that for an absent attribute.
	 */
	protected Map<String, String> properties = new HashMap<String, String>();

	/**
	 * Keyed by path in first-seen order; re-adding a path replaces its UrlBean but keeps its
	 * original position.
	 */
	protected Map<String, UrlBean> urls = new LinkedHashMap<String, UrlBean>();

	protected Map<String, BeanDefinition> definitions = new HashMap<String, BeanDefinition>();

	/**
	 * Beans by id; an entry exists from creation on and is removed again when wiring or init
	 * fails.
	 */
	protected Map<String, Object> singletons = new HashMap<String, Object>();

	protected static class BeanDefinition {
		String id;
		String className;
		String factory;
		String init;
		/**
		 * Value and ref are null when their attribute is absent, so ref != null alone decides
		 * whether a bean is injected.
		 */
		List<String[]> properties = new ArrayList<String[]>(); // name, value, ref
	}

	/**
	 * Reads bean definitions, properties and urls; may be called for more than one file.
	 */
	public void parseXml(InputStream is) throws ContainerException {
		if (is == null)
			throw new ContainerException("No bean definitions found");

		Document doc;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			doc = db.parse(is);
		} catch (Exception e) {
			throw new ContainerException("Unable to read bean definitions: " + e.getMessage(), e);
		}

		// Only direct children of the root are read; text and comment nodes between elements are
		// skipped. Any other element stops parsing with an exception, and entries read before it
		// stay in the maps.
		NodeList nodes = doc.getDocumentElement().getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i).getNodeType() != Node.ELEMENT_NODE)
				continue;
			Element e = (Element) nodes.item(i);
			switch (e.getTagName()) {
			case "property":
				properties.put(e.getAttribute("name"), e.getAttribute("value"));
				break;
			case "url":
				urls.put(e.getAttribute("path"), new UrlBean(e.getAttribute("path"), e.getAttribute("ref")));
				break;
			case "bean":
				definitions.put(e.getAttribute("id"), readBean(e));
				break;
			default:
				throw new ContainerException("Unknown element in bean definitions: " + e.getTagName());
			}
		}
	}

	protected BeanDefinition readBean(Element e) throws ContainerException {
		BeanDefinition d = new BeanDefinition();
		d.id = e.getAttribute("id");
		d.className = attribute(e, "class");
		d.factory = attribute(e, "factory");
		d.init = attribute(e, "init");
		// An absent id reads as an empty string through getAttribute, so this test catches it;
		// class and factory come from attribute() and are null when absent.
		if (d.id.isEmpty() || (d.className == null && d.factory == null))
			throw new ContainerException("Bean '" + d.id + "' needs an id and a class or factory");

		NodeList children = e.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i).getNodeType() != Node.ELEMENT_NODE)
				continue;
			Element p = (Element) children.item(i);
			if (!p.getTagName().equals("property"))
				throw new ContainerException("Unknown element in bean '" + d.id + "': " + p.getTagName());
			d.properties.add(new String[] { p.getAttribute("name"), attribute(p, "value"), attribute(p, "ref") });
		}
		return d;
	}

	/**
	 * Tells an absent attribute (null) from an empty one, which getAttribute alone cannot.
	 */
	protected static String attribute(Element e, String name) {
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	public String getProperty(String name) {
		return properties.get(name);
	}

	/**
	 * The singleton of that id, made on the first call.
	 */
	public synchronized Object getBean(String id) throws ContainerException {
		Object bean = singletons.get(id);
		if (bean != null)
			return bean;

		BeanDefinition d = definitions.get(id);
		if (d == null)
			throw new ContainerException("No bean with id '" + id + "'");

		// A factory wins when both attributes are given; a factory class that is not a BeanFactory
		// fails the cast and is wrapped below.
		try {
			if (d.factory != null)
				bean = ((BeanFactory) Class.forName(d.factory).getDeclaredConstructor().newInstance()).createObject();
			else
				bean = Class.forName(d.className).getDeclaredConstructor().newInstance();
		} catch (ContainerException e) {
			// Rethrown unchanged so a factory's own ContainerException keeps its message.
			throw e;
		} catch (InvocationTargetException e) {
			// A constructor that throws arrives wrapped by reflection, so its cause is reported
			// instead.
			throw new ContainerException("Unable to create bean '" + id + "': " + e.getCause(), e.getCause());
		} catch (Exception e) {
			throw new ContainerException("Unable to create bean '" + id + "': " + e, e);
		}

		// known before its properties are set, so beans that refer to each other resolve
		singletons.put(id, bean);
		try {
			for (String[] p : d.properties)
				setProperty(bean, id, p[0], p[1], p[2]);
			if (d.init != null)
				bean.getClass().getMethod(d.init).invoke(bean);
		} catch (ContainerException e) {
			// Removing the half-set-up bean makes the next getBean start over instead of returning
			// it.
			singletons.remove(id);
			throw e;
		} catch (InvocationTargetException e) {
			singletons.remove(id);
			throw new ContainerException("Unable to set up bean '" + id + "': " + e.getCause(), e.getCause());
		} catch (Exception e) {
			singletons.remove(id);
			throw new ContainerException("Unable to set up bean '" + id + "': " + e, e);
		}
		return bean;
	}

	protected void setProperty(Object bean, String id, String name, String value, String ref) throws Exception {
		// For example, name "connection" gives setConnection; only the first letter is
		// upper-cased.
		String setterName = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
		// getMethods covers public methods, inherited ones included; the first one-argument method
		// with that name is used whatever its parameter type, so overloads are not told apart.
		for (Method m : bean.getClass().getMethods()) {
			if (m.getName().equals(setterName) && m.getParameterCount() == 1) {
				// A ref is resolved through getBean, which may build that bean now; otherwise the
				// value text is passed, or null when neither attribute is set.
				m.invoke(bean, ref != null ? getBean(ref) : value);
				return;
			}
		}
		throw new ContainerException("Bean '" + id + "' has no setter " + setterName);
	}
}
