/*
 * Stores application settings in a SQLite database as a flat key/value table plus named groups,
 * each holding its own key/value rows. A subclass supplies the app name and version. The database
 * is attached either by open(), which connects to databaseFile, or by setConnection(); both then
 * create any missing tables. Typed getters and setters convert values to and from the text kept in
 * the setting table, while the group methods read, upsert and delete rows in group_setting and
 * group_setting_value by group id. The property and group methods all go through the shared
 * connection field, so one of the two attach calls must run first.
 */
package belnorix.app;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import belnorix.db.sqlite.SqlLiteConnection;
import belnorix.model.BaseStringMap;
import belnorix.model.appconfig.GroupSetting;
import belnorix.util.BooleanUtil;
import belnorix.util.NumberUtil;

public abstract  class DbAppConfig {

	/**
	 * Path handed to SqlLiteConnection.setPath by open(); set it with setDatabaseFile before
	 * calling open().
	 */
	protected String databaseFile;
	
	public abstract Integer getAppVersion();

	/**
	 * Get resource as Input
	 */
	public static InputStream getResourceAsInput(String path)
	{


		// A path that starts with "/" is looked up from the classpath root; any other path is
		// looked up relative to this class's package.
		InputStream is = DbAppConfig.class.getResourceAsStream(path);

		// if not running a jar, look for it at src location...
		if(is == null)
		{
			// Fallback prefixes the path with src, so "img/a.png" is retried as "/src/img/a.png";
			// if that also fails, null is returned to the caller.
			if(path.startsWith("/"))
			{
				is = DbAppConfig.class.getResourceAsStream("/src" + path);

			}
			else
			{
				is = DbAppConfig.class.getResourceAsStream("/src/" + path);
			}
		}

		return is;
	}

	public abstract String getAppName();
	
	public String getLicenseCode() throws SQLException {
		return this.getProperty("appLicenseCode");
	}
	
	public void setLicenseCode(String code) throws SQLException, IOException
	{
		// A null code is stored as an empty string, and surrounding whitespace is trimmed before
		// saving.
		this.setProperty("appLicenseCode", code != null ? code.trim() : "");
	}

	protected SqlLiteConnection connection = null;

	/**
	 * initTables runs straight away on the given connection, so that connection must already be
	 * connected.
	 */
	public void setConnection(SqlLiteConnection con) throws Exception
	{
		this.connection = con;
		this.initTables();
	}
	public SqlLiteConnection getConnection()
	{

		return this.connection;
	}

	
	public void open() throws Exception {
		// Order matters: the path must be set before connect, and the tables can only be checked
		// after the connection is open.
		this.connection = new SqlLiteConnection();
		this.connection.setPath(this.databaseFile);
		this.connection.connect();
		this.initTables();

	}

	public String getDatabaseFile() {
		return databaseFile;
	}

	public void setDatabaseFile(String databaseFile) {
		this.databaseFile = databaseFile;
	}

	/**
	 * Reads sqlite_master keyed by tbl_name and creates each of the three tables only when it is
	 * absent, so repeated calls leave existing tables and their data untouched.
	 */
	protected void initTables() throws Exception
	{

		// Get list from sqlite_master
		Map<String, BaseStringMap> records= this.connection.queryMap("tbl_name", "select * from sqlite_master");

		if(!records.containsKey("setting"))
		{

			String sqlSettings = 
					"create table setting (\n"
					+ "\tid integer primary key autoincrement,\n" 
					+ "\tkey text,\n"
					+ "\tvalue text,\n"
					+ "\tconstraint uc_key unique (key)\n"
					+ ")\n";

			this.connection.query(sqlSettings);
		}


		
		if(!records.containsKey("group_setting"))
		{
			String sqlSettings = 
					"create table group_setting (\n"
					+ "\tid integer primary key autoincrement,\n" 
					+ "\tcode text,\n"
					+ "\tdescription text,\n"
					+ "\tsort integer\n"
					+ ")\n";

			this.connection.query(sqlSettings);
		}


		
		if(!records.containsKey("group_setting_value"))
		{
			String sqlSettings = 
					"create table group_setting_value (\n"
					+ "\tid integer primary key autoincrement,\n" 
					+ "\tgroup_setting_id integer,\n"
					+ "\tkey text,\n"
					+ "\tvalue text,\n"
					+ "\tconstraint uc_key unique (group_setting_id, key)\n"
					+ ")\n";

			this.connection.query(sqlSettings);
		}




	}

