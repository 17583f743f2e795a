/*
 * Exercises the contract rules over HTTP, using helpers imported from ContractTest: saveContract,
 * saveTask, day, endDate, eventDates, viewContract, m and ids. day(n) stands for today plus n
 * days, as the expected dates in the renewal test show. Renewal is judged by the end date read
 * back right after a save. Notice moments are judged by the event dates of each task, and the
 * validator by its per-field error texts. Task search is checked through its status, upcoming and
 * dashboard flags, and permissions by logging in as a new plain user with per-contract read or
 * write grants. Every test builds its own contracts.
 */
package itx.erp.contracts;

import static itx.erp.contracts.ContractTest.*;
import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.JsonNode;

import itx.erp.ErpObjectContainer;
import itx.erp.TestServer;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The contract rules: renewal, notice moments, task checks and filters, permissions. */
public class ContractRulesTest {

    /**
     * Notice of 1 month and renewal by 1 year, kept as key/value pairs and spread into
     * saveContract after the other fields.
     */
    static final Object[] RENEW = { "timeNotice", "1", "timeNoticeUnit", "month", "renewPeriod", "1", "renewUnit", "year" };

    /**
     * Saves a contract with the given status, auto-renew flag and end date plus the RENEW terms,
     * and returns its id.
     */
    static int renewable(TestServer.Client c, String status, String autoRenew, String endDate) throws Exception {
        return saveContract(c, "name", "Renewal", "status", status, "autoRenew", autoRenew, "endDate", endDate,
                RENEW[0], RENEW[1], RENEW[2], RENEW[3], RENEW[4], RENEW[5], RENEW[6], RENEW[7]);
    }

    @Test
    void renewalMovesEndDateOnlyOnceNoticeDateHasPassed() throws Exception {
        TestServer.Client admin = TestServer.admin();
        // notice date (end less 1 month) passed: the end date moves by the renew period, once
        int due = renewable(admin, "active", "1", day(10));
        assertEquals(LocalDate.now().plusDays(10).plusYears(1).toString(), endDate(admin, due));
        // long past: moved by as many periods as needed
        int old = saveContract(admin, "name", "Renewal old", "status", "active", "autoRenew", "1", "endDate", day(-400),
                "renewPeriod", "1", "renewUnit", "year");
        assertEquals(LocalDate.now().plusDays(-400).plusYears(1).plusYears(1).toString(), endDate(admin, old));
        // notice date not reached, no auto-renew, not active: unchanged
        assertEquals(day(60), endDate(admin, renewable(admin, "active", "1", day(60))));
        assertEquals(day(10), endDate(admin, renewable(admin, "active", "0", day(10))));
        assertEquals(day(10), endDate(admin, renewable(admin, "expiring", "1", day(10))));

        // The renewal of the first contract is logged as an activity on the Contract class with
        // that id, and the test looks for its text.
        JsonNode acts = admin.get("/service/activity", m("a", "index", "refObject", "itx.erp.contracts.model.Contract",
                "refId", due)).path("acts");
        assertTrue(acts.toString().contains("Contract renewed"), acts.toString());
    }

