package itx.erp.base.controller;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Answers every request that no route matched with 404.
 */
public class FourOhFourController extends BaseController {

	@Override
	public void handleRequest(WebRequest req) throws Exception {
		req.setStatus(404);
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("error", true);
		result.put("success", false);
		result.put("message", "Not found");
		req.renderJson(result);
	}

}
