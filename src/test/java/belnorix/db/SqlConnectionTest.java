package belnorix.db;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import belnorix.db.common.QueryBuilder;
import belnorix.db.common.QueryResult;
import belnorix.db.sqlite.SqlLiteConnection;
import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;

class SqlConnectionTest {

	public static class Row implements BaseStringMapObject {
		BaseStringMap bsm = new BaseStringMap();

		public Row() {
		}

		Row(String key, Object value) {
			bsm.setProperty(key, value);
		}

		public BaseStringMap getBaseStringMap() {
			return bsm;
		}

		public void setBaseStringMap(BaseStringMap bsm) {
			this.bsm = bsm;
		}
	}

	File file;
	SqlLiteConnection con;

	@BeforeEach
	void open() throws Exception {
		file = File.createTempFile("sqlconnection", ".db");
		con = new SqlLiteConnection();
		con.setPath(file.getPath());
		con.connect();
		con.query("create table parent (parent_id integer primary key autoincrement, name text, active integer, "
				+ "ref_id integer, created text, edited text)");
		con.query("create table child (child_id integer primary key autoincrement, parent_id integer, label text, sort integer)");
		con.query("create table link (parent_id integer, other_id integer)");
	}

	@AfterEach
	void close() {
		file.delete();
	}

	Integer parent(String name, boolean active) throws Exception {
		BaseStringMap bsm = new BaseStringMap();
		bsm.setProperty("name", name);
		bsm.setProperty("active", active);
		return con.save("parent", "parent_id", bsm);
	}

	@Test
	void saveInsertsThenUpdatesOnlyTableColumns() throws Exception {
		Row r = new Row("name", "first");
		r.bsm.setProperty("active", true);
		r.bsm.setProperty("customer_name", "not a column");
		r.bsm.setProperty("ref_id", "");
		Integer id = con.save("parent", "parent_id", r);

		assertNotNull(id);
		assertEquals(id, r.bsm.getPropertyInt("parent_id"));
		String created = r.bsm.getProperty("created");
		assertNotNull(created);
		BaseStringMap row = con.queryBsm("select * from parent where parent_id = ?", id);
		assertEquals("first", row.getProperty("name"));
		assertEquals("1", row.getProperty("active"));
		assertNull(row.getProperty("ref_id"));
		assertEquals(created, row.getProperty("created"));
		assertNotNull(row.getProperty("edited"));
		assertFalse(row.hasProperty("customer_name"));

		row.setProperty("name", "second");
		row.setProperty("created", null);
		row.setProperty("edited", null);
		assertEquals(id, con.save("parent", "parent_id", row));
		BaseStringMap again = con.queryBsm("select * from parent where parent_id = ?", id);
		assertEquals("second", again.getProperty("name"));
		assertEquals(created, again.getProperty("created"));
		assertNotNull(again.getProperty("edited"));
		assertEquals(1, con.queryInteger("select count(*) from parent"));

		// Date and Boolean parameters are bound in the stored forms
		assertEquals(1, con.queryValue("select count(*) from parent where active = ? and created <= ?",
				Integer.class, true, new Date()));
		assertNotNull(con.queryValue("select created from parent", Date.class));
		assertNull(con.queryBsm("select * from parent where parent_id = ?", id + 1));
		assertNull(con.queryInteger("select parent_id from parent where name = ?", "none"));
	}

