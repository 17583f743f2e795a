/*
 * Holds one offer line in a BaseStringMap and derives its totals and per-item VAT from the stored
 * prices and amount. Offer.getVatTotals relies on getVatPercentage and getVatAmountSingleItem to
 * group VAT per rate.
 */
package itx.erp.sales.model;

import java.util.Date;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;

public class OfferLine implements BaseStringMapObject {

	/**
	 * Created at construction, so every accessor works on a new line without further setup.
	 */
	protected BaseStringMap bsm = new BaseStringMap();

	public Integer getOfferLineId() {
		return bsm.getPropertyInt("offer_line_id");
	}

	public void setOfferLineId(Integer i) {
		bsm.setProperty("offer_line_id", i);
	}

	public Integer getOfferId() {
		return bsm.getPropertyInt("offer_id");
	}

	public void setOfferId(Integer i) {
		bsm.setProperty("offer_id", i);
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

	public String getShortDescription() {
		return bsm.getProperty("short_description");
	}

	public void setShortDescription(String s) {
		bsm.setProperty("short_description", s);
	}

	public String getShortDescription2() {
		return bsm.getProperty("short_description2");
	}

	public void setShortDescription2(String s) {
		bsm.setProperty("short_description2", s);
	}

	public String getLongDescription() {
		return bsm.getProperty("long_description");
	}

	public void setLongDescription(String s) {
		bsm.setProperty("long_description", s);
	}

	public Double getAmount() {
		return bsm.getPropertyDouble("amount");
	}

	public void setAmount(Double p) {
		bsm.setProperty("amount", p);
	}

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

	public Double getTotalInclVat() {
		// Unboxes both Doubles, so price_incl_vat and amount must be set, e.g. 12.10 times 3 gives
		// 36.30.
		return getPriceInclVat() * getAmount();
	}

	public Double getTotalExclVat() {
		return getPriceExclVat() * getAmount();
	}

	public Double getVatAmountSingleItem() {
		// VAT for one unit is the gap between the two stored prices, e.g. 12.10 minus 10.00 gives
		// 2.10; both prices must be set.
		return getPriceInclVat() - getPriceExclVat();
	}

	public Double getVatPercentage() {
		// Stored separately from the prices; getVatTotals uses this value, not the prices, to pick
		// the rate group.
		return bsm.getPropertyDouble("vat_percentage");
	}

	public void setVatPercentage(Double p) {
		bsm.setProperty("vat_percentage", p);
	}

	public String getLineType() {
		return bsm.getProperty("line_type");
	}

	public void setLineType(String s) {
		bsm.setProperty("line_type", s);
	}

	public Integer getSort() {
		return bsm.getPropertyInt("sort");
	}

	public void setSort(Integer i) {
		bsm.setProperty("sort", i);
	}

	public Date getEdited() {
		return bsm.getPropertyDate("edited");
	}

	public void setEdited(Date d) {
		bsm.setProperty("edited", d);
	}

	public Date getCreated() {
		return bsm.getPropertyDate("created");
	}

	public void setCreated(Date d) {
		bsm.setProperty("created", d);
	}

	@Override
	public BaseStringMap getBaseStringMap() {
		return this.bsm;
	}

	@Override
	public void setBaseStringMap(BaseStringMap bsm) {
		// Swapping the map replaces every field at once, including the values the derived getters
		// compute from.
		this.bsm = bsm;
	}

}
