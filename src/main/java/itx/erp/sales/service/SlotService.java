/*
 * Reads slot plans with their hour and day items and the price types their slot type books, and
 * saves and deletes them together with their items. Listing first queries the matching plan ids
 * and then reads each plan in full through readSlotplan, so a list of n plans costs n full reads.
 */
package itx.erp.sales.service;

import itx.erp.base.service.ErpServiceBase;
import itx.erp.sales.model.SlotitemDay;
import itx.erp.sales.model.SlotitemHour;
import itx.erp.sales.model.Slotplan;
import itx.erp.sales.model.SlotplanPricetype;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import belnorix.exception.JTBException;
import belnorix.model.BaseStringMap;

public class SlotService extends ErpServiceBase {

	/**
	 * Ordered by sort; the id breaks ties.
	 */
	public List<SlotplanPricetype> readPricetypes() throws SQLException, JTBException {
		return queryToList(SlotplanPricetype.class, "select * from sales__slotplan_pricetype order by sort, slotplan_pricetype_id");
	}

	/**
	 * Every slot plan, read in full, by name.
	 */
	public List<Slotplan> listSlotplans() throws SQLException, JTBException {
		return readSlotplans("select slotplan_id from sales__slotplan order by lower(name), slotplan_id");
	}

	/**
	 * The slot plans that the given articles use, each once.
	 */
	public List<Slotplan> readSlotplanByArticles(List<Integer> articleIds) throws SQLException, JTBException {
		if (articleIds == null || articleIds.isEmpty())
			return new ArrayList<>();
		// One "?" per article, so three ids give "?, ?, ?".
		String marks = String.join(", ", Collections.nCopies(articleIds.size(), "?"));
		// Plans are selected from the plan table and the article rows appear only in a subquery,
		// so a plan used by several articles still comes back once.
		return readSlotplans("select slotplan_id from sales__slotplan where slotplan_id in "
				+ "(select slotplan_id from sales__article where article_id in (" + marks + ")) order by lower(name), slotplan_id", articleIds.toArray());
	}

	protected List<Slotplan> readSlotplans(String sql, Object... params) throws SQLException, JTBException {
		List<Slotplan> plans = new ArrayList<>();
		// Keeps the query's order; each id leads to its own readSlotplan call.
		for (BaseStringMap bsm : connection.queryBsmList(sql, params)) {
			plans.add(readSlotplan(bsm.getPropertyInt("slotplan_id")));
		}
		return plans;
	}

	/**
	 * Null when there is no such plan; otherwise with its hour and day items and the price types
	 * that the plan's slot type books: those its hour items name, those of its active days, or its
	 * week or month price type.
	 */
	public Slotplan readSlotplan(Integer slotplanId) throws SQLException, JTBException {
		Slotplan p = queryToObject(Slotplan.class, "select * from sales__slotplan where slotplan_id = ?", slotplanId);
		if (p == null)
			return null;

		p.setSlotitemHours(queryToList(SlotitemHour.class, "select * from sales__slotitem_hour where slotplan_id = ? order by sort", slotplanId));
		p.setSlotitemDays(queryToList(SlotitemDay.class, "select * from sales__slotitem_day where slotplan_id = ? order by sort", slotplanId));

		// %s is replaced by a subquery or by a single "?", so each branch binds exactly one
		// parameter.
		String sql = "select * from sales__slotplan_pricetype where slotplan_pricetype_id in (%s) order by sort, slotplan_pricetype_id";
		String type = p.getDefaultSlotType();
		List<SlotplanPricetype> pricetypes;
		// The hour branch takes the price type of every hour item of the plan, whatever its days.
		if ("hour".equals(type)) {
			pricetypes = queryToList(SlotplanPricetype.class,
					String.format(sql, "select slotplan_pricetype_id from sales__slotitem_hour where slotplan_id = ?"), slotplanId);
		} else if ("day".equals(type)) {
			pricetypes = queryToList(SlotplanPricetype.class,
					String.format(sql, "select slotplan_pricetype_id from sales__slotitem_day where slotplan_id = ? and active = 1"), slotplanId);
		} else if ("week".equals(type)) {
			// A null week id binds null, and in (null) matches no row, so the list is then empty;
			// the month branch works the same way.
			pricetypes = queryToList(SlotplanPricetype.class, String.format(sql, "?"), p.getPricetypeIdWeek());
		} else if ("month".equals(type)) {
			pricetypes = queryToList(SlotplanPricetype.class, String.format(sql, "?"), p.getPricetypeIdMonth());
		} else {
			// A null or unknown slot type gives an empty list.
			pricetypes = new ArrayList<>();
		}
		p.setPricetypes(pricetypes);
		return p;
	}

	/**
	 * Saves the plan, then makes its stored hour and day items exactly the plan's lists.
	 */
	public Integer saveSlotplan(Slotplan p) throws IOException, SQLException, JTBException {
		// The items are saved after the plan, with the id that save returned.
		Integer id = connection.save("sales__slotplan", "slotplan_id", p);
		connection.saveOTM("sales__slotitem_hour", "slotplan_id", id, p.getSlotitemHours());
		connection.saveOTM("sales__slotitem_day", "slotplan_id", id, p.getSlotitemDays());
		return id;
	}

	public void deleteSlotplan(Integer slotplanId) throws SQLException {
		// The items go first, then the plan row.
		connection.query("delete from sales__slotitem_hour where slotplan_id = ?", slotplanId);
		connection.query("delete from sales__slotitem_day where slotplan_id = ?", slotplanId);
		connection.query("delete from sales__slotplan where slotplan_id = ?", slotplanId);
	}
}
