/*
 * Stores and reads contracts, contract types, contract tasks and their dated events, links between
 * contracts, linked files and per-contract user permissions through the inherited connection.
 * Saving a task, saving or renewing a contract, or the cron entry point all lead into
 * buildTasksEvents, which picks alert dates with nextDate and calculateMoment and inserts event
 * rows through createEvent. readTasks and searchTasks then derive each task's next alert date and
 * status from those event rows via setNextValue. Each write that changes a contract, task, link or
 * file also records an Activity through saveActivity, with field diffs driven by the two log-field
 * arrays. userService, customerService and fileService must be set before the permission checks,
 * readContract and the file-link methods are called.
 */
package itx.erp.contracts.service;

import itx.erp.base.model.Activity;
import itx.erp.base.model.DbFile;
import itx.erp.base.model.UserPermission;
import itx.erp.base.service.ErpServiceBase;
import itx.erp.base.service.FileService;
import itx.erp.base.service.UserService;
import itx.erp.contracts.model.Contract;
import itx.erp.contracts.model.ContractRelated;
import itx.erp.contracts.model.ContractTask;
import itx.erp.contracts.model.ContractTaskEvent;
import itx.erp.contracts.model.ContractType;
import itx.erp.customer.model.Customer;
import itx.erp.customer.service.CustomerService;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import belnorix.db.common.QueryBuilder;
import belnorix.db.common.QueryResult;
import belnorix.exception.InvalidStateException;
import belnorix.exception.JTBException;
import belnorix.model.BaseStringMap;
import belnorix.util.DateUtil;
import belnorix.util.MapUtil;
import belnorix.util.NumberUtil;
import belnorix.util.StringUtil;

public class ContractService extends ErpServiceBase
{
	/**
	 * Contract property names handed to Activity.logChange, logNew and logDelete; a property left
	 * out of this list is not captured in the contract activity entry.
	 */
	final String[] contractLogFields = new String[] { "status", "name", "amountDescription",
		"contractTypeName", "customerId", "startDate", "endDate", "timeNotice", "timeNoticeUnit", "renewPeriod", "renewUnit", "autoRenew",
		"note" };

	/**
	 * Task property names handed to the Activity log calls in saveTask and deleteTask, the task
	 * counterpart of contractLogFields.
	 */
	final String[] contractTaskLogFields = new String[] { "description", "status", "noticeMoment", "taskDate", "timeNotice", "timeNoticeUnit",
		"note" };

	/**
	 * Consulted by filterWhereUser, hasPermission and hasWritePermission; admins skip every
	 * permission lookup.
	 */
	protected UserService userService;

	/**
	 * readContract uses it to attach the customer object whenever a contract has a customer id.
	 */
	protected CustomerService customerService;

	/**
	 * linkFile and unlinkFile read the DbFile through it so the activity can record the file name
	 * and description.
	 */
	protected FileService fileService;

	public UserService getUserService()
	{
		return userService;
	}

	public void setUserService(UserService userService)
	{
		this.userService = userService;
	}

	public CustomerService getCustomerService()
	{
		return customerService;
	}

	public void setCustomerService(CustomerService customerService)
	{
		this.customerService = customerService;
	}

	public FileService getFileService()
	{
		return fileService;
	}

	public void setFileService(FileService fileService)
	{
		this.fileService = fileService;
	}

	// ----------------------------------------------------------------------------
	public List<ContractType> readAllContractTypes() throws SQLException, JTBException
	{
		// Ordered by the sort column, with the id as tie-breaker so types that share a sort value
		// still come back in a fixed order.
		return queryToList(ContractType.class,
			"select * from contract__contract_type order by sort, contract_type_id");
	}

	// ----------------------------------------------------------------------------
	public ContractType readContractType(Integer id) throws SQLException, JTBException
	{
		return queryToObject(ContractType.class,
			"select * from contract__contract_type where contract_type_id = ?", id);
	}

	// ----------------------------------------------------------------------------
	public void deleteContractType(Integer id) throws SQLException, JTBException
	{
		// The returned type is not used; any exception this lookup raises stops the delete below
		// from running.
		readContractType(id);

		connection.query("delete from contract__contract_type where contract_type_id = ?", id);
	}

	// ----------------------------------------------------------------------------
	public Integer saveContractType(ContractType ct) throws IOException, SQLException
	{
		// Returns whatever key connection.save reports for the row in contract__contract_type.
		return connection.save("contract__contract_type", "contract_type_id", ct);

	}

	// ----------------------------------------------------------------------------
	public void updateSortContractType(String[] ids) throws SQLException
	{
		// The array position becomes the sort value: {"7","3","x","5"} gives id 7 sort 0, id 3
		// sort 1 and id 5 sort 3; an entry that does not parse is skipped but still uses up its
		// index.
		for (int x = 0; x < ids.length; x++)
		{
			Integer id = NumberUtil.tryParseInt(ids[x]);
			if (id != null)
			{
				connection
					.query("update contract__contract_type set sort = ? where contract_type_id = ?", x, id);
			}
		}
	}

