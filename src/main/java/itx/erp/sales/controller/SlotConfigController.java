/*
 * Serves JSON for slot plan configuration: price types, the plan list, a single plan, saving and
 * deleting. Each action reads parameters from the WebRequest, calls the injected SlotService and
 * renders a map with renderJson. saveSlotplanAction is the only action that builds model objects
 * itself: it loads or creates a Slotplan, fills it from the request according to its
 * defaultSlotType, and passes it to saveSlotplan. slotService has to be set through setSlotService
 * before the actions run, since every action except indexAction dereferences it.
 */
package itx.erp.sales.controller;

import com.fasterxml.jackson.core.exc.StreamWriteException;
import com.fasterxml.jackson.databind.DatabindException;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.erp.sales.model.SlotitemDay;
import itx.erp.sales.model.SlotitemHour;
import itx.erp.sales.model.Slotplan;
import itx.erp.sales.model.SlotplanPricetype;
import itx.erp.sales.service.SlotService;
import itx.erp.sales.validator.SlotitemHourValidator;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import belnorix.exception.JTBException;
import belnorix.model.KeyValueList;
import belnorix.util.StringUtil;

/**
 * Controller for slot planning configuration.
 *
 */
public class SlotConfigController extends BaseController {

	/**
	 * Injected through setSlotService and null until then.
	 */
	protected SlotService slotService;

	public SlotService getSlotService() {
		return this.slotService;
	}

	public void setSlotService(SlotService slotService) {
		this.slotService = slotService;
	}

	@Override
	public void handleRequest(WebRequest webRequest) throws Exception {
		// Delegates all dispatch to executeAction, which is inherited from BaseController.
		this.executeAction(webRequest);
	}

	public void baseDataAction(WebRequest req) throws SQLException, JTBException, StreamWriteException, DatabindException, IOException {

		List<SlotplanPricetype> pricetypes = slotService.readPricetypes();

		Map<String,Object> result = new HashMap<>();
		// Unlike the other actions, this response carries no success flag, only the pricetypes
		// list.
		result.put("pricetypes", pricetypes);

		req.renderJson(result);

	}

	public void indexAction(WebRequest req) {




	}

	public void listAction(WebRequest req) throws StreamWriteException, DatabindException, IOException, SQLException, JTBException {

		List<Slotplan> slotplans = slotService.listSlotplans();

		Map<String,Object> result = new HashMap<>();
		result.put("slotplans", slotplans);
		result.put("success", true);

		req.renderJson(result);

	}

	public void viewAction(WebRequest req) throws SQLException, JTBException, StreamWriteException, DatabindException, IOException {

		Integer slotplanId = req.getParamInt("slotplanId");
		Slotplan p = slotService.readSlotplan(slotplanId);

		Map<String,Object> result = new HashMap<>();
		result.put("slotplan", p);
		result.put("success", true);

		req.renderJson(result);

	}

	public void saveSlotplanAction(WebRequest req) throws SQLException, JTBException, StreamWriteException, DatabindException, IOException {

		Integer slotplanId = req.getParamInt("slotplanId");
		Slotplan sp = null;
		// A present slotplanId means an update, so the stored plan is loaded and any fields not
		// set below keep their values; without an id a new Slotplan is built.
		if(slotplanId != null) {
			sp = slotService.readSlotplan(slotplanId);
		}else {
			sp = new Slotplan();
		}
		sp.setName(req.getParameter("name"));
		sp.setDefaultSlotType(req.getParameter("defaultSlotType"));
		sp.setStartHour(req.getParamInt("startHour"));
		sp.setEndHour(req.getParamInt("endHour"));


		// defaultSlotType selects at most one of the four branches below because it is compared
		// against distinct literals. Item lists that belong to the other types are left as loaded,
		// e.g. changing a plan from hour to day keeps its existing hour items on the object.
		if("hour".equals(sp.getDefaultSlotType())) {

			SlotitemHourValidator siValidator = new SlotitemHourValidator();
			List<KeyValueList> hourSlots = req.getKvl().getList("hourSlots");

			// The hour items are rebuilt from scratch and replace any loaded list, so the request
			// must carry the full set.
			sp.setSlotitemHours(new ArrayList<>());
			for(int x = 0;x < hourSlots.size();x++) {
				KeyValueList kvl = hourSlots.get(x);
				SlotitemHour si = new SlotitemHour();
				si.setStartTime(kvl.getValue("startTime"));
				si.setDuration(kvl.getValueInt("duration"));
				si.setSlotplanPricetypeId(kvl.getValueInt("pricetypeId"));

				// The selected days are stored as one comma-separated string, e.g. a days list of
				// 1 and 3 becomes "1,3".
				String days = StringUtil.join(",", kvl.getArrayList("days"));
				si.setDays(days);

				// Items that the validator rejects are dropped, and the response reports no error
				// for them.
				if(siValidator.validate(si)) {
					sp.getSlotitemHours().add(si);
				}
			}

		}

		if("day".equals(sp.getDefaultSlotType())) {

			// After clearing the old entries, this writes seven entries with dayno 1 to 7, each
			// read from the day<N>-checked and day<N>-pricetype parameters.
			sp.getSlotitemDays().clear();
			for(int x = 1;x <= 7;x++) {
				Boolean active = req.getParamBool("day" + x + "-checked");
				Integer pricetypeId = req.getParamInt("day" + x + "-pricetype");

				SlotitemDay sd = new SlotitemDay();
				sd.setDayno(x);
				sd.setActive(active);
				sd.setSlotplanPricetypeId(pricetypeId);

				sp.getSlotitemDays().add(sd);

			}

		}

		if("week".equals(sp.getDefaultSlotType())) {
			sp.setPricetypeIdWeek(req.getParamInt("pricetypeIdWeek"));
		}

		if("month".equals(sp.getDefaultSlotType())) {
			sp.setPricetypeIdMonth(req.getParamInt("pricetypeIdMonth"));
		}

		slotService.saveSlotplan(sp);

		Map<String,Object> result = new HashMap<>();
		result.put("success", true);
		// Read after saveSlotplan, so any id the save sets on a new plan is what the client
		// receives.
		result.put("slotplanId", sp.getSlotplanId());

		req.renderJson(result);

	}

	public void deleteSlotplanAction(WebRequest req) throws SQLException, JTBException, StreamWriteException, DatabindException, IOException {

		Integer slotplanId = req.getParamInt("slotplanId");
		slotService.deleteSlotplan(slotplanId);

		Map<String,Object> result = new HashMap<>();
		// Success is reported whenever deleteSlotplan returns without throwing.
		result.put("success", true);

		req.renderJson(result);

	}



}