    @Test
    void eachNoticeMomentGivesItsEventDate() throws Exception {
        TestServer.Client admin = TestServer.admin();
        // renewal date = end less 1 month = 2030-12-10
        int id = saveContract(admin, "name", "Moments", "status", "active", "startDate", "2030-01-10",
                "endDate", "2031-01-10", "timeNotice", "1", "timeNoticeUnit", "month");
        // Each row holds the moment, the notice amount, the unit and the single expected date. For
        // example, before_start 7 days is 2030-01-10 less 7, giving 2030-01-03. after_renewal 3
        // days is 2030-12-10 plus 3, giving 2030-12-13. before_end 1 year is 2031-01-10 less a
        // year, giving 2030-01-10.
        Object[][] cases = {
            { "before_start", "7", "day", "2030-01-03" }, { "after_start", "2", "week", "2030-01-24" },
            { "before_renewal", "1", "month", "2030-11-10" }, { "after_renewal", "3", "day", "2030-12-13" },
            { "before_end", "1", "year", "2030-01-10" }, { "after_end", "1", "day", "2031-01-11" } };
        for (Object[] k : cases) {
            // The moment name doubles as the description, and it is the assertion message, so a
            // failing row names itself.
            int t = saveTask(admin, id, "description", k[0], "noticeMoment", k[0], "timeNotice", k[1], "timeNoticeUnit", k[2]);
            assertEquals(List.of(k[3]), eventDates(admin, t), (String) k[0]);
        }
        // on_date takes no notice terms and yields taskDate itself.
        int onDate = saveTask(admin, id, "description", "on", "noticeMoment", "on_date", "taskDate", "2030-05-05");
        assertEquals(List.of("2030-05-05"), eventDates(admin, onDate));
        // recurrent weekly from 10 days ago: that day, the missed week and the next one to come
        int rec = saveTask(admin, id, "description", "weekly", "noticeMoment", "since_date_recurrent",
                "taskDate", day(-10), "timeNotice", "1", "timeNoticeUnit", "week");
        // Weekly steps from day(-10): -10 + 7 = -3, then -3 + 7 = 4, and nothing after that.
        assertEquals(List.of(day(-10), day(-3), day(4)), eventDates(admin, rec));

        // a moment from a date the contract lacks: a warning and no event
        int bare = saveContract(admin, "name", "No dates", "status", "active");
        // after_start needs a start date, which this contract lacks. The task is still saved, with
        // no events, a non-empty warningMessage and nextStatus "inactive".
        int t = saveTask(admin, bare, "description", "x", "noticeMoment", "after_start", "timeNotice", "1", "timeNoticeUnit", "day");
        assertEquals(List.of(), eventDates(admin, t));
        JsonNode task = viewContract(admin, bare).path("tasks").get(0);
        assertFalse(task.path("warningMessage").asText("").isEmpty());
        assertEquals("inactive", task.path("nextStatus").asText());
    }

    @Test
    void taskValidatorRefusesWhatCannotBePlanned() throws Exception {
        TestServer.Client admin = TestServer.admin();
        int id = saveContract(admin, "name", "Checks", "status", "active");
        // Each row holds the field expected in errors, its error text as the server returns it,
        // and then the key/value pairs to send.
        Object[][] cases = {
            { "description", "verplicht", "noticeMoment", "on_date", "taskDate", "2030-01-01" },
            { "noticeMoment", "verplicht", "description", "d" },
            { "noticeMoment", "ongeldige waarde", "description", "d", "noticeMoment", "someday" },
            { "taskDate", "verplicht", "description", "d", "noticeMoment", "on_date" },
            { "timeNotice", "verplicht", "description", "d", "noticeMoment", "before_end", "timeNoticeUnit", "day" },
            { "timeNoticeUnit", "verplicht", "description", "d", "noticeMoment", "after_start", "timeNotice", "1" },
            { "timeNoticeUnit", "ongeldige waarde", "description", "d", "noticeMoment", "before_end", "timeNotice", "1", "timeNoticeUnit", "decade" },
            { "timeNotice", "ongeldige waarde", "description", "d", "noticeMoment", "since_date_recurrent",
                "taskDate", "2020-01-01", "timeNotice", "0", "timeNoticeUnit", "day" } };
        for (Object[] k : cases) {
            // copyOfRange drops the first two entries of the row, leaving only the pairs to send.
            Map<String, Object> body = m(java.util.Arrays.copyOfRange(k, 2, k.length));
            body.put("a", "save");
            body.put("contractId", "" + id);
            JsonNode r = admin.post("/service/contractTask", body);
            // A refused task still answers with status 200 and an errors object, unlike the
            // permission failures further down, which get 500.
            assertEquals(200, admin.lastStatus, r.toString());
            assertEquals(k[1], r.path("errors").path((String) k[0]).asText(), r.toString());
        }
        // A contract id that does not exist is reported under contractId.
        JsonNode r = admin.post("/service/contractTask", m("a", "save", "contractId", "999999", "description", "d",
                "noticeMoment", "on_date", "taskDate", "2030-01-01"));
        assertTrue(r.path("errors").has("contractId"), r.toString());
        // None of the refused saves left a task on the contract.
        assertEquals(0, admin.get("/service/contractTask", m("a", "listContract", "contractId", id)).path("tasks").size());
    }

