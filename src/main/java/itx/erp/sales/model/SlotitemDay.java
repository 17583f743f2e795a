/*
 * One day item of a slot plan, with its price type. SlotService.readSlotplan loads a plan's day
 * items ordered by sort, and for a plan of day type it offers only the price types of items whose
 * active flag is set.
 */
package itx.erp.sales.model;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;

/**
 * One weekday (dayno 1 to 7) of a slot plan that books whole days.
 */
public class SlotitemDay implements BaseStringMapObject {

	protected BaseStringMap bsm = new BaseStringMap();

	public Integer getSlotitemDayId() {
		return bsm.getPropertyInt("slotitem_day_id");
	}

	public void setSlotitemDayId(Integer i) {
		bsm.setProperty("slotitem_day_id", i);
	}

	public Integer getSlotplanId() {
		return bsm.getPropertyInt("slotplan_id");
	}

	public void setSlotplanId(Integer i) {
		bsm.setProperty("slotplan_id", i);
	}

	public Integer getDayno() {
		return bsm.getPropertyInt("dayno");
	}

	public void setDayno(Integer i) {
		bsm.setProperty("dayno", i);
	}

	/**
	 * isActive and getActive read the same key; readSlotplan's day query selects only rows with
	 * active = 1.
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

	public Integer getSlotplanPricetypeId() {
		return bsm.getPropertyInt("slotplan_pricetype_id");
	}

	public void setSlotplanPricetypeId(Integer i) {
		bsm.setProperty("slotplan_pricetype_id", i);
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
