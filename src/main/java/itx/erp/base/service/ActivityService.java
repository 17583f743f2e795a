/*
 * Reads activity log entries from base__activity: a filtered, paged list with a row count, and a
 * single activity together with its change values from base__activity_value. When one activity is
 * read, each customerId change is resolved through CustomerService and an extra customerName value
 * is appended, so the old and new customers can be shown by name.
 */
package itx.erp.base.service;

import itx.erp.ErpObjectContainer;
import itx.erp.base.model.Activity;
import itx.erp.base.model.ActivityValue;
import itx.erp.customer.service.CustomerService;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import belnorix.db.common.QueryBuilder;
import belnorix.db.common.QueryResult;
import belnorix.exception.InvalidStateException;
import belnorix.model.BaseStringMap;
import belnorix.util.MapUtil;
import belnorix.util.NumberUtil;

public class ActivityService extends ErpServiceBase {
	/**
	 * @param opts
	 * @return
	 * @throws SQLException 
	 * @throws InvalidStateException 
	 */
	public QueryResult<Activity> searchActivity(Map<String, Object> opts) throws SQLException, InvalidStateException {
		// Both are cast straight from opts, so they must be Integer or absent; the same values set
		// the query offset and limit and are copied into the result.
		Integer start = (Integer)opts.get("start");
		Integer pageSize = (Integer)opts.get("pageSize");	
		QueryBuilder b = new QueryBuilder(connection);
		b.setTable("base__activity");
		b.addSelectField("activity_id");
		b.addSelectField("customer_id");
		b.addSelectField("ref_object");
		b.addSelectField("ref_id");
		b.addSelectField("code");
		b.addSelectField("short_description");
		b.addSelectField("created");
		
		// Text filters are substring matches, e.g. shortDescription "inv" becomes LIKE '%inv%'.
		if (MapUtil.hasProperty(opts, "shortDescription")) {
			b.addWhere("short_description LIKE ?", "%" + opts.get("shortDescription") + "%");
		}
		if (MapUtil.hasProperty(opts, "refObject")) {
			b.addWhere("ref_object LIKE ?", "%" + opts.get("refObject") + "%");
		}
		// refId applies only when it is already an Integer; an id given as a String is ignored.
		if (opts.get("refId") instanceof Integer) {
			b.addWhere("ref_id = ?", (Integer)opts.get("refId"));
		}
		
		b.setOffset(start);
		b.setLimit(pageSize);						
		b.setRawOrderBy("activity_id desc");	
		
		// rowCount comes from a count query on the same builder, run apart from the row fetch.
		Integer rowCount = b.queryCount();
		ResultSet rs = b.queryResultSet();
		QueryResult<Activity> t = new QueryResult<>();
		t.fill(Activity.class, rs);
		t.setStart(start);
		t.setPageSize(pageSize);
		t.setRowCount(rowCount);				
		return t;
	}
	
	/**
	 * @param activityId
	 * @return
	 * @throws SQLException 
	 */
	public Activity readActivity(Integer activityId) throws SQLException {
		BaseStringMap bsm = connection.queryBsm("select * from base__activity where activity_id = ?", activityId);
		Activity activity = new Activity();
		activity.setBaseStringMap(bsm);
		// Values are added in query order, and each derived customerName entry follows right after
		// the customerId entry it came from.
		List<BaseStringMap> bsmvals = connection.queryBsmList("select * from base__activity_value where activity_id = ?", activityId);
		for (BaseStringMap bsmv : bsmvals) {
			ActivityValue av = new ActivityValue();			
			av.setBaseStringMap(bsmv);
			activity.getValues().add(av);
			
			// customer id -> customer name
			if ("customerId".equals(av.getRefField())) {
				// Old and new values are stored as text and parsed back into ids here.
				Integer oldId = NumberUtil.tryParseInt(av.getOldValue());
				Integer newId = NumberUtil.tryParseInt(av.getNewValue());
				// Any failure while resolving names drops only the customerName entry; the
				// customerId value has already been added.
				try {
					CustomerService customerService = ErpObjectContainer.getInstance().getCustomerService();
					String oldName = customerService.getCustomerName(oldId);
					String newName = customerService.getCustomerName(newId);
					// An id with no name found gets a placeholder, e.g. id 42 gives "customer-42";
					// the extra entry is skipped only when both sides have neither name nor id.
					if (oldName == null && oldId != null) {
						oldName = "customer-" + oldId;
					}
					if (newName == null && newId != null) {
						newName = "customer-" + newId;
					}
					if (oldName == null && newName == null) {
						continue;
					}					
					ActivityValue avcustomer = new ActivityValue();
					avcustomer.setRefField("customerName");
					avcustomer.setOldValue(oldName);
					avcustomer.setNewValue(newName);
					activity.getValues().add(avcustomer);
				} catch(Exception ex) {
					// customer skipped
				}
			}
		}
		return activity;
	}
}
