/*
 * Exposes JSON actions for contract tasks and their events: listing a contract's tasks, paged
 * search, reading, saving and deleting a task, and updating one event's status. Tasks and events
 * are loaded first, and the caller's permission is then checked against the contract they belong
 * to through ContractService.hasPermission. searchTasksAction flattens each ContractTask to a map
 * with its next alert date and next status added. ContractTaskValidator gates saving, and
 * ContractService and ErpConfig must be set before requests arrive.
 */
package itx.erp.contracts.controller;

import com.fasterxml.jackson.core.exc.StreamWriteException;
import com.fasterxml.jackson.databind.DatabindException;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.erp.contracts.model.ContractTask;
import itx.erp.contracts.model.ContractTaskEvent;
import itx.erp.contracts.service.ContractService;
import itx.erp.contracts.validator.ContractTaskValidator;
import itx.erp.helper.ErpConfig;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import belnorix.db.common.QueryResult;
import belnorix.exception.AuthorizationException;
import belnorix.exception.JTBException;
import belnorix.model.BaseStringMap;
import belnorix.util.ListUtil;

/**
 * Kontrakto pratesimo uzduociu kontroleris
 */
public class ContractTaskController extends BaseController {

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
		executeAction(webRequest);		
	}

	public void listContractAction(WebRequest req) throws SQLException, JTBException, StreamWriteException, DatabindException, IOException{
		Integer id = req.getParamInt("contractId");
		// Listing a contract's tasks needs read permission on that contract.
		if(!contractService.hasPermission(req.getUserId(), id)){
			throw new AuthorizationException("No permission to contract");
		}		
		List<ContractTask> tasks = this.contractService.readTasks(id);
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("success", true);
		result.put("tasks", tasks);
		req.renderJson(result);
	}
	
	public void searchTasksAction(WebRequest req) throws StreamWriteException, DatabindException, IOException, SQLException, JTBException{
		Map<String, Object> opts = new HashMap<String, Object>();
		Integer pageNo = req.getParamInt("pageNo",0);
		// pageSize defaults to the configured limit and can be overridden by the request. start is
		// computed after that, so pageSize 10 and pageNo 2 give start 20.
		opts.put("pageSize", appConfig.getLimit());
		Integer pageSize = req.getParamInt("pageSize");
		if(pageSize!=null){
			opts.put("pageSize", pageSize);
		}
		Integer start = (Integer) opts.get("pageSize")*pageNo;
		opts.put("start", start);
		opts.put("status_open", req.getParamBool("status_open"));
		opts.put("status_inprogress", req.getParamBool("status_inprogress"));
		opts.put("status_done", req.getParamBool("status_done"));
		opts.put("q", req.getParameter("q"));
		// The status_ flags, q and upcoming are passed as parsed for the search to filter on.
		opts.put("upcoming", req.getParamBool("upcoming"));
		
		opts.put("dashboardRequest", req.getParamBool("dashboardRequest"));
		
		Integer userId = req.getUserId();
		// The caller's id goes into the options as allowedUserId for the search to filter by.
		opts.put("allowedUserId", userId);
		
		QueryResult<ContractTask> tasks = this.contractService.searchTasks(opts);
		List<Map> recs = new ArrayList<Map>();
		for(int x=0;x<tasks.getObjects().size();x++){
			ContractTask ct = tasks.getObjects().get(x);
			// Each task becomes its BaseStringMap's map, with next_alert_date and next_status
			// added from the task's getters, so those values appear in the JSON rows.
			BaseStringMap b = ct.getBaseStringMap();

			b.setProperty("next_alert_date", ct.getNextAlertDate());
			b.setProperty("next_status", ct.getNextStatus());
			recs.add(b.getMap());
		}
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("success", true);
		result.put("tasks", recs);
		result.put("start", tasks.getStart());
		result.put("pageSize", tasks.getPageSize());
		result.put("rowCount", tasks.getRowCount());
		req.renderJson(result);
	}
	
	public void saveAction(WebRequest req) throws SQLException, JTBException, IOException{
		Integer id = req.getParamInt("contractTaskId");
		ContractTask ct;
		if(id!=null){
			// For an existing task, permission is first checked on the contract the task is stored
			// under.
			ct = this.contractService.readTask(id);
			if(!contractService.hasPermission(req.getUserId(), ct.getContractId())){
				throw new AuthorizationException("No permission to contract");
			}
		}else{
			ct = new ContractTask();
		}
		// The contract id is then replaced from the request and checked again below, so moving a
		// task to another contract needs permission on both the old and the new contract.
		ct.setContractId(req.getParamInt("contractId"));
		ct.setDescription(req.getParameter("description"));
		ct.setActive(req.getParamBool("active"));
		ct.setNoticeMoment(req.getParameter("noticeMoment"));
		ct.setTaskDate(req.getParamDate("taskDate"));
		ct.setTimeNotice(req.getParamInt("timeNotice"));
		ct.setTimeNoticeUnit(req.getParameter("timeNoticeUnit"));
		ct.setNote(req.getParameter("note"));
		
		if(!contractService.hasPermission(req.getUserId(), ct.getContractId())){
			throw new AuthorizationException("No permission to contract");
		}		
		Map<String, Object> result = new HashMap<String, Object>();
		ContractTaskValidator v = new ContractTaskValidator();
		// saveTask runs only if validation passes. Otherwise the validator's errors are returned
		// and nothing is stored.
		if(v.validate(ct)){
			contractService.saveTask(ct);
			result.put("success", true);
		}else{
			result.put("error", true);
			result.put("errors", v.getErrors());
		}
		req.renderJson(result);
	}
	
	public void viewAction(WebRequest req) throws SQLException, JTBException, IOException{
		Integer id = req.getParamInt("contractTaskId");
		ContractTask ct = this.contractService.readTask(id);
		if(!contractService.hasPermission(req.getUserId(), ct.getContractId())){
			throw new AuthorizationException("No permission to contract");
		}

		List<ContractTaskEvent> events = ct.getEvents();
		// Events are reversed before rendering, so the client gets them in the opposite order to
		// the one readTask returned.
		ct.setEvents(ListUtil.reverse(events));
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("success", true);
		result.put("contractTask", ct);
		req.renderJson(result);
	}

	public void deleteTaskAction(WebRequest req) throws SQLException, JTBException, IOException{
		Integer tid = req.getParamInt("contractTaskId");
		// The task is read only to learn its contract for the permission check. The delete itself
		// goes by tid.
		ContractTask ct = this.contractService.readTask(tid);
		if(!contractService.hasPermission(req.getUserId(), ct.getContractId())){
			throw new AuthorizationException("No permission to contract");
		}

		this.contractService.deleteTask(tid);
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("success", true);
		req.renderJson(result);
	}
	
	public void updateTaskEventAction(WebRequest req) throws StreamWriteException, DatabindException, IOException, SQLException, JTBException{
		Integer eventid = req.getParamInt("contractTaskEventId");
		String note = req.getParameter("note");
		String status = req.getParameter("status");
		// The event is read only to find its contract for the permission check. The update itself
		// goes by eventid with the submitted status and note.
		ContractTaskEvent cte =  this.contractService.readTaskEvent(eventid);
		if(!contractService.hasPermission(req.getUserId(), cte.getContractId())){
			throw new AuthorizationException("No permission to contract");
		}

		contractService.updateTaskEventStatus(eventid, status, note);
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("success", true);
		req.renderJson(result);
	}
}