	@Test
	void saveOtmReplacesChildrenOfOneParent() throws Exception {
		Integer p1 = parent("p1", true);
		Integer p2 = parent("p2", true);
		con.saveOTM("child", "parent_id", p2, Arrays.asList(new Row("label", "other")));
		con.saveOTM("child", "parent_id", p1, Arrays.asList(new Row("label", "a"), new Row("label", "b")));
		List<BaseStringMap> rows = con.queryList("select * from child where parent_id = ? order by sort", p1);
		assertEquals(2, rows.size());
		assertEquals("b", rows.get(1).getProperty("label"));
		assertEquals(1, rows.get(1).getPropertyInt("sort"));

		Row kept = new Row();
		kept.setBaseStringMap(rows.get(1));
		con.saveOTM("child", "parent_id", p1, Arrays.asList(new Row("label", "c"), kept));
		rows = con.queryList("select * from child where parent_id = ? order by sort", p1);
		assertEquals(2, rows.size());
		assertEquals("c", rows.get(0).getProperty("label"));
		assertEquals("b", rows.get(1).getProperty("label"));
		assertEquals(kept.bsm.getProperty("child_id"), rows.get(1).getProperty("child_id"));
		assertEquals(1, con.queryInteger("select count(*) from child where parent_id = ?", p2));

		con.saveOTM("child", "parent_id", p1, Arrays.asList());
		assertEquals(0, con.queryInteger("select count(*) from child where parent_id = ?", p1));
	}

	@Test
	void saveMtmMakesOneLinkPerItem() throws Exception {
		con.saveMTM("link", "parent_id", 1, "other_id", Arrays.asList(new Row("other_id", 5), new Row("other_id", 6)));
		con.saveMTM("link", "parent_id", 2, "other_id", Arrays.asList(new Row("other_id", 5)));
		con.saveMTM("link", "parent_id", 1, "other_id", Arrays.asList(new Row("other_id", 6), new Row("other_id", 7)));
		Map<String, BaseStringMap> links = con.queryMap("other_id", "select * from link where parent_id = ?", 1);
		assertEquals(2, links.size());
		assertTrue(links.containsKey("6") && links.containsKey("7"));
		assertEquals(1, con.queryInteger("select count(*) from link where parent_id = 2"));
	}

	@Test
	void queryResultKeepsOnePageAndCountsAll() throws Exception {
		for (int i = 1; i <= 5; i++) {
			parent("n" + i, true);
		}
		Map<String, Object> opts = new HashMap<>();
		opts.put("start", 1);
		opts.put("pageSize", 2);
		QueryResult<Row> qr = new QueryResult<>();
		qr.fill(Row.class, con.queryResultSet("select * from parent order by parent_id"), opts);
		assertEquals(5, qr.getRowCount());
		assertEquals(2, qr.getObjects().size());
		assertEquals("n2", qr.getObjects().get(0).bsm.getProperty("name"));
		assertEquals("n3", qr.getObjects().get(1).bsm.getProperty("name"));

		QueryResult<Row> all = new QueryResult<>();
		all.fill(Row.class, con.queryResultSet("select * from parent"));
		assertEquals(5, all.getObjects().size());
		assertEquals(5, all.getRowCount());
	}

	@Test
	void queryBuilderGroupsConditionsAndJoins() throws Exception {
		Integer a = parent("alpha", true);
		parent("beta", false);
		parent("gamma", true);
		con.query("update parent set ref_id = ? where name <> ?", a, "alpha");

		QueryBuilder b = new QueryBuilder(con);
		b.setTable("parent");
		b.addSelectField("parent", "name");
		b.addSelectField("ref", "name", "ref_name");
		b.addLeftJoin("parent", "parent.ref_id = ref.parent_id", "ref");
		b.addWhere("parent.name like ? or parent.name like ?", "%eta%", "%amm%");
		b.addWhere("parent.active = ?", true);
		b.setRawOrderBy("parent.name");
		assertEquals("parent.name", b.getRawOrderBy());
		ResultSet rs = b.queryResultSet();
		assertTrue(rs.next());
		assertEquals("gamma", rs.getString("name"));
		assertEquals("alpha", rs.getString("ref_name"));
		assertFalse(rs.next());
		rs.close();

		QueryBuilder j = new QueryBuilder(con);
		j.setTable("parent");
		j.addJoin("child", "child.parent_id = parent.parent_id", null);
		j.addSelectField("parent", "parent_id");
		con.saveOTM("child", "parent_id", a, Arrays.asList(new Row("label", "x"), new Row("label", "y")));
		j.setOffset(1);
		j.setLimit(1);
		assertEquals(2, j.queryCount());
		rs = j.queryResultSet();
		assertTrue(rs.next());
		assertFalse(rs.next());
		rs.close();
	}
}
