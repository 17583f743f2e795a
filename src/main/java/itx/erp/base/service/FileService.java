/*
 * Manages file records in base__db_file together with the stored files under the container's files
 * directory. Saving can log a file-new or file-update activity built from the previous record, and
 * deleting removes the row and the file on disk, then logs a file-delete activity; both log
 * through saveActivity from ErpServiceBase. Searching offers a text filter and can move a chosen
 * set of file ids to the top of the list.
 */
package itx.erp.base.service;

import itx.erp.ErpObjectContainer;
import itx.erp.base.model.Activity;
import itx.erp.base.model.DbFile;

import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import belnorix.db.common.QueryBuilder;
import belnorix.db.common.QueryResult;
import belnorix.exception.JTBException;
import belnorix.util.MapUtil;
import belnorix.util.StringUtil;

public class FileService extends ErpServiceBase {
	/**
	 * @param dbFileId
	 * @return
	 * @throws SQLException 
	 * @throws JTBException 
	 */
	public DbFile readFile(Integer dbFileId) throws SQLException, JTBException {
		return queryToObject(DbFile.class, "select * from base__db_file where db_file_id = ?", dbFileId);
	}
	
	/**
	 * @param opts
	 * @return
	 * @throws SQLException 
	 */
	public QueryResult<DbFile> searchFiles(Map<String, Object> opts) throws SQLException {
		QueryBuilder b = new QueryBuilder(connection);
		b.setTable("base__db_file");
		b.addSelectField("base__db_file", "db_file_id");
		b.addSelectField("base__db_file", "path");
		b.addSelectField("base__db_file", "ref_description");
		b.addSelectField("base__db_file", "original_filename");
		b.addSelectField("base__db_file", "rev");
		b.addSelectField("base__db_file", "size");
		b.addSelectField("base__db_file", "edited");
		b.addSelectField("base__db_file", "created");		
		
		// q is matched as a substring of either the description or the original filename, with the
		// same pattern bound to both placeholders.
		if (MapUtil.hasProperty(opts, "q")) {
			String q = opts.get("q").toString();
			b.addWhere(" base__db_file.ref_description like ? or base__db_file.original_filename like ? ", "%" + q + "%", "%" + q + "%");
		}
		
		// selected file ids
		if (opts.get("selectedFileIds") instanceof List) {
			List<Integer> selectedFileIds = (List)opts.get("selectedFileIds");
			// The selection applies only to a list of 1 to 199 ids; an empty or longer list keeps
			// the default ordering.
			if (selectedFileIds.size() > 0 && selectedFileIds.size() < 200) {
				// The left join aliased dbf_selected finds a partner row only for files whose id
				// is in the selection, so unselected files get null in that alias.
				b.addLeftJoin("base__db_file", "base__db_file.db_file_id = dbf_selected.db_file_id and dbf_selected.db_file_id IN (" + StringUtil.join(", ", selectedFileIds) +")", "dbf_selected");
				// Selected files come first, because null maps to 0 and fails the > 0 test, and
				// selected ones are ordered by id descending.
				b.setRawOrderBy("ifnull(dbf_selected.db_file_id, 0) > 0 desc, dbf_selected.db_file_id desc");
			}
		}
		
		// The default order is set only when the selection did not set one.
		if (b.getRawOrderBy() == null) {
			b.setRawOrderBy("base__db_file.db_file_id desc");
		}
		
		ResultSet rs = b.queryResultSet();		
		QueryResult<DbFile> qr = new QueryResult<>();
		// start and pageSize are never put on the query; they are only set on the result before
		// fill reads the rows.
		if (opts.containsKey("start")) {
			qr.setStart((Integer)opts.get("start"));
		}
		if (opts.containsKey("pageSize")) {
			qr.setPageSize((Integer)opts.get("pageSize"));	
		}
		qr.fill(DbFile.class, rs);
		rs.close();
		
		return qr;
	}
	
	/**
	 * Save db file.
	 * @param dbFile
	 * @param log 
	 * @return
	 * @throws IOException 
	 * @throws SQLException 
	 * @throws JTBException 
	 */
	public Integer saveFile(DbFile dbFile, boolean log) throws IOException, SQLException, JTBException {
		// For an existing id the current row is read before the save, so the log can show the old
		// description.
		DbFile old = null;
		if (dbFile.getDbFileId() != null) {
			old = readFile(dbFile.getDbFileId());
		}
		Integer dbFileId = connection.save("base__db_file", "db_file_id", dbFile);
		// With log false the method returns right after the save and writes no activity.
		if (!log) {
			return dbFileId;
		}
		
		Activity activity = new Activity();
		activity.setRefObject(DbFile.class.getName());
		activity.setRefId(dbFileId);
		// A file with no id is logged as file-new with a null old description; otherwise the old
		// and new descriptions form the change value.
		if (old == null) {
			activity.setShortDescription("New file: " + dbFile.getOriginalFilename());
			activity.setCode("file-new");
			activity.addValue("refDescription", (String)null, dbFile.getRefDescription());
		} else {
			activity.setShortDescription("Update file: " + dbFile.getOriginalFilename());
			activity.setCode("file-update");
			activity.addValue("refDescription", old.getRefDescription(), dbFile.getRefDescription());
		}
		saveActivity(activity);
		
		return dbFileId;
	}
	
	/**
	 * Delete file from database and filessystem.
	 * @param dbf
	 * @throws IOException
	 * @throws SQLException
	 * @throws JTBException
	 */
	public void deleteFile(DbFile dbf) throws IOException, SQLException, JTBException {		
		// The row is removed before the file on disk, and the path comes from the DbFile passed
		// in, not from a fresh read.
		connection.query("delete from base__db_file where db_file_id = ?", dbf.getDbFileId());		
		// delete file from files dir
		File file = new File(ErpObjectContainer.getInstance().getFilesDir() + "/" + dbf.getPath());
		// Only an existing regular file is removed; a missing path or a directory is left alone
		// and the delete is still logged.
		if (file.exists() && file.isFile()) {
			file.delete();
		}
		
		// log a delete activity.
		Activity activity = new Activity();
		activity.setRefObject(DbFile.class.getName());
		activity.setRefId(dbf.getDbFileId());		
		activity.setShortDescription("Deleting file: " + dbf.getOriginalFilename());
		activity.setCode("file-delete");
		// The logged change records the description going to null.
		activity.addValue("refDescription", dbf.getRefDescription(), (String)null);
		saveActivity(activity);	
	}
}
