/*
 * Keeps a pricetype's id, name, sort order, active flag and timestamps in a BaseStringMap, reading
 * and writing each through its own key; Slotplan.hasPricetypeId matches against the id read here.
 */
package itx.erp.sales.model;

import java.util.Date;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;
import belnorix.util.DateUtil;

/**
 * Slotplan-Pricetype, a slotplan has multiple valid pricetypes.
 */


public class SlotplanPricetype implements BaseStringMapObject {

    protected BaseStringMap bsm = new BaseStringMap();

    public Integer getSlotplanPricetypeId() {
        return bsm.getPropertyInt("slotplan_pricetype_id");
    }

    public void setSlotplanPricetypeId(Integer i) {
        bsm.setProperty("slotplan_pricetype_id", i);
    }

    public String getName() {
        return bsm.getProperty("name");
    }

    public void setName(String n) {
        bsm.setProperty("name", n);
    }

    public Integer getSort() {
        return bsm.getPropertyInt("sort");
    }

    public void setSort(Integer s) {
        bsm.setProperty("sort", s);
    }

    /**
     * Reads the same "active" key as getActive, so the two always return the same value.
     */
    public Boolean isActive() {
        return bsm.getPropertyBool("active");
    }

    public Boolean getActive() {
        return bsm.getPropertyBool("active");
    }

    public void setActive(Boolean c) {
        bsm.setProperty("active", c);
    }


    public Date getEdited() {
        return bsm.getPropertyDateTime("edited");
    }

    public void setEdited(Date d) {
        // Converts the date with DateUtil.datetime2string before storing it; getEdited reads it
        // back through getPropertyDateTime.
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
        // Replaces the whole map, so every getter afterwards reads from the new one.
        this.bsm = bsm;
    }


}
