/*
 * Serves JSON endpoints for reading, saving and deleting one contract, and for managing its
 * attached files and its links to other contracts. Each action reads its ids from request
 * parameters and checks the caller's read or write permission through ContractService before
 * touching data. It then hands the work to ContractService and renders a small result map as JSON.
 * Saving rebuilds the contract's fields and its user/group permission list from the submitted
 * form, validates the result with ContractValidator, and only then persists and renews it.
 * ContractService and UserService are set through the setters before any request is handled.
 */
package itx.erp.contracts.controller;

import com.fasterxml.jackson.core.exc.StreamWriteException;
import com.fasterxml.jackson.databind.DatabindException;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.erp.base.model.DbFile;
import itx.erp.base.model.UserPermission;
import itx.erp.base.service.UserService;
import itx.erp.contracts.model.Contract;
import itx.erp.contracts.service.ContractService;
import itx.erp.contracts.validator.ContractValidator;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import belnorix.exception.AuthorizationException;
import belnorix.exception.JTBException;
import belnorix.util.NumberUtil;

/**
 * Kontrato redagavimo (save) kontroleris
 */
public class ContractEditController extends BaseController{

	/**
	 * Does all loading, saving and permission checks for the actions below, so it must be injected
	 * before any action runs.
	 */
	protected ContractService contractService;
	
	/**
	 * Used only to tell admins apart when deciding related-contract visibility in viewAction.
	 */
	protected UserService userService;

	public ContractService getContractService() {
		return contractService;
	}

	public void setContractService(ContractService contractService) {
		this.contractService = contractService;
	}

	public UserService getUserService() {
		return userService;
	}

	public void setUserService(UserService userService) {
		this.userService = userService;
	}

	@Override
	public void handleRequest(WebRequest webRequest) throws Exception {
		// All dispatching is left to BaseController.executeAction.
		super.executeAction(webRequest);	
	}
	
	public void viewAction(WebRequest req) throws Exception{
		Integer id = req.getParamInt("contractId");
		// Read permission is checked before loading, so a caller without access never causes the
		// contract to be read.
		if(!contractService.hasPermission(req.getUserId(), id)){
			throw new AuthorizationException("No permission to contract");
		}
		Contract c = contractService.readContract(id);
		// Admins skip this loop, so their related contracts keep whatever allowView value
		// readContract gave them. For other users, each linked contract is flagged by the caller's
		// own read permission on it.
		if(!userService.isAdmin(req.getUserId())){
			for(Contract rc: c.getRelatedContracts()){
				rc.setAllowView(contractService.hasPermission(req.getUserId(), rc.getContractId()));
			}
		}		
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("contract", c);
		// writable tells the client whether to offer editing. It is computed separately from the
		// read check above.
		result.put("writable", contractService.hasWritePermission(req.getUserId(), id));
		req.renderJson(result);
		
	}
	
	public void saveAction(WebRequest req) throws Exception{
		Contract c; 
		Integer contractId = req.getParamInt("contractId");
		// Write permission is only checked for an existing contract. With no contractId a new
		// Contract is built instead.
		if(contractId != null && !contractService.hasWritePermission(req.getUserId(), contractId)){
			throw new AuthorizationException("No permission to contract");
		}
		if(contractId != null){
			c = contractService.readContract(contractId); 
		}else{
			c = new Contract(); 
		}
		// Every field is overwritten from the request, so a parameter left out of the form sets
		// the field to whatever the getter returns for an absent value.
		c.setStatus(req.getParameter("status")); 
		c.setName(req.getParameter("name"));
		c.setAmountDescription(req.getParameter("amountDescription")); 
		c.setContractTypeId(req.getParamInt("contractTypeId"));
		c.setCustomerId(req.getParamInt("customerId"));
		c.setStartDate(req.getParamDate("startDate")); 
		c.setEndDate(req.getParamDate("endDate")); 
		c.setTimeNotice(req.getParamInt("timeNotice"));
		c.setTimeNoticeUnit(req.getParameter("timeNoticeUnit"));
		c.setRenewPeriod(req.getParamInt("renewPeriod"));
		c.setRenewUnit(req.getParameter("renewUnit"));
		c.setAutoRenew(req.getParamBool("autoRenew"));
		c.setNote(req.getParameter("note"));

		
		// recno counts accepted permission rows and is also the index of the next stored
		// UserPermission to reuse. Stored entries are updated in place before new ones are
		// appended.
		int recno =0;
		// Rows arrive as pairs perm_ug_N and perm_access_N. N only ties the two values together,
		// and rows are taken in the order getParameterNames yields them.
		for(String key: req.getParameterNames()){
			if(!key.startsWith("perm_ug_")){
				continue;
			}
			Integer no = NumberUtil.tryParseInt(key.replace("perm_ug_", ""));
			String refObjectId = req.getParameter("perm_ug_"+no);
			String access = req.getParameter("perm_access_"+no);
			if(refObjectId==null || refObjectId.trim().length()==0){
				continue;
			}
			UserPermission p;
			// The slot at recno is taken or appended and cleared before parsing. If parsing then
			// fails, recno is not advanced, so the next valid row overwrites this slot or the trim
			// below drops it.
			if(recno<c.getPermissions().size()){
				p = c.getPermissions().get(recno);
			}else{
				p = new UserPermission();
				c.getPermissions().add(p);
			}
			p.setUserId(null);
			p.setGroupId(null);
			// The limit of 2 splits only at the first dash. "group-12" gives type "group" and id
			// 12, while "user-5-6" gives "5-6", which tryParseInt rejects, so that row is skipped.
			String[] typeId = refObjectId.split("-", 2);
			if(typeId.length!=2){
				continue;
			}
			String permType = typeId[0];
			String strObjectId = typeId[1];
			
			Integer objectId = NumberUtil.tryParseInt(strObjectId);
			if(objectId==null){
				continue;
			}
			// Only the prefixes "user" and "group" are accepted. Any other prefix leaves the slot
			// cleared and unused.
			if("user".equals(permType)){
				p.setUserId(objectId);
			}else if("group".equals(permType)){
				p.setGroupId(objectId);
			}else{
				continue;
			}
			p.setAccessMethod(access);
			recno++;
		}
		// Drops stored permissions beyond the accepted rows. For example, 3 stored entries and 2
		// valid submitted rows leave the first 2, now holding the submitted values.
		if(c.getPermissions().size()>recno){
			List<UserPermission>ups = c.getPermissions().subList(0, recno);
			c.setPermissions(ups);
		}
		// A new contract with no valid permission rows gets write access for its creator, so the
		// creator can still open and edit it after saving.
		if(c.getContractId()==null && c.getPermissions().size()==0){
			UserPermission cp = new UserPermission();
			cp.setUserId(req.getUserId());
			cp.setAccessMethod("write");
			c.addPermission(cp);			
		}
		Map<String, Object> result = new HashMap<String, Object>();
		ContractValidator v = new ContractValidator();
		// When validation fails nothing is saved or renewed, and the client gets the validator's
		// errors instead.
		if(v.validate(c)){
			// saveContract returns the contract id, which for a new contract is the id the client
			// needs for later calls.
			contractId = contractService.saveContract(c);
			
			// pratesti kontrato vykdoma darba
			contractService.renewContract(c);
			
			result.put("success", true);
			result.put("contractId", contractId);
		}else{
			result.put("error", true);
			result.put("errors", v.getErrors());
		}
		req.renderJson(result);
	}
	
	
	public void deleteAction(WebRequest req) throws Exception{
		Integer contractId = req.getParamInt("contractId");
		// Deleting needs the same write permission as editing.
		if(!contractService.hasWritePermission(req.getUserId(), contractId)){
			throw new AuthorizationException("No permission to contract");
		}		
		contractService.deleteContract(contractId);
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("success", true);	
		req.renderJson(result);
	}

