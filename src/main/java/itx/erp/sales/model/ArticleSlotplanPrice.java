/*
 * One price row keyed by article_id and slotplan_pricetype_id, with the price both excluding and
 * including VAT. ArticleService.saveArticle fills one price from the other with the article's VAT
 * rate before it stores the rows, and readArticle loads them ordered by sort.
 */
package itx.erp.sales.model;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;

/**
 * The price of an article for one price type of its slot plan.
 */
public class ArticleSlotplanPrice implements BaseStringMapObject {

	protected BaseStringMap bsm = new BaseStringMap();

	public Integer getArticleSlotplanPriceId() {
		return bsm.getPropertyInt("article_slotplan_price_id");
	}

	public void setArticleSlotplanPriceId(Integer i) {
		bsm.setProperty("article_slotplan_price_id", i);
	}

	public Integer getArticleId() {
		return bsm.getPropertyInt("article_id");
	}

	public void setArticleId(Integer i) {
		bsm.setProperty("article_id", i);
	}

	public Integer getSlotplanPricetypeId() {
		return bsm.getPropertyInt("slotplan_pricetype_id");
	}

	public void setSlotplanPricetypeId(Integer i) {
		bsm.setProperty("slotplan_pricetype_id", i);
	}

	/**
	 * Either price may be null, and a null price stays null through Vat's conversions.
	 */
	public Double getPriceExclVat() {
		return bsm.getPropertyDouble("price_excl_vat");
	}

	public void setPriceExclVat(Double p) {
		bsm.setProperty("price_excl_vat", p);
	}

	public Double getPriceInclVat() {
		return bsm.getPropertyDouble("price_incl_vat");
	}

	public void setPriceInclVat(Double p) {
		bsm.setProperty("price_incl_vat", p);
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
