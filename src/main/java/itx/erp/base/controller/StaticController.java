package itx.erp.base.controller;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.erp.helper.ErpConfig;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.Map;

/**
 * Serves /static/... from src/main/resources/static (the project folder first, then the
 * classpath) with a content type; 404 when the file is missing.
 */
public class StaticController extends BaseController {

	protected static final Map<String, String> TYPES = Map.of("html", "text/html", "js", "application/javascript",
			"css", "text/css", "json", "application/json", "svg", "image/svg+xml", "png", "image/png", "jpg",
			"image/jpeg", "gif", "image/gif", "ico", "image/x-icon", "woff2", "font/woff2");

	protected ErpConfig appConfig;

	public void setAppConfig(ErpConfig appConfig) {
		this.appConfig = appConfig;
	}

	@Override
	public void handleRequest(WebRequest req) throws Exception {
		String path = req.getRequest().getRequestURI().substring(req.getContextPath().length());

		InputStream is = null;
		if (!path.contains("..") && !path.endsWith("/")) {
			is = appConfig.getInputStream("src/main/resources" + path);
			if (is == null) {
				is = appConfig.getInputStream(path);
			}
		}
		if (is == null) {
			req.setStatus(404);
			req.getResponse().setContentType("text/plain");
			req.getResponse().getOutputStream().write("Not found".getBytes());
			return;
		}

		String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
		String type = TYPES.get(ext);
		if (type == null) {
			type = URLConnection.guessContentTypeFromName(path);
		}
		req.getResponse().setContentType(type != null ? type : "application/octet-stream");

		try (InputStream in = is) {
			OutputStream os = req.getResponse().getOutputStream();
			in.transferTo(os);
		}
	}

}
