/*
 * Drives the sales module through the running test server, then checks the rules behind offers:
 * price input, totals, numbering and the printed PDF. The helpers build ordered request maps and
 * give names a nanoTime tag so searches only hit this test's rows. Where no endpoint is used, they
 * insert rows straight into the tables through the container's SqlConnection: VAT rates, article
 * groups and rental contracts. Tests that switch the price input to incl_vat put it back to
 * excl_vat in a finally block, because the other tests post prices excluding VAT and their
 * expected totals assume that. The desktop-mode system property is likewise set only inside a try
 * and then cleared.
 */
package itx.erp.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import itx.erp.ErpObjectContainer;
import itx.erp.TestServer;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;

import belnorix.db.common.SqlConnection;
import belnorix.model.BaseStringMap;
import belnorix.util.NumberUtil;

/**
 * Sales settings, slot plans, planning, articles and offers through the started server,
 * then the rules they rest on.
 */
public class SalesTest {

    /**
     * Insertion-ordered map from alternating key/value arguments; keys must be Strings and the
     * count must be even.
     */
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    static String tag() {
        return "t" + System.nanoTime();
    }

    /**
     * The connection is the container's shared one, so inserted rows are visible to the server.
     */
    static SqlConnection db() throws Exception {
        return ErpObjectContainer.getInstance().getSqlConnection();
    }

    static void inputPrice(TestServer.Client c, String inputPrice) throws Exception {
        // All five settings are saved together; only the price input varies, while week prices
        // stay off and month, start-month-invoice and slot-plan prices stay on.
        JsonNode r = c.post("/service/salesSettings", map("a", "save", "inputPrice", inputPrice, "weekPrices", "0",
                "monthPrices", "1", "startMonthInvoice", "1", "slotplanPrices", "1"));
        assertTrue(r.path("success").asBoolean(), r.toString());
    }

    /**
     * Inserts a new visible, non-default VAT rate on each call and returns its generated key. The
     * description reads like "21.0%".
     */
    static int vat(double percentage) throws Exception {
        BaseStringMap b = new BaseStringMap();
        b.setProperty("description", percentage + "%");
        b.setProperty("percentage", percentage);
        b.setProperty("visible", true);
        b.setProperty("default_selected", false);
        return ((Number) db().insertRecord("sales__vat", b)).intValue();
    }

    static int standardPricetype(TestServer.Client c) throws Exception {
        // The price type named Standaard is taken from the slot configuration's base data; the
        // test fails if it is absent.
        for (JsonNode p : c.get("/service/slotConfig", Map.of("a", "baseData")).path("pricetypes")) {
            if ("Standaard".equals(p.path("name").asText())) {
                return p.path("slotplanPricetypeId").asInt();
            }
        }
        throw new AssertionError("no price type Standaard");
    }

    static int customer(TestServer.Client c, String name) throws Exception {
        // The single address here is what the PDF test later finds as "Kerkstraat 7" and "1234 AB
        // Utrecht".
        JsonNode r = c.post("/service/customers", map("a", "save", "customer", map("customerName", name, "customerType", "business",
                "addresses", List.of(map("street", "Kerkstraat", "streetNo", "7", "zipcode", "1234 AB", "city", "Utrecht")))));
        return r.path("customer").path("customerId").asInt();
    }

    /**
     * A price line's net amount is amount times price, and its VAT percentage is set per line.
     */
    static Map<String, Object> priceLine(String description, double amount, double price, double vatPercentage) {
        return map("lineType", "price", "shortDescription", description, "amount", amount, "price", price, "vatPercentage", vatPercentage);
    }

    static int saveOffer(TestServer.Client c, Object customerId, String subject, List<Map<String, Object>> lines) throws Exception {
        // Every offer gets the same fixed offer date.
        JsonNode r = c.post("/service/offer", map("a", "save", "customerId", customerId, "offerDate", "2025-03-01", "subject", subject, "lines", lines));
        assertTrue(r.path("success").asBoolean(), r.toString());
        return r.path("offerId").asInt();
    }

    // ---- through the server