	// ----------------------------------------------------------------------------
	public QueryResult<Contract> searchContract(Map<String, Object> opts) throws SQLException
	{
		// Builds the contract list query step by step: fixed columns and joins first, then one
		// where clause per option present in opts, then ordering, and finally paging values on the
		// QueryResult.
		QueryBuilder qb = new QueryBuilder(connection);
		qb.setTable("contract__contract");

		qb.addSelectField("contract__contract", "contract_id");
		qb.addSelectField("contract__contract", "contract_type_id");
		qb.addSelectField("contract__contract", "customer_id");
		qb.addSelectField("contract__contract", "name");
		qb.addSelectField("contract__contract", "amount_description");
		qb.addSelectField("contract__contract", "start_date");
		qb.addSelectField("contract__contract", "end_date");
		qb.addSelectField("contract__contract", "auto_renew");
		qb.addSelectField("contract__contract", "time_notice");
		qb.addSelectField("contract__contract", "time_notice_unit");
		qb.addSelectField("contract__contract", "renew_unit");
		qb.addSelectField("contract__contract", "renew_period");
		qb.addSelectField("contract__contract", "status");
		qb.addSelectField("contract__contract", "edited");
		qb.addSelectField("contract__contract", "created");
		qb.addSelectField("cust", "customer_name");
		// The type name is aliased to contract_type_name so it does not collide with the
		// contract's own name column.
		qb.addSelectField("ct", "name", "contract_type_name");

		// set join
		qb.addLeftJoin("contract__contract_type",
			"contract__contract.contract_type_id = ct.contract_type_id", "ct");
		qb.addLeftJoin("customer__customer",
			"contract__contract.customer_id = cust.customer_id", "cust");

		if (MapUtil.hasProperty(opts, "excludeContractId"))
		{
			// The option value is cast to Integer, so a value of another type raises
			// ClassCastException.
			Integer excludeContractId = (Integer) opts.get("excludeContractId");
			qb.addWhere("contract__contract.contract_id <> ?", excludeContractId);
		}

		if (MapUtil.hasProperty(opts, "relatedContractId"))
		{
			Integer relatedContractId = (Integer) opts.get("relatedContractId");

			// An inner join limits the result to contracts linked from relatedContractId, and the
			// link's sort column becomes the order unless an explicit orderby option replaces it
			// below.
			qb.addJoin("contract__contract_related",
				"contract__contract.contract_id = cr.ref_contract_id", "cr");
			qb.addWhere("cr.contract_id = ?", relatedContractId);
			qb.setRawOrderBy("cr.sort");
		}

		// set status
		List<String> statuses = new ArrayList<>();
		// Each st_ flag adds one status; when no flag is set no status filter is added at all.
		if (MapUtil.boolValue(opts, "st_open"))
		{
			statuses.add("open");
		}
		if (MapUtil.boolValue(opts, "st_negotiation"))
		{
			statuses.add("negotiation");
		}
		if (MapUtil.boolValue(opts, "st_reviewal"))
		{
			statuses.add("reviewal");
		}
		if (MapUtil.boolValue(opts, "st_accepted"))
		{
			statuses.add("accepted");
		}
		if (MapUtil.boolValue(opts, "st_active"))
		{
			statuses.add("active");
		}
		if (MapUtil.boolValue(opts, "st_expiring"))
		{
			statuses.add("expiring");
		}
		if (MapUtil.boolValue(opts, "st_terminated"))
		{
			statuses.add("terminated");
		}

		if (statuses.size() > 0)
		{
			// Builds one placeholder per chosen status: open and active give
			// "contract__contract.status IN (? , ? )" bound to those two strings.
			String q = "contract__contract.status IN (";
			for (int x = 0; x < statuses.size(); x++)
			{
				if (x > 0)
					q += ", ";

				q += "? ";
			}

			q += ")";

			qb.addWhere(q, statuses.toArray());
		}

		// search by customer id ("customer-<id>") or by contract/customer name
		if (MapUtil.hasProperty(opts, "q"))
		{
			// "customer-42" filters by customer id 42; "customer-abc" fails to parse, so it falls
			// through to the name search with the whole text "customer-abc".
			String q = opts.get("q").toString();

			Integer customerId = null;
			if (q.startsWith("customer-"))
			{
				customerId = NumberUtil.tryParseInt(q.replace("customer-", ""));
			}

			if (customerId != null)
			{
				qb.addWhere("contract__contract.customer_id = ?", customerId);
			}
			else
			{
				// Wrapped in percent signs so the text matches anywhere in the contract name or
				// the customer name.
				q = "%" + q + "%";
				qb.addWhere("contract__contract.name like ? or cust.customer_name like ?", q, q);
			}
		}

		// check if user is allowed
		if (MapUtil.hasProperty(opts, "allowedUserId") && opts.get("allowedUserId") instanceof Integer)
		{
			// A null filter means the user is an admin and sees every contract.
			String contractFilter = filterWhereUser((Integer) opts.get("allowedUserId"));

			if (contractFilter != null)
			{
				qb.addWhere("contract__contract.contract_id IN " + contractFilter);
			}
		}

		// An explicit orderby wins even over the related-contract sort; otherwise the lower-cased
		// name is used only when no order was set earlier.
		if (opts.containsKey("orderby"))
		{
			qb.setRawOrderBy((String) opts.get("orderby"));
		}
		else if (qb.getRawOrderBy() == null)
		{
			qb.setRawOrderBy("lower(contract__contract.name)");
		}

		if (MapUtil.hasProperty(opts, "status"))
		{
			// This exact-status filter is combined with AND with any st_ list, so both must match.
			qb.addWhere("contract__contract.status = ?", opts.get("status"));
		}

		ResultSet rs = qb.queryResultSet();

		QueryResult<Contract> qr = new QueryResult<>();
		// start and pageSize are set on the QueryResult before fill is called with the result set.
		if (MapUtil.hasProperty(opts, "start"))
			qr.setStart((Integer) opts.get("start"));
		if (MapUtil.hasProperty(opts, "pageSize"))
			qr.setPageSize((Integer) opts.get("pageSize"));

		qr.fill(Contract.class, rs);
		return qr;
	}

	/**
	 * Returns null for admins; otherwise a parenthesised subquery of contract ids granted to the
	 * user directly or to any group the user belongs to, whatever the access_method. For user 5 it
	 * reads "(select up.ref_id ... where (up.user_id = 5 or ugl.user_id = 5) and
	 * up.ref_object='contract') ".
	 */
	public String filterWhereUser(Integer userId) throws SQLException
	{
		if (userService.isAdmin(userId))
			return null;

		String sql = "(select up.ref_id from base__user_permission up left join base__user_group_link ugl on (up.group_id = ugl.user_group_id) "
			+ "where (up.user_id = " + userId + " or ugl.user_id = " + userId
			+ ") and up.ref_object='contract') ";

		return sql;
	}

	protected void setNextValues(List<ContractTask> contractTasks) throws SQLException
	{
		for (ContractTask ct : contractTasks)
		{
			setNextValue(ct);
		}
	}

	/**
	 * Fills nextAlertDate and nextStatus. An inactive task gets "inactive" with no query; an
	 * active one takes the earliest event that is not done; if every event is done it takes the
	 * latest event date with "done"; with no events at all the date is null and the status is
	 * "inactive".
	 */
	protected void setNextValue(ContractTask contractTask) throws SQLException
	{
		if (!contractTask.isActive())
		{
			contractTask.setNextStatus("inactive");
		}
		else
		{
			// Grouping by task with task_date = min(task_date) in the having clause selects the
			// row of the earliest unfinished event.
			String sql = "select * from contract__contract_task_event where contract_task_id = ? "
				+ "		and status <> 'done' group by contract_task_id having task_date = min(task_date)";

			BaseStringMap bsm = connection.queryBsm(sql,
				contractTask.getContractTaskId());
			if (bsm != null)
			{
				contractTask.setNextAlertDate(bsm.getPropertyDate("task_date"));
				contractTask.setNextStatus(bsm.getProperty("status"));
			}
			else
			{
				// Reached when no unfinished event exists, meaning either all events are done or
				// the task has none.
				String sql2 = "select max(task_date) from contract__contract_task_event where contract_task_id = ? ";
				Date d = connection.queryValue(sql2, Date.class,
					contractTask.getContractTaskId());
				contractTask.setNextAlertDate(d);
				if (d == null)
				{
					contractTask.setNextStatus("inactive");
				}
				else
				{
					contractTask.setNextStatus("done");
				}

			}
		}
	}

