/*
 * Holds one order line as named properties in a BaseStringMap, with typed getters and setters that
 * each read or write one key. No values are kept in fields of their own, so the map is the whole
 * state of the object, and whatever is put into it through getBaseStringMap or setBaseStringMap is
 * what the getters return.
 */
package itx.erp.sales.model;

import java.util.Date;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;

public class OrderLine implements BaseStringMapObject {

    /**
     * Each getter and setter pair shares one key string, so changing a key in only one of the two
     * leaves the setter's value unreadable by the getter.
     */
    protected BaseStringMap bsm = new BaseStringMap();

    public Integer getOrderLineId() {
        return bsm.getPropertyInt("order_line_id");
    }

    public void setOrderLineId(Integer i) {
        bsm.setProperty("order_line_id", i);
    }

    public Integer getOrderId() {
        return bsm.getPropertyInt("order_id");
    }

    public void setOrderId(Integer i) {
        bsm.setProperty("order_id", i);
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

    public Double getAmount() {
        return bsm.getPropertyDouble("amount");
    }

    public void setAmount(Double p) {
        bsm.setProperty("amount", p);
    }

    public Double getPrice() {
        return bsm.getPropertyDouble("price");
    }

    public void setPrice(Double p) {
        bsm.setProperty("price", p);
    }

    public Double getVatPercentage() {
        return bsm.getPropertyDouble("vat_percentage");
    }

    public void setVatPercentage(Double p) {
        bsm.setProperty("vat_percentage", p);
    }

    public Double getVatAmount() {
        return bsm.getPropertyDouble("vat_amount");
    }

    public void setVatAmount(Double p) {
        bsm.setProperty("vat_amount", p);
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

    /**
     * Passes the Date itself to the map, unlike Slotplan and SlotplanPricetype, which first turn
     * it into a string with DateUtil.datetime2string.
     */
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
        // Swaps the whole map, so every getter afterwards reads from the new one and values set
        // before are no longer seen.
        this.bsm = bsm;
    }


}