    @Test
    void salesSettingsAreSavedAndShown() throws Exception {
        TestServer.Client c = TestServer.admin();
        // The finally block puts the price input back to excl_vat even when an assertion fails.
        try {
            inputPrice(c, "incl_vat");
            JsonNode s = c.get("/service/salesSettings", Map.of("a", "index")).path("settings");
            assertEquals("incl_vat", s.path("inputPrice").asText());
            assertTrue(s.path("slotplanPrices").asBoolean());
            assertFalse(s.path("weekPrices").asBoolean());
        } finally {
            inputPrice(c, "excl_vat");
        }
    }

    @Test
    void slotPlansAreSavedReadListedAndDeleted() throws Exception {
        TestServer.Client c = TestServer.admin();
        int pt = standardPricetype(c);
        String name = tag();
        // The 25:00 start and the zero duration fail validation and are dropped. The slot with no
        // days is kept, so two items remain.
        List<Map<String, Object>> slots = List.of(
                map("startTime", "09:00", "duration", 60, "pricetypeId", pt, "days", List.of("1", "3", "5")),
                map("startTime", "25:00", "duration", 60, "pricetypeId", pt, "days", List.of("2")),
                map("startTime", "10:00", "duration", 0, "pricetypeId", pt, "days", List.of("2")),
                map("startTime", "14:30", "duration", 90, "pricetypeId", pt, "days", List.of()));
        JsonNode r = c.post("/service/slotConfig", map("a", "saveSlotplan", "name", name, "defaultSlotType", "hour",
                "startHour", 8, "endHour", 18, "hourSlots", slots));
        int id = r.path("slotplanId").asInt();

        JsonNode p = c.get("/service/slotConfig", Map.of("a", "view", "slotplanId", id)).path("slotplan");
        assertEquals(name, p.path("name").asText());
        JsonNode hours = p.path("slotitemHours");
        assertEquals(2, hours.size(), "slots that fail validation are dropped");
        assertEquals("09:00", hours.get(0).path("startTime").asText());
        // Selected days come back as a comma-joined string.
        assertEquals("1,3,5", hours.get(0).path("days").asText());
        assertEquals(90, hours.get(1).path("duration").asInt());
        // The plan's price types are taken from the price types its slots use.
        assertEquals(pt, p.path("pricetypes").get(0).path("slotplanPricetypeId").asInt());

        // saving again replaces the items
        c.post("/service/slotConfig", map("a", "saveSlotplan", "slotplanId", id, "name", name, "defaultSlotType", "hour",
                "hourSlots", List.of(map("startTime", "12:00", "duration", 30, "pricetypeId", pt))));
        // A save with the plan's id replaces all items, leaving only the 12:00 slot.
        hours = c.get("/service/slotConfig", Map.of("a", "view", "slotplanId", id)).path("slotplan").path("slotitemHours");
        assertEquals(1, hours.size());
        assertEquals("12:00", hours.get(0).path("startTime").asText());

        assertTrue(c.get("/service/slotConfig", Map.of("a", "list")).path("slotplans").findValuesAsText("name").contains(name));
        c.get("/service/slotConfig", Map.of("a", "deleteSlotplan", "slotplanId", id));
        // A deleted plan is viewed as a null node.
        assertTrue(c.get("/service/slotConfig", Map.of("a", "view", "slotplanId", id)).path("slotplan").isNull());
    }

