/*
 * Serves note requests for a record identified by a reference object name and id: creating or
 * editing, reading, deleting, listing and reordering notes through NoteService. Each action reads
 * its parameters from the WebRequest, makes one service call and renders a JSON map that carries
 * success=true whenever no exception escapes. The service is injected through the setter and must
 * be set before any action runs.
 */
package itx.erp.base.controller;

import com.fasterxml.jackson.core.exc.StreamWriteException;
import com.fasterxml.jackson.databind.DatabindException;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.erp.base.model.Note;
import itx.erp.base.service.NoteService;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import belnorix.exception.JTBException;
import belnorix.util.NumberUtil;

public class NoteController extends BaseController {

	protected NoteService noteService;
	
	
	
	public NoteService getNoteService() {
		return noteService;
	}

	public void setNoteService(NoteService noteService) {
		this.noteService = noteService;
	}

	@Override
	public void handleRequest(WebRequest webRequest) throws Exception {
		// Dispatch goes straight to the inherited executeAction; unlike UsersController, there is
		// no admin check before it.
		executeAction(webRequest);
	}
	
	public void saveAction(WebRequest req) throws SQLException, JTBException, StreamWriteException, DatabindException, IOException {
		Note note;
		Integer noteId = req.getParamInt("noteId");
		
		// An existing note keeps the reference it was created with; only a new note takes
		// refObject and refId from the request.
		if(noteId != null) {
			note = noteService.readNote(noteId);
		}
		else {
			note = new Note();
			note.setRefObject(req.getParameter("refObject"));
			note.setRefId(req.getParamInt("refId"));
		}
		
		// These three fields are always overwritten from the request, for new and existing notes
		// alike.
		note.setShortNote(req.getParameter("shortNote"));
		note.setLongNote(req.getParameter("longNote"));
		note.setImportant(req.getParamBool("important"));
		
		// The id returned by save replaces the request value, so the client gets the id the
		// service reports, also for a new note.
		noteId = noteService.save(note);
		
		Map<String, Object> result = new HashMap<>();
		result.put("success", true);
		result.put("noteId", noteId);
		
		req.renderJson(result);
	}
	
	public void updateSortAction(WebRequest req) throws StreamWriteException, DatabindException, IOException, SQLException {
		String strIds = req.getParameter("noteIds");
		// The list built from noteIds is handed to updateNoteSort unchanged, so its order is the
		// order the service receives.
		List<Integer> ids = NumberUtil.csl2int(strIds);
		
		noteService.updateNoteSort(ids);
		
		Map<String, Object> result = new HashMap<>();
		result.put("success", true);
		req.renderJson(result);
	}
	
	public void viewAction(WebRequest req) throws SQLException, JTBException, StreamWriteException, DatabindException, IOException {
		Integer noteId = req.getParamInt("noteId");
		Note note = noteService.readNote(noteId);
		Map<String,Object> result = new HashMap<>();
		result.put("success", true);
		result.put("note", note);
		
		req.renderJson(result);
	}
	
	public void deleteAction(WebRequest req) throws SQLException, JTBException, StreamWriteException, DatabindException, IOException {
		Integer noteId = req.getParamInt("noteId");
		
		noteService.deleteNote(noteId);
		
		Map<String,Object> result = new HashMap<>();
		result.put("success", true);
		
		req.renderJson(result);
	}
	
	public void searchAction(WebRequest req) throws SQLException, JTBException, StreamWriteException, DatabindException, IOException {
		String refObject = req.getParameter("refObject");
		Integer refId = req.getParamInt("refId");
		
		List<Note> notes = noteService.readByRef(refObject, refId);
		
		Map<String,Object> result = new HashMap<>();
		result.put("success", true);
		result.put("notes", notes);
		
		req.renderJson(result);
	}
}
