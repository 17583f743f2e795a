/*
 * Holds the columns of a stored file record (its path, original name, description, note, revision
 * and size) in a BaseStringMap, reading and writing each one through typed accessors keyed by
 * column name.
 */
package itx.erp.base.model;

import java.util.Date;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;

public class DbFile implements BaseStringMapObject {

	/**
	 * Starts as an empty map so a new DbFile can be filled through setters; setBaseStringMap
	 * replaces it wholesale.
	 */
	protected BaseStringMap bsm = new BaseStringMap();
	
	@Override
	public BaseStringMap getBaseStringMap() {
		return bsm;
	}

	@Override
	public void setBaseStringMap(BaseStringMap bsm) {
		this.bsm = bsm;
	}
	
	public Integer getDbFileId() {
		return bsm.getPropertyInt("db_file_id");
	}
	public void setDbFileId(Integer id) {
		bsm.setProperty("db_file_id", id);
	}

	public String getPath() {
		return bsm.getProperty("path");
	}
	public void setPath(String p) {
		bsm.setProperty("path", p);
	}

	public String getOriginalFilename() {
		return bsm.getProperty("original_filename");
	}
	public void setOriginalFilename(String p) {
		bsm.setProperty("original_filename", p);
	}

	public String getRefDescription() {
		return bsm.getProperty("ref_description");
	}
	public void setRefDescription(String p) {
		bsm.setProperty("ref_description", p);
	}

	public String getNote() {
		return bsm.getProperty("note");
	}
	public void setNote(String p) {
		bsm.setProperty("note", p);
	}

	public Integer getRev() {
		return bsm.getPropertyInt("rev");
	}
	public void setRev(Integer r) {
		bsm.setProperty("rev", r);
	}
	
	public Integer getSize() {
		return bsm.getPropertyInt("size");
	}
	public void setSize(Integer r) {
		bsm.setProperty("size", r);
	}

	/**
	 * There is no setter for edited or created here, so they carry whatever the installed map
	 * holds, parsed as date-times.
	 */
	public Date getEdited() {
		return bsm.getPropertyDateTime("edited");
	}

	public Date getCreated() {
		return bsm.getPropertyDateTime("created");
	}
}