    @Test
    void taskSearchFiltersByStatusAndDueDateAndDashboard() throws Exception {
        TestServer.Client admin = TestServer.admin();
        // The tag is both the contract name and the search q, so only this contract's tasks can
        // match.
        String tag = "Filter" + System.nanoTime();
        int id = saveContract(admin, "name", tag, "status", "active");
        int due = saveTask(admin, id, "description", "due", "noticeMoment", "on_date", "taskDate", day(-1));
        int later = saveTask(admin, id, "description", "later", "noticeMoment", "on_date", "taskDate", day(300));
        int done = saveTask(admin, id, "description", "done", "noticeMoment", "on_date", "taskDate", day(-2));
        int off = saveTask(admin, id, "description", "off", "active", "0", "noticeMoment", "on_date", "taskDate", day(-1));
        // Marks the first event of task "done" as done, so that task drops out of the open filter.
        int evId = admin.get("/service/contractTask", m("a", "view", "contractTaskId", done)).path("contractTask")
                .path("events").get(0).path("contractTaskEventId").asInt();
        admin.get("/service/contractTask", m("a", "updateTaskEvent", "contractTaskEventId", evId, "status", "done"));

        // Open only, without upcoming: just due, dated yesterday. later is 300 days ahead, done is
        // done, and the inactive off does not appear.
        assertEquals(List.of(due), search(admin, tag, "status_open", "1"));
        // upcoming adds future events, and the list puts later before due.
        assertEquals(List.of(later, due), search(admin, tag, "status_open", "1", "upcoming", "1"));
        assertEquals(List.of(done), search(admin, tag, "status_done", "1", "upcoming", "1"));
        // The dashboard request keeps only due, even with status_done asked for as well.
        assertEquals(List.of(due), search(admin, tag, "dashboardRequest", "1", "upcoming", "1", "status_done", "1"));
        // upcoming alone, with no status flag, returns all four tasks, including the inactive one.
        assertTrue(search(admin, tag, "upcoming", "1").containsAll(List.of(due, later, done, off)));
        // With a page size of 2, the page numbered 1 still holds two rows out of the four.
        assertEquals(2, search(admin, tag, "upcoming", "1", "pageSize", "2", "pageNo", "1").size());

        evId = admin.get("/service/contractTask", m("a", "view", "contractTaskId", due)).path("contractTask")
                .path("events").get(0).path("contractTaskEventId").asInt();
        // Moving due's event to inprogress takes it out of status_open and into status_inprogress,
        // while the dashboard still lists it.
        admin.get("/service/contractTask", m("a", "updateTaskEvent", "contractTaskEventId", evId, "status", "inprogress"));
        assertEquals(List.of(due), search(admin, tag, "dashboardRequest", "1"));
        assertEquals(List.of(), search(admin, tag, "status_open", "1"));
        assertEquals(List.of(due), search(admin, tag, "status_inprogress", "1"));
        // the service takes one status flag without the others
        Map<String, Object> opts = new HashMap<>(Map.of("status_inprogress", true, "q", tag));
        // Here the flag is a Boolean true in a mutable HashMap, where the HTTP calls send the
        // string "1".
        assertEquals(1, ErpObjectContainer.getInstance().getContractService().searchTasks(opts).getObjects().size());
    }

    /**
     * Builds the query from the pairs, sets the action and q, and returns each task's
     * contract_task_id in reply order.
     */
    static List<Integer> search(TestServer.Client c, String q, Object... kv) throws Exception {
        Map<String, Object> p = m(kv);
        p.put("a", "searchTasks");
        p.put("q", q);
        return ids(c.get("/service/contractTask", p).path("tasks"), "contract_task_id");
    }

