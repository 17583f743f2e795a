package belnorix.model;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

import belnorix.model.mapper.KeyValueListMapper;
import belnorix.model.validator.BaseValidator;
import belnorix.model.validator.ValidatorResult;

class ModelTest {

	public static class Item implements BaseStringMapObject {
		BaseStringMap bsm = new BaseStringMap();
		public BaseStringMap getBaseStringMap() { return bsm; }
		public void setBaseStringMap(BaseStringMap b) { bsm = b; }
		public String getGroupName() { return bsm.getProperty("group_name"); }
		public void setGroupName(String s) { bsm.setProperty("group_name", s); }
		public void setSort(Integer i) { bsm.setProperty("sort", i); }
		public void setActive(Boolean b) { bsm.setProperty("active", b); }
		public void setPrice(double d) { bsm.setProperty("price", d); }
		public void setStart(Date d) { bsm.setProperty("start", d); }
		public void setNote(String s) { bsm.setProperty("note", s); }
	}

	@Test
	void storedFormsAndJson() throws Exception {
		BaseStringMap m = new BaseStringMap();
		m.setProperty("d", new Date(0));
		m.setProperty("b", true);
		m.setProperty("n", 1.0E7);
		m.setProperty("x", null);
		assertTrue(m.getProperty("d").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertEquals(new Date(0), m.getPropertyDateTime("d"));
		assertEquals("1", m.getProperty("b"));
		assertEquals("10000000.0", m.getProperty("n"));
		assertEquals(10000000, m.getPropertyInt("n"));
		assertTrue(m.hasProperty("x"));
		assertNull(m.getProperty("x"));
		m.setProperty("d", "31-12-2024");
		assertNotNull(m.getPropertyDate("d"));
		m.setProperty("d", "2024-12-31");
		assertNotNull(m.getPropertyDate("d"));
		m.setProperty("d", "no date");
		assertNull(m.getPropertyDate("d"));

		Item it = new Item();
		it.setGroupName("g");
		ObjectMapper om = new ObjectMapper();
		assertEquals(om.readTree("{\"baseStringMap\":{\"group_name\":\"g\"},\"groupName\":\"g\"}"),
				om.valueToTree(it));
	}

	@Test
	void keyValueList() throws Exception {
		KeyValueList k = KeyValueList.fromJson("{\"a\":\"x\",\"n\":\"12\",\"d\":2.5,\"z\":null,"
				+ "\"o\":{\"b\":1},\"l\":[{\"c\":\"y\"}],\"ids\":[1,\"2\",\"q\"]}");
		assertEquals("x", k.getValue("a"));
		assertEquals(12, k.getValueInt("n"));
		assertEquals(2.5, k.getValueDouble("d"));
		assertNull(k.getValue("z"));
		assertNull(k.getValue("missing"));
		assertEquals("1", k.getObject("o").getValue("b"));
		assertEquals("y", k.getList("l").get(0).getValue("c"));
		assertTrue(k.getList("missing").isEmpty());
		assertEquals(List.of(1, 2), k.getArrayListInt("ids"));
		assertEquals(List.of("x"), k.getArrayList("a"));
		assertTrue(k.getKeyValueMap().keySet().containsAll(List.of("a", "z", "ids")));
		assertTrue(KeyValueList.fromJson("").getKeyValueMap().isEmpty());
	}

	@Test
	void validatorAndMapper() throws Exception {
		BaseValidator<Item> v = new BaseValidator<>();
		v.addValidator("group_name", (i) -> i.getGroupName() == null ? new ValidatorResult(false, "verplicht") : null);
		v.addValidator("sort", null);
		v.addValidator("active", null);
		v.addValidator("price", null);
		v.addValidator("start", null);
		v.addValidator("note", null);

		Item it = new Item();
		it.setNote("kept");
		new KeyValueListMapper(KeyValueList.fromJson("{\"sort\":\"3\",\"active\":true,\"price\":\"1,5\","
				+ "\"start\":\"2024-05-01\",\"other\":\"x\"}"), v, it).map();
		Map<String, String> m = it.getBaseStringMap().getMap();
		assertEquals("3", m.get("sort"));
		assertEquals("1", m.get("active"));
		assertEquals("1.5", m.get("price"));
		assertEquals("2024-05-01 00:00:00", m.get("start"));
		assertEquals("kept", m.get("note"));
		assertFalse(m.containsKey("other"));
		assertFalse(v.validate(it));
		assertEquals(Map.of("group_name", "verplicht"), v.getErrors());

		new KeyValueListMapper(KeyValueList.fromJson("{\"group_name\":\"Sales\"}"), v, it).map();
		assertEquals("Sales", it.getGroupName());
		assertTrue(v.validate(it));
		assertTrue(v.getErrors().isEmpty());
	}
}
