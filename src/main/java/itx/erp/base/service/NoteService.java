package itx.erp.base.service;

import itx.erp.base.model.Note;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import belnorix.exception.JTBException;
import belnorix.service.ServiceBase;

/**
 * ERP note service.
 */
public class NoteService extends ServiceBase {
	/**
	 * @param noteId
	 * @return
	 * @throws SQLException 
	 * @throws JTBException 
	 */
	public Note readNote(Integer noteId) throws SQLException, JTBException {
		return queryToObject(Note.class, "select * from base__note where note_id = ?", noteId);
	}
	
	/**
	 * @param refObject
	 * @param refId
	 * @return
	 * @throws SQLException 
	 * @throws JTBException 
	 */
	public List<Note> readByRef(String refObject, Integer refId) throws SQLException, JTBException {
		// Only the listed columns are loaded, so ref fields and other columns stay unset. Notes
		// are ordered by sort, then id.
		return queryToList(Note.class, "select note_id, short_note, important, edited, created from base__note where ref_object = ? and ref_id = ? order by sort, note_id", refObject, refId);
	}
	
	/**
	 * @param note
	 * @return
	 * @throws IOException
	 * @throws SQLException
	 */
	public Integer save(Note note) throws IOException, SQLException {
		Integer id = connection.save("base__note", "note_id", note.getBaseStringMap());
		// The id is written back so the caller's note carries it after an insert.
		note.setNoteId(id);
		return id;
	}
	
	/**
	 * @param noteId
	 * @throws IOException
	 * @throws SQLException
	 */
	public void deleteNote(Integer noteId) throws IOException, SQLException {
		connection.query("delete from base__note where note_id = ?", noteId);
	}
	
	/**
	 * @param ids
	 * @throws SQLException 
	 */
	public void updateNoteSort(List<Integer> ids) throws SQLException {
		// The sort value is the list position. For example, [7, null, 3] gives note 7 sort 0 and
		// note 3 sort 2; null entries are skipped but still use up a position.
		for (int i = 0; i < ids.size(); i++) {
			 if (ids.get(i) != null) {
				 connection.query("update base__note set sort = ? where note_id = ?", i, ids.get(i));
			 }
		}
	}
}
