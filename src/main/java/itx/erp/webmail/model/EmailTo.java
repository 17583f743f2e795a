package itx.erp.webmail.model;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;

/**
 * One recipient of an EmailMessage, a row of webmail__email_to.
 */
public class EmailTo implements BaseStringMapObject {

	protected BaseStringMap bsm;

	public EmailTo() {
		bsm = new BaseStringMap();
	}

	public Integer getEmailToId() {
		return bsm.getPropertyInt("email_to_id");
	}
	public void setEmailToId(Integer i) {
		bsm.setProperty("email_to_id", i);
	}

	public Integer getEmailMessageId() {
		return bsm.getPropertyInt("email_message_id");
	}
	public void setEmailMessageId(Integer i) {
		bsm.setProperty("email_message_id", i);
	}

	public String getToType() {
		return bsm.getProperty("to_type");
	}
	public void setToType(String t) {
		bsm.setProperty("to_type", t);
	}

	public String getToName() {
		return bsm.getProperty("to_name");
	}
	public void setToName(String n) {
		bsm.setProperty("to_name", n);
	}

	public String getToEmail() {
		return bsm.getProperty("to_email");
	}
	public void setToEmail(String e) {
		bsm.setProperty("to_email", e);
	}

	public boolean hasToName() {
		return getToName() != null && getToName().trim().length() > 0;
	}

	public boolean hasToEmail() {
		return getToEmail() != null && getToEmail().trim().length() > 0;
	}

	@Override
	public BaseStringMap getBaseStringMap() {
		return bsm;
	}

	@Override
	public void setBaseStringMap(BaseStringMap bsm) {
		this.bsm = bsm;
	}

}
