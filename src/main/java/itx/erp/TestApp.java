/*
 * Manual check that loads a contract and a customer through the container, edits a second copy of
 * the customer, and prints how ActivityLogger and ObjectToMapUtil flatten the chosen fields. It
 * needs a configured database with a contract and a customer of id 1. It exits the JVM after a
 * successful run.
 */
package itx.erp;

import itx.erp.base.model.UserGroup;
import itx.erp.base.util.ActivityLogger;
import itx.erp.contracts.service.ContractService;
import itx.erp.customer.model.Customer;
import itx.erp.customer.model.Email;
import itx.erp.customer.service.CustomerService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import belnorix.util.ObjectToMapUtil;

public class TestApp {

    public void run() throws Exception {

        List<UserGroup> ugs = new ArrayList<>();
        ugs.add(new UserGroup(2, "test"));
        ugs.add(new UserGroup(1, "test"));

        ErpObjectContainer oc = ErpObjectContainer.getInstance();
        
        ContractService contractService = oc.getContractService();
        contractService.readContract(1);
        
        CustomerService cs = oc.getCustomerService();

        // The customer is read twice: c1 stays as loaded and serves as the before state, while c2
        // is edited and passed as the after state.
        Customer c1 = cs.readCustomer(1);
        Customer c2 = cs.readCustomer(1);

        c2.setCustomerName("blabla");
        c2.getEmails().add(new Email("alice@company.example", "jojo"));
        c2.getEmails().add(new Email("info@company.example", null));
        c2.getMymap().put("bla", "hoho");

        ActivityLogger l = new ActivityLogger(c1, c2);
        l.setShortDescription("Customer changed");
        // Nested fields use dotted paths into collections such as emails, phones and addresses.
        l.addFields("customerType", "customerName", "cocNumber", "vatNumber", "iban", "bic", "note",
                "emails.emailAddress", "emails.description",
                "phones.phonenr", "phones.description",
                "addresses.street", "addresses.streetNo", "addresses.zipcode", "addresses.city", "addresses.country", "addresses.note"
        );
        l.logNew();

        ObjectToMapUtil otm = new ObjectToMapUtil(c2);

        otm.addFields("customerType", "customerName", "cocNumber", "vatNumber", "iban", "bic", "note",
                "emails.emailAddress", "emails.description",
                "phones.phonenr", "phones.description",
                "addresses.street", "addresses.streetNo", "addresses.zipcode", "addresses.city", "addresses.country", "addresses.note"
        );
        // Fields are added a second time, some repeating the call above, plus a map entry
        // addressed by key as mymap.bla.
        otm.addFields("customerName", "emails.emailAddress", "customerType", "emails.description", "mymap.bla");

        Map<String, Object> m = otm.map();
        // Prints one tab-separated line for each flattened key.
        for (String k : m.keySet()) {
            System.out.println("Test: " + k + "\t" + m.get(k));
        }

        System.exit(0);

    }

    public String getTestVal() {
        return "blabla";
    }

    public static void main(String[] args) {
        try {
            TestApp a = new TestApp();
            a.run();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
