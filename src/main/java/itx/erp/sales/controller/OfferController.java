/*
 * Serves offers as JSON actions and as PDF output: paged search, read, save, delete, and a config
 * payload of settings and VAT rates. Saving overwrites the offer's header and rebuilds its whole
 * line list from the request. For each priced line it derives the other VAT-side amount from the
 * one entered, following SalesSettings, and persists the offer only when OfferValidator accepts
 * it. Two actions render an offer through OfferPdf. One streams it in the HTTP response; the other
 * works only in desktop mode, writes the file under the data directory and opens it locally.
 */
package itx.erp.sales.controller;

import com.fasterxml.jackson.core.exc.StreamWriteException;
import com.fasterxml.jackson.databind.DatabindException;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.erp.ErpObjectContainer;
import itx.erp.helper.ErpConfig;
import itx.erp.sales.conf.SalesSettings;
import itx.erp.sales.model.Offer;
import itx.erp.sales.model.OfferLine;
import itx.erp.sales.model.Vat;
import itx.erp.sales.pdf.OfferPdf;
import itx.erp.sales.service.ArticleService;
import itx.erp.sales.service.OrderService;
import itx.erp.sales.validator.OfferValidator;

import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import belnorix.db.common.QueryResult;
import belnorix.exception.InvalidStateException;
import belnorix.exception.JTBException;
import belnorix.model.KeyValueList;
import belnorix.util.ProcUtil;

public class OfferController extends BaseController {
	protected ErpConfig appConfig;
	protected OrderService orderService;
	protected ArticleService articleService;
	
	protected SalesSettings salesSettings;

	public ErpConfig getAppConfig() {
		return appConfig;
	}

	public void setAppConfig(ErpConfig appConfig) {
		this.appConfig = appConfig;
	}

	public OrderService getOrderService() {
		return orderService;
	}

	public void setOrderService(OrderService orderService) {
		this.orderService = orderService;
	}

	public ArticleService getArticleService() {
		return articleService;
	}

