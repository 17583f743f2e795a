/*
 * Pairs a url path with a bean id; ObjectContainer keeps one per path.
 */
package belnorix.container;

/**
 * A url path served by the bean named in ref.
 */
public class UrlBean {

	protected String path;
	protected String ref;

	public UrlBean(String path, String ref) {
		this.path = path;
		this.ref = ref;
	}

	public String getRef() {
		return ref;
	}
}
