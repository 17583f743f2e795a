/*
 * Records an audit entry: a set of columns kept in a BaseStringMap plus a list of ActivityValue
 * items, each naming a field with its old and/or new value. logNew, logDelete and logChange
 * flatten objects to maps through ObjectToMapUtil for the given field names, order the keys with
 * sortKeys and append one value per non-empty or changed field, while addValue appends one value
 * directly. Values accumulate across calls on the same instance, and nothing here removes them.
 */
package itx.erp.base.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;
import belnorix.util.ArrayUtil;
import belnorix.util.ObjectToMapUtil;

public class Activity implements BaseStringMapObject {

	protected BaseStringMap bsm;
	/**
	 * Filled in place by addValue and the log methods; setValues swaps in the list that later
	 * calls append to.
	 */
	protected List<ActivityValue> values = new ArrayList<ActivityValue>();
	
	public Activity() {
		bsm = new BaseStringMap();
	}
	
	@Override
	public BaseStringMap getBaseStringMap() {
		return bsm;
	}

	@Override
	public void setBaseStringMap(BaseStringMap bsm) {
		this.bsm = bsm;
	}
	
	public Integer getActivityId() {
		return bsm.getPropertyInt("activity_id");
	}
	public void setActivityId(Integer i) {
		bsm.setProperty("activity_id", i);
	}

	public Integer getUserId() {
		return bsm.getPropertyInt("user_id");
	}
	public void setUserId(Integer i) {
		bsm.setProperty("user_id", i);
	}
	public String getUsername() {
		return bsm.getProperty("username");
	}
	public void setUsername(String n) {
		bsm.setProperty("username", n);
	}
	public Integer getCustomerId() {
		return bsm.getPropertyInt("customer_id");
	}
	public void setCustomerId(Integer i) {
		bsm.setProperty("customer_id", i);
	}
	public String getRefObject() {
		return bsm.getProperty("ref_object");
	}
	public void setRefObject(String n) {
		bsm.setProperty("ref_object", n);
	}
	public Integer getRefId() {
		return bsm.getPropertyInt("ref_id");
	}
	public void setRefId(Integer i) {
		bsm.setProperty("ref_id", i);
	}
	public String getCode() {
		return bsm.getProperty("code");
	}
	public void setCode(String n) {
		bsm.setProperty("code", n);
	}
	public String getShortDescription() {
		return bsm.getProperty("short_description");
	}
	public void setShortDescription(String n) {
		bsm.setProperty("short_description", n);
	}
	public String getLongDescription() {
		return bsm.getProperty("long_description");
	}
	public void setLongDescription(String n) {
		bsm.setProperty("long_description", n);
	}
	public Date getCreated() {
		return bsm.getPropertyDateTime("created");
	}
	public void setCreated(Date n) {
		bsm.setProperty("created", n);
	}

	
	public List<ActivityValue> getValues() {
		return values;
	}
	public void setValues(List<ActivityValue> values) {
		this.values = values;
	}
	
	/**
	 * Counts every recorded value whatever its content, unlike getChangeCount, which counts only
	 * those whose isChanged is true.
	 */
	public Integer changeCount() {
		return values.size();
	}

	public void addValue(String refField, String oldValue, Integer newValue) {
		// A null Integer stays null rather than becoming the text "null".
		String nv = newValue == null ? null : newValue.toString();
		addValue(refField, oldValue, nv);
	}
	public void addValue(String refField, String oldValue, String newValue) {
		ActivityValue av = new ActivityValue();
		av.setRefField(refField);
		av.setOldValue(oldValue);
		av.setNewValue(newValue);
		
		values.add(av);
	}
	
