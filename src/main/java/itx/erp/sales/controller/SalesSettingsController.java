/*
 * Lets a client read and change the sales options held in the injected SalesSettings, which writes
 * each change straight into the application configuration.
 */
package itx.erp.sales.controller;

import com.fasterxml.jackson.core.exc.StreamWriteException;
import com.fasterxml.jackson.databind.DatabindException;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.erp.sales.conf.SalesSettings;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class SalesSettingsController extends BaseController {
	protected SalesSettings salesSettings;

	public SalesSettings getSalesSettings() {
		return salesSettings;
	}

	public void setSalesSettings(SalesSettings salesSettings) {
		this.salesSettings = salesSettings;
	}

	@Override
	public void handleRequest(WebRequest webRequest) throws Exception {
		executeAction(webRequest);
	}
	
	/**
	 * The settings object is returned whole; Jackson emits the values of its getters and leaves
	 * appConfig out.
	 */
	public void indexAction(WebRequest req) throws StreamWriteException, DatabindException, IOException {
		Map<String, Object> result = new HashMap<>();
		result.put("settings", salesSettings);
		result.put("success", true);
		req.renderJson(result);
	}
	
	/**
	 * All five settings are written on every save, each through its own call. If one write throws,
	 * the settings written before it remain stored. inputPrice is stored as sent, and
	 * getInputPrice maps unknown values to excl_vat when it reads them back.
	 */
	public void saveAction(WebRequest req) throws StreamWriteException, DatabindException, IOException, SQLException {
		salesSettings.setInputPrice(req.getParameter("inputPrice"));
		salesSettings.setWeekPrices(req.getParamBool("weekPrices"));
		salesSettings.setMonthPrices(req.getParamBool("monthPrices"));
		salesSettings.setStartMonthInvoice(req.getParameter("startMonthInvoice"));
		salesSettings.setSlotplanPrices(req.getParamBool("slotplanPrices"));
		
		Map<String, Object> result = new HashMap<>();
		result.put("success", true);
		req.renderJson(result);
	}
}