	/**
	 * Sorting happens in memory after setNextValues, because the sort keys are the derived next
	 * status and next alert date.
	 */
	public List<ContractTask> readTasks(Integer contractId) throws SQLException, JTBException
	{
		List<ContractTask> l = queryToList(ContractTask.class,
			"select * from contract__contract_task where contract_id = ? ", contractId);
		setNextValues(l);
		l.sort(new Comparator<ContractTask>()
		{
			// Order: tasks whose next status is done go last, then active tasks before inactive
			// ones, then ascending next alert date.
			@Override
			public int compare(ContractTask o1, ContractTask o2)
			{
				//order: done last
				if ("done".equals(o1.getNextStatus()) && !"done".equals(o2.getNextStatus()))
					return 1;
				else if (!"done".equals(o1.getNextStatus()) && "done".equals(o2.getNextStatus()))
					return -1;

				//order: active before non-active
				else if (o1.isActive() && !o2.isActive())
					return -1;
				else if (o2.isActive() && !o1.isActive())
					return 1;

				// A missing alert date counts as 0, so within a group such tasks sort before any
				// task that has a dated alert.
				long t1 = o1.getNextAlertDate() == null ? 0 : o1.getNextAlertDate().getTime();
				long t2 = o2.getNextAlertDate() == null ? 0 : o2.getNextAlertDate().getTime();
				if (t1 == t2)
					return 0;
				else
					return t1 > t2 ? 1 : -1;
			}
		});
		return l;
	}

	public ContractTask readTask(Integer contractTaskId) throws SQLException, JTBException
	{
		ContractTask ct = queryToObject(ContractTask.class,
			"select * from contract__contract_task where contract_task_id = ?", contractTaskId);

		// The events are attached in ascending date order.
		List<ContractTaskEvent> events = queryToList(ContractTaskEvent.class,
			"select * from contract__contract_task_event where contract_task_id = ? "
				+ "order by task_date asc",
			ct.getContractTaskId());
		ct.setEvents(events);

		return ct;
	}

	public ContractTaskEvent readTaskEvent(Integer contractTaskEventId)
		throws SQLException, JTBException
	{
		return queryToObject(ContractTaskEvent.class,
			"select * from contract__contract_task_event where contract_task_event_id = ?",
			contractTaskEventId);
	}

	/**
	 * A single flat query that adds customer_name and contract_name to the task row; it loads no
	 * events and sets no next values.
	 */
	public ContractTask readTaskContractCustomer(Integer contractTaskId)
		throws SQLException, JTBException
	{
		String sql = "select ct.*, customer.customer_name, contract.name contract_name\n"
			+ "from contract__contract_task ct\n"
			+ "left join contract__contract contract on (contract.contract_id = ct.contract_id)\n"
			+ "left join customer__customer customer on (customer.customer_id = contract.customer_id)\n"
			+ "where ct.contract_task_id = ?\n";

		return queryToObject(ContractTask.class, sql, contractTaskId);
	}

	public Integer saveTask(ContractTask ct) throws IOException, SQLException, JTBException
	{
		// The stored task is read before saving so the activity diff compares stored values with
		// the incoming ones; a task without an id is logged as new.
		ContractTask oldTask = null;
		if (ct.getContractTaskId() != null)
			oldTask = readTask(ct.getContractTaskId());

		Integer id = connection.save("contract__contract_task", "contract_task_id",
			ct.getBaseStringMap());

		// log activity
		Contract c = readContract(ct.getContractId());

		Activity a = new Activity();
		a.setRefObject(ContractTask.class.getName());
		a.setRefId(ct.getContractTaskId());
		a.setCustomerId(c.getCustomerId());
		if (oldTask != null)
		{
			a.setCode("task-updated");
			a.setShortDescription("Contract task changed: " + c.getName() + ", " + ct.getDescription());
			a.logChange(oldTask, ct, contractTaskLogFields);
		}
		else
		{
			a.setCode("task-new");
			a.setShortDescription("Create task: " + c.getName() + ", " + ct.getDescription());
			a.logNew(ct, contractTaskLogFields);
		}
		saveActivity(a);

		// delete alerts not sent
		if (oldTask != null && oldTask.getNoticeMoment() != null
			&& !oldTask.getNoticeMoment().equals(ct.getNoticeMoment()))
		{
			connection.query(
				"delete from contract__contract_task where status='open' and ref_contract_task_id = ?",
				ct.getContractTaskId());
		}

		// Generates events for the saved task; inactive tasks return from buildTasksEvents at
		// once.
		buildTasksEvents(ct);

		return id;
	}

	public void deleteTask(Integer contractTaskId) throws IOException, SQLException, JTBException
	{
		// The task and contract are read and the activity is saved before the delete statements,
		// because the activity needs their names and the customer id.
		ContractTask ct = readTask(contractTaskId);
		Contract c = readContract(ct.getContractId());

		Activity a = new Activity();
		a.setRefObject(ContractTask.class.getName());
		a.setRefId(ct.getContractTaskId());
		a.setCustomerId(c.getCustomerId());
		a.setCode("task-deleted");
		a.setShortDescription("Contract task deleted: " + c.getName() + ", " + ct.getDescription());
		a.logDelete(ct, contractTaskLogFields);
		saveActivity(a);

		connection.query("delete from contract__contract_task where contract_task_id = ?",
			contractTaskId);
		// Also removes rows in the task table whose ref_contract_task_id points at the deleted
		// task.
		connection.query("delete from contract__contract_task where ref_contract_task_id = ?",
			contractTaskId);
	}

	// ----------------------------------------------------------------------------
	public void updateTaskEventStatus(Integer contractTaskEventId, String status, String note)
		throws SQLException, IOException, JTBException
	{
		ContractTaskEvent event = readTaskEvent(contractTaskEventId);
		Contract contract = readContract(event.getContractId());

		// A null note becomes "" and is then trimmed, so " x " and "x" count as the same note.
		if (note == null)
			note = "";

		note = note.trim();

		Activity a = new Activity();

		// The status is validated only after both reads have run; anything other than open,
		// inprogress or done raises InvalidStateException before any update.
		if (!"open".equals(status) && !"inprogress".equals(status) && !"done".equals(status))
		{
			throw new InvalidStateException("Invalid status: " + status);
		}

		// Status and note are written by separate updates, each only when it differs, and each
		// change is also recorded on the activity as an old and new value pair.
		if (event.getStatus().equals(status) == false)
		{
			a.addValue("status", event.getStatus(), status);
			connection.query(
				"update contract__contract_task_event set status = ? where contract_task_event_id = ?",
				status, contractTaskEventId);
		}

		// An empty note on an event whose stored note is null counts as a change, because
		// "".equals(null) is false.
		if (note.equals(event.getNote()) == false)
		{
			a.addValue("note", event.getNote(), note);

			connection.query(
				"update contract__contract_task_event set note = ? where contract_task_event_id = ?",
				note, contractTaskEventId);
		}

		// When neither the status nor the note changed, no activity is saved. Passing "done" and "
		// x " for an open event with note "x" records only the status change.
		if (a.changeCount() > 0)
		{
			// The activity is attached to the contract rather than to the task event.
			a.setRefObject(Contract.class.getName());
			a.setRefId(contract.getContractId());
			a.setCustomerId(contract.getCustomerId());
			a.setCode("task-updated");
			a.setShortDescription("Contract #" + contract.getContractId() + " task status changed: "
				+ event.getStatus() + " => " + status);

			saveActivity(a);
		}
	}

