/*
 * One hour item of a slot plan, with its price type. SlotService.readSlotplan loads a plan's hour
 * items ordered by sort, and for a plan of hour type it offers the price type of every hour item,
 * whatever its days.
 */
package itx.erp.sales.model;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;

/**
 * A slot of a slot plan that starts at a time of day (HH:mm) and lasts a number of minutes, on the
 * given days (comma-separated day numbers, e.g. "1,3,5").
 */
public class SlotitemHour implements BaseStringMapObject {

	protected BaseStringMap bsm = new BaseStringMap();

	public Integer getSlotitemHourId() {
		return bsm.getPropertyInt("slotitem_hour_id");
	}

	public void setSlotitemHourId(Integer i) {
		bsm.setProperty("slotitem_hour_id", i);
	}

	public Integer getSlotplanId() {
		return bsm.getPropertyInt("slotplan_id");
	}

	public void setSlotplanId(Integer i) {
		bsm.setProperty("slotplan_id", i);
	}

	/**
	 * Kept as text; nothing here parses or checks the time, and the days string is likewise stored
	 * as given.
	 */
	public String getStartTime() {
		return bsm.getProperty("start_time");
	}

	public void setStartTime(String s) {
		bsm.setProperty("start_time", s);
	}

	/**
	 * An Integer read straight from the map, with no range check.
	 */
	public Integer getDuration() {
		return bsm.getPropertyInt("duration");
	}

	public void setDuration(Integer i) {
		bsm.setProperty("duration", i);
	}

	public String getDays() {
		return bsm.getProperty("days");
	}

	public void setDays(String s) {
		bsm.setProperty("days", s);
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
