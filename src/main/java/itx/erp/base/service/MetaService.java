/*
 * Keeps one value per object name and key in base__object_meta. saveMeta looks up the existing
 * rows, saves into the first one, or without an id when none exists, and then deletes any further
 * rows with the same name and key. loadMeta returns the first matching row, or null when there is
 * none.
 */
package itx.erp.base.service;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import belnorix.model.BaseStringMap;
import belnorix.service.ServiceBase;

public class MetaService extends ServiceBase {
	/**
	 * @param name
	 * @param key
	 * @param data
	 * @throws SQLException 
	 * @throws IOException 
	 */
	public void saveMeta(String name, String key, String data) throws SQLException, IOException {
		List<BaseStringMap> l = connection.queryBsmList("select object_meta_id from base__object_meta where object_name = ? "
				+ " and object_key = ?", name, key);

		BaseStringMap bsm = new BaseStringMap();
		bsm.setProperty("object_name", name);
		bsm.setProperty("object_key", key);
		bsm.setProperty("object_value", data);
		
		// Copying the first match's id into the map points the save at that row; with no match no
		// id is set.
		if (l.size() > 0) {
			bsm.setProperty("object_meta_id", l.get(0).getProperty("object_meta_id"));		
		}

		connection.save("base__object_meta", "object_meta_id", bsm);

		// cleanup duplicates
		if (l.size() > 1) {
			// Starts at 1 to keep the row just saved, e.g. three matches leave only the first.
			for (int i = 1; i < l.size(); i++) {
				connection.query("delete from base__object_meta where object_meta_id = ?", l.get(i).getPropertyInt("object_meta_id"));
			}
		}		
	}
	
	/**
	 * @param name
	 * @param key
	 * @return
	 * @throws SQLException 
	 * @throws IOException 
	 */
	public BaseStringMap loadMeta(String name, String key) throws SQLException, IOException {
		List<BaseStringMap> l = connection.queryBsmList("select * from base__object_meta where object_name = ? "
				+ "and object_key = ?", name, key);
		// When several rows match, the first one returned is used, and the query gives no
		// ordering.
		if (l.size() > 0) {
			return l.get(0);
		}
		return null;
	}
}
