package itx.erp.base.util;

import itx.erp.ErpObjectContainer;
import itx.erp.base.model.Activity;
import itx.erp.base.service.ActivityService;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import belnorix.exception.ContainerException;

/**
 * Writes an activity for an object given in its old and new state, over the chosen field paths.
 */
public class ActivityLogger {

	protected Object oldObject;
	protected Object newObject;
	protected String shortDescription;
	protected List<String> fields = new ArrayList<String>();

	public ActivityLogger(Object oldObject, Object newObject) {
		this.oldObject = oldObject;
		this.newObject = newObject;
	}

	public void setShortDescription(String shortDescription) {
		this.shortDescription = shortDescription;
	}

	public void addFields(String... fields) {
		for (String f : fields) {
			if (!this.fields.contains(f)) {
				this.fields.add(f);
			}
		}
	}

	/**
	 * Saves an activity holding the new object's non-empty field values.
	 */
	public void logNew() throws ContainerException, IOException, SQLException {
		Activity a = new Activity();
		a.setShortDescription(shortDescription);
		a.setRefObject(newObject.getClass().getName());
		a.logNew(newObject, fields.toArray(new String[0]));

		ActivityService activityService = (ActivityService) ErpObjectContainer.getInstance().getBean("activityService");
		activityService.saveActivity(a);
	}
}
