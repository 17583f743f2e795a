/*
 * Holds one web session row in a BaseStringMap, with id, session code, owning user, expiry and
 * timestamp each read and written through that shared map. The cookie value joins id and code, so
 * both should be set before it is asked for.
 */
package itx.erp.base.model;

import java.util.ArrayList;
import java.util.List;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;

public class WebSession implements BaseStringMapObject {
	protected BaseStringMap bsm; 
	/**
	 * Kept beside the map rather than in it, so replacing the map through setBaseStringMap leaves
	 * this list untouched.
	 */
	protected List<UserGroup> groups = new ArrayList<>();
	
	public WebSession() {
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
	
	public Integer getWebSessionId() {
		return bsm.getPropertyInt("web_session_id");
	}
	
	public void setWebSessionId(Integer id) {
		bsm.setProperty("web_session_id", id);
	}
	
	public String getSessionCode() {
		return bsm.getProperty("session_code");
	}
	
	public void setSessionCode(String sessionCode) {
		bsm.setProperty("session_code", sessionCode);
	}	
	
	public Integer getUserId() {
		return bsm.getPropertyInt("user_id");
	}
	
	public void setUserId(Integer id) {
		bsm.setProperty("user_id", id);
	}
	
	public Integer getExpiry() {
		return bsm.getPropertyInt("expiry");
	}
	
	public void setExpiry(Integer expiry) {
		bsm.setProperty("expiry", expiry);
	}	
	
	public Integer getTimestamp() {
		return bsm.getPropertyInt("timestamp");
	}
	
	public void setTimestamp(Integer timestamp) {
		bsm.setProperty("timestamp", timestamp);
	}
	
	
	/**
	 * Joins id and code with a dot, e.g. id 12 and code "abc" give "12.abc"; an unset part appears
	 * as the text "null" because plain string concatenation is used.
	 */
	public String getCookieValue() {
		return getWebSessionId() + "." + getSessionCode();
	}
}
