/*
 * Handles JSON actions for the list of contract types: reading all types or one, saving a name,
 * deleting, and setting the sort order. Each action reads its parameters from the request, calls
 * ContractService and renders a result map. Saving goes through ContractTypeValidator first, and
 * ContractService must be set before any request is handled.
 */
package itx.erp.contracts.controller;

import com.fasterxml.jackson.core.exc.StreamWriteException;
import com.fasterxml.jackson.databind.DatabindException;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.erp.contracts.model.ContractType;
import itx.erp.contracts.service.ContractService;
import itx.erp.contracts.validator.ContractTypeValidator;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import belnorix.exception.JTBException;

/**
 * Kontraktu tipu skaitymas, trynimas, redagavimas. 
 */
public class ContractTypeController extends BaseController{
	
	protected ContractService contractService;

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
	
	/**
	 * Renders every contract type under contractTypes. listTypesAction returns the same list and
	 * also sends a success flag.
	 */
	public void indexAction(WebRequest r) throws StreamWriteException, DatabindException, IOException, SQLException, JTBException{
		List<ContractType> cts = this.contractService.readAllContractTypes();
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("contractTypes", cts);
		r.renderJson(m);
	}
	
	public void viewAction(WebRequest r) throws StreamWriteException, DatabindException, IOException, SQLException, JTBException{
		// The type is looked up by the id parameter, while the save and delete actions read
		// contractTypeId.
		Integer id = r.getParamInt("id");
		ContractType ct = this.contractService.readContractType(id);
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("contractType", ct);
		r.renderJson(m);
	}
	
	public void saveAction(WebRequest r) throws StreamWriteException, DatabindException, IOException, SQLException, JTBException{
		Integer id =  r.getParamInt("contractTypeId");
		ContractType ct;
		if(id!=null){
			// Only the name is taken from the request, so an existing type keeps all its other
			// fields as read.
			ct = contractService.readContractType(id);
		}else{
			ct = new ContractType();
		}
		ct.setName(r.getParameter("name"));
		Map<String, Object> result = new HashMap<String, Object>();	
		ContractTypeValidator v = new ContractTypeValidator();
		// Only a type that passes ContractTypeValidator is saved. The rendered contractType is the
		// object just saved, and on failure the validator's errors are sent instead.
		if(v.validate(ct)){
			id = this.contractService.saveContractType(ct);
			result.put("success", true);		
			result.put("contractType", ct);		
		}else{
			result.put("error", true);
			result.put("errors", v.getErrors());
		}
		r.renderJson(result);
	}

	public void deleteAction(WebRequest r) throws SQLException, JTBException, StreamWriteException, DatabindException, IOException{
		Integer contractTypeId = r.getParamInt("contractTypeId");
		// Deletes by contractTypeId and reports success once the service call returns.
		this.contractService.deleteContractType(contractTypeId);
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("success", true);		
		r.renderJson(result);		
	}
	
	public void updateSortAction(WebRequest r) throws SQLException, StreamWriteException, DatabindException, IOException{
		String strIds = r.getParameter("ids");
		// ids is a comma-separated list, for example "4,1,7". The pieces are passed unparsed to
		// updateSortContractType in that order.
		String[] arrids = strIds.split(",");
		this.contractService.updateSortContractType(arrids);
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("success", true);
		r.renderJson(result);
	}
	
	public void listTypesAction(WebRequest req) throws SQLException, JTBException, StreamWriteException, DatabindException, IOException{
		List<ContractType> ctypes = this.contractService.readAllContractTypes();
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("success", true);
		result.put("contractTypes", ctypes);
		req.renderJson(result);
	}	
}
