/*
 * An article group stored in a BaseStringMap; ArticleService.readArticleGroups lists these by
 * lower-cased name, then id.
 */
package itx.erp.sales.model;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;

/**
 * A group of articles; an article links to any number of groups.
 */
public class ArticleGroup implements BaseStringMapObject {

	protected BaseStringMap bsm = new BaseStringMap();

	public Integer getArticleGroupId() {
		return bsm.getPropertyInt("article_group_id");
	}

	public void setArticleGroupId(Integer i) {
		bsm.setProperty("article_group_id", i);
	}

	public String getGroupName() {
		return bsm.getProperty("group_name");
	}

	public void setGroupName(String s) {
		bsm.setProperty("group_name", s);
	}

	/**
	 * isActive and getActive read the same active key and always return the same value.
	 */
	public Boolean isActive() {
		return bsm.getPropertyBool("active");
	}

	public Boolean getActive() {
		return bsm.getPropertyBool("active");
	}

	public void setActive(Boolean b) {
		bsm.setProperty("active", b);
	}

	@Override
	public BaseStringMap getBaseStringMap() {
		return this.bsm;
	}

	@Override
	public void setBaseStringMap(BaseStringMap bsm) {
		this.bsm = bsm;
	}

}