	/**
	 * Keeps only fields whose trimmed text is non-empty, storing the trimmed text as the new value
	 * with no old value; logDelete mirrors this with old values only.
	 */
	public void logNew(Object obj, String... fields) {
		Map<String,Object> map = ObjectToMapUtil.convert2map(obj, fields);
		List<String> allKeys = new ArrayList<String>();
		for(String k : map.keySet()) {
			allKeys.add(k);
		}
		
		sortKeys(allKeys, fields);
		
		for(String k : allKeys) {
			ActivityValue av = new ActivityValue();
			av.setRefField(k);
			
			Object nv = map.get(k);
			if(nv == null)
				continue; // skip nulls in new
			
			String strnv = nv.toString().trim(); 
			if(strnv.length() == 0)
				continue;	// skip empty in new
			
			av.setNewValue(strnv);
			
			values.add(av);
		}
	}
	public void logDelete(Object obj, String... fields) {
		Map<String,Object> map = ObjectToMapUtil.convert2map(obj, fields);
		List<String> allKeys = new ArrayList<String>();
		for(String k : map.keySet()) {
			allKeys.add(k);
		}
		
		sortKeys(allKeys, fields);
		
		for(String k : allKeys) {
			ActivityValue av = new ActivityValue();
			av.setRefField(k);
			
			Object ov = map.get(k);
			if(ov == null)
				continue; // skip nulls in old
			
			String strov = ov.toString().trim(); 
			if(strov.length() == 0)
				continue;	// skip empty in old
			
			av.setOldValue(strov);
			
			values.add(av);
		}
	}
	/**
	 * Orders keys by the position ArrayUtil.positionString reports for them in fields after any
	 * ".digits." index is collapsed to ".", so "lines.3.qty" is looked up as "lines.qty". Two
	 * dotted keys with the same first part are ordered by their first index before field position:
	 * "lines.2.qty" comes before "lines.10.amount" because 2 < 10, even if amount comes first in
	 * fields.
	 */
	protected void sortKeys(List<String> allKeys, String[] fields) {

		final Pattern p = Pattern.compile("\\.\\d+\\.");
		
		allKeys.sort(new Comparator<String>() {

			@Override
			public int compare(String key0, String key1) {
				String v0 = key0.replaceAll("\\.\\d+\\.", ".");
				String v1 = key1.replaceAll("\\.\\d+\\.", ".");
				
				int p1 = ArrayUtil.positionString(v0, fields);
				int p2 = ArrayUtil.positionString(v1, fields);
				
				// another check: if key0/1 contains a . then compare part before
				//   if v0.(first part) = v1.(first part) then compare by field-number
				if(v0.indexOf('.') != -1 && v1.indexOf('.') != -1) {
					String part0 = v0.substring(0, v0.indexOf('.'));
					String part1 = v1.substring(0, v1.indexOf('.'));
					
					// Keys under different first parts keep field order, so list entries are
					// grouped by their field rather than by their index.
					if(!part0.equals(part1) ) {
						return p1 - p2;
					}
					
					// same first part so now compare by field-number
					String arpos1 = null;
					String arpos2 = null;
					Matcher matcher = p.matcher(key0);
					if(matcher.find()) {
						arpos1 = matcher.group();
					}
					matcher = p.matcher(key1);
					if(matcher.find()) {
						arpos2 = matcher.group();
					}
					
					if(arpos1 != null && arpos2 != null) {
						// The dots are stripped from the match, e.g. ".10." gives 10, so indexes
						// compare as numbers rather than as text.
						int p3 = Integer.compare(Integer.parseInt(arpos1.replace(".", "")), Integer.parseInt(arpos2.replace(".", "")));
						if(p3 != 0) {
							return p3;
						}
					}

					// The same index on both keys, or a key without one, leaves the order to field
					// position.
					return p1 - p2;
				}
				return p1 - p2;
			}
			
		});
	}
	
	/**
	 * Keys come from both maps, old first, so fields present in only one object still get
	 * compared. Values are compared as trimmed text with null read as empty, so null against "" or
	 * " a" against "a" is not a change; the stored old and new values are the untrimmed objects.
	 * Returns the count added by this call only, not the running total.
	 */
	public Integer logChange(Object objOld, Object objNew, String... fields) {
		int changeCount = 0;
		
		Map<String,Object> mapOld = ObjectToMapUtil.convert2map(objOld, fields);
		Map<String,Object> mapNew = ObjectToMapUtil.convert2map(objNew, fields);
		
		List<String> allKeys = new ArrayList<String>();
		// first load all from OLD
		for(String k : mapOld.keySet()) {
			allKeys.add(k);
		}
		// then add from NEW if not exist
		for(String k : mapNew.keySet()) {
			if(!allKeys.contains(k))
				allKeys.add(k);
		}
		
		// sort by fields-order
		sortKeys(allKeys, fields);
		
		for(String k : allKeys) {
			ActivityValue av = new ActivityValue();
			av.setRefField(k);
			
			Object o1 = mapOld.get(k);
			Object o2 = mapNew.get(k);
			
			String s1 = o1 == null ? "" : o1.toString().trim();
			String s2 = o2 == null ? "" : o2.toString().trim();
			
			// only save if changed
			if(s1.equals(s2))
				continue;
			
			av.setOldValue(o1);
			av.setNewValue(o2);
			
			values.add(av);
			changeCount++;
		}
		return changeCount;
	}
	public Integer getChangeCount() {
		int c = 0;
		for(ActivityValue av : getValues()) {
			if(av.isChanged()) 
				c++;
		}
		return c;
	}
}