	// contracts that have at least one active task
	public List<Contract> readActiveContracts() throws SQLException, JTBException, IOException
	{
		// Each distinct contract id is then fully loaded through readContract, which runs its own
		// set of queries per contract.
		List<BaseStringMap> recs = connection
			.queryBsmList("select distinct contract_id from contract__contract_task where active = true");

		List<Contract> list = new ArrayList<Contract>();

		for (BaseStringMap rec : recs)
		{
			Integer contractId = rec.getPropertyInt("contract_id");

			Contract c = readContract(contractId);
			list.add(c);
		}

		return list;
	}

	// ----------------------------------------------------------------------------
	public List<Contract> readByCustomer(Integer userId, Integer customerId) throws SQLException
	{
		List<BaseStringMap> bsms = connection.queryBsmList(
			"select * from contract__contract where customer_id = ? order by start_date",
			customerId);

		List<Contract> contracts = new ArrayList<>();
		for (BaseStringMap bsm : bsms)
		{
			Contract c = new Contract();
			c.setBaseStringMap(bsm);

			// A null userId yields an empty list; otherwise each contract must pass hasPermission,
			// which admins pass automatically.
			if (userId != null && hasPermission(userId, c.getContractId()))
			{
				contracts.add(c);
			}
		}
		return contracts;
	}

	// ----------------------------------------------------------------------------
	public QueryResult<ContractTask> searchTasks(Map<String, Object> opts)
		throws SQLException, JTBException
	{
		// cte1 joins only unfinished events and cte2 joins all events. The having clause keeps the
		// earliest unfinished event as alert_date and alert_status and the latest event overall as
		// last_alert_date and last_alert_status. Rows are ordered by the alert date, falling back
		// to the last alert date, newest first. The {{where}} placeholder is replaced further
		// down.
		String sql = "select ct.*, contract.name contract_name, customer.customer_name, cte1.task_date alert_date, cte1.status alert_status, cte2.task_date last_alert_date, cte2.status last_alert_status\n"
			+ "from contract__contract_task ct\n"
			+ "left join contract__contract_task_event cte1 on (ct.contract_task_id = cte1.contract_task_id and cte1.status <> 'done')\n"
			+ "left join contract__contract_task_event cte2 on (ct.contract_task_id = cte2.contract_task_id)\n"
			+ "left join contract__contract contract on (contract.contract_id = ct.contract_id)\n"
			+ "left join customer__customer customer on (customer.customer_id = contract.customer_id)\n"
			+ "{{where}}\n"
			+ "group by ct.contract_task_id\n"
			+ "having\n"
			+ "	(cte1.task_date = min(cte1.task_date) or cte1.task_date is null)\n"
			+ "	and (cte2.task_date = max(cte2.task_date) or cte2.task_date is null)\n"
			+ "order by ifnull( cte1.task_date, cte2.task_date) desc\n";

		//requested from dashboard => overwrite opts to match exactly that requirement
		if (MapUtil.hasProperty(opts, "dashboardRequest") && (Boolean) opts.get("dashboardRequest"))
		{
			// These puts write into the caller's map, so the caller sees the overridden options
			// afterwards.
			opts.put("upcoming", false);
			opts.put("status_open", true);
			opts.put("status_inprogress", true);
			opts.put("status_done", false);
		}

		List<String> where = new ArrayList<>();
		List<Object> params = new ArrayList<>();

		// Counts the chosen statuses; the count decides which due-date clause is used below.
		int statusSelected = 0;
		if (MapUtil.boolValue(opts, "status_open") || MapUtil.boolValue(opts, "status_inprogress")
			|| MapUtil.boolValue(opts, "status_done"))
		{
			// Each status test uses ifnull(cte1.status, cte2.status): the status of the earliest
			// unfinished event, or of the latest event when none is unfinished. Choosing open and
			// inprogress gives "( ... = 'open' ) OR ( ... = 'inprogress' )".
			String wstatus = "";

			if (MapUtil.boolValue(opts, "status_open"))
			{
				if (wstatus.length() > 0)
				{
					wstatus += " OR ";
				}
				wstatus += " ( ifnull(cte1.status, cte2.status) = 'open' ) ";
				statusSelected++;
			}

			if (MapUtil.boolValue(opts, "status_inprogress"))
			{
				if (wstatus.length() > 0)
				{
					wstatus += " OR ";
				}
				wstatus += " ( ifnull(cte1.status, cte2.status) = 'inprogress' ) ";
				statusSelected++;
			}

			if (MapUtil.boolValue(opts, "status_done"))
			{
				if (wstatus.length() > 0)
				{
					wstatus += " OR ";
				}
				wstatus += " ( ifnull(cte1.status, cte2.status) = 'done' ) ";
				statusSelected++;
			}

			where.add(" ct.active = true ");
			// Choosing any status also restricts the result to active tasks, through the clause
			// added just above; wstatus is non-empty here because the enclosing test required at
			// least one flag.
			if (wstatus.length() > 0)
				where.add(wstatus);
		}

		if (MapUtil.hasProperty(opts, "q"))
		{
			// The same substring pattern is bound three times, once for each LIKE in the clause.
			String q = "%" + opts.get("q") + "%";
			where.add(
				"customer.customer_name LIKE ? OR contract.name LIKE ? OR ct.description LIKE ?");
			params.add(q);
			params.add(q);
			params.add(q);
		}

		// "upcoming" == false: only tasks due until the end of today
		Date today = new Date();
		// The current local time is moved to 23:59:59 so that "due today" includes events later in
		// the day; it is passed as a string formatted with dateForm2.
		today.setHours(23);
		today.setMinutes(59);
		today.setSeconds(59);

		// Only an explicit upcoming=false adds a due-date limit; when the key is absent or true,
		// future events are included.
		if (MapUtil.hasProperty(opts, "upcoming") && !(Boolean) opts.get("upcoming"))
		{
			if (statusSelected > 0)
			{
				where.add(
					" cte1.task_date <= ? or (cte1.task_date is null and cte2.task_date <= ?) ");
				params.add(DateUtil.dateForm2.format(today));
				params.add(DateUtil.dateForm2.format(today));
			}
			else
			{
				where.add(
					" cte1.task_date <= ? or (cte1.task_date is not null and cte1.task_date <= ?) or (cte1.task_date is null and cte2.task_date <= ?) ");
				params.add(DateUtil.dateForm2.format(today));
				params.add(DateUtil.dateForm2.format(today));
				params.add(DateUtil.dateForm2.format(today));
			}
		}

		// check if user is allowed
		if (MapUtil.hasProperty(opts, "allowedUserId") && opts.get("allowedUserId") instanceof Integer)
		{
			String contractFilter = filterWhereUser((Integer) opts.get("allowedUserId"));

			if (contractFilter != null)
			{
				where.add("ct.contract_id IN " + contractFilter);
			}
		}

		if (where.size() > 0)
		{
			// Each clause is wrapped in parentheses and joined with AND, which keeps the internal
			// ORs grouped: clauses a and b give "WHERE (a) AND (b) ".
			String sqlWhere = "WHERE (" + StringUtil.join(") AND (", where) + ") ";
			sql = sql.replace("{{where}}", sqlWhere);
		}
		else
		{
			sql = sql.replace("{{where}}", "");
		}

		// The order of params must match the order of the placeholders: the text search comes
		// first, then the dates. The status and permission clauses add no parameters.
		ResultSet rs = connection.queryResultSet(sql, params.toArray());
		QueryResult<ContractTask> qr = new QueryResult<>();
		// Each task's next values are then recomputed from the event table, one query or two per
		// task, and they overwrite nothing from the joined alert columns.
		qr.fill(ContractTask.class, rs, opts);
		setNextValues(qr.getObjects());
		rs.close();
		return qr;
	}