	public void updateFileSortAction(WebRequest req) throws StreamWriteException, DatabindException, IOException, SQLException, AuthorizationException{
		Integer contractId = req.getParamInt("contractId");
		if(!contractService.hasWritePermission(req.getUserId(), contractId)){
			throw new AuthorizationException("No permission to contract");
		}		
		// dbFileIds is parsed by NumberUtil.csl2int and passed to updateFileSort in the submitted
		// order.
		List<Integer> dbFileIds = NumberUtil.csl2int(req.getParameter("dbFileIds"));
		contractService.updateFileSort(contractId, dbFileIds);		
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("success", true);	
		req.renderJson(result);		
	}
	
	public void linkFileAction(WebRequest req) throws SQLException, IOException, JTBException{
		Integer contractId = req.getParamInt("contractId");
		Integer dbFileId = req.getParamInt("dbFileId");
		// Attaching or detaching a file needs write permission on the contract named by
		// contractId.
		if(!contractService.hasWritePermission(req.getUserId(), contractId)){
			throw new AuthorizationException("No permission to contract");
		}		
		contractService.linkFile(contractId, dbFileId);
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("success", true);	
		req.renderJson(result);
	}
	
	public void unlinkFileAction(WebRequest req) throws SQLException, IOException, JTBException{
		Integer contractId = req.getParamInt("contractId");
		Integer dbFileId = req.getParamInt("dbFileId");
		if(!contractService.hasWritePermission(req.getUserId(), contractId)){
			throw new AuthorizationException("No permission to contract");
		}		
		contractService.unlinkFile(contractId, dbFileId);
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("success", true);	
		req.renderJson(result);
	}

	public void linkRelatedContractAction(WebRequest req) throws SQLException, IOException, JTBException{
		Integer contractId = req.getParamInt("contractId");
		Integer refContractId = req.getParamInt("refContractId");
		// Linking and unlinking another contract needs write permission on the contract named by
		// contractId.
		if(!contractService.hasWritePermission(req.getUserId(), contractId)){
			throw new AuthorizationException("No permission to contract");
		}				
		contractService.linkContract(contractId, refContractId);
		Map<String, Object> r = new HashMap<String, Object>();
		r.put("success", true);		
		req.renderJson(r);
	}
	
	public void unlinkRelatedContractAction(WebRequest req) throws SQLException, IOException, JTBException{
		Integer contractId = req.getParamInt("contractId");
		Integer refContractId = req.getParamInt("refContractId");
		if(!contractService.hasWritePermission(req.getUserId(), contractId)){
			throw new AuthorizationException("No permission to contract");
		}				
		contractService.unlinkContract(contractId, refContractId);
		Map<String, Object> r = new HashMap<String, Object>();
		r.put("success", true);		
		req.renderJson(r);
	}	

	public void listFilesAction(WebRequest req) throws SQLException, JTBException, StreamWriteException, DatabindException, IOException{
		Integer contractId = req.getParamInt("contractId");
		// Listing files needs only read permission, unlike the file changes above, which need
		// write permission.
		if(!contractService.hasPermission(req.getUserId(), contractId)){
			throw new AuthorizationException("No permission to contract");
		}		
		List<DbFile> files = this.contractService.listFiles(contractId);
		
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("files", files);
		result.put("success", true);
		req.renderJson(result);
	}
}
