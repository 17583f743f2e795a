/*
 * Tests customers through the server, the way the activity log names fields inside lists, and two
 * standalone programs. The server test goes through create, search, update, validate and delete,
 * then reads the customer's activity log to check one entry per step and the single field change
 * of the update. The list-position test runs in memory with no server. The last test runs two main
 * classes in child JVMs with a fresh temporary user.home, then opens the SQLite file those
 * programs create under that home to count rows.
 */
package itx.erp.customer;

import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.JsonNode;

import itx.erp.TestServer;
import itx.erp.base.model.Activity;
import itx.erp.customer.model.Customer;
import itx.erp.customer.model.Phone;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Customers, with the change log, and the two tools run as programs. */
public class CustomerTest {

    static Map<String, Object> customer(Object id, String name, String phone) {
        // A mutable copy is made because Map.of is immutable and an update must add customerId.
        // Each call gives one phone, email and address, and only the phone number varies between
        // calls.
        Map<String, Object> c = new java.util.HashMap<>(Map.of("customerName", name, "customerType", "business",
                "phones", List.of(Map.of("phonenr", phone, "description", "work")),
                "emails", List.of(Map.of("emailAddress", "info@acme.example", "description", "main")),
                "addresses", List.of(Map.of("street", "Main", "streetNo", "1", "zipcode", "1234AB", "city", "Town"))));
        if (id != null) {
            c.put("customerId", id.toString());
        }
        return Map.of("a", "save", "customer", c);
    }

    @Test
    void customersAreSavedFoundChangedAndDeletedWithTheirLog() throws Exception {
        TestServer.Client admin = TestServer.admin();
        String name = "Acme " + System.nanoTime();
        // A null id makes this a create, here with phone 0101.
        JsonNode r = admin.post("/service/customers", customer(null, name, "0101"));
        assertTrue(r.path("success").asBoolean(), r.toString());
        int id = r.path("customer").path("customerId").asInt();

        r = admin.get("/service/customers", Map.of("a", "search", "q", name));
        assertEquals(1, r.path("rowCount").asInt());
        JsonNode c = r.path("customers").get(0);
        assertEquals("0101", c.path("phones").get(0).path("phonenr").asText());
        assertEquals("info@acme.example", c.path("emails").get(0).path("emailAddress").asText());
        assertEquals("1234AB", c.path("addresses").get(0).path("zipcode").asText());
        assertTrue(admin.get("/service/customers", Map.of("a", "tableSearch", "q", name)).toString().contains(name));

        // The update changes only the phone number, and the phone list is replaced rather than
        // appended to, so one phone remains.
        admin.post("/service/customers", customer(id, name, "0202"));
        c = admin.get("/service/customers", Map.of("a", "view", "customerId", id)).path("customer");
        assertEquals(1, c.path("phones").size());
        assertEquals("0202", c.path("phones").get(0).path("phonenr").asText());
        assertEquals(0, c.path("contracts").size());

        Map<String, Object> blank = customer(null, " ", "1");
        // validateCustomer returns the same errors map as a save, without saving anything.
        r = admin.post("/service/customers", Map.of("a", "validateCustomer", "customer", blank.get("customer")));
        assertEquals("verplicht", r.path("errors").path("customerName").asText());
        r = admin.post("/service/customers", blank);
        // A rejected save has no success key at all, not success=false.
        assertFalse(r.has("success"));
        assertEquals("verplicht", r.path("errors").path("customerName").asText());

        assertTrue(admin.get("/service/customers", Map.of("a", "delete", "customerId", id)).path("success").asBoolean());
        assertEquals("Customer not found", admin.get("/service/customers", Map.of("a", "view", "customerId", id)).path("message").asText());

        JsonNode acts = admin.get("/service/activity", Map.of("a", "index", "refObject", "itx.erp.customer.model.Customer",
                "refId", id)).path("acts");
        List<String> codes = new ArrayList<>();
        acts.forEach(a -> codes.add(a.path("code").asText()));
        // The log lists entries newest first: delete, update, create.
        assertEquals(List.of("customer-deleted", "customer-updated", "customer-created"), codes);
        JsonNode values = admin.get("/service/activity", Map.of("a", "view", "activityId", acts.get(1).path("activityId").asInt()))
                .path("activity").path("values");
        // The update changed only the phone number, so exactly one value is logged. Its path
        // carries the list index: phones.0.phonenr.
        assertEquals(1, values.size(), values.toString());
        assertEquals("phones.0.phonenr", values.get(0).path("refField").asText());
        assertEquals("0101", values.get(0).path("oldValue").asText());
        assertEquals("0202", values.get(0).path("newValue").asText());
    }

    @Test
    void logValuesOfAListFollowTheListPositions() {
        Customer c = new Customer();
        List<Phone> phones = new ArrayList<>();
        // Twelve phones make the last index two digits, so positions 2 and 11 show that each
        // element gets its own index in list order.
        for (int i = 0; i < 12; i++) {
            phones.add(new Phone("06" + i, null));
        }
        c.setPhones(phones);
        Activity a = new Activity();
        a.logNew(c, "phones.phonenr");
        assertEquals("phones.2.phonenr", a.getValues().get(2).getRefField());
        assertEquals("phones.11.phonenr", a.getValues().get(11).getRefField());
    }

    /** Runs a main class in its own JVM with the given home; returns its output. */
    static String runMain(Path home, String mainClass) throws Exception {
        // The child uses the same java executable and class path as the test, with user.home
        // pointed at the given directory. Its error output is merged into its standard output.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + home,
                "-cp", System.getProperty("java.class.path"), mainClass).redirectErrorStream(true).start();
        // All output is read before waitFor, so the child never blocks on a full pipe. A non-zero
        // exit fails the test with that output as the message.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), out);
        return out;
    }

    static int count(Path home, String sql) throws Exception {
        // The programs keep their database at contractbeheer/data.db under the home. The query
        // must return a single count column.
        File db = home.resolve("contractbeheer/data.db").toFile();
        try (Connection con = DriverManager.getConnection("jdbc:sqlite:" + db); ResultSet rs = con.createStatement().executeQuery(sql)) {
            return rs.getInt(1);
        }
    }

    @Test
    void createCustomerToolFillsUpAndTestAppLogsAChange() throws Exception {
        // A fresh temporary home makes the database start empty.
        Path home = Files.createTempDirectory("erp-tools");
        String out = runMain(home, "itx.erp.customer.test.CreateCustomerTest");
        assertTrue(out.contains("X: 1000"), out);
        assertEquals(1001, count(home, "select count(*) from customer__customer"));
        assertEquals(1001, count(home, "select count(distinct customer_id) from customer__phone"));
        // A second run leaves the count at 1001, so the tool adds no customers once that count is
        // reached.
        runMain(home, "itx.erp.customer.test.CreateCustomerTest");
        assertEquals(1001, count(home, "select count(*) from customer__customer"));

        // TestApp runs against the same home and prints tab-separated lines. It must log exactly
        // one activity described as 'Customer changed'.
        out = runMain(home, "itx.erp.TestApp");
        assertTrue(out.contains("Test: customerName\tblabla"), out);
        assertTrue(out.contains("Test: mymap.bla\thoho"), out);
        assertTrue(out.contains("\talice@company.example"), out);
        assertEquals(1, count(home, "select count(*) from base__activity where short_description = 'Customer changed'"));
    }
}
