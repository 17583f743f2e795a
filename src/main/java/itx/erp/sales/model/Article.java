/*
 * Models a sales article whose scalar fields live in a BaseStringMap under snake_case keys and are
 * read and written through typed getters and setters. The article group ids, the main group id and
 * the slotplan prices are plain fields kept outside that map. Two price getters combine the stored
 * prices with the global sales settings, which decide whether the excl. or incl. VAT price is
 * shown, and getPriceDescription adds a translated pricing-method label for rentable articles.
 * Replacing the map through setBaseStringMap changes every map-backed property at once but leaves
 * the list fields untouched.
 */
package itx.erp.sales.model;

import itx.erp.ErpObjectContainer;
import itx.erp.base.util.LangUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;
import belnorix.util.DateUtil;
import belnorix.util.NumberUtil;

/**
 * Represents an article in the sales component.
 */
public class Article implements BaseStringMapObject {

	/**
	 * Backing store for every map-backed property, created empty in the constructor.
	 */
	protected BaseStringMap bsm;

	protected List<Integer> articleGroupIds;

	/**
	 * Null until it is set; it is not stored in bsm, so getBaseStringMap does not carry it.
	 */
	protected Integer mainArticleGroupId = null;

	protected List<ArticleSlotplanPrice> slotplanPrices;

	public Article() {
		this.bsm = new BaseStringMap();
		// Both lists start empty rather than null, so callers can add to them directly.
		this.articleGroupIds = new ArrayList<>();
		this.slotplanPrices = new ArrayList<>();
	}

	public Integer getArticleId() {
		return this.bsm.getPropertyInt("article_id");
	}

	public void setArticleId(Integer p) {
		this.bsm.setProperty("article_id", p);
	}

	public String getArticleCode() {
		return this.bsm.getProperty("article_code");
	}

	public void setArticleCode(String c) {
		this.bsm.setProperty("article_code", c);
	}

	public String getShortDescription() {
		return this.bsm.getProperty("short_description");
	}

	public void setShortDescription(String c) {
		this.bsm.setProperty("short_description", c);
	}

	public String getLongDescription() {
		return this.bsm.getProperty("long_description");
	}

	public void setLongDescription(String c) {
		this.bsm.setProperty("long_description", c);
	}

	public String getNote() {
		return this.bsm.getProperty("note");
	}

	public void setNote(String c) {
		this.bsm.setProperty("note", c);
	}

	/**
	 * isRentable and getRentable read the same rentable key; overbookable and active have the same
	 * pair of readers.
	 */
	public Boolean isRentable() {
		return this.bsm.getPropertyBool("rentable");
	}

	public Boolean getRentable() {
		return this.bsm.getPropertyBool("rentable");
	}

	public void setRentable(Boolean c) {
		this.bsm.setProperty("rentable", c);
	}

	public Boolean isOverbookable() {
		return this.bsm.getPropertyBool("overbookable");
	}

	public Boolean getOverbookable() {
		return this.bsm.getPropertyBool("overbookable");
	}

	public void setOverbookable(Boolean c) {
		this.bsm.setProperty("overbookable", c);
	}

	public Integer getMaxBookable() {
		return this.bsm.getPropertyInt("max_bookable");
	}

	public void setMaxBookable(Integer c) {
		this.bsm.setProperty("max_bookable", c);
	}

	public Double getPriceExclVat() {
		return this.bsm.getPropertyDouble("price_excl_vat");
	}

	public void setPriceExclVat(Double p) {
		this.bsm.setProperty("price_excl_vat", p);
	}

	public Double getPriceInclVat() {
		return this.bsm.getPropertyDouble("price_incl_vat");
	}

	public void setPriceInclVat(Double p) {
		this.bsm.setProperty("price_incl_vat", p);
	}

	public Integer getVatId() {
		return this.bsm.getPropertyInt("vat_id");
	}

	public void setVatId(Integer c) {
		this.bsm.setProperty("vat_id", c);
	}

	public String getPricingMethod() {
		return this.bsm.getProperty("pricing_method");
	}

	public void setPricingMethod(String c) {
		this.bsm.setProperty("pricing_method", c);
	}

	public Integer getSlotplanId() {
		return this.bsm.getPropertyInt("slotplan_id");
	}

	public void setSlotplanId(Integer c) {
		this.bsm.setProperty("slotplan_id", c);
	}

	public Boolean isActive() {
		return this.bsm.getPropertyBool("active");
	}

	public Boolean getActive() {
		return this.bsm.getPropertyBool("active");
	}

	public void setActive(Boolean c) {
		this.bsm.setProperty("active", c);
	}

	public Date getEdited() {
		return this.bsm.getPropertyDateTime("edited");
	}

	public void setEdited(Date d) {
		// Dates are stored as strings formatted by DateUtil.datetime2string and parsed back by
		// getPropertyDateTime in getEdited, so the two must agree on the format.
		this.bsm.setProperty("edited", DateUtil.datetime2string(d));
	}

	public Date getCreated() {
		return this.bsm.getPropertyDateTime("created");
	}

	public void setCreated(Date d) {
		this.bsm.setProperty("created", DateUtil.datetime2string(d));
	}

	public String getDisplayPrice() {

		String p;
		// The sales setting decides which stored price is shown and the other one is ignored here,
		// e.g. with excl. input a price_excl_vat of 10 is shown with the suffix excl. btw,
		// whatever price_incl_vat holds.
		if(ErpObjectContainer.getInstance().getSalesSettings().inputPriceExclVat()) {
			p = NumberUtil.formatPrice(getPriceExclVat()) + " excl. btw";
		}else {
			p = NumberUtil.formatPrice(getPriceInclVat()) + " incl. btw";
		}
		return p;

	}

	public String getPriceDescription() {

		String p;
		if(ErpObjectContainer.getInstance().getSalesSettings().inputPriceExclVat()) {
			p = NumberUtil.formatPrice(getPriceExclVat());
		}else {
			p = NumberUtil.formatPrice(getPriceInclVat());
		}

		// For rentable articles the pricing method becomes a translation key, e.g. a method of day
		// looks up pricingmethod.day, and the translation is appended after a slash.
		if(isRentable()) {
			String t = LangUtil.getInstance().t("pricingmethod." + getPricingMethod());
			p += " / " + t;
		}

		return p;

	}

	public List<Integer> getArticleGroupIds() {
		return articleGroupIds;
	}

	public void setArticleGroupIds(List<Integer> articleGroupIds) {
		this.articleGroupIds = articleGroupIds;
	}

	public Integer getMainArticleGroupId() {
		return mainArticleGroupId;
	}

	public void setMainArticleGroupId(Integer mainArticleGroupId) {
		this.mainArticleGroupId = mainArticleGroupId;
	}

	public List<ArticleSlotplanPrice> getSlotplanPrices() {
		return slotplanPrices;
	}

	public void setSlotplanPrices(List<ArticleSlotplanPrice> slotplanPrices) {
		this.slotplanPrices = slotplanPrices;
	}

	@Override
	public BaseStringMap getBaseStringMap() {
		return this.bsm;
	}

	@Override
	public void setBaseStringMap(BaseStringMap bsm) {
		// Replaces the whole property map, so all map-backed getters read from the new map
		// afterwards.
		this.bsm = bsm;
	}

}
