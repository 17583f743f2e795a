/*
 * Models a sales order as a set of typed accessors over one BaseStringMap keyed by snake_case
 * names, with no state besides that map.
 */
package itx.erp.sales.model;

import java.util.Date;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;

public class Order implements BaseStringMapObject {

	/**
	 * Sole state of the order: every getter reads it and every setter writes it.
	 */
	protected BaseStringMap bsm = new BaseStringMap();

	public Integer getOrderId() {
		return bsm.getPropertyInt("order_id");
	}

	public void setOrderId(Integer i) {
		bsm.setProperty("order_id", i);
	}

	public Integer getCustomerId() {
		return bsm.getPropertyInt("customer_id");
	}

	public void setCustomerId(Integer i) {
		bsm.setProperty("customer_id", i);
	}

	public Date getOrderDate() {
		return bsm.getPropertyDate("order_date");
	}

	public void setOrderDate(Date d) {
		// Dates are stored as Date objects, unlike Article, which stores formatted strings.
		bsm.setProperty("order_date", d);
	}

	public String getOrderStatus() {
		return bsm.getProperty("order_status");
	}

	public void setOrderStatus(String s) {
		bsm.setProperty("order_status", s);
	}

	public Integer getRefOrderId() {
		// Another order's id is stored as a plain integer, and nothing here loads or checks the
		// referenced order.
		return bsm.getPropertyInt("ref_order_id");
	}

	public void setRefOrderId(Integer i) {
		bsm.setProperty("ref_order_id", i);
	}

	public Boolean getCreditOrder() {
		return bsm.getPropertyBool("credit_order");
	}

	public void setCreditOrder(Boolean b) {
		bsm.setProperty("credit_order", b);
	}

	public Boolean getTaxShift() {
		return bsm.getPropertyBool("tax_shift");
	}

	public void setTaxShift(Boolean b) {
		bsm.setProperty("tax_shift", b);
	}

	public Integer getOrderNumber() {
		return bsm.getPropertyInt("order_number");
	}

	public void setOrderNumber(Integer i) {
		bsm.setProperty("order_number", i);
	}

	public String getSubject() {
		return bsm.getProperty("subject");
	}

	public void setSubject(String s) {
		bsm.setProperty("subject", s);
	}

	public String getComment() {
		return bsm.getProperty("comment");
	}

	public void setComment(String s) {
		bsm.setProperty("comment", s);
	}

	public String getInternalNote() {
		return bsm.getProperty("internal_note");
	}

	public void setInternalNote(String s) {
		bsm.setProperty("internal_note", s);
	}

	public Double getTotalCalculatedPrice() {
		// Totals are stored values; unlike Offer, this class has no line list to recompute them
		// from.
		return bsm.getPropertyDouble("total_calculated_price");
	}

	public void setTotalCalculatedPrice(Double p) {
		bsm.setProperty("total_calculated_price", p);
	}

	public Double getTotalCalculatedPriceInclVat() {
		return bsm.getPropertyDouble("total_calculated_price_incl_vat");
	}

	public void setTotalCalculatedPriceInclVat(Double p) {
		bsm.setProperty("total_calculated_price_incl_vat", p);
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
		// Replacing the map changes every property at once, since all accessors go through bsm.
		this.bsm = bsm;
	}

}
