/*
 * Serves the article screens as JSON actions: paged search, read, delete, save, and a config
 * payload of lookup lists. Saving rebuilds an article from request parameters and chooses the net
 * or gross price fields from SalesSettings. It rebuilds the slot-plan prices and article-group
 * links from prefixed parameter names. The article is persisted only when ArticleValidator accepts
 * it. The actions use the setter-injected collaborators without null checks, so those must be set
 * before any action runs.
 */
package itx.erp.sales.controller;

import com.fasterxml.jackson.core.exc.StreamWriteException;
import com.fasterxml.jackson.databind.DatabindException;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.erp.helper.ErpConfig;
import itx.erp.sales.conf.SalesSettings;
import itx.erp.sales.model.Article;
import itx.erp.sales.model.ArticleGroup;
import itx.erp.sales.model.ArticleSlotplanPrice;
import itx.erp.sales.model.Slotplan;
import itx.erp.sales.model.SlotplanPricetype;
import itx.erp.sales.model.Vat;
import itx.erp.sales.service.ArticleService;
import itx.erp.sales.service.SlotService;
import itx.erp.sales.validator.ArticleValidator;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import belnorix.db.common.QueryResult;
import belnorix.exception.JTBException;
import belnorix.util.NumberUtil;

public class ArticleController extends BaseController {
	protected ErpConfig appConfig;
	protected ArticleService articleService;
	protected SlotService slotService;
	protected SalesSettings salesSettings;
	
	public ErpConfig getAppConfig() {
		return appConfig;
	}

	public void setAppConfig(ErpConfig appConfig) {
		this.appConfig = appConfig;
	}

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
	
	public void indexAction(WebRequest req) throws StreamWriteException, DatabindException, IOException, SQLException, JTBException {
		searchAction(req);
	}
	
	/**
	 * Pages are zero-based: with a limit of 20, pageNo 3 asks for rows starting at offset 60.
	 */
	public void searchAction(WebRequest req) throws StreamWriteException, DatabindException, IOException, SQLException, JTBException {
		Integer pageNo = req.getParamInt("pageNo", 0);
		Map<String, Object> opts = new HashMap<>();
		opts.put("start", pageNo * appConfig.getLimit());
		opts.put("pageSize", appConfig.getLimit());
		opts.put("q", req.getParameter("q"));
		QueryResult<Article> qrs = articleService.searchArticle(opts);
		Map<String, Object> result = new HashMap<>();
		result.put("success", true);
		result.put("articles", qrs.getObjects());
		result.put("start", qrs.getStart());
		result.put("pageSize", qrs.getPageSize());
		result.put("rowCount", qrs.getRowCount());
		result.put("salesSettings", this.getSalesSettings());
		req.renderJson(result);
	}
	
	public void deleteAction(WebRequest req) throws StreamWriteException, DatabindException, IOException, SQLException, JTBException {
		Integer articleId = req.getParamInt("articleId");
		Map<String, Object> result = new HashMap<>();
		articleService.deleteArticle(articleId);
		result.put("success", true);
		req.renderJson(result);
	}
	
	public void viewAction(WebRequest req) throws StreamWriteException, DatabindException, IOException, SQLException, JTBException {
		Integer articleId = req.getParamInt("articleId");
		Article a = articleService.readArticle(articleId);
		Map<String, Object> result = new HashMap<>();
		result.put("article", a);
		result.put("success", true);
		req.renderJson(result);
	}
	
