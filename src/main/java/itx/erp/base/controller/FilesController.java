/*
 * Manages stored files through JSON actions dispatched by executeAction: paged search, view,
 * delete, upload, editing the description and note, opening a file locally in desktop mode, and
 * download. File metadata lives in DbFile records handled by FileService. The bytes sit under the
 * container's files directory at the path recorded on each record, formed as the id, a dash and
 * the filename. Upload therefore saves the record, writes the bytes, then saves again. The
 * read-based actions rebuild the disk path from getFilesDir() and getPath().
 */
package itx.erp.base.controller;

import com.fasterxml.jackson.core.exc.StreamWriteException;
import com.fasterxml.jackson.databind.DatabindException;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.erp.ErpObjectContainer;
import itx.erp.base.model.DbFile;
import itx.erp.base.service.FileService;
import itx.erp.helper.ErpConfig;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.Part;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import belnorix.db.common.QueryResult;
import belnorix.exception.JTBException;
import belnorix.util.FileUtil;
import belnorix.util.NumberUtil;
import belnorix.util.ProcUtil;

public class FilesController extends BaseController {
	protected ErpConfig appConfig;

	/**
	 * Looks up the ErpObjectContainer singleton on each call instead of holding it in a field.
	 */
	public ErpObjectContainer getObjectContainer() {
		return ErpObjectContainer.getInstance();
	}
	public ErpConfig getAppConfig() {
		return appConfig;
	}

	public void setAppConfig(ErpConfig appConfig) {
		this.appConfig = appConfig;
	}
	protected FileService fileService;
	
	
	public FileService getFileService() {
		return fileService;
	}

	public void setFileService(FileService fileService) {
		this.fileService = fileService;
	}
	@Override
	public void handleRequest(WebRequest webRequest) throws Exception {
		this.executeAction(webRequest);
	}
	
	public void indexAction(WebRequest req) throws Exception {
		this.searchAction(req);
	}
	
	public void searchAction(WebRequest req) throws SQLException, StreamWriteException, DatabindException, IOException {
		// pageNo times the configured limit gives the row offset, e.g. page 3 with a limit of 20
		// starts at row 60.
		Integer start = req.getParamInt("pageNo", 0)*appConfig.getLimit();
		
		Map<String, Object> opts = new HashMap<String, Object>();
		
		// controller specified
		opts.put("start", start);
		opts.put("pageSize", appConfig.getLimit());
		
		// req specified
		opts.put("q", req.getParameter("q"));
		String strSelectedFileIds = req.getParameter("selectedFileIds");
		// selectedFileIds arrives as a comma-separated list such as "4,9" and is passed to the
		// search as a list of integers.
		List<Integer> selectedFileIds = NumberUtil.csl2int(strSelectedFileIds);
		opts.put("selectedFileIds", selectedFileIds);
		
		QueryResult<DbFile> files = fileService.searchFiles(opts);

		Map<String, Object> result = new HashMap<String, Object>();
		result.put("start", files.getStart());
		result.put("pageSize", files.getPageSize());
		result.put("rowCount", files.getRowCount());
		result.put("files", files.getObjects());

		req.renderJson(result);
	}

	public void viewAction(WebRequest req) throws Exception {
		Integer i = req.getParamInt("dbFileId");
		DbFile f = fileService.readFile(i);
		
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("success", true);
		result.put("file", f);

		req.renderJson(result);
	}

	public void deleteAction(WebRequest req) throws Exception {
		Integer i = req.getParamInt("dbFileId");
		DbFile f = fileService.readFile(i);
		
		fileService.deleteFile(f);
		
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("success", true);
		result.put("file", f);

		req.renderJson(result);
	}

	public void saveAction(WebRequest req) throws IOException, ServletException, SQLException, JTBException {
		Part p = req.getRequest().getPart("file");
		String filename = FileUtil.normalizedBasename(p.getSubmittedFileName());

		DbFile f = new DbFile();
		f.setOriginalFilename(filename);
		f.setRefDescription(req.getParameter("ref_description"));
		f.setNote(req.getParameter("note"));
		// This first save must happen before the path is built, because the path starts with
		// getDbFileId(). An upload of "plan.pdf" that receives id 42 is stored as "42-plan.pdf" in
		// the files directory.
		fileService.saveFile(f, true);

		
		String path = f.getDbFileId() + "-" + f.getOriginalFilename(); 
		f.setPath(path);
		String file = getObjectContainer().getFilesDir() + "/" + path;
		Integer size;
		try (InputStream is = p.getInputStream()) {
			// The Integer returned by inputStream2File becomes the record's size;
			// try-with-resources closes the upload stream even if writing fails.
			size = FileUtil.inputStream2File(is, file);
		}

		f.setSize(size);
		
		// The second save stores the path and size, which could only be set after the id became
		// known.
		fileService.saveFile(f, false);
		
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("success", true);
		result.put("file", f);

		req.renderJson(result);
	}

	public void saveSettingsAction(WebRequest req) throws SQLException, JTBException, StreamWriteException, DatabindException, IOException {
		Integer id = req.getParamInt("dbFileId");
		DbFile f = fileService.readFile(id);
		f.setRefDescription(req.getParameter("refDescription"));
		f.setNote(req.getParameter("note"));
		fileService.saveFile(f, true);
		
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("success", true);

		req.renderJson(result);
	}
	public void openFileAction(WebRequest req) throws StreamWriteException, DatabindException, IOException, SQLException, JTBException {
		// Outside desktop mode, the action answers with an error body and returns before any file
		// is read or opened.
		if ( ! appConfig.isDesktopMode() ) {
			Map<String, Object> result = new HashMap<String, Object>();
			result.put("error", true);
			result.put("message", "Not in desktop mode");

			req.renderJson(result);
			return;
		}
		
		Integer id = req.getParamInt("dbFileId");
		DbFile f = fileService.readFile(id);
		String p = getObjectContainer().getFilesDir() + "/" + f.getPath();
		// Opens the file's local disk path, so the file is opened on the machine running this
		// server.
		ProcUtil.openUrlInBrowser(p);
		
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("success", true);

		req.renderJson(result);
	}

	public void downloadFileAction(WebRequest req) throws StreamWriteException, DatabindException, IOException, SQLException, JTBException {
		Integer id = req.getParamInt("dbFileId");
		DbFile f = fileService.readFile(id);
		String p = getObjectContainer().getFilesDir() + "/" + f.getPath();

		File file = new File(p);
		
	    // The header is set before any bytes are streamed, because response headers can no longer
	    // change once the body has started to be sent.
	    req.getResponse().setHeader("Content-Disposition", "attachment; filename=\"" + file.getName() +"\"");		
		
		FileUtil.file2outputstream(file, 
				req.getResponse().getOutputStream());
	}
}