	public void updateContractTasks(Integer contractId) throws SQLException, JTBException, IOException
	{
		// The contract is reloaded so its task list reflects the stored rows, and events are then
		// rebuilt for every task.
		Contract c = readContract(contractId);
		for (ContractTask ct : c.getTasks())
		{
			buildTasksEvents(ct);
		}
	}

	// Rebuild the task events of all contracts with active tasks.
	public void cronGenerateRefTasks() throws SQLException, JTBException, IOException
	{
		// Goes through every task of each such contract; buildTasksEvents skips the inactive ones
		// itself.
		List<Contract> activeContracts = readActiveContracts();

		for (Contract c : activeContracts)
		{
			for (ContractTask ct : c.getTasks())
			{
				buildTasksEvents(ct);
			}
		}
	}

	/**
	 * Creates the events of an active task according to its notice moment.
	 * 
	 * @param contractTask
	 * @throws SQLException
	 * @throws JTBException
	 * @throws IOException 
	 */
	protected void buildTasksEvents(ContractTask contractTask)
		throws SQLException, JTBException, IOException
	{
		if (!contractTask.isActive())
			return;

		// Loaded in ascending date order because nextDate treats the last element as the most
		// recent event.
		List<ContractTaskEvent> events = getTaskEvents(contractTask.getContractTaskId());

		// A plain contract row is enough here, since only its start, end and renewal dates are
		// needed.
		Contract c = queryToObject(Contract.class,
			"select * from contract__contract where contract_id = ?",
			contractTask.getContractId());

		// A recurrent task gets one event on the task date itself, which is not added to the
		// events list. Further dates are then added until createEvent returns null for a missing
		// or same-day date, or until the loop counter runs out. Because loopCount is
		// post-incremented and checked against 20, the body runs at most 21 times.
		if (contractTask.getNoticeMoment().equals("since_date_recurrent"))
		{
			ContractTaskEvent evt = null;
			int loopCount = 0;

			createEvent(contractTask, contractTask.getTaskDate());

			do
			{
				Date d = nextDate(c, contractTask, events);
				evt = createEvent(contractTask, d);

				if (evt != null)
				{
					events.add(evt);
				}

			}
			while (evt != null && loopCount++ < 20);

			return;
		}

		// on_date creates one event on the task date. Every other moment creates one event at the
		// computed date, or none when nextDate returns null.
		if (contractTask.getNoticeMoment().equals("on_date"))
		{
			createEvent(contractTask, contractTask.getTaskDate());
		}
		else
		{
			Date d = nextDate(c, contractTask, events);
			createEvent(contractTask, d);
		}
	}

	// ----------------------------------------------------------------------------
	public ContractTaskEvent createEvent(ContractTask contractTask, Date date)
		throws SQLException, IOException
	{
		// A null date inserts nothing; the recurrent loop in buildTasksEvents treats the returned
		// null as its stop signal.
		if (date == null)
			return null;

		// no dupilcates alerts for same day.
		String ymd = DateUtil.dateForm3.format(date);
		Integer count = connection.queryValue(
			"select count(*) from contract__contract_task_event where contract_task_id = ? and date(task_date) = ?",
			Integer.class, contractTask.getContractTaskId(), ymd);

		if (count > 0)
			return null;

		// note: copy most recently made note from open/active earlier task
		String note = "";
		// For on_date, the latest non-blank note of an open or in-progress event is carried over,
		// and those unfinished events are then deleted, leaving at most one unfinished event. This
		// only runs after the same-day check has passed, so saving an unchanged task date leaves
		// the existing events alone.
		if (contractTask.getNoticeMoment().equals("on_date"))
		{
			String sql = "select note from contract__contract_task_event "
				+ "where contract_task_id = ? and status in ('open', 'inprogress') and trim(ifnull(note,'')) <> '' "
				+ "order by task_date desc limit 1 ";
			note = connection.queryValue(sql, String.class,
				contractTask.getContractTaskId());
			if (note == null)
				note = "";

			connection.query(
				"delete from contract__contract_task_event where contract_task_id = ? and status in ('open', 'inprogress')",
				contractTask.getContractTaskId());
		}

		// insert
		ContractTaskEvent cte = new ContractTaskEvent();
		// Each new event starts as open with the carried note, or with "" for every other notice
		// moment.
		cte.setContractTaskId(contractTask.getContractTaskId());
		cte.setContractId(contractTask.getContractId());
		cte.setTaskDate(date);
		cte.setStatus("open");
		cte.setNote(note);
		connection.save("contract__contract_task_event", "contract_task_event_id", cte);

		return cte;
	}

	public List<ContractTaskEvent> getTaskEvents(Integer contractTaskId)
		throws SQLException, JTBException
	{
		// Ascending date order matters because nextDate takes the last element as the most recent
		// event.
		return queryToList(ContractTaskEvent.class,
			"select *  from contract__contract_task_event where contract_task_id = ? order by task_date",
			contractTaskId);
	}

