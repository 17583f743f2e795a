/*
 * Fills the customer table to about 1001 rows with randomly numbered business customers. Each has
 * one address and one phone, and each is saved through CustomerService, so an activity is logged
 * for it too. main runs this and prints any exception.
 */
package itx.erp.customer.test;

import itx.erp.ErpObjectContainer;
import itx.erp.customer.model.Address;
import itx.erp.customer.model.Customer;
import itx.erp.customer.model.Phone;
import itx.erp.customer.service.CustomerService;

import java.util.ArrayList;

public class CreateCustomerTest {

  public void run() throws Exception {
    ErpObjectContainer oc = ErpObjectContainer.getInstance();
    oc.getAppConfig(); // its init creates the tables on a fresh data dir
    CustomerService cs = oc.getCustomerService();

    Integer count = cs.getConnection().queryValue("select count(*) from customer__customer", Integer.class);
    // Starts from the current row count, so a table with 990 rows gets 11 more (x = 990 to 1000),
    // and a table with 1001 or more rows gets none.
    for (int x = count; x < 1001; x++) {

      // cno lies in 0 to 99999 and can repeat, so customer names and phone numbers need not be
      // unique.
      int cno = (int) (Math.random() * 100000.0);

      Customer c = new Customer();
      c.setCustomerType("business");
      c.setCustomerName("Customer #" + cno);

      Address a1 = new Address();
      a1.setStreet("Straat");
      a1.setStreetNo(Integer.toString(cno));
      a1.setZipcode("1234AA");
      a1.setCity("Some city");
      c.setAddresses(new ArrayList<>());
      c.getAddresses().add(a1);

      c.setPhones(new ArrayList<>());
      c.getPhones().add(new Phone("06" + cno, "1st"));

      cs.saveCustomer(c);

      System.out.println("X: " + x);

    }
  }

  public static void main(String[] args) {
    try {
      CreateCustomerTest t = new CreateCustomerTest();
      t.run();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

}
