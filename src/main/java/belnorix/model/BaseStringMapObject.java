/*
 * Contract for models that keep their field values in a BaseStringMap.
 */
package belnorix.model;

/**
 * A model whose fields live in a BaseStringMap.
 */
public interface BaseStringMapObject {

	public BaseStringMap getBaseStringMap();

	public void setBaseStringMap(BaseStringMap bsm);
}
