/*
 * Returns contract search results as JSON for the current user. indexAction turns paging, free
 * text, status flags and link filters from the request into an options map for
 * ContractService.searchContract. recentAction reuses the same search with a fixed first page
 * ordered by edit time. Both pass the caller's id as allowedUserId. appConfig supplies the page
 * size and must be set before indexAction runs.
 */
package itx.erp.contracts.controller;

import com.fasterxml.jackson.core.exc.StreamWriteException;
import com.fasterxml.jackson.databind.DatabindException;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.erp.contracts.model.Contract;
import itx.erp.contracts.service.ContractService;
import itx.erp.helper.ErpConfig;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import belnorix.db.common.QueryResult;

/**
 * Kontraktu sarasas
 */
public class ContractListController extends BaseController {

	protected ErpConfig appConfig;
	protected ContractService contractService;
	public ErpConfig getAppConfig() {
		return appConfig;
	}
	public void setAppConfig(ErpConfig appConfig) {
		this.appConfig = appConfig;
	}
	public ContractService getContractService() {
		return contractService;
	}
	public void setContractService(ContractService contractService) {
		this.contractService = contractService;
	}
	@Override
	public void handleRequest(WebRequest webRequest) throws Exception {
		super.executeAction(webRequest);
		
	}

	public void indexAction(WebRequest req) throws StreamWriteException, DatabindException, IOException, SQLException{
		Integer excludeContractId = req.getParamInt("excludeContractId");
		// pageNo defaults to 0. start is the row offset, so with a limit of 20, pageNo 3 gives
		// start 60, and pageSize is always the configured limit.
		Integer pageNo = req.getParamInt("pageNo",0);		
		Map<String, Object> opts = new HashMap<String, Object>();
		opts.put("start", appConfig.getLimit()*pageNo);
		opts.put("pageSize", appConfig.getLimit());
		opts.put("excludeContractId", req.getParamInt("excludeContractId"));
		// relatedContractId and excludeContractId are passed as parsed and may be null, leaving
		// the search to decide how an absent filter behaves.
		opts.put("relatedContractId", req.getParamInt("relatedContractId"));
		opts.put("q", req.getParameter("q"));
		// Each st_ flag is passed as parsed, one per contract status the search may filter on.
		opts.put("st_open", req.getParamBool("st_open"));
		opts.put("st_negotiation", req.getParamBool("st_negotiation"));
		opts.put("st_reviewal", req.getParamBool("st_reviewal"));
		opts.put("st_accepted", req.getParamBool("st_accepted"));
		opts.put("st_active", req.getParamBool("st_active"));
		opts.put("st_expiring", req.getParamBool("st_expiring"));
		opts.put("st_terminated", req.getParamBool("st_terminated"));
		Integer userId = req.getUserId();
		// The caller's id goes into the options as allowedUserId for the search to filter by.
		opts.put("allowedUserId", userId);
		
		QueryResult<Contract> qr = contractService.searchContract(opts);
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("contracts",qr.getObjects());
		result.put("start",qr.getStart());
		result.put("pageSize",qr.getPageSize());
		result.put("rowCount",qr.getRowCount());
		// When excludeContractId is given, the ids already linked to it are added to the result,
		// so a client picking contracts to link can mark them.
		if(excludeContractId!=null){
			result.put("linkedContractIds", contractService.linkedContractIds(excludeContractId));
		}
		
		req.renderJson(result);
	}
	
	public void recentAction(WebRequest req) throws StreamWriteException, DatabindException, IOException, SQLException{
		Map<String, Object> opts = new HashMap<String, Object>();
		opts.put("start", 0);
		opts.put("pageSize", 25);
		// Always returns the 25 most recently edited contracts. Apart from the user id, no request
		// parameters are read.
		opts.put("orderby", "contract__contract.edited desc");
		Integer userId = req.getUserId();
		opts.put("allowedUserId", userId);
		QueryResult<Contract> qr = contractService.searchContract(opts);
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("contracts",qr.getObjects());
		req.renderJson(result);		
		
	}
}