	/**
	 * A present articleId loads the stored article, so fields not assigned below keep their stored
	 * values; without an articleId a new article is built.
	 */
	public void saveAction(WebRequest req) throws StreamWriteException, DatabindException, IOException, SQLException, JTBException {
		Integer articleId = req.getParamInt("articleId");
		Article article;
		if(articleId != null) {
			article = articleService.readArticle(articleId);
		} else {
			article = new Article();
		}
		article.setShortDescription(req.getParameter("shortDescription"));
		article.setRentable(req.getParamBool("rentable"));
		article.setOverbookable(req.getParamBool("overbookable"));
		article.setMaxBookable(req.getParamInt("maxBookable"));
		article.setVatId(req.getParamInt("vatId"));
		article.setActive(req.getParamBool("active"));
		article.setLongDescription(req.getParameter("longDescription"));
		article.setPricingMethod(req.getParameter("pricingMethod"));
		
		// getInputPrice only yields excl_vat or incl_vat, so exactly one of the two price fields
		// is set from the single price parameter.
		if(salesSettings.inputPriceExclVat()) {
			article.setPriceExclVat(req.getParamCurrencyAsDouble("price"));
		} else if(salesSettings.inputPriceInclVat()) {
			article.setPriceInclVat(req.getParamCurrencyAsDouble("price"));
		}
		article.setSlotplanId(req.getParamInt("slotplanId"));
		
		// Reset prices
		article.getSlotplanPrices().clear();
		
		// If the article has no slot plan, or readSlotplan returns null, the price list cleared
		// above stays empty.
		Slotplan p = null;
		if(article.getSlotplanId() != null) {
			p = slotService.readSlotplan(article.getSlotplanId());
		}
		
		if(p != null) {
			for(String param : req.getParameterNames()) {
				if(!param.startsWith("pricetype-"))
					continue;
	
				// A parameter such as pricetype-7 yields pricetype id 7. Ids that the slot plan
				// does not list are dropped, so only price types belonging to the chosen plan are
				// stored.
				Integer pricetypeId = NumberUtil.tryParseInt(param.replace("pricetype-", ""));
				if(!p.hasPricetypeId(pricetypeId))
					continue;
				String strp = req.getParameter(param);
				Double price = NumberUtil.tryCurrencyToDouble(strp);
				ArticleSlotplanPrice asp = new ArticleSlotplanPrice();
				asp.setSlotplanPricetypeId(pricetypeId);
				// The same net-or-gross rule as for the main price applies here, once per price
				// type.
				if(salesSettings.inputPriceExclVat()) {
					asp.setPriceExclVat(price);
				} else if(salesSettings.inputPriceInclVat()) {
					asp.setPriceInclVat(price);
				}
				article.getSlotplanPrices().add(asp);
			}
		}
		
		// The group links are replaced as a whole. Every parameter whose name starts with
		// linked_ag_ contributes its value as a group id, and the rest of the name is ignored.
		// Values for which getParamInt gives null are skipped.
		article.getArticleGroupIds().clear();
		for(String param : req.getParameterNames()) {
			if(!param.startsWith("linked_ag_"))
				continue;
			Integer articleGroupId = req.getParamInt(param);
			if(articleGroupId != null)
				article.getArticleGroupIds().add(articleGroupId);
		}
		
		article.setMainArticleGroupId(req.getParamInt("main_article_group_id"));
		
		Map<String, Object> result = new HashMap<>();
		ArticleValidator v = new ArticleValidator();
		// On success the id returned by saveArticle is sent back. On failure nothing is saved and
		// the validator's errors are returned instead.
		if(v.validate(article)) {
			articleId = articleService.saveArticle(article);
			result.put("success", true);
			result.put("articleId", articleId);
		} else {
			result.put("error", true);
			result.put("errors", v.getErrors());
		}		
		req.renderJson(result);
	}

	/**
	 * Returns the article groups, VAT rates, slot plans, price types and sales settings together
	 * in one response.
	 */
	public void configAction(WebRequest req) throws SQLException, JTBException, StreamWriteException, DatabindException, IOException {
		List<ArticleGroup> groups = articleService.readArticleGroups();
		List<Vat> vats = articleService.readVats();
		List<Slotplan> slotplans = slotService.listSlotplans();
		List<SlotplanPricetype> pricetypes = slotService.readPricetypes();
		
		Map<String, Object> result = new HashMap<>();
		result.put("salesSettings", salesSettings);
		result.put("groups", groups);
		result.put("vats", vats);
		result.put("slotplans", slotplans);
		result.put("pricetypes", pricetypes);
		result.put("success", true);
		req.renderJson(result);
	}
}
