/*
 * Tests the note and screen-state services over HTTP as admin. Notes hang off a refObject and
 * refId pair taken from the clock, so each run gets its own list. The test saves two notes, checks
 * their order, reorders them, edits one and deletes the other. The state test saves twice under
 * one name and key and expects the second save to replace the first.
 */
package itx.erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import itx.erp.TestServer;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** Notes, screen state. */
public class NotesStateTest {

    static final String NOTE = "/service/note";
    static final String STATE = "/service/state";

    @Test
    void notesAreSavedListedByRefSortedViewedAndDeleted() throws Exception {
        TestServer.Client c = TestServer.admin();
        // The remainder keeps the ref id below one million while still varying from run to run.
        int ref = (int) (System.nanoTime() % 1000000);
        int n1 = c.post(NOTE, Map.of("a", "save", "refObject", "contract", "refId", ref, "shortNote", "eerste",
                "longNote", "lange tekst", "important", "1")).path("noteId").asInt();
        int n2 = c.post(NOTE, Map.of("a", "save", "refObject", "contract", "refId", ref, "shortNote", "tweede"))
                .path("noteId").asInt();

        JsonNode notes = c.get(NOTE, Map.of("a", "search", "refObject", "contract", "refId", ref)).path("notes");
        assertEquals(2, notes.size());
        // With no explicit sort, the note saved first is listed first.
        assertEquals(n1, notes.path(0).path("noteId").asInt());

        // updateSort takes the ids as one comma-separated string in the wanted order, here n2
        // before n1.
        c.post(NOTE, Map.of("a", "updateSort", "noteIds", n2 + "," + n1));
        notes = c.get(NOTE, Map.of("a", "search", "refObject", "contract", "refId", ref)).path("notes");
        assertEquals(n2, notes.path(0).path("noteId").asInt());

        // The edit sends only noteId, not refObject or refId. The view still reports the original
        // ref, so an update keeps the note's reference.
        c.post(NOTE, Map.of("a", "save", "noteId", n1, "shortNote", "gewijzigd", "longNote", "lange tekst", "important", "1"));
        JsonNode v = c.get(NOTE, Map.of("a", "view", "noteId", n1)).path("note");
        assertEquals("gewijzigd", v.path("shortNote").asText());
        assertEquals("lange tekst", v.path("longNote").asText());
        assertEquals(ref, v.path("refId").asInt());
        // "important" comes back inside baseStringMap, not as a top-level field of the note.
        assertEquals("1", v.path("baseStringMap").path("important").asText());

        assertTrue(c.get(NOTE, Map.of("a", "delete", "noteId", n2)).path("success").asBoolean());
        assertEquals(1, c.get(NOTE, Map.of("a", "search", "refObject", "contract", "refId", ref)).path("notes").size());
    }

    @Test
    void screenStateIsSavedAndLoaded() throws Exception {
        TestServer.Client c = TestServer.admin();
        String key = "k" + System.nanoTime();
        // A key that was never saved gives a reply with no data field at all.
        assertFalse(c.get(STATE, Map.of("a", "load", "name", "contractList", "key", key)).has("data"));
        c.post(STATE, Map.of("a", "save", "name", "contractList", "key", key, "data", "{\"page\":1}"));
        // Same name and key again: the load must return this later data, so a save overwrites the
        // earlier one.
        c.post(STATE, Map.of("a", "save", "name", "contractList", "key", key, "data", "{\"page\":2}"));
        JsonNode r = c.get(STATE, Map.of("a", "load", "name", "contractList", "key", key));
        assertTrue(r.path("success").asBoolean());
        assertEquals("{\"page\":2}", r.path("data").asText());
    }
}
