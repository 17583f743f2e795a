/*
 * Provides customer search, loading, saving and deletion over the customer__customer table and its
 * phone, address and email child tables, and records an Activity for each save and delete.
 * searchCustomers runs a light query for matching ids, then replaces each row with a full
 * readCustomer load, so each result costs four more queries. saveCustomer reads the stored copy
 * before writing so the activity log can compare old and new values. deleteCustomer likewise loads
 * first, so it can fail on an unknown id and still log what was removed. All database work goes
 * through the inherited connection, queryToList, queryToObject and saveActivity.
 */
package itx.erp.customer.service;

import itx.erp.base.model.Activity;
import itx.erp.base.service.ErpServiceBase;
import itx.erp.customer.model.Address;
import itx.erp.customer.model.Customer;
import itx.erp.customer.model.Email;
import itx.erp.customer.model.Phone;
import itx.erp.exception.ObjectNotFoundException;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import belnorix.db.common.QueryBuilder;
import belnorix.db.common.QueryResult;
import belnorix.exception.JTBException;
import belnorix.model.BaseStringMap;
import belnorix.util.MapUtil;

public class CustomerService extends ErpServiceBase {

  /**
   * Field paths handed to the Activity log calls; the dotted entries name fields inside the
   * emails, phones and addresses lists.
   */
  final String[] customerLogFields = new String[] { "customerType", "customerName", "contactPerson", "cocNumber", "vatNumber", "iban", "bic", "note", "emails.emailAddress",
      "emails.description", "phones.phonenr", "phones.description", "addresses.street", "addresses.streetNo", "addresses.zipcode", "addresses.city", "addresses.country",
      "addresses.note" };

  public QueryResult<Customer> searchCustomers(Map<String, Object> opts) throws SQLException, JTBException {
    QueryBuilder b = new QueryBuilder(connection);
    b.setTable("customer__customer");
    b.addSelectField("customer__customer", "customer_id");
    b.addSelectField("customer__customer", "customer_type");
    b.addSelectField("customer__customer", "customer_name");
    b.addSelectField("customer__customer", "contact_person");

    // The trimmed q is wrapped in % on both sides, so q = " jan " matches any customer name or
    // contact person containing "jan".
    if (MapUtil.hasProperty(opts, "q")) {
      String q = opts.get("q").toString().trim();
      b.addWhere(" customer_name like ? or contact_person like ? ", "%" + q + "%", "%" + q + "%");
    }

    // Exact id filter, which can be combined with the text filter above.
    if (MapUtil.hasProperty(opts, "customerId")) {
      b.addWhere("customer__customer.customer_id = ?", opts.get("customerId"));
    }

    // Sorting on lower() puts "abc" and "Abc" together instead of ordering by case.
    b.setRawOrderBy("lower(customer_name), lower(contact_person)");

    ResultSet rs = b.queryResultSet();

    QueryResult<Customer> qr = new QueryResult<>();
    // start and pageSize are cast to Integer, so passing them as strings throws
    // ClassCastException.
    if (opts.containsKey("start"))
      qr.setStart((Integer) opts.get("start"));
    if (opts.containsKey("pageSize"))
      qr.setPageSize((Integer) opts.get("pageSize"));
    qr.fill(Customer.class, rs);

    // The result set is closed once fill has read it; the loop below issues its own queries.
    rs.close();

    // replace the partial search rows with fully loaded customers
    for (int x = 0; x < qr.getObjects().size(); x++) {
      Integer cid = qr.getObjects().get(x).getCustomerId();
      // readCustomer returns null if the row disappeared after the search, which leaves a null
      // entry at that position.
      Customer c = readCustomer(cid);
      qr.getObjects().set(x, c);
    }

    return qr;
  }

  /**
   * Returns null, not an exception, when the id has no customer row; the child lists are each
   * ordered by their sort column.
   */
  public Customer readCustomer(Integer customerId) throws SQLException, JTBException {

    Customer c = new Customer();

    BaseStringMap bsm = connection.queryBsm("select * from customer__customer where customer_id = ?", customerId);
    if (bsm == null)
      return null;
    // The full column map is attached here, so every column of the row reaches the Customer, not
    // just the four searched ones.
    c.setBaseStringMap(bsm);

    List<Phone> phones = queryToList(Phone.class, "select * from customer__phone where customer_id = ? order by sort", customerId);
    List<Address> ads = queryToList(Address.class, "select * from customer__address where customer_id = ? order by sort", customerId);
    List<Email> mails = queryToList(Email.class, "select * from customer__email where customer_id = ? order by sort", customerId);
    c.setPhones(phones);
    c.setAddresses(ads);
    c.setEmails(mails);

    return c;
  }

  public String getCustomerName(Integer customerId) throws SQLException, JTBException {
    // A null id returns at once without a query; an unknown id also ends in null, through the
    // check below.
    if (customerId == null)
      return null;
    Customer c = queryToObject(Customer.class, "select * from customer__customer where customer_id = ?", customerId);
    return c == null ? null : c.getCustomerName();
  }

  public void saveCustomer(Customer c) throws IOException, SQLException, JTBException {

    // A null id marks a new customer; for an existing one the stored copy must be read before any
    // write, or logChange would compare the new values with themselves.
    boolean isNew = c.getCustomerId() == null;
    Customer old = null;
    if (!isNew)
      old = readCustomer(c.getCustomerId());

    connection.save("customer__customer", "customer_id", c);
    // Each child list is saved against the customer id that the parent save leaves on c.
    connection.saveOTM("customer__phone", "customer_id", c.getCustomerId(), c.getPhones());
    connection.saveOTM("customer__address", "customer_id", c.getCustomerId(), c.getAddresses());
    connection.saveOTM("customer__email", "customer_id", c.getCustomerId(), c.getEmails());

    Activity a = new Activity();
    // The code and description distinguish creation from update; only updates carry the old values
    // into the log.
    if (isNew) {
      a.setShortDescription("Customer created, " + c.getCustomerName());
      a.setCode("customer-created");
      a.logNew(c, customerLogFields);
    } else {
      a.setShortDescription("Customer Changed, " + c.getCustomerName());
      a.setCode("customer-updated");
      a.logChange(old, c, customerLogFields);
    }

    a.setRefObject(Customer.class.getName());
    a.setRefId(c.getCustomerId());
    a.setCustomerId(c.getCustomerId());
    saveActivity(a);
  }

  public void deleteCustomer(Integer customerId) throws SQLException, JTBException, IOException {
    // Loading first makes an unknown id throw ObjectNotFoundException and keeps the data needed
    // for the delete log.
    Customer c = readCustomer(customerId);
    if (c == null)
      throw new ObjectNotFoundException("Customer not found");
    // Child rows are removed before the customer row itself.
    connection.query("delete from customer__address where customer_id = ?", c.getCustomerId());
    connection.query("delete from customer__phone where customer_id = ?", c.getCustomerId());
    connection.query("delete from customer__email where customer_id = ?", c.getCustomerId());
    connection.query("delete from customer__customer where customer_id = ?", c.getCustomerId());

    Activity a = new Activity();
    a.setShortDescription("Customer deleted, " + c.getCustomerName());
    a.setCode("customer-deleted");

    a.logDelete(c, customerLogFields);
    a.setRefObject(Customer.class.getName());
    a.setRefId(c.getCustomerId());
    a.setCustomerId(c.getCustomerId());
    saveActivity(a);
  }

}