    @Test
    void nonAdminReadsAndWritesOnlyPermittedContracts() throws Exception {
        TestServer.Client admin = TestServer.admin();
        String name = "perm" + System.nanoTime();
        // Creates an activated plain user, whose name and password are used to log in below.
        JsonNode u = admin.post("/service/users", m("a", "save", "username", name, "password", "secret1",
                "userType", "user", "activated", "1"));
        int uid = u.path("user").path("userId").asInt();
        int cust = admin.post("/service/customers", m("a", "save", "customer", m("customerName", name)))
                .path("customer").path("customerId").asInt();
        // perm_ug_0 and perm_access_0 fill the first permission row with the group "user-<uid>"
        // and its access level. hidden shares the customer but has no grant.
        int read = saveContract(admin, "name", name + " read", "customerId", "" + cust, "perm_ug_0", "user-" + uid, "perm_access_0", "read");
        int hidden = saveContract(admin, "name", name + " hidden", "customerId", "" + cust);
        int write = saveContract(admin, "name", name + " write", "perm_ug_0", "user-" + uid, "perm_access_0", "write");
        // Links hidden to read, so the user sees a related contract it may not open.
        admin.get("/service/contractEdit", m("a", "linkRelatedContract", "contractId", read, "refContractId", hidden));
        saveTask(admin, read, "description", name + " t1", "noticeMoment", "on_date", "taskDate", day(-1));
        saveTask(admin, hidden, "description", name + " t2", "noticeMoment", "on_date", "taskDate", day(-1));

        TestServer.Client user = TestServer.login(name, "secret1");
        // The user's list shows read and write in that order, and never hidden.
        assertEquals(List.of(read, write), ids(user.get("/service/contractList", m("a", "index", "q", name)).path("contracts"), "contractId"));
        // Only the task on read is found, because the task on hidden is filtered out.
        assertEquals(1, search(user, name, "upcoming", "1").size());
        // The customer view lists only the contracts the user may read.
        assertEquals(List.of(read), ids(user.get("/service/customers", m("a", "view", "customerId", cust))
                .path("customer").path("contracts"), "contractId"));

        JsonNode r = user.get("/service/contractEdit", m("a", "view", "contractId", read));
        assertFalse(r.path("writable").asBoolean());
        // The linked hidden contract is still listed, but with allowView false.
        assertFalse(r.path("contract").path("relatedContracts").get(0).path("allowView").asBoolean());
        assertTrue(user.get("/service/contractEdit", m("a", "view", "contractId", write)).path("writable").asBoolean());

        // Viewing or listing the files of hidden, and saving or deleting read (read access only),
        // must all fail with status 500 and this message.
        for (Map<String, Object> p : List.of(m("a", "view", "contractId", hidden), m("a", "listFiles", "contractId", hidden),
                m("a", "save", "contractId", read, "name", "x"), m("a", "delete", "contractId", read))) {
            r = user.get("/service/contractEdit", p);
            assertEquals(500, user.lastStatus);
            assertEquals("No permission to contract", r.path("message").asText());
        }
        user.get("/service/contractTask", m("a", "listContract", "contractId", hidden));
        assertEquals(500, user.lastStatus);
        // The admin view shows the name unchanged, so the refused save wrote nothing.
        assertEquals(name + " read", viewContract(admin, read).path("name").asText());

        // a user's new contract gets the user's write permission
        int own = saveContract(user, "name", name + " own");
        assertTrue(user.get("/service/contractEdit", m("a", "view", "contractId", own)).path("writable").asBoolean());
        // Saving with an existing contractId updates that contract, and the write grant lets the
        // user rename it, as the admin view then shows.
        saveContract(user, "contractId", "" + write, "name", name + " write2");
        assertEquals(name + " write2", viewContract(admin, write).path("name").asText());
    }
}
