/*
 * Finds rental contracts for the planning with one SQL query built from one placeholder per
 * article and optional date bounds.
 */
package itx.erp.sales.service;

import itx.erp.base.service.ErpServiceBase;
import itx.erp.sales.model.RentalContract;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import belnorix.exception.JTBException;
import belnorix.util.DateUtil;

public class RentalService extends ErpServiceBase {

	/**
	 * The rentals of the given articles that overlap the period from start to the end day (both
	 * inclusive), with the customer's name. A missing start or end leaves that side open; a
	 * rental without end date runs on.
	 */
	public List<RentalContract> listOccupation(Date start, Date end, List<Integer> articleIds) throws SQLException, JTBException {
		// With no ids nothing can match, and no query with an empty in () list is run.
		if (articleIds == null || articleIds.isEmpty())
			return new ArrayList<>();

		// Parameters must follow placeholder order: the article ids, then end, then start, the
		// same order in which the clauses are appended.
		List<Object> params = new ArrayList<>(articleIds);
		StringBuilder sql = new StringBuilder("select sales__rental_contract.*, customer__customer.customer_name from sales__rental_contract "
				+ "left join customer__customer on customer__customer.customer_id = sales__rental_contract.customer_id "
				+ "where sales__rental_contract.article_id in (" + String.join(", ", Collections.nCopies(articleIds.size(), "?")) + ")");
		if (end != null) {
			// date() on both sides compares whole days, so a rental that starts late on the end
			// day still counts.
			sql.append(" and date(sales__rental_contract.start_date) <= date(?)");
			params.add(DateUtil.datetime2string(end));
		}
		if (start != null) {
			// Compared by full time: a rental that ends before the start moment is left out, and
			// one that ends at or after it stays.
			sql.append(" and (sales__rental_contract.end_date is null or sales__rental_contract.end_date >= ?)");
			params.add(DateUtil.datetime2string(start));
		}
		// Grouped per article, earliest rental first.
		sql.append(" order by sales__rental_contract.article_id, sales__rental_contract.start_date");
		return queryToList(RentalContract.class, sql.toString(), params.toArray());
	}
}