	/**
	 * Get next alert-date, according mainContractTask properties.
	 * events: existing events ordered by date, the last one is the most recent.
	 * @param mainContractTask
	 * @return
	 * @throws SQLException 
	 * @throws JTBException 
	 */
	protected Date nextDate(Contract contract, ContractTask mainContractTask,
		List<ContractTaskEvent> events) throws SQLException, JTBException
	{
		ContractTaskEvent lastEvent = null;
		if (events.size() > 0)
		{
			lastEvent = events.get(events.size() - 1);
		}

		// on_date has no calculated next date
		if ("on_date".equals(mainContractTask.getNoticeMoment()))
		{
			// buildTasksEvents handles on_date itself and does not call this method for it.
			throw new InvalidStateException("nextDate() called for on_date-moment");
		}

		// recurrent, every X units from the task date
		if ("since_date_recurrent".equals(mainContractTask.getNoticeMoment()))
		{
			// Tries the task date plus timeNotice times x units for x = 1, 2, ... and returns the
			// first candidate that is today or later, the first candidate when there are no
			// events, or the first one after the last event. With task date Jan 1, a one-month
			// step, today Mar 15 and no events, successive calls return Feb 1, Mar 1, Apr 1 and
			// then Apr 1 again, which createEvent rejects as a same-day duplicate.
			Date d1 = mainContractTask.getTaskDate();
			int ymdNow = DateUtil.ymdNow();

			int x = 1;
			while (true)
			{
				Date d2 = DateUtil.calcDate(d1, mainContractTask.getTimeNoticeUnit(),
					mainContractTask.getTimeNotice() * x);

				int ymdD2 = DateUtil.date2ymd(d2);
				if (ymdD2 >= ymdNow || lastEvent == null || d2.after(lastEvent.getTaskDate()))
					return d2;

				x++;
			}
		}

		// relative to start date
		if ("after_start".equals(mainContractTask.getNoticeMoment()))
		{
			if (contract.getStartDate() == null)
				return null;

			return calculateMoment(mainContractTask, contract.getStartDate());
		}

		// The code matches after_start; the backward direction comes from the "before_" prefix
		// check in calculateMoment.
		if ("before_start".equals(mainContractTask.getNoticeMoment()))
		{
			if (contract.getStartDate() == null)
				return null;

			return calculateMoment(mainContractTask, contract.getStartDate());
		}

		// relative to renewal date
		if ("after_renewal".equals(mainContractTask.getNoticeMoment()))
		{
			if (contract.getRenewalDate() == null)
				return null;

			return calculateMoment(mainContractTask, contract.getRenewalDate());
		}

		if ("before_renewal".equals(mainContractTask.getNoticeMoment()))
		{
			if (contract.getRenewalDate() == null)
				return null;

			return calculateMoment(mainContractTask, contract.getRenewalDate());
		}

		// relative to end date
		if ("before_end".equals(mainContractTask.getNoticeMoment()))
		{
			if (contract.getEndDate() == null)
				return null;

			return calculateMoment(mainContractTask, contract.getEndDate());
		}

		if ("after_end".equals(mainContractTask.getNoticeMoment()))
		{
			if (contract.getEndDate() == null)
				return null;

			return calculateMoment(mainContractTask, contract.getEndDate());
		}

		// An unknown notice moment yields null, so no event is created for it.
		return null;
	}

	/**
	 * Moves refDate by timeNotice units, backwards for any moment beginning with "before_". A
	 * before_end task with 2 weeks calls nextWeek(endDate, -2). An unknown unit returns null,
	 * which also means no event.
	 */
	protected Date calculateMoment(ContractTask ct, Date refDate)
	{
		int x = 1;
		if (ct.getNoticeMoment().startsWith("before_"))
			x = -1;

		if ("day".equals(ct.getTimeNoticeUnit()))
		{
			return DateUtil.nextDay(refDate, ct.getTimeNotice() * x);
		}
		else if ("week".equals(ct.getTimeNoticeUnit()))
		{
			return DateUtil.nextWeek(refDate, ct.getTimeNotice() * x);
		}
		else if ("month".equals(ct.getTimeNoticeUnit()))
		{
			return DateUtil.nextMonth(refDate, ct.getTimeNotice() * x);
		}
		else if ("year".equals(ct.getTimeNoticeUnit()))
		{
			// Years are expressed as months: 1 year becomes nextMonth(refDate, 12), or -12 for a
			// before_ moment.
			return DateUtil.nextMonth(refDate, ct.getTimeNotice() * 12 * x);
		}

		return null;
	}

	// ----------------------------------------------------------------------------
	public Contract readContract(Integer contractId) throws SQLException, JTBException
	{
		Contract c = queryToObject(Contract.class,
			"select * from contract__contract where contract_id = ?", contractId);
		// A missing contract returns null before any of the extra loading is done.
		if (c == null)
			return null;

		if (c.getCustomerId() != null)
		{
			Customer cust = customerService.readCustomer(c.getCustomerId());
			c.setCustomer(cust);
		}

		List<ContractTask> tasks = readTasks(contractId);
		for (ContractTask ct : tasks)
			ct.createWarningMessage(c);
		c.setTasks(tasks);

		List<DbFile> files = listFiles(contractId);
		c.setFiles(files);

		List<Contract> related = listRelated(contractId);
		c.setRelatedContracts(related);

		List<UserPermission> perms = listPermissions(contractId);
		c.setPermissions(perms);

		return c;
	}

	// ----------------------------------------------------------------------------
	public Integer saveContract(Contract c)
		throws IOException, SQLException, JTBException
	{
		Contract oldContract = null;
		// The stored contract, with its children, is read before saving so the activity diff
		// compares stored and incoming fields.
		if (c.getContractId() != null)
			oldContract = readContract(c.getContractId());

		// save contract
		Integer id = connection.save("contract__contract", "contract_id",
			c);

		// save permission
		List<Integer> userPermissionIds = new ArrayList<Integer>();

		// Every permission is saved with ref_object 'contract' and the saved contract id, and the
		// ids are collected. Rows for this contract that are not in the collected set are then
		// deleted, so the list replaces the stored permissions. Saved ids 3 and 8 give "... AND
		// user_permission_id NOT IN (3, 8)"; an empty list deletes them all.
		for (int x = 0; x < c.getPermissions().size(); x++)
		{
			UserPermission cp = c.getPermissions().get(x);
			cp.setRefObject("contract");
			cp.setRefId(id);

			Integer cpid = connection.save("base__user_permission", "user_permission_id", cp);
			userPermissionIds.add(cpid);
		}

		if (userPermissionIds.size() == 0)
		{
			connection.query(
				"delete from base__user_permission where ref_object='contract' and ref_id = ?", id);
		}
		else
		{
			String str = StringUtil.join(", ", userPermissionIds);
			connection.query(
				"delete from base__user_permission where ref_object='contract' and ref_id = ? AND user_permission_id NOT IN ("
					+ str + ")",
				id);
		}

		// log activity
		Activity a = new Activity();
		a.setRefObject(Contract.class.getName());
		a.setRefId(c.getContractId());
		a.setCustomerId(c.getCustomerId());

		if (oldContract != null)
		{
			a.setCode("contract-updated");

			// A caller can supply the activity text through the activityLogDecription property,
			// spelled as it stands; renewContract does this.
			if (c.getBaseStringMap().hasProperty("activityLogDecription"))
			{
				a.setShortDescription(c.getBaseStringMap().getProperty("activityLogDecription"));
			}
			else
			{
				a.setShortDescription("Contract changed: " + c.getName());
			}

			a.logChange(oldContract, c, contractLogFields);
		}
		else
		{
			a.setCode("contract-new");
			a.setShortDescription("Create contract: " + c.getName());
			a.logNew(c, contractLogFields);
		}

		saveActivity(a);

		// update tasks: maybe endDate changed
		updateContractTasks(id);

		return id;
	}

