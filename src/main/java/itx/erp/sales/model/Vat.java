/*
 * A VAT rate kept in a BaseStringMap, with price conversions both ways through rate(), so each
 * conversion and its reverse use the same percentage.
 */
package itx.erp.sales.model;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;

/**
 * A VAT rate. Prices are entered either excluding or including VAT (sales setting inputPrice); the
 * other price follows from the rate with addVat or subtractVat.
 */
public class Vat implements BaseStringMapObject {

	protected BaseStringMap bsm = new BaseStringMap();

	public Integer getVatId() {
		return bsm.getPropertyInt("vat_id");
	}

	public void setVatId(Integer i) {
		bsm.setProperty("vat_id", i);
	}

	public String getDescription() {
		return bsm.getProperty("description");
	}

	public void setDescription(String s) {
		bsm.setProperty("description", s);
	}

	public Double getPercentage() {
		return bsm.getPropertyDouble("percentage");
	}

	public void setPercentage(Double p) {
		bsm.setProperty("percentage", p);
	}

	/**
	 * Each is/get pair reads the same key and returns the same value.
	 */
	public Boolean isVisible() {
		return bsm.getPropertyBool("visible");
	}

	public Boolean getVisible() {
		return bsm.getPropertyBool("visible");
	}

	public Boolean isDefaultSelected() {
		return bsm.getPropertyBool("default_selected");
	}

	public Boolean getDefaultSelected() {
		return bsm.getPropertyBool("default_selected");
	}

	/**
	 * The price including VAT for a price excluding VAT, e.g. 100.0 at 21% gives 121.0. A null
	 * price gives null; no percentage counts as 0%.
	 */
	public Double addVat(Double price) {
		if (price == null)
			return null;
		// Multiplies before it divides, for example 100.0 * 121 / 100 = 121.0.
		return price * (100.0d + rate()) / 100.0d;
	}

	/**
	 * The price excluding VAT for a price including VAT, e.g. 121.0 at 21% gives 100.0.
	 */
	public Double subtractVat(Double price) {
		if (price == null)
			return null;
		// For example 121.0 * 100 / 121 = 100.0; with no percentage the price comes back
		// unchanged, and a null price gives null.
		return price * 100.0d / (100.0d + rate());
	}

	/**
	 * A missing percentage reads as 0.0, so both conversions then return the price as given;
	 * saveArticle uses this for articles with no VAT rate.
	 */
	protected double rate() {
		Double p = getPercentage();
		return p != null ? p : 0.0d;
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
