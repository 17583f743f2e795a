/*
 * A read-only view of a rental row, with getters only, filled from the map that
 * RentalService.listOccupation loads together with the joined customer name. In that query a null
 * end date means the rental has no end.
 */
package itx.erp.sales.model;

import java.util.Date;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;

/**
 * The rental of one article by a customer for a period; the planning shows these as occupation.
 */
public class RentalContract implements BaseStringMapObject {

	protected BaseStringMap bsm = new BaseStringMap();

	public Integer getRentalContractId() {
		return bsm.getPropertyInt("rental_contract_id");
	}

	public Integer getArticleId() {
		return bsm.getPropertyInt("article_id");
	}

	public Integer getCustomerId() {
		return bsm.getPropertyInt("customer_id");
	}

	/**
	 * Filled from the customer table when read for the planning.
	 */
	public String getCustomerName() {
		return bsm.getProperty("customer_name");
	}

	public Integer getSlotplanPricetypeId() {
		return bsm.getPropertyInt("slotplan_pricetype_id");
	}

	/**
	 * Both dates are read as date-times; listOccupation compares the start by whole day and the
	 * end by full time.
	 */
	public Date getStartDate() {
		return bsm.getPropertyDateTime("start_date");
	}

	public Date getEndDate() {
		return bsm.getPropertyDateTime("end_date");
	}

	public String getNote() {
		return bsm.getProperty("note");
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
