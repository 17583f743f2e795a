/*
 * Reads, searches, saves and deletes articles with their group links and slot plan prices. Saving
 * first fills whichever price was not entered from the VAT rate, then stores the article row and,
 * with the id it gets back, the link and price rows. Reading puts the stored main group and both
 * lists back on the article. Deleting removes the child rows before the article row.
 */
package itx.erp.sales.service;

import itx.erp.ErpObjectContainer;
import itx.erp.base.service.ErpServiceBase;
import itx.erp.sales.model.Article;
import itx.erp.sales.model.ArticleGroup;
import itx.erp.sales.model.ArticleSlotplanPrice;
import itx.erp.sales.model.Vat;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import belnorix.db.common.QueryBuilder;
import belnorix.db.common.QueryResult;
import belnorix.exception.JTBException;
import belnorix.model.BaseStringMap;
import belnorix.util.MapUtil;

public class ArticleService extends ErpServiceBase {

	/**
	 * Columns of a search result; main_article_group_id is not among them, so articles from
	 * searchArticle carry no main group.
	 */
	final String[] articleFields = new String[] { "article_id", "article_code", "short_description", "long_description", "note", "rentable",
			"overbookable", "max_bookable", "price_excl_vat", "price_incl_vat", "vat_id", "pricing_method", "slotplan_id", "active", "edited", "created" };

	/**
	 * Options: "q" matches code and descriptions anywhere, "rentable" (Boolean true) keeps only
	 * rentable articles, "start" and "pageSize" (Integer) select one page.
	 */
	public QueryResult<Article> searchArticle(Map<String, Object> opts) throws SQLException, JTBException {
		QueryBuilder b = new QueryBuilder(connection);
		b.setTable("sales__article");
		for (String f : articleFields) {
			b.addSelectField("sales__article", f);
		}

		if (MapUtil.hasProperty(opts, "q")) {
			// For example " tent " becomes "%tent%", which matches any code or description that
			// contains "tent".
			String q = "%" + opts.get("q").toString().trim() + "%";
			b.addWhere("article_code like ? or short_description like ? or long_description like ?", q, q, q);
		}
		if (Boolean.TRUE.equals(opts.get("rentable"))) {
			// Only Boolean.TRUE filters; false, null or the string "true" leave every article in.
			b.addWhere("rentable = ?", 1);
		}
		// The id after the name keeps articles with equal descriptions in a fixed order, so pages
		// do not shift.
		b.setRawOrderBy("lower(short_description), article_id");

		ResultSet rs = b.queryResultSet();
		QueryResult<Article> qr = new QueryResult<>();
		// Cast to Integer, so a value of any other type here throws ClassCastException.
		if (opts.get("start") != null)
			qr.setStart((Integer) opts.get("start"));
		if (opts.get("pageSize") != null)
			qr.setPageSize((Integer) opts.get("pageSize"));
		qr.fill(Article.class, rs);
		return qr;
	}

	/**
	 * Null when there is no such article; otherwise with its group ids and slot plan prices.
	 */
	public Article readArticle(Integer articleId) throws SQLException, JTBException {
		Article a = queryToObject(Article.class, "select * from sales__article where article_id = ?", articleId);
		if (a == null)
			return null;

		// Group ids are added in link order to the article's own list.
		List<BaseStringMap> links = connection.queryBsmList(
				"select article_group_id from sales__article_article_group where article_id = ? order by article_article_group_id", articleId);
		for (BaseStringMap l : links) {
			a.getArticleGroupIds().add(l.getPropertyInt("article_group_id"));
		}
		// Moves the main group from the row's map into the Article property, the reverse of the
		// copy in saveArticle.
		a.setMainArticleGroupId(a.getBaseStringMap().getPropertyInt("main_article_group_id"));

		a.setSlotplanPrices(queryToList(ArticleSlotplanPrice.class, "select * from sales__article_slotplan_price where article_id = ? order by sort", articleId));
		return a;
	}

	/**
	 * Only the price of the input setting is entered; the other one follows from the article's VAT
	 * rate (none: 0%), for the article and for each slot plan price. The group links and slot plan
	 * prices are replaced by the article's lists.
	 */
	public Integer saveArticle(Article a) throws IOException, SQLException, JTBException {
		Vat vat = null;
		if (a.getVatId() != null)
			vat = queryToObject(Vat.class, "select * from sales__vat where vat_id = ?", a.getVatId());
		// An unknown vat_id also finds no row, and then a new Vat with no percentage converts at
		// 0%, so both prices come out equal.
		if (vat == null)
			vat = new Vat();

		boolean inclVat = ErpObjectContainer.getInstance().getSalesSettings().inputPriceInclVat();
		if (inclVat) {
			// For example, with prices entered including VAT, 121.0 at 21% stores 100.0 excluding
			// VAT; the entered price is kept as it is.
			a.setPriceExclVat(vat.subtractVat(a.getPriceInclVat()));
		} else {
			a.setPriceInclVat(vat.addVat(a.getPriceExclVat()));
		}
		// Slot plan prices use the same setting and the same article rate.
		for (ArticleSlotplanPrice asp : a.getSlotplanPrices()) {
			if (inclVat) {
				asp.setPriceExclVat(vat.subtractVat(asp.getPriceInclVat()));
			} else {
				asp.setPriceInclVat(vat.addVat(asp.getPriceExclVat()));
			}
		}

		// Written into the map before save so it is stored with the article row.
		a.getBaseStringMap().setProperty("main_article_group_id", a.getMainArticleGroupId());
		Integer id = connection.save("sales__article", "article_id", a);

		// Both calls use the id that save returned, so they must follow it, and an article that
		// had no id yet still gets its links and prices.
		connection.saveMTM("sales__article_article_group", "article_id", id, "article_group_id", a.getArticleGroupIds());
		connection.saveOTM("sales__article_slotplan_price", "article_id", id, a.getSlotplanPrices());
		return id;
	}

	public void deleteArticle(Integer articleId) throws SQLException {
		// Child rows go first, so none is left pointing at an article that is already gone.
		connection.query("delete from sales__article_slotplan_price where article_id = ?", articleId);
		connection.query("delete from sales__article_article_group where article_id = ?", articleId);
		connection.query("delete from sales__article where article_id = ?", articleId);
	}

	public List<Vat> readVats() throws SQLException, JTBException {
		// Lowest rate first; the id breaks ties.
		return queryToList(Vat.class, "select * from sales__vat order by percentage, vat_id");
	}

	public List<ArticleGroup> readArticleGroups() throws SQLException, JTBException {
		return queryToList(ArticleGroup.class, "select * from sales__article_group order by lower(group_name), article_group_id");
	}
}
