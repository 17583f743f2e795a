/*
 * Feeds a sales planning view with JSON. It offers a search limited to rentable articles, the
 * occupation of chosen articles over a date range, and a config payload of sales settings and VAT
 * rates. The occupation response combines the slot plans of the articles with the rental contracts
 * that RentalService lists for the period, so plans and bookings arrive together.
 */
package itx.erp.sales.controller;

import com.fasterxml.jackson.core.exc.StreamWriteException;
import com.fasterxml.jackson.databind.DatabindException;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.erp.sales.conf.SalesSettings;
import itx.erp.sales.model.Article;
import itx.erp.sales.model.RentalContract;
import itx.erp.sales.model.Slotplan;
import itx.erp.sales.model.Vat;
import itx.erp.sales.service.ArticleService;
import itx.erp.sales.service.RentalService;
import itx.erp.sales.service.SlotService;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import belnorix.db.common.QueryResult;
import belnorix.exception.JTBException;

public class SalesPlanController extends BaseController {
	protected ArticleService articleService;
	protected SlotService slotService;
	protected RentalService rentalService;
	
	protected SalesSettings salesSettings;

	public ArticleService getArticleService() {
		return articleService;
	}

	public void setArticleService(ArticleService articleService) {
		this.articleService = articleService;
	}

	public SlotService getSlotService() {
		return slotService;
	}

	public void setSlotService(SlotService slotService) {
		this.slotService = slotService;
	}

	public RentalService getRentalService() {
		return rentalService;
	}

	public void setRentalService(RentalService rentalService) {
		this.rentalService = rentalService;
	}
	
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
	 * No start or pageSize options are passed, only the text query and the rentable filter; any
	 * paging is left to searchArticle.
	 */
	public void searchAction(WebRequest req) throws SQLException, StreamWriteException, DatabindException, IOException, JTBException {
		Map<String, Object> opts = new HashMap<>();
		opts.put("q", req.getParameter("q"));
		opts.put("rentable", true);
		QueryResult<Article> articles = articleService.searchArticle(opts);
		
		Map<String, Object> result = new HashMap<>();
		result.put("articles", articles.getObjects());
		result.put("success", true);
		req.renderJson(result);
	}
	
	/**
	 * Article ids come from the articleIds array in req.getKvl(), and the dates come from named
	 * parameters. The same id list drives both lookups, so the slot plans and the contracts refer
	 * to the same articles.
	 */
	public void occupationAction(WebRequest req) throws StreamWriteException, DatabindException, IOException, SQLException, JTBException {
		List<Integer> articleIds = req.getKvl().getArrayListInt("articleIds");
		Date sd = req.getParamDate("startDate");
		Date ed = req.getParamDate("endDate");
		List<Slotplan> slotplans = slotService.readSlotplanByArticles(articleIds);
		List<RentalContract> rentalContracts = rentalService.listOccupation(sd, ed, articleIds);
		
		Map<String, Object> result = new HashMap<>();
		result.put("slotplans", slotplans);
		result.put("rentalContracts", rentalContracts);
		result.put("success", true);
		req.renderJson(result);		
	}
	
	public void pricesAction(WebRequest req) throws StreamWriteException, DatabindException, IOException {
		Map<String, Object> result = new HashMap<>();
		result.put("success", true);
		req.renderJson(result);
	}
	
	/**
	 * Returns the same payload as OfferController's configAction: the sales settings and all VAT
	 * rates from readVats.
	 */
	public void configAction(WebRequest req) throws StreamWriteException, DatabindException, IOException, SQLException, JTBException {
		List<Vat> vats = articleService.readVats();
		Map<String, Object> result = new HashMap<>();
		result.put("salesSettings", salesSettings);
		result.put("vats", vats);
		result.put("success", true);
		req.renderJson(result);
	}
}
