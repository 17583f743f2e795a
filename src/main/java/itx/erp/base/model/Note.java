package itx.erp.base.model;

import java.util.Date;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;

public class Note implements BaseStringMapObject {

	protected BaseStringMap bsm = new BaseStringMap();

	@Override
	public BaseStringMap getBaseStringMap() {
		return bsm;
	}

	@Override
	public void setBaseStringMap(BaseStringMap bsm) {
		this.bsm = bsm;
	}

	public Integer getNoteId() {
		return bsm.getPropertyInt("note_id");
	}
	public void setNoteId(Integer i) {
		bsm.setProperty("note_id", i);
	}

	public String getRefObject() {
		return bsm.getProperty("ref_object");
	}
	public void setRefObject(String s) {
		bsm.setProperty("ref_object", s);
	}

	public Integer getRefId() {
		return bsm.getPropertyInt("ref_id");
	}
	public void setRefId(Integer i) {
		bsm.setProperty("ref_id", i);
	}

	public String getShortNote() {
		return bsm.getProperty("short_note");
	}
	public void setShortNote(String s) {
		bsm.setProperty("short_note", s);
	}

	public String getLongNote() {
		return bsm.getProperty("long_note");
	}
	public void setLongNote(String s) {
		bsm.setProperty("long_note", s);
	}

	public Boolean isImportant() {
		return bsm.getPropertyBool("important");
	}
	public void setImportant(Boolean b) {
		bsm.setProperty("important", b);
	}

	public Integer getSort() {
		return bsm.getPropertyInt("sort");
	}
	public void setSort(Integer i) {
		bsm.setProperty("sort", i);
	}

	public Date getEdited() {
		return bsm.getPropertyDateTime("edited");
	}

	public Date getCreated() {
		return bsm.getPropertyDateTime("created");
	}
}
