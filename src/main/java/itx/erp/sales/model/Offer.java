/*
 * Models a sales offer whose scalar fields are held in a BaseStringMap, together with its list of
 * OfferLine objects and an optional Customer object. setCustomer keeps the customer_id property in
 * step with the attached Customer, while Jackson serialization leaves the Customer object out.
 * getVatTotals walks the lines and groups their VAT amounts per rate into a map ordered by
 * ascending rate.
 */
package itx.erp.sales.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import itx.erp.customer.model.Customer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;

/**
 * Jackson skips the customer property, so a serialized offer keeps customer_id but not the
 * Customer object.
 */
@JsonIgnoreProperties({"customer"})
public class Offer implements BaseStringMapObject {

	protected BaseStringMap bsm;

	protected List<OfferLine> lines;

	// Not kept in bsm; setCustomer copies only its id there.
	protected Customer customer = null;

	public Offer() {
		this.bsm = new BaseStringMap();
		this.lines = new ArrayList<>();
	}

	public List<OfferLine> getLines() {
		return lines;
	}

	public void setLines(List<OfferLine> lines) {
		this.lines = lines;
	}

	public Integer getOfferId() {
		return this.bsm.getPropertyInt("offer_id");
	}

	public void setOfferId(Integer i) {
		this.bsm.setProperty("offer_id", i);
	}

	public void setCustomer(Customer c) {
		this.customer = c;
		// A null customer clears the object but leaves any stored customer_id unchanged.
		if(c != null) {
			this.setCustomerId(c.getCustomerId());
		}
	}

	public Customer getCustomer() {
		return this.customer;
	}

	public String getCustomerName() {
		// Returns null when no Customer object is attached, even if customer_id is set.
		return customer != null ? customer.getCustomerName() : null;
	}

	public Integer getCustomerId() {
		return this.bsm.getPropertyInt("customer_id");
	}

	public void setCustomerId(Integer i) {
		this.bsm.setProperty("customer_id", i);
	}

	public Date getOfferDate() {
		return this.bsm.getPropertyDate("offer_date");
	}

	public void setOfferDate(Date d) {
		// Dates are stored here as Date objects, unlike Article, which stores formatted strings.
		this.bsm.setProperty("offer_date", d);
	}

	public String getOfferStatus() {
		return this.bsm.getProperty("offer_status");
	}

	public void setOfferStatus(String s) {
		this.bsm.setProperty("offer_status", s);
	}

	public Integer getOfferNumber() {
		return this.bsm.getPropertyInt("offer_number");
	}

	public void setOfferNumber(Integer i) {
		this.bsm.setProperty("offer_number", i);
	}

	public String getSubject() {
		return this.bsm.getProperty("subject");
	}

	public void setSubject(String s) {
		this.bsm.setProperty("subject", s);
	}

	public String getComment() {
		return this.bsm.getProperty("comment");
	}

	public void setComment(String s) {
		this.bsm.setProperty("comment", s);
	}

	public String getInternalNote() {
		return this.bsm.getProperty("internal_note");
	}

	public void setInternalNote(String s) {
		this.bsm.setProperty("internal_note", s);
	}

	public Double getTotalCalculatedPrice() {
		return this.bsm.getPropertyDouble("total_calculated_price");
	}

	public void setTotalCalculatedPrice(Double p) {
		this.bsm.setProperty("total_calculated_price", p);
	}

	public Double getTotalCalculatedPriceInclVat() {
		return this.bsm.getPropertyDouble("total_calculated_price_incl_vat");
	}

	public void setTotalCalculatedPriceInclVat(Double p) {
		this.bsm.setProperty("total_calculated_price_incl_vat", p);
	}

	public Double getDeposit() {
		return this.bsm.getPropertyDouble("deposit");
	}

	public void setDeposit(Double p) {
		this.bsm.setProperty("deposit", p);
	}

	public Double getPaymentUpfront() {
		return this.bsm.getPropertyDouble("payment_upfront");
	}

	public void setPaymentUpfront(Double p) {
		this.bsm.setProperty("payment_upfront", p);
	}

	public Date getEdited() {
		return this.bsm.getPropertyDate("edited");
	}

	public void setEdited(Date d) {
		this.bsm.setProperty("edited", d);
	}

	public Date getCreated() {
		return this.bsm.getPropertyDate("created");
	}

	public void setCreated(Date d) {
		this.bsm.setProperty("created", d);
	}

	/**
	 * Returns a map containing the VAT totals.
	 *
	 * @return Returns a map containing the VAT totals.
	 */
	public Map<Double, Double> getVatTotals() {

		// Totals are grouped per VAT rate. The rate is scaled by 100 and rounded to an int so
		// equal rates share one key, e.g. 21.0 becomes 2100 and all lines at that rate add up in
		// one entry.
		Map<Integer, Double> totals = new HashMap<>();
		// Each line adds its per-item VAT (incl. minus excl. price) times its amount, e.g. prices
		// of 12.10 and 10.00 with an amount of 3 add 6.30 to key 2100 for a 21.0 rate. An offer
		// with no lines gives an empty map.
		for(int x = 0;x < getLines().size();x++) {

			OfferLine ol = getLines().get(x);
			Integer vatP = (int) Math.round(ol.getVatPercentage() * 100);

			if(!totals.containsKey(vatP)) {
				totals.put(vatP, 0.0);
			}

			Double total = totals.get(vatP);
			total += ol.getVatAmountSingleItem() * ol.getAmount();
			totals.put(vatP, total);

		}

		//Construct a list of keys so we can sort the vat amounts in a map
		List<Integer> keys = new ArrayList<>(totals.keySet());

		// Sorts in ascending order, so the map built below returns rates from lowest to highest,
		// e.g. 9.0 before 21.0.
		keys.sort(new Comparator<Integer>() {

			@Override
			public int compare(Integer o1, Integer o2) {
				return o1 - o2;
			}

		});

		// LinkedHashMap keeps the sorted insertion order, which a HashMap would not.
		Map<Double, Double> result = new LinkedHashMap<>();
		for(Integer k : keys) {
			// The key is scaled back, e.g. 2100 gives 21.0; digits beyond two decimals were
			// already rounded away above.
			Double vp = k / 100.0d;
			result.put(vp, totals.get(k));
		}

		return result;

	}

	@Override
	public BaseStringMap getBaseStringMap() {
		return this.bsm;
	}

	@Override
	public void setBaseStringMap(BaseStringMap bsm) {
		// Replaces all map-backed fields at once; lines and customer stay as they were.
		this.bsm = bsm;
	}

}