	// ----------------------------------------------------------------------------
	public void deleteContract(Integer contractId)
		throws SQLException, JTBException, IOException
	{
		// The contract is read before its rows are deleted so that the activity still has its
		// name, customer and logged fields.
		Contract c = readContract(contractId);

		connection.query("delete from contract__contract_task where contract_id = ?", contractId);
		connection.query("delete from contract__contract_file where contract_id = ?", contractId);
		connection.query("delete from contract__contract_related where contract_id = ?", contractId);
		connection.query("delete from contract__contract where contract_id = ?", contractId);

		// log activity
		Activity a = new Activity();
		a.setRefObject(Contract.class.getName());
		a.setRefId(c.getContractId());
		a.setCustomerId(c.getCustomerId());
		a.setCode("contract-delete");
		a.setShortDescription("Delete contract: " + c.getName());
		a.logDelete(c, contractLogFields);
		saveActivity(a);
	}

	public void renewContract(Contract c) throws IOException, SQLException, JTBException
	{
		// Each skip reason is printed to standard output and the method returns without changes.
		if (c.getEndDate() == null)
		{
			System.out
				.println("Contract.renewContract(" + c.getContractId() + "), skipping, no end date");
			return;
		}

		if (!c.isAutoRenew())
		{
			System.out.println("Contract.renewContract(" + c.getContractId() + "), no autorenew");
			return;
		}

		if (!"active".equals(c.getStatus()))
		{
			System.out.println(
				"Contract.renewContract(" + c.getContractId() + "), skipping, status not active");
			return;
		}

		// renew
		Date originalEndDate = c.getEndDate();
		int ymdRenewalDate = DateUtil.date2ymd(c.getRenewalDate());
		int ymdToday = DateUtil.date2ymd(new Date());

		// calculate new end date 
		boolean updated = false;
		// While the renewal date is on or before today, the end date is pushed forward by one
		// renew period and the renewal date is read again. If the renewal date fails to move
		// forward, the original end date is restored and the loop stops, which keeps it from
		// repeating endlessly.
		while (ymdRenewalDate <= ymdToday)
		{
			Date d = c.getEndDate();
			d = DateUtil.calcDate(d, c.getRenewUnit(), c.getRenewPeriod());

			c.setEndDate(d);

			// no renewal or unchanged renewal date
			int prevRenewalDate = ymdRenewalDate;
			ymdRenewalDate = DateUtil.date2ymd(c.getRenewalDate());

			updated = true;
			if (ymdRenewalDate <= prevRenewalDate)
			{
				c.setEndDate(originalEndDate);
				updated = false;
				break;
			}
		}

		// The contract is reloaded so that only the new end date differs from the stored row. It
		// is saved with a custom activity text, and the marker property is then removed from the
		// map.
		if (updated)
		{
			// reload contract, then save it with only the new end date
			Date newEndDate = c.getEndDate();
			c = readContract(c.getContractId());

			c.setEndDate(newEndDate);
			c.getBaseStringMap()
				.setProperty("activityLogDecription", "Contract renewed: " + c.getName() + ", "
					+ DateUtil.dateForm4.format(originalEndDate) + " => "
					+ DateUtil.dateForm4.format(c.getEndDate()));

			saveContract(c);

			c.getBaseStringMap().unsetProperty("activityLogDecription");

			// re-build contract tasks.
			updateContractTasks(c.getContractId());
		}

	}

	// ----------------------------------------------------------------------------
	public void linkContract(Integer contractId, Integer refContractId)
		throws SQLException, IOException, JTBException
	{
		// duplicates
		Integer count = this.connection.queryValue(
			"select count(*) from contract__contract_related where contract_id = ? and ref_contract_id = ?",
			Integer.class, contractId, refContractId);
		if (count > 0)
			return;

		Integer sort = this.connection.queryValue(
			"select max(sort) from contract__contract_related where contract_id = ?", Integer.class,
			contractId);
		// The link is numbered after the highest existing sort: a maximum of 3 gives 4, while none
		// or 0 gives 1.
		if (sort == null || sort == 0)
			sort = 1;
		else
			sort++;

		// insert
		ContractRelated cr = new ContractRelated();
		cr.setContractId(contractId);
		cr.setRefContractId(refContractId);
		cr.setSort(sort);

		this.connection.save("contract__contract_related", "contract_related_id", cr);

		// Both contracts are read after the insert only to fill in the activity, which is attached
		// to contractId.
		Contract contract = this.readContract(contractId);
		Contract refContract = this.readContract(refContractId);

		Activity a = new Activity();
		a.setRefObject(Contract.class.getName());
		a.setRefId(contractId);
		a.setCustomerId(contract.getCustomerId());
		a.setCode("contract-linked");
		a.setShortDescription(
			"Contract, linked: " + contract.getName() + " <=> " + refContract.getName());
		a.addValue("contractId", null, contract.getContractId());
		a.addValue("refContractId", null, refContract.getContractId());
		this.saveActivity(a);
	}

	// ----------------------------------------------------------------------------
	public void unlinkContract(Integer contractId, Integer refContractId)
		throws SQLException, IOException, JTBException
	{
		// The activity below is saved even when no link row existed to delete.
		connection.query(
			"delete from contract__contract_related where contract_id = ? and ref_contract_id = ?",
			contractId, refContractId);

		Contract contract = readContract(contractId);
		Contract refContract = readContract(refContractId);

		Activity a = new Activity();
		a.setRefObject(Contract.class.getName());
		a.setRefId(contractId);
		a.setCustomerId(contract.getCustomerId());
		a.setCode("contract-unlinked");
		a.setShortDescription(
			"Contract, unlinked: " + contract.getName() + " <=> " + refContract.getName());
		a.addValue("contractId", null, contract.getContractId());
		a.addValue("refContractId", null, refContract.getContractId());
		this.saveActivity(a);
	}