    @Test
    void articlesAreSavedSearchedReadAndDeleted() throws Exception {
        TestServer.Client c = TestServer.admin();
        int pt = standardPricetype(c);
        int vat = vat(21.0);
        BaseStringMap g = new BaseStringMap();
        g.setProperty("group_name", "Zalen");
        g.setProperty("active", true);
        // The group is inserted directly, and its generated key is used as the group id.
        int group = ((Number) db().insertRecord("sales__article_group", g)).intValue();
        // A day-type plan with day 1 ticked and priced by the standard price type.
        int plan = c.post("/service/slotConfig", map("a", "saveSlotplan", "name", tag(), "defaultSlotType", "day",
                "day1-checked", "1", "day1-pricetype", pt)).path("slotplanId").asInt();

        JsonNode config = c.get("/service/article", Map.of("a", "config"));
        // The config lists ids as text, so they are compared as strings.
        assertTrue(config.path("vats").findValuesAsText("vatId").contains(String.valueOf(vat)));
        assertTrue(config.path("groups").findValuesAsText("groupName").contains("Zalen"));
        assertTrue(config.path("slotplans").findValuesAsText("slotplanId").contains(String.valueOf(plan)));

        String name = tag();
        // pricetype-<id> fields give per-price-type prices. 99999 is not one of the plan's types,
        // and linked_ag_<n> ticks an article group.
        JsonNode r = c.post("/service/article", map("a", "save", "shortDescription", name, "rentable", "1", "active", "1",
                "vatId", vat, "price", "100", "slotplanId", plan, "pricetype-" + pt, "50", "pricetype-99999", "70",
                "linked_ag_1", group, "main_article_group_id", group, "pricingMethod", "day"));
        int id = r.path("articleId").asInt();

        JsonNode a = c.get("/service/article", Map.of("a", "view", "articleId", id)).path("article");
        // With prices entered excluding VAT, 100 at 21% gives 100 × 1.21 = 121 including VAT.
        assertEquals(121.0, a.path("priceInclVat").asDouble(), 0.001);
        assertEquals(group, a.path("articleGroupIds").get(0).asInt());
        assertEquals(group, a.path("mainArticleGroupId").asInt());
        JsonNode prices = a.path("slotplanPrices");
        assertEquals(1, prices.size(), "only the plan's price types get a price");
        // Only the plan's price type is kept, and its 50 becomes 50 × 1.21 = 60.5 including VAT;
        // the price for 99999 is dropped.
        assertEquals(60.5, prices.get(0).path("priceInclVat").asDouble(), 0.001);
        // This save sends no linked_ag_ fields, so the group is unlinked.
        c.post("/service/article", map("a", "save", "articleId", id, "shortDescription", name, "price", "100"));
        assertEquals(0, c.get("/service/article", Map.of("a", "view", "articleId", id)).path("article").path("articleGroupIds").size(),
                "a group no longer ticked is unlinked");

        JsonNode s = c.get("/service/article", Map.of("a", "search", "q", name));
        assertEquals(1, s.path("rowCount").asInt());
        assertEquals(id, s.path("articles").get(0).path("articleId").asInt());

        // A save without shortDescription returns an error for that field.
        r = c.post("/service/article", map("a", "save", "price", "1"));
        assertTrue(r.path("errors").has("shortDescription"));

        c.get("/service/article", Map.of("a", "delete", "articleId", id));
        assertEquals(0, c.get("/service/article", Map.of("a", "search", "q", name)).path("rowCount").asInt());
    }

    @Test
    void planningShowsRentableArticlesAndTheirOccupation() throws Exception {
        TestServer.Client c = TestServer.admin();
        int pt = standardPricetype(c);
        String name = tag();
        int plan = c.post("/service/slotConfig", map("a", "saveSlotplan", "name", name, "defaultSlotType", "week",
                "pricetypeIdWeek", pt)).path("slotplanId").asInt();
        // Only the first article is rentable; the coffee article is not and must not appear in the
        // planning search.
        int rentable = c.post("/service/article", map("a", "save", "shortDescription", name + " zaal", "rentable", "1",
                "slotplanId", plan, "price", "10")).path("articleId").asInt();
        c.post("/service/article", map("a", "save", "shortDescription", name + " koffie", "rentable", "0", "price", "2"));

        JsonNode found = c.get("/service/salesPlan", Map.of("a", "search", "q", name)).path("articles");
        assertEquals(1, found.size(), "only rentable articles");
        assertEquals(rentable, found.get(0).path("articleId").asInt());

        int cust = customer(c, name + " huurder");
        // One rental falls in May and one in June, inserted straight into the table.
        for (String[] period : new String[][] { { "2025-05-02 09:00:00", "2025-05-03 17:00:00" }, { "2025-06-10 09:00:00", "2025-06-11 17:00:00" } }) {
            BaseStringMap rc = new BaseStringMap();
            rc.setProperty("article_id", rentable);
            rc.setProperty("customer_id", cust);
            rc.setProperty("start_date", period[0]);
            rc.setProperty("end_date", period[1]);
            db().insertRecord("sales__rental_contract", rc);
        }
        // Occupation for May returns only the May rental, together with the article's slot plan
        // and its price types.
        JsonNode occ = c.post("/service/salesPlan", map("a", "occupation", "articleIds", List.of(rentable),
                "startDate", "2025-05-01", "endDate", "2025-05-31"));
        assertEquals(1, occ.path("rentalContracts").size());
        assertEquals(name + " huurder", occ.path("rentalContracts").get(0).path("customerName").asText());
        assertEquals(plan, occ.path("slotplans").get(0).path("slotplanId").asInt());
        assertEquals(pt, occ.path("slotplans").get(0).path("pricetypes").get(0).path("slotplanPricetypeId").asInt());

        assertTrue(c.get("/service/salesPlan", Map.of("a", "prices")).path("success").asBoolean());
        assertTrue(c.get("/service/salesPlan", Map.of("a", "config")).has("vats"));
    }

