/*
 * Exercises the contract module end to end against the running test server. Each test builds its
 * data through the HTTP service endpoints with the helpers at the top, reads it back through the
 * same endpoints and asserts on the returned JSON. The helpers turn alternating key/value
 * arguments into ordered request maps. Save helpers fail the test at once when the server reports
 * no success, and they find new ids by reading lists back. One test writes straight to the
 * database and calls the task executer in place, to reach a state the endpoints alone would not
 * produce. Where a test counts or orders search hits, its names carry a System.nanoTime tag, so
 * rows left by other tests do not match.
 */
package itx.erp.contracts;

import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.JsonNode;

import itx.erp.ErpObjectContainer;
import itx.erp.TestServer;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The task runner, contract list, edit, tasks and types through the server. */
public class ContractTest {

    /**
     * Builds an insertion-ordered map from alternating key/value arguments, so request bodies keep
     * the order the caller wrote; for example m("a", "view", "contractId", 7) gives {a=view,
     * contractId=7}. Keys must be Strings or the cast throws, and an odd argument count runs past
     * the array on the last key.
     */
    static Map<String, Object> m(Object... kv) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            r.put((String) kv[i], kv[i + 1]);
        }
        return r;
    }

    /**
     * Today shifted by the given number of days, in ISO yyyy-MM-dd form; for example day(5) is
     * five days ahead. This is the same form the tests compare against the first ten characters of
     * the server's date strings.
     */
    static String day(int plusDays) {
        return LocalDate.now().plusDays(plusDays).toString();
    }

    /** Saves a contract (JSON body, a=save) and returns its id. */
    static int saveContract(TestServer.Client c, Object... kv) throws Exception {
        // The action is put after the caller's pairs, so it always wins over any "a" passed in kv.
        Map<String, Object> body = m(kv);
        body.put("a", "save");
        JsonNode r = c.post("/service/contractEdit", body);
        // The whole response is the assertion message, so a failed save shows the server's errors.
        assertTrue(r.path("success").asBoolean(), r.toString());
        // A response without contractId yields 0 here rather than failing.
        return r.path("contractId").asInt();
    }

    static JsonNode viewContract(TestServer.Client c, int id) throws Exception {
        // For a deleted or unknown id the "contract" node comes back null, which the delete check
        // relies on.
        return c.get("/service/contractEdit", m("a", "view", "contractId", id)).path("contract");
    }

    static String endDate(TestServer.Client c, int id) throws Exception {
        // The stored end_date carries a time part, so only the date is kept. A missing value reads
        // as an empty string and makes substring throw.
        return viewContract(c, id).path("baseStringMap").path("end_date").asText().substring(0, 10);
    }

    /** Saves a task, returns its id (found by its description in the contract's task list). */
    static int saveTask(TestServer.Client c, int contractId, Object... kv) throws Exception {
        Map<String, Object> body = m(kv);
        body.put("a", "save");
        // The contract id is sent as text and always overrides any contractId given in kv;
        // "active" defaults to "1" only when the caller gave none.
        body.put("contractId", "" + contractId);
        body.putIfAbsent("active", "1");
        JsonNode r = c.post("/service/contractTask", body);
        assertTrue(r.path("success").asBoolean(), r.toString());
        // The save reply is only checked for success; the id is found by listing the contract's
        // tasks and taking the first one whose description equals the one just sent. Descriptions
        // must therefore be unique within a contract.
        for (JsonNode t : c.get("/service/contractTask", m("a", "listContract", "contractId", contractId)).path("tasks")) {
            if (t.path("description").asText().equals(body.get("description"))) {
                return t.path("contractTaskId").asInt();
            }
        }
        // Reached when no listed task has the saved description.
        throw new AssertionError("task not listed");
    }

    /** The event dates (yyyy-MM-dd) of a task, ascending. */
    static List<String> eventDates(TestServer.Client c, int taskId) throws Exception {
        List<String> l = new ArrayList<>();
        for (JsonNode e : c.get("/service/contractTask", m("a", "view", "contractTaskId", taskId)).path("contractTask").path("events")) {
            // Each date is inserted at the front, so the list is the reverse of the server's
            // order. The ascending result relies on the server listing events latest first.
            l.add(0, e.path("baseStringMap").path("task_date").asText().substring(0, 10));
        }
        return l;
    }

    /**
     * With a null field each element is read as a number itself, as for the plain id array
     * linkedContractIds; otherwise the named field is read, and 0 is returned where it is missing.
     */
    static List<Integer> ids(JsonNode list, String field) {
        List<Integer> l = new ArrayList<>();
        list.forEach(n -> l.add(field == null ? n.asInt() : n.path(field).asInt()));
        return l;
    }

    @Test
    void taskRunnerRenewsDueContractsAndRebuildsEvents() throws Exception {
        TestServer.Client admin = TestServer.admin();
        // Looks among all live threads for the one named ContractTaskExecuter, to prove the runner
        // was started with the program. It must be a daemon thread so it does not keep the JVM
        // alive.
        Thread runner = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("ContractTaskExecuter")).findFirst().orElse(null);
        assertNotNull(runner, "started with the program");
        assertTrue(runner.isDaemon());

        // saved while not active, so saving does not renew it yet
        int due = saveContract(admin, "name", "Runner due", "status", "open", "endDate", day(5), "timeNotice", "1",
                "timeNoticeUnit", "month", "renewPeriod", "1", "renewUnit", "month", "autoRenew", "1");
        // This contract ends 40 days out. Its task fires one day after the end, so the rebuilt
        // event is expected at day(41).
        int other = saveContract(admin, "name", "Runner other", "status", "open", "endDate", day(40));
        int task = saveTask(admin, other, "description", "after end", "noticeMoment", "after_end", "timeNotice", "1",
                "timeNoticeUnit", "day");
        var db = ErpObjectContainer.getInstance().getSqlConnection();
        // Status is flipped directly in the table, bypassing the save that would otherwise renew
        // the contract straight away.
        db.query("update contract__contract set status = 'active' where contract_id = ?", due);
        // Removing the task's events forces the runner to rebuild them.
        db.query("delete from contract__contract_task_event where contract_task_id = ?", task);

        // Runs one pass synchronously on the calling thread instead of waiting for the background
        // thread's schedule.
        ErpObjectContainer.getInstance().getContractTaskExecuter().run();

        // The contract ends within its one-month notice window and auto-renews by one month. The
        // end therefore moves from today+5 days to today+5 days+1 month.
        assertEquals(LocalDate.now().plusDays(5).plusMonths(1).toString(), endDate(admin, due));
        // Exactly one event is rebuilt, at the end date plus one day: day(40)+1 = day(41).
        assertEquals(List.of(day(41)), eventDates(admin, task));
    }

    @Test
    void contractListFiltersSearchesAndPages() throws Exception {
        TestServer.Client admin = TestServer.admin();
        String tag = "List" + System.nanoTime();
        JsonNode cust = admin.post("/service/customers", m("a", "save", "customer", m("customerName", tag + " Klant")));
        int custId = cust.path("customer").path("customerId").asInt();
        // Only this contract is linked to the customer, which the customer filters below rely on.
        int open = saveContract(admin, "name", tag + " a", "status", "open", "customerId", "" + custId);
        int active = saveContract(admin, "name", tag + " b", "status", "active");
        int terminated = saveContract(admin, "name", tag + " c", "status", "terminated");

        JsonNode r = admin.get("/service/contractList", m("a", "index", "q", tag));
        assertEquals(3, r.path("rowCount").asInt());
        // All three match the tag by name, and they come back in creation order.
        assertEquals(List.of(open, active, terminated), ids(r.path("contracts"), "contractId"));
        // Each st_ flag selects one status. Flags given together widen the result, as the
        // open-plus-terminated query shows.
        r = admin.get("/service/contractList", m("a", "index", "q", tag, "st_active", "1"));
        assertEquals(List.of(active), ids(r.path("contracts"), "contractId"));
        r = admin.get("/service/contractList", m("a", "index", "q", tag, "st_open", "1", "st_terminated", "1"));
        assertEquals(List.of(open, terminated), ids(r.path("contracts"), "contractId"));
        // A query of the form "customer-<id>" filters by customer id instead of by text.
        r = admin.get("/service/contractList", m("a", "index", "q", "customer-" + custId));
        assertEquals(List.of(open), ids(r.path("contracts"), "contractId"));
        assertEquals(tag + " Klant", r.path("contracts").get(0).path("customerName").asText());
        // The tag plus the start of the customer name matches only the contract linked to that
        // customer.
        r = admin.get("/service/contractList", m("a", "index", "q", tag + " Kl"));
        assertEquals(List.of(open), ids(r.path("contracts"), "contractId"));
        // A page far past the end still reports the full row count, but returns no rows.
        r = admin.get("/service/contractList", m("a", "index", "q", tag, "pageNo", "1000"));
        assertEquals(3, r.path("rowCount").asInt());
        assertEquals(0, r.path("contracts").size());

        admin.get("/service/contractEdit", m("a", "linkRelatedContract", "contractId", open, "refContractId", terminated));
        admin.get("/service/contractEdit", m("a", "linkRelatedContract", "contractId", open, "refContractId", active));
        // excludeContractId leaves out the contract itself. linkedContractIds lists its links in
        // link order, terminated before active, while the rows stay in creation order.
        r = admin.get("/service/contractList", m("a", "index", "q", tag, "excludeContractId", open));
        assertEquals(List.of(active, terminated), ids(r.path("contracts"), "contractId"));
        assertEquals(List.of(terminated, active), ids(r.path("linkedContractIds"), null));
        // relatedContractId lists only the linked contracts, in the order they were linked.
        r = admin.get("/service/contractList", m("a", "index", "relatedContractId", open));
        assertEquals(List.of(terminated, active), ids(r.path("contracts"), "contractId"));

        assertTrue(ids(admin.get("/service/contractList", m("a", "recent")).path("contracts"), "contractId").contains(terminated));
    }

    @Test
    void contractEditSavesPermissionsFilesAndRelatedContracts() throws Exception {
        TestServer.Client admin = TestServer.admin();
        // perm_ug_N and perm_access_N together form permission row N; here row 0 grants write to
        // the group user-1.
        int id = saveContract(admin, "name", "Edit main", "status", "active", "startDate", "2030-01-01",
                "perm_ug_0", "user-1", "perm_access_0", "write");
        int ref = saveContract(admin, "name", "Edit related", "status", "open");
        JsonNode r = admin.get("/service/contractEdit", m("a", "view", "contractId", id));
        assertTrue(r.path("writable").asBoolean());
        assertEquals("2030-01-01", r.path("contract").path("baseStringMap").path("start_date").asText().substring(0, 10));
        assertEquals("user-1", r.path("contract").path("permissions").get(0).path("refUserGroupId").asText());

        // change: no permission rows left, name changed
        saveContract(admin, "contractId", "" + id, "name", "Edit main 2", "status", "active");
        // The resave sent no perm_ fields, so every permission row is removed rather than kept.
        JsonNode c = viewContract(admin, id);
        assertEquals("Edit main 2", c.path("name").asText());
        assertEquals(0, c.path("permissions").size());

        int[] files = new int[2];
        for (int x = 0; x < 2; x++) {
            // Each file is uploaded as multipart first, then linked to the contract by the id the
            // upload returns.
            JsonNode f = admin.multipart("/service/files", Map.of("a", "save"), "file", "doc" + x + ".txt",
                    ("content " + x).getBytes(StandardCharsets.UTF_8));
            files[x] = f.path("file").path("dbFileId").asInt();
            assertTrue(admin.get("/service/contractEdit", m("a", "linkFile", "contractId", id, "dbFileId", files[x]))
                    .path("success").asBoolean());
        }
        r = admin.get("/service/contractEdit", m("a", "listFiles", "contractId", id));
        // Files list in the order they were linked until a sort is saved.
        assertEquals(List.of(files[0], files[1]), ids(r.path("files"), "dbFileId"));
        // The new order is given as a comma-separated id list, first id first.
        admin.get("/service/contractEdit", m("a", "updateFileSort", "contractId", id, "dbFileIds", files[1] + "," + files[0]));
        r = admin.get("/service/contractEdit", m("a", "listFiles", "contractId", id));
        assertEquals(List.of(files[1], files[0]), ids(r.path("files"), "dbFileId"));
        admin.get("/service/contractEdit", m("a", "unlinkFile", "contractId", id, "dbFileId", files[1]));
        // Activity rows come newest first, so index 0 is the unlink just made.
        assertEquals("document-unlinked", admin.get("/service/activity", m("refObject", "itx.erp.contracts.model.Contract",
                "refId", id)).path("acts").path(0).path("code").asText());
        assertEquals(List.of(files[0]), ids(viewContract(admin, id).path("files"), "dbFileId"));

        admin.get("/service/contractEdit", m("a", "linkRelatedContract", "contractId", id, "refContractId", ref));
        // Linking the same contract twice leaves a single link.
        admin.get("/service/contractEdit", m("a", "linkRelatedContract", "contractId", id, "refContractId", ref));
        assertEquals(List.of(ref), ids(viewContract(admin, id).path("relatedContracts"), "contractId"));
        admin.get("/service/contractEdit", m("a", "unlinkRelatedContract", "contractId", id, "refContractId", ref));
        assertEquals(0, viewContract(admin, id).path("relatedContracts").size());

        // A name of only a space is rejected like an empty one, and the save returns an errors map
        // keyed by field.
        r = admin.post("/service/contractEdit", m("a", "save", "name", " "));
        assertEquals("verplicht", r.path("errors").path("name").asText());

        assertTrue(admin.get("/service/contractEdit", m("a", "delete", "contractId", id)).path("success").asBoolean());
        assertTrue(viewContract(admin, id).isNull());
    }

    @Test
    void contractTasksBuildEventsAndChangeStatus() throws Exception {
        TestServer.Client admin = TestServer.admin();
        int id = saveContract(admin, "name", "Task contract", "status", "active");
        // An on_date task gets one event on its taskDate.
        int task = saveTask(admin, id, "description", "call", "noticeMoment", "on_date", "taskDate", day(3));
        JsonNode listed = admin.get("/service/contractTask", m("a", "listContract", "contractId", id)).path("tasks").get(0);
        assertEquals("open", listed.path("nextStatus").asText());
        assertTrue(listed.path("active").asBoolean());

        JsonNode ev = admin.get("/service/contractTask", m("a", "view", "contractTaskId", task))
                .path("contractTask").path("events").get(0);
        assertEquals(day(3), ev.path("baseStringMap").path("task_date").asText().substring(0, 10));
        int evId = ev.path("contractTaskEventId").asInt();
        // Event status and note are changed by a GET with the event id.
        admin.get("/service/contractTask", m("a", "updateTaskEvent", "contractTaskEventId", evId, "status", "done", "note", "called"));
        ev = admin.get("/service/contractTask", m("a", "view", "contractTaskId", task)).path("contractTask").path("events").get(0);
        assertEquals("done", ev.path("status").asText());
        assertEquals("called", ev.path("note").asText());
        JsonNode bad = admin.get("/service/contractTask", m("a", "updateTaskEvent", "contractTaskEventId", evId, "status", "bogus"));
        // An unknown status gives HTTP 500, and lastStatus holds the status of the client's most
        // recent call.
        assertEquals(500, admin.lastStatus);
        assertEquals("Invalid status: bogus", bad.path("message").asText());

        // a new date adds an event; the done one stays
        admin.post("/service/contractTask", m("a", "save", "contractTaskId", "" + task, "contractId", "" + id,
                "description", "call", "active", "1", "noticeMoment", "on_date", "taskDate", day(9)));
        // The first event, already done, is kept, and the new date adds a second; they read back
        // as day(3), day(9).
        assertEquals(List.of(day(3), day(9)), eventDates(admin, task));

        JsonNode found = admin.get("/service/contractTask", m("a", "searchTasks", "q", "Task contract", "upcoming", "1"));
        // Search rows carry the snake_case column contract_task_id, unlike the camelCase ids of
        // the other calls.
        assertTrue(ids(found.path("tasks"), "contract_task_id").contains(task));

        admin.get("/service/contractTask", m("a", "deleteTask", "contractTaskId", task));
        assertEquals(0, admin.get("/service/contractTask", m("a", "listContract", "contractId", id)).path("tasks").size());
    }

    @Test
    void contractTypesAreSavedSortedAndDeleted() throws Exception {
        TestServer.Client admin = TestServer.admin();
        // The tag keeps these type names apart from types that other tests create.
        String tag = "Type" + System.nanoTime();
        int a = admin.get("/service/contractType", m("a", "save", "name", tag + "a")).path("contractType").path("contractTypeId").asInt();
        int b = admin.get("/service/contractType", m("a", "save", "name", tag + "b")).path("contractType").path("contractTypeId").asInt();
        assertEquals(tag + "a", admin.get("/service/contractType", m("a", "view", "id", a)).path("contractType").path("name").asText());
        // The comma-separated list gives the new sort order, b first.
        admin.get("/service/contractType", m("a", "updateSort", "ids", b + "," + a));
        List<Integer> order = ids(admin.get("/service/contractType", m("a", "listTypes")).path("contractTypes"), "contractTypeId");
        // Other types exist in the list, so only the relative order of the two is checked.
        assertTrue(order.indexOf(b) < order.indexOf(a));
        assertEquals("verplicht", admin.get("/service/contractType", m("a", "save", "name", "")).path("errors").path("name").asText());
        // a contract's change of type is logged by type name
        int contract = saveContract(admin, "name", tag, "contractTypeId", "" + a);
        // Resaving the same contract with type b records a change from a to b.
        saveContract(admin, "contractId", "" + contract, "name", tag, "contractTypeId", "" + b);
        // Activity rows are newest first, so index 0 is the type change.
        JsonNode acts = admin.get("/service/activity", m("refObject", "itx.erp.contracts.model.Contract", "refId", contract)).path("acts");
        JsonNode values = admin.get("/service/activity", m("a", "view", "activityId", acts.get(0).path("activityId").asInt()))
                .path("activity").path("values");
        assertEquals("contractTypeName", values.path(0).path("refField").asText(), values.toString());
        assertEquals(tag + "a", values.path(0).path("oldValue").asText());
        assertEquals(tag + "b", values.path(0).path("newValue").asText());
        admin.get("/service/contractType", m("a", "delete", "contractTypeId", a));
        // After a is deleted, the index no longer lists it, while b stays.
        order = ids(admin.get("/service/contractType", m("a", "index")).path("contractTypes"), "contractTypeId");
        assertFalse(order.contains(a));
        assertTrue(order.contains(b));
    }
}