	// ----------------------------------------------------------------------------
	public List<Integer> linkedContractIds(Integer contractId) throws SQLException
	{
		List<Integer> l = new ArrayList<Integer>();

		ResultSet rs = this.connection.queryResultSet(
			"select distinct ref_contract_id from contract__contract_related where contract_id = ?",
			contractId);
		while (rs.next())
		{
			// Per JDBC, getInt returns 0 for an SQL NULL ref_contract_id.
			Integer id = rs.getInt("ref_contract_id");
			l.add(id);
		}
		rs.close();
		return l;
	}

	// ----------------------------------------------------------------------------
	public List<Contract> listRelated(Integer contractId) throws SQLException, JTBException
	{
		// Returns only the links going out from contractId, in link sort order, with the type and
		// customer names joined in.
		String sql = "select c.*, ct.name contract_type_name, customer.customer_name\n"
			+ "from contract__contract c\n"
			+ "join contract__contract_related cr on (c.contract_id = cr.ref_contract_id)\n"
			+ "left join contract__contract_type ct on (c.contract_type_id = ct.contract_type_id)\n"
			+ "left join customer__customer customer on (customer.customer_id = c.customer_id)\n"
			+ "where cr.contract_id = ?\n"
			+ "order by cr.sort\n";

		return queryToList(Contract.class, sql, contractId);
	}

	// ----------------------------------------------------------------------------
	public List<DbFile> listFiles(Integer contractId) throws SQLException, JTBException
	{
		String sql = "		select df.*\n"
			+ "from base__db_file df\n"
			+ "join contract__contract_file cf on (df.db_file_id = cf.db_file_id)\n"
			+ "where cf.contract_id=?\n"
			+ "order by cf.sort\n";

		return queryToList(DbFile.class, sql, contractId);
	}

	// ----------------------------------------------------------------------------
	public void updateFileSort(Integer contractId, List<Integer> dbFileIds) throws SQLException
	{
		// The list index becomes the sort value starting at 0, while linkFile numbers new links
		// from 1. The list [12, 7] gives file 12 sort 0 and file 7 sort 1; an id that is not
		// linked updates nothing.
		for (int x = 0; x < dbFileIds.size(); x++)
		{
			Integer fid = dbFileIds.get(x);

			connection.query(
				"update contract__contract_file set sort = ? where contract_id = ? and db_file_id = ?",
				x,
				contractId, fid);
		}
	}

	// ----------------------------------------------------------------------------
	public void linkFile(Integer contractId, Integer dbFileId)
		throws SQLException, IOException, JTBException
	{
		Integer count = connection.queryValue(
			"select count(*) from contract__contract_file where contract_id = ? and db_file_id = ?",
			Integer.class,
			contractId, dbFileId);

		// A file that is already linked is ignored without an activity entry.
		if (count > 0)
			return;

		Integer sort = connection.queryValue(
			"select max(sort) from contract__contract_file where contract_id = ?",
			Integer.class, contractId);
		// With no linked files the maximum is null, so the first link gets sort 1; otherwise the
		// new link gets the maximum plus one.
		if (sort == null)
		{
			sort = 0;
		}
		sort++;

		connection.query(
			"insert into contract__contract_file (contract_id, db_file_id, sort) values (?, ?, ?)",
			contractId,
			dbFileId, sort);

		// The file and the contract are read after the insert only to fill the activity's
		// description and values.
		DbFile df = fileService.readFile(dbFileId);
		Contract c = readContract(contractId);

		Activity a = new Activity();
		a.setRefObject(Contract.class.getName());
		a.setRefId(contractId);
		a.setCustomerId(c.getCustomerId());
		a.setCode("document-linked");
		a.setShortDescription("Contract, document linked: " + c.getName() + ", " + df.getOriginalFilename());
		a.addValue("dbFileId", null, df.getDbFileId());
		a.addValue("originalFilename", null, df.getOriginalFilename());
		a.addValue("refDescription", null, df.getRefDescription());
		saveActivity(a);
	}

	// ----------------------------------------------------------------------------
	public void unlinkFile(Integer contractId, Integer dbFileId)
		throws SQLException, JTBException, IOException
	{
		// The activity is recorded even if no link row matched the delete.
		connection.query(
			"delete from contract__contract_file where contract_id = ? and db_file_id = ?",
			contractId, dbFileId);

		DbFile df = fileService.readFile(dbFileId);
		Contract c = readContract(contractId);

		Activity a = new Activity();
		a.setRefObject(Contract.class.getName());
		a.setRefId(contractId);
		a.setCustomerId(c.getCustomerId());
		a.setCode("document-unlinked");
		a.setShortDescription("Contract, document unlinked: " + c.getName() + ", " + df.getOriginalFilename());
		a.addValue("dbFileId", null, df.getDbFileId());
		a.addValue("originalFilename", null, df.getOriginalFilename());
		a.addValue("refDescription", null, df.getRefDescription());
		saveActivity(a);
	}

	// ----------------------------------------------------------------------------
	public List<UserPermission> listPermissions(Integer contractId) throws SQLException, JTBException
	{
		// Left joins add either a username or a group name, depending on whether the permission
		// row names a user or a group.
		String sql = "select p.*, u.username, ug.group_name\n"
			+ "from base__user_permission p\n"
			+ "left join base__user u on (p.user_id = u.user_id)\n"
			+ "left join base__user_group ug on (p.group_id = ug.user_group_id)\n"
			+ "where p.ref_object = 'contract' and p.ref_id = ?\n";

		return queryToList(UserPermission.class, sql, contractId);
	}

	// ----------------------------------------------------------------------------
	public boolean hasPermission(Integer userId, Integer contractId)
		throws SQLException {
		// Admins pass at once. Otherwise any permission row of any access_method for this
		// contract, granted to the user directly or through a group membership, is enough.
		if (userService.isAdmin(userId))
		{
			return true;
		}

		String sql = "select count(*) from base__user_permission p "
			+ "left join base__user_group_link ugl on (p.group_id = ugl.user_group_id) "
			+ "where ref_object = 'contract' and ref_id = ? "
			+ "		AND (p.user_id = ? or ugl.user_id = ?) limit  1 ";

		Integer c = connection.queryInteger(sql, contractId, userId, userId);

		if (c > 0)
		{
			return true;
		}

		return false;
	}

	// ----------------------------------------------------------------------------
	public boolean hasWritePermission(Integer userId, Integer contractId)
		throws SQLException {
		// Same lookup as hasPermission, but only rows with access_method 'write' count.
		if (userService.isAdmin(userId))
		{
			return true;
		}

		String sql = "select count(*) from base__user_permission p "
			+ "left join base__user_group_link ugl on (p.group_id = ugl.user_group_id) "
			+ "where ref_object = 'contract' and ref_id = ? and access_method='write' "
			+ "		AND (p.user_id = ? or ugl.user_id = ?) limit  1 ";

		Integer c = connection.queryInteger(sql, contractId, userId, userId);

		if (c > 0)
		{
			return true;
		}

		return false;
	}

}