    @Test
    void offersAreSavedReadSearchedPrintedAndDeleted() throws Exception {
        TestServer.Client c = TestServer.admin();
        String name = tag();
        int cust = customer(c, name);
        assertTrue(c.get("/service/offer", Map.of("a", "config")).path("success").asBoolean());

        List<Map<String, Object>> lines = new ArrayList<>();
        lines.add(map("lineType", "text", "shortDescription", "Vergaderdag"));
        lines.add(priceLine("Koffie", 10, 2.5, 9));
        // A text line, a price line and an article line, in that order, which the view keeps.
        lines.add(map("lineType", "article", "articleId", 1, "shortDescription", "Zaalhuur", "amount", 1, "price", 200, "vatPercentage", 21));
        int id = saveOffer(c, cust, "Congres", lines);

        JsonNode o = c.get("/service/offer", Map.of("a", "view", "offerId", id)).path("offer");
        assertEquals(name, o.path("customerName").asText());
        assertEquals("Congres", o.path("subject").asText());
        assertEquals(List.of("Vergaderdag", "Koffie", "Zaalhuur"), o.path("lines").findValuesAsText("shortDescription"));
        // 10 × 2.5 + 1 × 200 = 225 excluding VAT; the text line adds nothing.
        assertEquals(225.0, o.path("totalCalculatedPrice").asDouble(), 0.001);

        JsonNode s = c.get("/service/offer", Map.of("a", "search", "q", name));
        assertEquals(1, s.path("rowCount").asInt());
        assertEquals(name, s.path("offers").get(0).path("customerName").asText());

        HttpResponse<byte[]> pdf = c.getRaw("/service/offer", Map.of("a", "print", "id", id));
        // The content type may carry parameters, so only the part before ';' is compared.
        assertEquals("application/pdf", pdf.headers().firstValue("Content-Type").orElse("").split(";")[0]);
        assertTrue(pdfText(pdf.body()).contains("Zaalhuur"));

        c.get("/service/offer", Map.of("a", "openOffer", "id", id));
        // Outside desktop mode openOffer answers HTTP 500.
        assertEquals(500, c.lastStatus, "openOffer only in desktop mode");
        File f = TestServer.dataDir().resolve("offers/offerte-" + id + ".pdf").toFile();
        // The property is set only for this call and cleared in finally, so later tests run
        // without desktop mode.
        System.setProperty("jtoolbox.desktopMode", "1");
        try {
            assertTrue(c.get("/service/offer", Map.of("a", "openOffer", "id", id)).path("success").asBoolean());
        } finally {
            System.clearProperty("jtoolbox.desktopMode");
        }
        assertTrue(f.length() > 0, "written under the data dir");
        // The desktop opener is expected to record its argument in this log, located by
        // XDG_OPEN_LOG or the default path.
        String opened = Files.readString(Path.of(System.getenv().getOrDefault("XDG_OPEN_LOG", "/tmp/xdg-open.log")));
        assertTrue(opened.contains(f.getAbsolutePath()), "handed to the desktop's opener");

        c.get("/service/offer", Map.of("a", "delete", "offerId", id));
        assertEquals(0, c.get("/service/offer", Map.of("a", "search", "q", name)).path("rowCount").asInt());
        // Deleting the offer also removes its lines from sales__offer_line.
        assertEquals(0, ((Number) db().queryValue("select count(*) from sales__offer_line where offer_id = ?", Integer.class, id)).intValue());
    }

