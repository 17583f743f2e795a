/*
 * Searches, reads, saves and deletes offers with their lines. Search joins the customer table for
 * the name and wraps it in a bare Customer; reading loads the lines and the full customer through
 * CustomerService. Saving numbers a new offer, recomputes both totals from the lines, and stores
 * the offer row and then, with its id, the lines.
 */
package itx.erp.sales.service;

import itx.erp.ErpObjectContainer;
import itx.erp.base.service.ErpServiceBase;
import itx.erp.customer.model.Customer;
import itx.erp.sales.model.Offer;
import itx.erp.sales.model.OfferLine;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import belnorix.db.common.QueryBuilder;
import belnorix.db.common.QueryResult;
import belnorix.exception.JTBException;
import belnorix.util.MapUtil;

public class OrderService extends ErpServiceBase {

	final String[] offerFields = new String[] { "offer_id", "customer_id", "offer_date", "offer_status", "offer_number", "subject",
			"total_calculated_price", "total_calculated_price_incl_vat", "edited", "created" };

	/**
	 * Newest offer number first. "q" matches the subject, the customer's name or the offer number;
	 * "start" and "pageSize" (Integer) select one page. Each offer carries its customer's id and
	 * name only.
	 */
	public QueryResult<Offer> searchOffers(Map<String, Object> opts) throws SQLException {
		QueryBuilder b = new QueryBuilder(connection);
		b.setTable("sales__offer");
		for (String f : offerFields) {
			b.addSelectField("sales__offer", f);
		}
		b.addSelectField("customer__customer", "customer_name");
		// A left join, so an offer with no customer, or whose customer row is gone, still appears
		// with a null name.
		b.addLeftJoin("customer__customer", "customer__customer.customer_id = sales__offer.customer_id", null);

		if (MapUtil.hasProperty(opts, "q")) {
			String q = opts.get("q").toString().trim();
			// Subject and name match anywhere, but the number must equal the text: "42" finds
			// offer 42 and not 142.
			b.addWhere("sales__offer.subject like ? or customer__customer.customer_name like ? or sales__offer.offer_number = ?", "%" + q + "%", "%" + q + "%", q);
		}
		b.setRawOrderBy("sales__offer.offer_number desc, sales__offer.offer_id desc");

		ResultSet rs = b.queryResultSet();
		QueryResult<Offer> qr = new QueryResult<>();
		if (opts.get("start") != null)
			qr.setStart((Integer) opts.get("start"));
		if (opts.get("pageSize") != null)
			qr.setPageSize((Integer) opts.get("pageSize"));
		qr.fill(Offer.class, rs);

		// Sets only id and name; readOffer is needed for the whole customer.
		for (Offer o : qr.getObjects()) {
			if (o.getCustomerId() == null)
				continue;
			Customer c = new Customer();
			c.setCustomerId(o.getCustomerId());
			c.setCustomerName(o.getBaseStringMap().getProperty("customer_name"));
			o.setCustomer(c);
		}
		return qr;
	}

	/**
	 * Null when there is no such offer; otherwise with its lines in their order and its customer.
	 */
	public Offer readOffer(Integer offerId) throws SQLException, JTBException {
		Offer o = queryToObject(Offer.class, "select * from sales__offer where offer_id = ?", offerId);
		if (o == null)
			return null;
		o.setLines(queryToList(OfferLine.class, "select * from sales__offer_line where offer_id = ? order by sort, offer_line_id", offerId));
		if (o.getCustomerId() != null)
			o.setCustomer(ErpObjectContainer.getInstance().getCustomerService().readCustomer(o.getCustomerId()));
		return o;
	}

	/**
	 * A new offer gets the next offer number (the highest so far plus one, from 1). The totals
	 * excluding and including VAT are the sums of the lines that have a price and an amount. The
	 * stored lines become exactly the offer's lines.
	 */
	public Integer saveOffer(Offer o) throws IOException, SQLException, JTBException {
		if (o.getOfferId() == null) {
			// For example, a highest number of 41 gives 42, and an empty table gives null from max
			// and so 1. An existing offer keeps its number.
			Integer last = connection.queryValue("select max(offer_number) from sales__offer", Integer.class);
			o.setOfferNumber(last == null ? 1 : last + 1);
		}

		double totalExcl = 0.0d;
		double totalIncl = 0.0d;
		for (OfferLine ol : o.getLines()) {
			// A line with no amount adds to neither total, and a line with only one of the two
			// prices adds only to that total; with no lines both totals are 0.0.
			if (ol.getAmount() == null)
				continue;
			if (ol.getPriceExclVat() != null)
				totalExcl += ol.getTotalExclVat();
			if (ol.getPriceInclVat() != null)
				totalIncl += ol.getTotalInclVat();
		}
		// Overwrites any totals the caller set, so the stored totals always come from the lines.
		o.setTotalCalculatedPrice(totalExcl);
		o.setTotalCalculatedPriceInclVat(totalIncl);

		Integer id = connection.save("sales__offer", "offer_id", o);
		// Uses the id that save returned, which is the new id for a new offer.
		connection.saveOTM("sales__offer_line", "offer_id", id, o.getLines());
		return id;
	}

	public void deleteOffer(Integer offerId) throws SQLException {
		// Lines go first, then the offer row.
		connection.query("delete from sales__offer_line where offer_id = ?", offerId);
		connection.query("delete from sales__offer where offer_id = ?", offerId);
	}
}