	public void setArticleService(ArticleService articleService) {
		this.articleService = articleService;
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
	 * Pages are zero-based: pageNo 2 with a limit of 25 starts at offset 50.
	 */
	public void searchAction(WebRequest req) throws SQLException, StreamWriteException, DatabindException, IOException {
		Integer pageNo = req.getParamInt("pageNo", 0);
		Map<String, Object> opts = new HashMap<>();
		opts.put("start", pageNo * appConfig.getLimit());
		opts.put("pageSize", appConfig.getLimit());
		opts.put("q", req.getParameter("q"));
		QueryResult<Offer> qrs = orderService.searchOffers(opts);
		Map<String, Object> result = new HashMap<>();
		result.put("success", true);
		result.put("offers", qrs.getObjects());
		result.put("start", qrs.getStart());
		result.put("pageSize", qrs.getPageSize());
		result.put("rowCount", qrs.getRowCount());
		req.renderJson(result);
	}
	
	public void viewAction(WebRequest req) throws SQLException, JTBException, StreamWriteException, DatabindException, IOException {
		Integer oid = req.getParamInt("offerId");
		Offer o = orderService.readOffer(oid);
		Map<String, Object> result = new HashMap<>();
		result.put("offer", o);
		req.renderJson(result);
	}

	public void configAction(WebRequest req) throws StreamWriteException, DatabindException, IOException, SQLException, JTBException {
		List<Vat> vats = articleService.readVats();
		Map<String, Object> result = new HashMap<>();
		result.put("salesSettings", salesSettings);
		result.put("vats", vats);
		result.put("success", true);
		req.renderJson(result);
	}
	
	/**
	 * An existing offer is loaded by offerId and its header fields are overwritten; without an id
	 * a new offer is built. The lines come from the lines list of req.getKvl() rather than from
	 * flat named parameters.
	 */
	public void saveAction(WebRequest req) throws SQLException, JTBException, IOException {
		Integer offerId = req.getParamInt("offerId");
		Offer o;
		if(offerId != null) {
			o = orderService.readOffer(offerId);
		} else {
			o = new Offer();
		}
		o.setOfferDate(req.getParamDate("offerDate"));
		o.setCustomerId(req.getParamInt("customerId"));
		o.setSubject(req.getParameter("subject"));
		o.setComment(req.getParameter("comment"));
		o.setInternalNote(req.getParameter("internalNote"));
		
		List<KeyValueList> lines = req.getKvl().getList("lines");
		// The stored lines are dropped and rebuilt in the submitted order, with sort numbers
		// counting up from 0. Lines missing from the request therefore disappear, and the order
		// follows the list.
		o.getLines().clear();
		int cnt = 0;
		for(KeyValueList l : lines) {
			String lineType = l.getValue("lineType");
			OfferLine ol = new OfferLine();
			ol.setLineType(lineType);
			ol.setSort(cnt++);
			
			// Only the text, price and article types get content; a line of any other type keeps
			// just its type and sort number.
			if("text".equals(lineType)) {
				ol.setShortDescription(l.getValue("shortDescription"));
				ol.setShortDescription2(l.getValue("shortDescription2"));
			}
			
			if("price".equals(lineType)) {
				ol.setShortDescription(l.getValue("shortDescription"));
				ol.setAmount(l.getValueDouble("amount"));
				ol.setVatPercentage(l.getValueDouble("vatPercentage"));
				Vat v = new Vat();
				v.setPercentage(ol.getVatPercentage());
				// Each line uses its own VAT percentage. With excl_vat set, the submitted price is
				// the net price and addVat derives the gross price. Otherwise the submitted price
				// is the gross price and subtractVat derives the net price.
				if(salesSettings.inputPriceExclVat()) {
					ol.setPriceExclVat(l.getValueDouble("price"));
					ol.setPriceInclVat(v.addVat(ol.getPriceExclVat()));
				} else {
					ol.setPriceInclVat(l.getValueDouble("price"));
					ol.setPriceExclVat(v.subtractVat(ol.getPriceInclVat()));
				}
			}
			
			// Article lines are priced the same way as price lines and also record the article and
			// slot-plan price type. The price comes from the request and is not looked up from the
			// article.
			if("article".equals(lineType)) {
				ol.setArticleId(l.getValueInt("articleId"));
				ol.setSlotplanPricetypeId(l.getValueInt("pricetypeId"));
				ol.setShortDescription(l.getValue("shortDescription"));
				ol.setAmount(l.getValueDouble("amount"));
				ol.setVatPercentage(l.getValueDouble("vatPercentage"));
				Vat v = new Vat();
				v.setPercentage(ol.getVatPercentage());
				if(salesSettings.inputPriceExclVat()) {
					ol.setPriceExclVat(l.getValueDouble("price"));
					ol.setPriceInclVat(v.addVat(ol.getPriceExclVat()));
				} else {
					ol.setPriceInclVat(l.getValueDouble("price"));
					ol.setPriceExclVat(v.subtractVat(ol.getPriceInclVat()));
				}
			}
			o.getLines().add(ol);
		}
		Map<String, Object> result = new HashMap<>();
		OfferValidator validator = new OfferValidator();
		if(validator.validate(o)) {
			offerId = orderService.saveOffer(o);
			result.put("offerId", offerId);
			result.put("success", true);
		} else {
			result.put("error", true);
			result.put("errors", validator.getErrors());
		}
		req.renderJson(result);
	}

	public void deleteAction(WebRequest req) throws SQLException, JTBException, IOException {
		Integer id = req.getParamInt("offerId");
		orderService.deleteOffer(id);
		
		Map<String, Object> result = new HashMap<>();
		result.put("success", true);
		req.renderJson(result);
	}
	
	/**
	 * Takes the offer id from the id parameter. The PDF is marked inline with a file name such as
	 * offer-12.pdf, so a browser displays it instead of downloading it.
	 */
	public void printAction(WebRequest req) throws StreamWriteException, DatabindException, IOException, SQLException, JTBException {
		Integer offerId = req.getParamInt("id");
		Offer o = orderService.readOffer(offerId);
		OfferPdf pdf = new OfferPdf(o);
		HttpServletResponse resp = req.getResponse();
		resp.setContentType("application/pdf");
		resp.setHeader("Content-Disposition", "inline; filename=\"offer-" + offerId + ".pdf\"");
		OutputStream os = resp.getOutputStream();
		pdf.save(os);
		os.close();
	}
	
	/**
	 * Stops with an InvalidStateException unless the application runs in desktop mode, because
	 * this action writes a file and opens it on the machine running the server.
	 */
	public void openOfferAction(WebRequest req) throws StreamWriteException, DatabindException, IOException, SQLException, JTBException {
		if(!appConfig.isDesktopMode())
			throw new InvalidStateException("Not in desktop mode");
		
		Integer offerId = req.getParamInt("id");
		Offer o = orderService.readOffer(offerId);
		OfferPdf pdf = new OfferPdf(o);
		
		String d = ErpObjectContainer.getInstance().getDataDir() + "/offers";
		File offerDir = new File(d);
		// mkdir creates only the last directory level, so the data directory itself must already
		// exist.
		if(!offerDir.exists()) {
			offerDir.mkdir();
		}
		
		// The file name uses the offer's own id, for example offerte-12.pdf, and the saved path is
		// then opened through ProcUtil.
		String p = offerDir.getAbsolutePath() + "/offerte-" + o.getOfferId() + ".pdf";
		pdf.save(p);
		ProcUtil.openUrlInBrowser(p);
		
		Map<String, Object> result = new HashMap<>();
		result.put("success", true);
		req.renderJson(result);	
	}
}
