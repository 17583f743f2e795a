/*
 * Serves a JavaScript function _(t) that returns the translation for t from a table built from
 * LangUtil's language map, or t itself when no entry exists.
 */
package itx.erp.base.controller;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.erp.base.util.LangUtil;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

import belnorix.util.StringUtil;

public class LangController extends BaseController {

	@Override
	public void handleRequest(WebRequest webRequest) throws Exception {
		LangUtil lu = LangUtil.getInstance();
		webRequest.getResponse().setContentType("text/javascript");
		OutputStream os = new BufferedOutputStream(webRequest.getResponse().getOutputStream());
		PrintWriter pw = new PrintWriter( os );
		pw.println("function _(t) {");
		pw.println("    let x = {};");
		for ( String s : lu.getLang().keySet() ) {
			// Values are escaped with escapeJson to fit inside the single-quoted string; keys are
			// written as they are.
			pw.println("    x['" + s + "'] = '" + StringUtil.escapeJson(lu.getLang().get(s)) + "';");
		}
		pw.println("    if (x[t])");
		pw.println("        return x[t];");
		pw.println("    else");
		pw.println("        return t;");
		pw.println("}");

		// Closing the PrintWriter flushes the buffered stream into the response.
		pw.close();
	}

}
