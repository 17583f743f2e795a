/*
 * ObjectContainer builds the factory by its no-arg constructor and uses createObject's result as
 * the bean.
 */
package belnorix.container;

/**
 * Makes a bean for the container, named in beans.xml by the bean's "factory" attribute.
 */
public interface BeanFactory {

	public Object createObject() throws Exception;
}