	/**
	 * Set the preference value locally
	 */
	public void setProperty(String key, String value) throws SQLException, IOException {
		// Upsert: the id lookup decides between insert and update, and the unique constraint on
		// key keeps at most one row per key.
		BaseStringMap record = new BaseStringMap();
		record.setProperty("key", key);
		record.setProperty("value", value);

		Integer id = this.connection.queryInteger("select id from setting where key = ?", key);
		if(id == null) {
			this.connection.insertRecord("setting", record);			
		}
		else {
			this.connection.updateRecord("setting", "id=" + id, record);
		}

	}

	/**
	 * A null Double is ignored, so any value already stored under the key stays as it was; the
	 * Integer overload behaves the same.
	 */
	public void setProperty(String key, Double value) throws SQLException, IOException {
		if(value != null) {
			this.setProperty(key, Double.toString(value));
		}		
	}
	public Double getPropertyDouble(String key) throws SQLException, IOException {
		String value = this.getProperty(key);
		return NumberUtil.tryParseDouble(value);
	}
	
	public Long getPropertyLong(String key) throws SQLException, IOException {
		String value = this.getProperty(key);
		return NumberUtil.tryParseLong(value);
	}
	
	public void setProperty(String key, Integer value) throws SQLException, IOException {
		if(value != null) {
			this.setProperty(key, Integer.toString(value));
		}		
	}

	public Integer getPropertyInt(String key) throws SQLException, IOException {
		String value = this.getProperty(key);
		return NumberUtil.tryParseInt(value);
	}	

	public String getProperty(String key) throws SQLException
	{
		// getAppUid and getAppInitTime treat a null result here as meaning that nothing is stored
		// yet.
		Object value = this.connection.queryValue("select value from setting where key = ?", String.class, key);
		return (String)value;
	}

	/**
	 * Set property as a boolean
	 */
	public void setProperty(String key, Boolean b) throws SQLException, IOException
	{
		// Unlike the numeric overloads, a null Boolean is written as "0" instead of being skipped.
		if(b == null) b = false;
		this.setProperty(key, b ? "1" : "0");
	}

	/**
	 * Get property as a boolean
	 */
	public Boolean getPropertyBoolean(String key, Boolean defaultVal) throws SQLException
	{
		String value= this.connection.queryValue("select value from setting where key = ?", String.class, key);

		// The default is returned both when no row exists and when the stored text is recognised
		// by neither BooleanUtil.isTrue nor BooleanUtil.isFalse.
		if(value == null)
		{
			return defaultVal;
		}

		if(BooleanUtil.isTrue(value)) return true;
		if(BooleanUtil.isFalse(value)) return false;

		return defaultVal;
	}
	public String getAppUid() throws SQLException, IOException
	{
		// The UUID is generated on the first call and persisted, so every later call returns the
		// same value.
		String appuid = this.getProperty("appuid");
		if(appuid == null)
		{
			appuid = UUID.randomUUID().toString();
			this.setProperty("appuid", appuid);
		}
		return appuid;
	}
	
	
	public Long getAppInitTime() throws SQLException, IOException
	{
		// The first call stores the current epoch milliseconds; every call then reads the stored
		// text back and parses it, so the time never changes after that.
		if(this.getProperty("appInitTime") == null)
		{
			this.setProperty("appInitTime", Long.toString( System.currentTimeMillis() ) );
		}
		return NumberUtil.tryParseLong(this.getProperty("appInitTime"));
	}
	
	public List<GroupSetting> getGroups(String groupCode) throws SQLException
	{
		List<GroupSetting> groups = new ArrayList<>();
		
		// Groups are ordered by sort and then by id; each group then runs its own query to load
		// its value rows.
		List<BaseStringMap> rows = this.connection.queryList("select * from group_setting where code = ? order by sort, id", groupCode);
		
		for(BaseStringMap groupRow : rows)
		{
			GroupSetting group = new GroupSetting();
			group.setId(groupRow.getPropertyInt("id"));
			group.setCode(groupRow.getProperty("code"));
			group.setDescription(groupRow.getProperty("description"));
			group.setSort(groupRow.getPropertyInt("sort"));
			
			List<BaseStringMap> values = this.connection.queryList("select * from group_setting_value where group_setting_id = ?", group.getId());
			
			group.setValues(values);
			
			groups.add(group);
		}
		
		return groups;
	}
	
