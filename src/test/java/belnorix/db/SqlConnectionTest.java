package belnorix.db;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import belnorix.db.common.QueryBuilder;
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
