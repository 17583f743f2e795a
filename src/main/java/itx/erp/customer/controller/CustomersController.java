/*
 * JSON actions for customer records, reached through handleRequest and the inherited
 * executeAction. Search pages through customers using the configured limit. Table search returns
 * the first five matches with column headers, and view adds the customer's contracts.
 * buildCustomer turns the posted "customer" object into a Customer, which validate and save both
 * use; only save persists it. The config and both services arrive through setters and must be set
 * before any action runs.
 */
package itx.erp.customer.controller;

import com.fasterxml.jackson.core.exc.StreamWriteException;
import com.fasterxml.jackson.databind.DatabindException;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.erp.base.model.TableSelectorResponse;
import itx.erp.contracts.model.Contract;
import itx.erp.contracts.service.ContractService;
import itx.erp.customer.model.Address;
import itx.erp.customer.model.Customer;
import itx.erp.customer.model.Email;
import itx.erp.customer.model.Phone;
import itx.erp.customer.service.CustomerService;
import itx.erp.customer.validator.CustomerValidator;
import itx.erp.exception.ObjectNotFoundException;
import itx.erp.helper.ErpConfig;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import belnorix.db.common.QueryResult;
import belnorix.exception.JTBException;
import belnorix.model.KeyValueList;

public class CustomersController extends BaseController {
	
	/**
	 * Supplies the page size for searchAction; the method cannot run while this is null.
	 */
	protected ErpConfig appConfig;
	protected CustomerService customerService;
	protected ContractService contractService;
	
	public ErpConfig getAppConfig() {
		return appConfig;
	}

	public void setAppConfig(ErpConfig appConfig) {
		this.appConfig = appConfig;
	}

	public CustomerService getCustomerService() {
		return customerService;
	}

	public void setCustomerService(CustomerService customerService) {
		this.customerService = customerService;
	}

	public ContractService getContractService() {
		return contractService;
	}

	public void setContractService(ContractService contractService) {
		this.contractService = contractService;
	}

	public CustomersController() {
		super();
	}

	@Override
	public void handleRequest(WebRequest req) throws Exception {
		executeAction(req);
	}

	public void indexAction(WebRequest req) throws Exception {
		// The default action is a plain search.
		searchAction(req);
	}

	public void searchAction(WebRequest req) throws SQLException, StreamWriteException, DatabindException, IOException, JTBException {
		// pageNo defaults to 0. With a limit of 20, pageNo 3 gives start 60 and pageSize 20.
		Integer pageNo = req.getParamInt("pageNo", 0);
		Map<String, Object> opts = new HashMap<String, Object>();
		opts.put("start", pageNo*appConfig.getLimit());
		opts.put("pageSize", appConfig.getLimit());
		// q and customerId are passed on as raw strings and may be null; searchCustomers decides
		// how to use them.
		opts.put("q", req.getParameter("q"));
		opts.put("customerId", req.getParameter("customerId"));

		QueryResult<Customer> qrs = customerService.searchCustomers(opts);
		
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("success", true);
		result.put("customers", qrs.getObjects());
		result.put("start", qrs.getStart());
		result.put("pageSize", qrs.getPageSize());
		// rowCount is the full match count, so a client can compute pages: 45 rows at 20 per page
		// makes 3 pages.
		result.put("rowCount", qrs.getRowCount());
		req.renderJson(result);
	}
	
	/**
	 * Always the first 5 matches for q; pageNo and customerId are ignored here.
	 */
	public void tableSearchAction(WebRequest req) throws SQLException, StreamWriteException, DatabindException, IOException, JTBException {
		Map<String, Object> opts = new HashMap<String, Object>();
		opts.put("start", 0);
		opts.put("pageSize", 5);
		opts.put("q", req.getParameter("q"));
		
		QueryResult<Customer> qrs = customerService.searchCustomers(opts);
		
		TableSelectorResponse r = new TableSelectorResponse();
		// Header keys name Customer properties, and customerTypeText is the derived label from
		// Customer.getCustomerTypeText.
		r.addHeader("customerTypeText", "Klant type");
		r.addHeader("customerName", "Klantnaam");
		r.addHeader("contactPerson", "Contactpersoon");
		r.addRecords(qrs.getObjects());
		req.renderJson(r);
	}