	public Integer addGroup(String groupCode) throws SQLException {
		return this.addGroup(groupCode, null, null);
	}
	
	public Integer addGroup(String groupCode, String description, Integer sort) throws SQLException {
		return this.connection.insertQuery("insert into group_setting (code, description, sort) values (?, ?, ?)", groupCode, description, sort);
	}
	/**
	 * Inserts the group when it has no id and writes the new id back into g, so the value rows
	 * below get a real group_setting_id; otherwise the existing row is updated by id.
	 */
	public void saveGroup(GroupSetting g, List<BaseStringMap> values ) throws IOException, SQLException {
		BaseStringMap m = new BaseStringMap();
		if(g.getId() != null) m.setProperty("id", g.getId());
		m.setProperty("code", g.getCode());
		m.setProperty("description", g.getDescription());
		m.setProperty("sort", g.getSort());
		
		if(g.getId() == null) {
			Integer id = this.connection.insertRecord("group_setting", m);
			g.setId(id);			
		}
		else {
			this.connection.updateRecord("group_setting", "id=" + g.getId(), m);
		}
		
		// Each value row is upserted by group id and key, and stored rows missing from the list
		// are left in place; a null list saves only the group row.
		if(values != null) {
			
			for(int i = 0; i < values.size();i++) {
				BaseStringMap bsm = values.get(i);
				
				// Make sure to set the group id
				bsm.setProperty("group_setting_id", g.getId());
				
				String key = bsm.getProperty("key");
				
				Integer gsId = this.connection.queryValue("select id from group_setting_value where group_setting_id = ? and key = ?", Integer.class, g.getId(), key);
				
				if(gsId == null) {
					this.connection.insertRecord("group_setting_value", bsm);
					
				}
				else {
					this.connection.updateRecord("group_setting_value", "id=" + gsId, bsm);
				}
			}
			
		}
		
	}
	
	public void saveGroup(GroupSetting g) throws IOException, SQLException {
		// The group's own values are copied into a list and passed to the two-argument saveGroup.
		List list = new ArrayList(g.getValues().values());	
		this.saveGroup(g, list);
		System.out.println("saveGroup");
	}
	
	public void setGroupProperty(Integer groupId, String key, Integer val) throws SQLException{
		// A null Integer is stored as an empty string, whereas setProperty(String, Integer) skips
		// a null value entirely.
		String v = val != null ? val.toString() : "";
		this.setGroupProperty(groupId, key, v);
	}	
	
	public void setGroupProperty(Integer groupId, String key, String val) throws SQLException
	{
		// Same upsert pattern as setProperty, keyed on the pair of group id and key; the update
		// rewrites group id and key with identical values.
		Integer id = this.connection.queryInteger("select id from group_setting_value where group_setting_id = ? and key = ?", groupId, key);
		if(id == null) {
			this.connection.insertQuery("insert into group_setting_value (group_setting_id, key, value) values (?, ?, ?)", groupId, key, val);
		}
		else
		{
			this.connection.query("update group_setting_value set group_setting_id=?, key=?, value=? where id = ?", groupId, key, val, id);
		}
	}
	public void deleteGroup(GroupSetting sg) throws SQLException {
		// Value rows are deleted before the group row, so no rows are left pointing at the removed
		// id.
		this.connection.query("delete from group_setting_value where group_setting_id = ?", sg.getId());
		this.connection.query("delete from group_setting where id = ?", sg.getId());
	}	
	public void deleteGroup(Integer settingGroupId) throws SQLException {
		this.connection.query("delete from group_setting_value where group_setting_id = ?", settingGroupId);
		this.connection.query("delete from group_setting where id = ?", settingGroupId);
	}
	/**
	 * Clears a group's values but keeps its group_setting row, so the group can be refilled under
	 * the same id.
	 */
	public void deleteGroupValues(Integer settingGroupId) throws SQLException {
		this.connection.query("delete from group_setting_value where group_setting_id = ?", settingGroupId);
	}
	
	public List<BaseStringMap> getGroupValues(Integer settingGroupId) throws SQLException{
		return this.connection.queryBsmList("select * from group_setting_value where group_setting_id = ?", settingGroupId);
	}
	public static void main(String[] args) {
	}


}
