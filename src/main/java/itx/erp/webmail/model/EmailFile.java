package itx.erp.webmail.model;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;

/**
 * An attachment of an EmailMessage, a row of webmail__email_file. The path is relative to the
 * data dir.
 */
public class EmailFile implements BaseStringMapObject {

	protected BaseStringMap bsm;

	public EmailFile() {
		bsm = new BaseStringMap();
	}

	public Integer getEmailFileId() {
		return bsm.getPropertyInt("email_file_id");
	}
	public void setEmailFileId(Integer i) {
		bsm.setProperty("email_file_id", i);
	}

	public Integer getEmailMessageId() {
		return bsm.getPropertyInt("email_message_id");
	}
	public void setEmailMessageId(Integer i) {
		bsm.setProperty("email_message_id", i);
	}

	public String getFilename() {
		return bsm.getProperty("filename");
	}
	public void setFilename(String n) {
		bsm.setProperty("filename", n);
	}

	public String getPath() {
		return bsm.getProperty("path");
	}
	public void setPath(String p) {
		bsm.setProperty("path", p);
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