	public void viewAction(WebRequest req) throws SQLException, JTBException, StreamWriteException, DatabindException, IOException {
		Customer c = customerService.readCustomer(req.getParamInt("customerId"));
		Map<String, Object> r = new HashMap<String, Object>();
		// A missing customer is reported in the JSON body with error and a message, not by
		// throwing.
		if (c == null) {
			r.put("error", true);
			r.put("message", "Customer not found");
		} else {
			// Contracts are read per requesting user and customer, then attached to the returned
			// customer.
			List<Contract> contracts = contractService.readByCustomer(req.getUserId(), c.getCustomerId());
			c.setContracts(contracts);
			r.put("success", true);
			r.put("customer", c);
		}
		req.renderJson(r);
	}
	
	/**
	 * With a customerId, the stored customer is loaded and its scalar fields are overwritten from
	 * the request; an unknown id throws ObjectNotFoundException. Without an id, a new Customer is
	 * built.
	 */
	protected Customer buildCustomer(WebRequest req) throws SQLException, JTBException {
		KeyValueList kvlc = req.getKvl().getObject("customer");
		Integer customerId = kvlc.getValueInt("customerId");
		Customer c;
		if (customerId != null) {
			c = customerService.readCustomer(customerId);
			if (c == null)
				throw new ObjectNotFoundException("Customer not found");
		} else {
			c = new Customer();
		}
		c.setCustomerType(kvlc.getValue("customerType"));
		c.setCustomerName(kvlc.getValue("customerName"));
		c.setContactPerson(kvlc.getValue("contactPerson"));
		c.setCocNumber(kvlc.getValue("cocNumber"));
		c.setVatNumber(kvlc.getValue("vatNumber"));
		c.setIban(kvlc.getValue("iban"));
		c.setBic(kvlc.getValue("bic"));
		c.setNote(kvlc.getValue("note"));
		
		// Build phones
		c.setPhones(new ArrayList<Phone>());
		List<KeyValueList> l = kvlc.getList("phones");
		// Phones, emails and addresses are rebuilt from scratch from the posted lists. Entries the
		// client does not resend are therefore absent from the returned object.
		for (int x=0; x<l.size(); x++) {
			KeyValueList kvlp = l.get(x);
			Phone p = new Phone();
			p.setPhonenr(kvlp.getValue("phonenr"));
			p.setDescription(kvlp.getValue("description"));
			c.getPhones().add(p);
		}
		
		// Build emails
		c.setEmails(new ArrayList<Email>());
		l = kvlc.getList("emails");
		for (int x=0; x<l.size(); x++) {
			KeyValueList kvle = l.get(x);
			Email e = new Email();
			e.setEmailAddress(kvle.getValue("emailAddress"));
			e.setDescription(kvle.getValue("description"));
			c.getEmails().add(e);
		}
		
		// Build addresses
		c.setAddresses(new ArrayList<Address>());
		l = kvlc.getList("addresses");
		for (int x=0; x<l.size(); x++) {
			KeyValueList kvla = l.get(x);
			Address a = new Address();
			a.setStreet(kvla.getValue("street"));
			a.setStreetNo(kvla.getValue("streetNo"));
			a.setZipcode(kvla.getValue("zipcode"));
			a.setCity(kvla.getValue("city"));
			a.setCountry(kvla.getValue("country"));
			a.setNote(kvla.getValue("note"));
			c.getAddresses().add(a);
		}
		return c;	
	}
	
	public void validateCustomerAction(WebRequest req) throws SQLException, JTBException, StreamWriteException, DatabindException, IOException {
		// Builds the same object save would build, but only validates it and never persists it.
		Customer c = buildCustomer(req);
		Map<String, Object> result = new HashMap<String, Object>();
		CustomerValidator v = new CustomerValidator();
		if (v.validate(c)) {
			result.put("success", true);
		} else {
			// On failure this sets success false, error true and the validator's errors. The save
			// action's failure reply leaves out success.
			result.put("success", false);
			result.put("error", true);
			result.put("errors", v.getErrors());
		}
		req.renderJson(result);
	}

	public void saveAction(WebRequest req) throws SQLException, JTBException, StreamWriteException, DatabindException, IOException {
		Customer c = buildCustomer(req);
		Map<String, Object> result = new HashMap<String, Object>();
		CustomerValidator v = new CustomerValidator();
		if (v.validate(c)) {
			// Persisting happens only after validation passes, and the same object is echoed back.
			customerService.saveCustomer(c);
			result.put("success", true);
			result.put("customer", c);
		} else {
			result.put("errors", v.getErrors());
			result.put("error", true);
		}
		req.renderJson(result);
	}
	
	public void deleteAction(WebRequest req) throws SQLException, JTBException, IOException {
		Integer customerId = req.getParamInt("customerId");
		// Success is reported whenever deleteCustomer returns without throwing.
		customerService.deleteCustomer(customerId);
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("success", true);
		req.renderJson(result);
	}
	
}
