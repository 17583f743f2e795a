/*
 * Models a slot plan whose scalar settings and timestamps live in a BaseStringMap, while three
 * plain list fields hold its hourly slot items, daily slot items and pricetypes. Because the lists
 * sit outside the map, replacing the map with setBaseStringMap leaves them untouched.
 * hasPricetypeId checks an id against the pricetype list, which has to be set first.
 */
package itx.erp.sales.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;
import belnorix.util.DateUtil;

public class Slotplan implements BaseStringMapObject {

    protected BaseStringMap bsm = new BaseStringMap();
    /**
     * The two slot item lists start empty, but pricetypes starts as null and stays so until
     * setPricetypes is called.
     */
    protected List<SlotitemHour> slotitemHours = new ArrayList();
    protected List<SlotitemDay> slotitemDays = new ArrayList();
    protected List<SlotplanPricetype> pricetypes;

    public Integer getSlotplanId() {
        return bsm.getPropertyInt("slotplan_id");
    }

    public void setSlotplanId(Integer i) {
        bsm.setProperty("slotplan_id", i);
    }

    public String getName() {
        return bsm.getProperty("name");
    }

    public void setName(String n) {
        bsm.setProperty("name", n);
    }

    public String getDefaultSlotType() {
        return bsm.getProperty("default_slot_type");
    }

    public void setDefaultSlotType(String n) {
        bsm.setProperty("default_slot_type", n);
    }

    public Integer getPricetypeIdWeek() {
        return bsm.getPropertyInt("pricetype_id_week");
    }

    public void setPricetypeIdWeek(Integer i) {
        bsm.setProperty("pricetype_id_week", i);
    }

    public Integer getPricetypeIdMonth() {
        return bsm.getPropertyInt("pricetype_id_month");
    }

    public void setPricetypeIdMonth(Integer i) {
        bsm.setProperty("pricetype_id_month", i);
    }

    public Integer getStartHour() {
        return bsm.getPropertyInt("start_hour");
    }

    public void setStartHour(Integer i) {
        bsm.setProperty("start_hour", i);
    }

    public Integer getEndHour() {
        return bsm.getPropertyInt("end_hour");
    }

    public void setEndHour(Integer i) {
        bsm.setProperty("end_hour", i);
    }

    public Date getEdited() {
        return bsm.getPropertyDateTime("edited");
    }

    public void setEdited(Date d) {
        // Stores the timestamp as the string from DateUtil.datetime2string, and getEdited reads it
        // back with getPropertyDateTime; setCreated and getCreated work the same way.
        bsm.setProperty("edited", DateUtil.datetime2string(d));
    }

    public Date getCreated() {
        return bsm.getPropertyDateTime("created");
    }

    public void setCreated(Date d) {
        bsm.setProperty("created", DateUtil.datetime2string(d));
    }

    @Override
    public BaseStringMap getBaseStringMap() {
        return this.bsm;
    }

    @Override
    public void setBaseStringMap(BaseStringMap bsm) {
        this.bsm = bsm;
    }

    public List<SlotitemHour> getSlotitemHours() {
        // Returns the live list, so items added to it become part of this plan.
        return slotitemHours;
    }

    public void setSlotitemHours(List<SlotitemHour> slotitemHours) {
        this.slotitemHours = slotitemHours;
    }

    public List<SlotitemDay> getSlotitemDays() {
        return slotitemDays;
    }

    public void setSlotitemDays(List<SlotitemDay> slotitemDays) {
        this.slotitemDays = slotitemDays;
    }

    public List<SlotplanPricetype> getPricetypes() {
        return pricetypes;
    }

    public void setPricetypes(List<SlotplanPricetype> pricetypes) {
        this.pricetypes = pricetypes;
    }

    /**
     * Walks the pricetype list and returns true on the first entry whose id equals the given one;
     * with ids 3 and 7 present, 7 gives true and 5 gives false. A null argument gives false
     * because equals is called on each entry's id. setPricetypes must have been called and every
     * entry must have an id, or the loop throws a NullPointerException.
     */
    public boolean hasPricetypeId(Integer pricetypeId) {
        for (SlotplanPricetype pt : getPricetypes()) {
            if (pt.getSlotplanPricetypeId().equals(pricetypeId)) {
                return true;
            }
        }
        return false;
    }
}
