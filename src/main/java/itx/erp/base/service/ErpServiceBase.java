/*
 * Adds activity logging to ServiceBase: the activity row is saved first, then each changed value
 * is stamped with the activity's id and saved to base__activity_value.
 */
package itx.erp.base.service;

import itx.erp.base.model.Activity;
import itx.erp.base.model.ActivityValue;

import java.io.IOException;
import java.sql.SQLException;

import belnorix.service.ServiceBase;

/**
 * ERP service base class.
 */
public class ErpServiceBase extends ServiceBase {
	/**
	 * @param a
	 * @throws IOException 
	 * @throws SQLException 
	 */
	public void saveActivity(Activity a) throws IOException, SQLException {
		connection.save("base__activity", "activity_id", a.getBaseStringMap());
		if (a.getValues() != null) {
			for (ActivityValue av : a.getValues()) {
				// Values whose isChanged is false are skipped, so an activity can be stored with
				// no value rows.
				if (!av.isChanged()) {
					continue;
				}
				av.setActivityId(a.getActivityId());
				connection.save("base__activity_value", "activity_value_id", av);
			}
		}
	}
}