    // ---- rules

    @Test
    void priceInputInclOrExclVatDerivesTheOtherPrice() throws Exception {
        TestServer.Client c = TestServer.admin();
        int vat = vat(21.0);
        int cust = customer(c, tag());
        try {
            inputPrice(c, "incl_vat");
            // With prices entered including VAT, 121 at 21% is stored with 121 / 1.21 = 100
            // excluding VAT.
            int art = c.post("/service/article", map("a", "save", "shortDescription", tag(), "vatId", vat, "price", "121"))
                    .path("articleId").asInt();
            assertEquals(100.0, c.get("/service/article", Map.of("a", "view", "articleId", art)).path("article").path("priceExclVat").asDouble(), 0.001);
            int offer = saveOffer(c, cust, "incl", List.of(priceLine("Zaal", 1, 121, 21)));
            JsonNode line = c.get("/service/offer", Map.of("a", "view", "offerId", offer)).path("offer").path("lines").get(0);
            assertEquals(100.0, line.path("priceExclVat").asDouble(), 0.001);
            assertEquals(121.0, line.path("priceInclVat").asDouble(), 0.001);
        } finally {
            inputPrice(c, "excl_vat");
        }
        // Back in excl_vat mode, a line priced 100 at 21% gets 121 including VAT.
        int offer = saveOffer(c, cust, "excl", List.of(priceLine("Zaal", 1, 100, 21)));
        JsonNode line = c.get("/service/offer", Map.of("a", "view", "offerId", offer)).path("offer").path("lines").get(0);
        assertEquals(121.0, line.path("priceInclVat").asDouble(), 0.001);
    }

    @Test
    void offerTotalsAndVatTotalsComeFromTheLines() throws Exception {
        TestServer.Client c = TestServer.admin();
        int id = saveOffer(c, customer(c, tag()), "Totalen", List.of(priceLine("A", 2, 100, 21), priceLine("B", 4, 10, 9),
                priceLine("C", 1, 50, 21), priceLine("D", 1, 100, 2.3), map("lineType", "text", "shortDescription", "tekst")));
        JsonNode o = c.get("/service/offer", Map.of("a", "view", "offerId", id)).path("offer");
        // Net total: A 2 × 100 = 200, B 4 × 10 = 40, C 50, D 100, giving 390; the text line adds
        // nothing.
        assertEquals(390.0, o.path("totalCalculatedPrice").asDouble(), 0.001);
        // VAT per rate is 21%: (200 + 50) × 0.21 = 52.5, 9%: 40 × 0.09 = 3.6 and 2.3%: 100 × 0.023
        // = 2.3. That is 58.4 in all, so 390 + 58.4 = 448.4 including VAT. The vatTotals keys are
        // the percentages written as decimals, such as "9.0".
        assertEquals(448.4, o.path("totalCalculatedPriceInclVat").asDouble(), 0.001);
        assertEquals(2.3, o.path("vatTotals").path("2.3").asDouble(), 0.001);
        assertEquals(3.6, o.path("vatTotals").path("9.0").asDouble(), 0.001);
        assertEquals(52.5, o.path("vatTotals").path("21.0").asDouble(), 0.001);
    }

    @Test
    void newOffersAreNumberedOnAndSavingKeepsTheNumber() throws Exception {
        TestServer.Client c = TestServer.admin();
        int cust = customer(c, tag());
        int first = saveOffer(c, cust, "een", List.of());
        int second = saveOffer(c, cust, "twee", List.of());
        int n1 = c.get("/service/offer", Map.of("a", "view", "offerId", first)).path("offer").path("offerNumber").asInt();
        int n2 = c.get("/service/offer", Map.of("a", "view", "offerId", second)).path("offer").path("offerNumber").asInt();
        // Consecutive new offers get consecutive numbers.
        assertEquals(n1 + 1, n2);
        // Saving with an existing offerId updates that offer, keeping both its id and its number.
        JsonNode r = c.post("/service/offer", map("a", "save", "offerId", first, "customerId", cust, "subject", "een bis", "lines", List.of()));
        assertEquals(first, r.path("offerId").asInt());
        assertEquals(n1, c.get("/service/offer", Map.of("a", "view", "offerId", first)).path("offer").path("offerNumber").asInt());
    }

