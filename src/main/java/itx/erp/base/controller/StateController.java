/*
 * Stores and fetches small data strings in MetaService, addressed by a name and a key taken from
 * the request, and answers each call with a JSON map.
 */
package itx.erp.base.controller;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.erp.base.service.MetaService;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import belnorix.model.BaseStringMap;

public class StateController extends BaseController {

	protected MetaService metaService;
	
	
	
	public MetaService getMetaService() {
		return metaService;
	}

	public void setMetaService(MetaService metaService) {
		this.metaService = metaService;
	}

	@Override
	public void handleRequest(WebRequest webRequest) throws Exception {
		executeAction(webRequest);
	}
	
	public void saveAction(WebRequest req) throws SQLException, IOException {
		String name = req.getParameter("name");
		String key = req.getParameter("key");
		String data = req.getParameter("data");
		
		// Saves data as given, under the name and key pair, with no parsing here.
		metaService.saveMeta(name, key, data);
		
		Map<String,Object> result = new HashMap<>();
		result.put("success", true);
		
		req.renderJson(result);
	}
	
	public void loadAction(WebRequest req) throws IOException, SQLException {
		String name = req.getParameter("name");
		String key = req.getParameter("key");
		
		BaseStringMap bsm = metaService.loadMeta(name, key);
		
		Map<String,Object> result = new HashMap<>();
		// When no record exists for name and key, the reply has only success=true and no data
		// entry, so a client must treat a missing data field as nothing saved.
		if(bsm != null) {
			result.put("data", bsm.getProperty("object_value"));
		}
		result.put("success", true);
		
		req.renderJson(result);
	}
}
