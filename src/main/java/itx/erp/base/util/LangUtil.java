/*
 * Holds one process-wide table of Dutch display strings keyed by internal codes, built once on the
 * first getInstance call. t looks a key up and falls back to the key itself, so untranslated codes
 * and messages show through unchanged. Keys cover customer and contract statuses, time units,
 * weekday and month names, notice moments, activity field labels, price labels and a few full
 * English messages used as keys.
 */
package itx.erp.base.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LangUtil {
    /**
     * Created lazily by getInstance and null until the first call.
     */
    protected static LangUtil instance = null;

    /**
     * Filled only by initNl. It is a ConcurrentHashMap, so threads share it for lookups without
     * extra locking, and it does not accept null keys.
     */
    protected Map<String, String> lang;

    /**
     * Returns the live map, not a copy, so entries a caller adds or changes are seen by t.
     */
    public Map<String, String> getLang() {
        return lang;
    }

    /**
     * Example: t("month.3") gives "Maart", while t("unknown") gives "unknown". A null key makes
     * containsKey throw NullPointerException rather than return null.
     */
    public String t(String k) {
        String s = k;
        if (lang.containsKey(k)) {
            s = lang.get(k);
        }
        return s;
    }

    /**
     * Replaces lang with a fresh map each time it runs. getInstance calls it once, right after
     * construction and before the instance is handed out.
     */
    protected void initNl() {
        lang = new ConcurrentHashMap<>();

        lang.put("customer_type.personal", "Prive");
        lang.put("customer_type.business", "Zakelijk");

        lang.put("contract_status.open", "Open");
        lang.put("contract_status.negotiation", "In onderhandeling");
        lang.put("contract_status.reviewal", "Ter beoordeling");
        lang.put("contract_status.accepted", "Geaccepteerd");
        lang.put("contract_status.active", "Actief");
        lang.put("contract_status.expiring", "Aflopend");
        lang.put("contract_status.terminated", "Beeindigd");

        lang.put("open", "Open");
        lang.put("inprogress", "In behandeling");
        lang.put("done", "Voltooid");
        lang.put("inactive", "In-actief");
        lang.put("active", "Actief");

        lang.put("day", "dag");
        lang.put("week", "week");
        lang.put("month", "maand");
        lang.put("year", "jaar");
        lang.put("days", "dagen");
        lang.put("weeks", "weken");
        lang.put("months", "maanden");
        lang.put("years", "jaren");

        // Both 7 and 0 map to Sunday, so day numbers from a Monday=1..Sunday=7 scheme and from a
        // Sunday=0 scheme give the same word.
        lang.put("dayno.1", "maandag");
        lang.put("dayno.2", "dinsdag");
        lang.put("dayno.3", "woensdag");
        lang.put("dayno.4", "donderdag");
        lang.put("dayno.5", "vrijdag");
        lang.put("dayno.6", "zaterdag");
        lang.put("dayno.7", "zondag");
        lang.put("dayno.0", "zondag");

        lang.put("daynoshort.1", "ma");
        lang.put("daynoshort.2", "di");
        lang.put("daynoshort.3", "wo");
        lang.put("daynoshort.4", "do");
        lang.put("daynoshort.5", "vr");
        lang.put("daynoshort.6", "za");
        lang.put("daynoshort.7", "zo");
        lang.put("daynoshort.0", "zo");

        // Months 1 to 9 have padded and unpadded keys, so "month.3" and "month.03" both work.
        // Months 10 to 12 need no padding and have one key each.
        lang.put("month.1", "Januari");
        lang.put("month.01", "Januari");
        lang.put("month.2", "Februari");
        lang.put("month.02", "Februari");
        lang.put("month.3", "Maart");
        lang.put("month.03", "Maart");
        lang.put("month.4", "April");
        lang.put("month.04", "April");
        lang.put("month.5", "Mei");
        lang.put("month.05", "Mei");
        lang.put("month.6", "Juni");
        lang.put("month.06", "Juni");
        lang.put("month.7", "Juli");
        lang.put("month.07", "Juli");
        lang.put("month.8", "Augustus");
        lang.put("month.08", "Augustus");
        lang.put("month.9", "September");
        lang.put("month.09", "September");
        lang.put("month.10", "Oktober");
        lang.put("month.11", "November");
        lang.put("month.12", "December");

        // Short month forms follow the same padded and unpadded scheme as the full names, with
        // "Sept" for month 9.
        lang.put("monthshort.1", "Jan");
        lang.put("monthshort.01", "Jan");
        lang.put("monthshort.2", "Feb");
        lang.put("monthshort.02", "Feb");
        lang.put("monthshort.3", "Mrt");
        lang.put("monthshort.03", "Mrt");
        lang.put("monthshort.4", "Apr");
        lang.put("monthshort.04", "Apr");
        lang.put("monthshort.5", "Mei");
        lang.put("monthshort.05", "Mei");
        lang.put("monthshort.6", "Jun");
        lang.put("monthshort.06", "Jun");
        lang.put("monthshort.7", "Jul");
        lang.put("monthshort.07", "Jul");
        lang.put("monthshort.8", "Aug");
        lang.put("monthshort.08", "Aug");
        lang.put("monthshort.9", "Sept");
        lang.put("monthshort.09", "Sept");
        lang.put("monthshort.10", "Okt");
        lang.put("monthshort.11", "Nov");
        lang.put("monthshort.12", "Dec");

        lang.put("noticeMoment.on_date", "Op datum");
        lang.put("noticeMoment.since_date_recurrent", "Terugkerend vanaf");
        lang.put("noticeMoment.after_start", "Na start contract");
        lang.put("noticeMoment.before_start", "Voor start contract");
        lang.put("noticeMoment.after_renewal", "Na verlenging contract");
        lang.put("noticeMoment.before_renewal", "Voor verlenging contract");
        lang.put("noticeMoment.before_end", "Voor einddatum contract");
        lang.put("noticeMoment.after_end", "Na einddatum contract");

        lang.put("activity.customerType", "Klanttype");
        lang.put("activity.customerName", "Klantnaam");
        lang.put("activity.contactPerson", "Contactpersoon");
        lang.put("activity.cocNumber", "Kvk nummer");
        lang.put("activity.vatNumber", "Btw nummer");
        lang.put("activity.iban", "IBAN");
        lang.put("activity.bic", "BIC");
        lang.put("activity.note", "Notitie");
        lang.put("activity.addresses.street", "Straat");
        lang.put("activity.addresses.streetNo", "Straat nr");
        lang.put("activity.addresses.zipcode", "Postcode");
        lang.put("activity.addresses.city", "Plaats");
        lang.put("activity.addresses.country", "Land");
        lang.put("activity.emails.emailAddress", "E-mailadres");
        lang.put("activity.emails.description", "E-mailadres omschrijving");
        lang.put("activity.phones.phonenr", "Telefoonnr");
        lang.put("activity.phones.description", "Telefoonnr omschrijving");
        lang.put("activity.contractTypeName", "Contract type");
        lang.put("activity.customerId", "Klant #");
        lang.put("activity.name", "Naam");
        lang.put("activity.amountDescription", "Contractwaarde");
        lang.put("activity.startDate", "Start datum");
        lang.put("activity.endDate", "Eind datum");
        lang.put("activity.timeNotice", "Opzegtermijn #");
        lang.put("activity.timeNoticeUnit", "Opzegtermijn");
        lang.put("activity.renewPeriod", "Verlengperiode #");
        lang.put("activity.renewUnit", "Verlengperiode");
        lang.put("activity.autoRenew", "Automatisch verlengen");
        lang.put("activity.status", "Status");

        lang.put("priceLabel.excl_vat", "Prijs excl. btw");
        lang.put("priceLabel.incl_vat", "Prijs incl. btw");
        lang.put("amountLabel.excl_vat", "Bedrag excl. btw");
        lang.put("amountLabel.incl_vat", "Bedrag incl. btw");

        lang.put("pricingmethod.", "Los");
        lang.put("pricingmethod.week", "Week");
        lang.put("pricingmethod.month", "Maand");
        lang.put("pricingmethod.slotplan", "Slot");

        lang.put("customerName", "Klant naam");
        lang.put("name", "Naam");
        
        lang.put("endDate", "Einddatum");
        lang.put("taskDate", "Taakdatum");
        lang.put("description", "Omschrijving");

        // Whole English messages serve as keys here, so t can translate a message text directly
        // and returns it unchanged when it is absent.
        lang.put("Permission denied", "Toegang geweigerd");
        lang.put("No permission to open contract", "Geen rechten om het contract te openen");
    }

    /**
     * synchronized so that two first calls cannot each build an instance. initNl runs inside the
     * lock, before the instance is returned.
     */
    public static synchronized LangUtil getInstance() {
        if (instance == null) {
            instance = new LangUtil();
            instance.initNl();
        }

        return instance;
    }
}