    @Test
    void anOfferNeedsACustomer() throws Exception {
        TestServer.Client c = TestServer.admin();
        String subject = tag();
        JsonNode r = c.post("/service/offer", map("a", "save", "subject", subject, "lines", List.of(priceLine("A", 1, 1, 21))));
        assertTrue(r.path("errors").has("customerId"), r.toString());
        // The rejected offer was not stored, so a search by its subject finds nothing.
        assertEquals(0, c.get("/service/offer", Map.of("a", "search", "q", subject)).path("rowCount").asInt());
    }

    @Test
    void thePdfShowsNumberCustomerLinesAndTotals() throws Exception {
        TestServer.Client c = TestServer.admin();
        String name = tag();
        int id = saveOffer(c, customer(c, name), "Bruiloft", List.of(priceLine("Feestzaal", 1, 500, 21), priceLine("Lunch", 20, 12.5, 9)));
        JsonNode o = c.get("/service/offer", Map.of("a", "view", "offerId", id)).path("offer");
        String text = pdfText(c.getRaw("/service/offer", Map.of("a", "print", "id", id)).body());
        assertTrue(text.contains("Offertenummer: " + o.path("offerNumber").asInt()), text);
        assertTrue(text.contains(name) && text.contains("Kerkstraat 7") && text.contains("1234 AB Utrecht"), text);
        assertTrue(text.contains("Betreft: Bruiloft"), text);
        assertTrue(text.contains("Feestzaal") && text.contains("Lunch"), text);
        // Formatting through NumberUtil.formatPrice matches the server's price text. The line
        // totals including VAT are 500 × 1.21 = 605 and 20 × 12.5 × 1.09 = 272.5.
        assertTrue(text.contains(NumberUtil.formatPrice(605.0)) && text.contains(NumberUtil.formatPrice(272.5)), text);
        // Net 500 + 250 = 750, VAT 9% is 250 × 0.09 = 22.5, VAT 21% is 500 × 0.21 = 105, and the
        // total is 750 + 22.5 + 105 = 877.5.
        assertTrue(text.contains("Totaal excl. btw " + NumberUtil.formatPrice(750.0)), text);
        assertTrue(text.contains("Btw 9% " + NumberUtil.formatPrice(22.5)), text);
        assertTrue(text.contains("Btw 21% " + NumberUtil.formatPrice(105.0)), text);
        assertTrue(text.contains("Totaal " + NumberUtil.formatPrice(877.5)), text);

        // totals that do not fit under the last line go on a new page
        List<Map<String, Object>> lines = new ArrayList<>();
        for (int i = 0; i < 21; i++) {
            // Twenty-one lines of 10 each, alternating between 21% and 9%.
            lines.add(priceLine("Regel " + i, 1, 10, i % 2 == 0 ? 21 : 9));
        }
        id = saveOffer(c, customer(c, name), "Lang", lines);
        try (PDDocument d = PDDocument.load(c.getRaw("/service/offer", Map.of("a", "print", "id", id)).body())) {
            assertEquals(2, d.getNumberOfPages());
            PDFTextStripper s = new PDFTextStripper();
            // Extracting text from page 2 onward shows that the totals landed on the second page.
            s.setStartPage(2);
            assertTrue(s.getText(d).contains("Totaal excl. btw"), s.getText(d));
        }
    }

    static String pdfText(byte[] pdf) throws Exception {
        // Loads the PDF bytes, extracts the text of all pages and closes the document.
        try (PDDocument d = PDDocument.load(pdf)) {
            return new PDFTextStripper().getText(d);
        }
    }
}
