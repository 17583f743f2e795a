/*
 * Wraps one servlet request and response pair and gives controllers one parameter lookup, whatever
 * the body format. The constructor classifies the request once into a RequestType. It then parses
 * a JSON body into a KeyValueList or reads the multipart text fields into a map, so each later
 * getParameter call goes to the matching store. The filters attach the routed controller and the
 * session through setters. The typed getters, JSON rendering and cookie helpers all build on
 * getParameter or on the raw request and response.
 */
package itx.core.web;

import com.fasterxml.jackson.core.exc.StreamWriteException;
import com.fasterxml.jackson.databind.DatabindException;
import com.fasterxml.jackson.databind.ObjectMapper;

import itx.erp.base.model.WebSession;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.Part;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import belnorix.model.KeyValueList;
import belnorix.util.BooleanUtil;
import belnorix.util.DateUtil;
import belnorix.util.NumberUtil;
import belnorix.util.StringUtil;

public class WebRequest {

    protected HttpServletRequest request;
    protected HttpServletResponse response;

    public enum RequestType {
        GET, POST, JSON, MULTIPART, OTHER
    };

    /**
     * Filled only when requestType is JSON; otherwise it stays null, and getKvl returns that null.
     */
    protected KeyValueList json = null;
    /**
     * Text fields of a multipart body, keyed by part name; null unless requestType is MULTIPART.
     */
    protected Map<String, String> multiparts = null;
    protected BaseController controller = null;

    protected WebSession webSession;

    public HttpServletRequest getRequest() {
        return request;
    }

    public HttpServletResponse getResponse() {
        return response;
    }

    /**
     * Set once in the constructor; it decides which store getParameter and getParameterNames read.
     */
    public RequestType requestType;

    public WebRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
        this.request = request;
        this.response = response;

        String contentType = request.getHeader("Content-Type");

        if (contentType == null) {
            contentType = "";
        }

        // Lowercased so the prefix checks below match header values in any case, and startsWith
        // also accepts suffixes such as a charset parameter.
        contentType = contentType.toLowerCase();

        // Order matters. Any GET is classed GET, even with a JSON content type. JSON and multipart
        // are tested before plain POST, so a POST sent as application/json becomes JSON. A PUT
        // with a form body falls to OTHER.
        if ("GET".equals(request.getMethod())) {
            requestType = RequestType.GET;
        } else if (contentType.startsWith("application/json")) {
            requestType = RequestType.JSON;
        }else if (contentType.startsWith("multipart/form-data")) {
            requestType = RequestType.MULTIPART;
        } else if ("POST".equals(request.getMethod())) {
            requestType = RequestType.POST;
        } else {
            requestType = RequestType.OTHER;
        }

        // For JSON requests getParameter reads only the parsed body, so query string parameters
        // are not visible through it.
        if (requestType == RequestType.JSON) {
            json = KeyValueList.fromJson(request.getInputStream());
        }

        if (requestType == RequestType.MULTIPART) {
            initMultiparts();
        }

    }

    public BaseController getController() {
        return controller;
    }

    public void setController(BaseController controller) {
        this.controller = controller;
    }

    public WebSession getWebSession() {
        return webSession;
    }

    public void setWebSession(WebSession webSession) {
        this.webSession = webSession;
    }

    public KeyValueList getKvl() {
        return json;
    }
    
    public void initMultiparts() throws IOException{
        try {
            Collection<Part> parts = request.getParts();
            // The map is created only after getParts succeeds, so after a ServletException
            // multiparts stays null.
            multiparts = new HashMap<>();
            
            for (Part p : parts) {
                // file uploads are not kept as text values
                if (p.getSubmittedFileName() != null) {
                    continue;
                }

                try (InputStream is = p.getInputStream()) {
                    // Each text part is read in full into a String; when a field name repeats, the
                    // last part's value wins.
                    String v = StringUtil.inputStream2String(is);

                    multiparts.put(p.getName(), v);
                }
            }
        } catch (ServletException e) {
            // Wrapped so that callers, the constructor included, need only declare IOException.
            throw new IOException(e);
        }
    }    

    public String getContextPath() {
        return request.getContextPath();
    }

    public void setStatus(Integer statusCode) {
        response.setStatus(statusCode);
    }

    public Integer getUserId() {
        if ((webSession == null) || (webSession.getUserId() == null)) {
            return null;
        }
        return webSession.getUserId();
    }

    /**
     * JSON keys come from the body; every other type, MULTIPART included, lists the servlet
     * parameter map.
     */
    public Set<String> getParameterNames() {
        if (requestType == RequestType.JSON) {
            return json.getKeyValueMap().keySet();
        } else {
            return request.getParameterMap().keySet();
        }
    }

    public boolean notEmpty(String name) {
        String v = getParameter(name);

        // Whitespace-only counts as empty, so "  " gives false here while hasParameter returns
        // true for it.
        if ((v == null) || (v.trim().length() <= 0)) {
            return false;
        }

        return true;
    }

    public boolean hasParameter(String name) {
        String v = getParameter(name);

        if (v == null) {
            return false;
        }

        return true;
    }

    public String getParameter(String name) {
        if (requestType == RequestType.JSON) {
            return json.getValue(name);
        } else if (requestType == RequestType.MULTIPART){
            return multiparts.get(name);
        }else{
            return request.getParameter(name);
        }
    }

    public Date getParamDate(String paramName) {
        String d = getParameter(paramName);
        return DateUtil.string2date(d);
    }
    
    public Boolean getParamBool(String paramName) {
        String s = getParameter(paramName);
        // Never returns null: a missing or unrecognised value gives false.
        if (BooleanUtil.isTrue(s)) {
            return true;
        }
        return false;
    }    

    public Integer getParamInt(String paramName) {
        return getParamInt(paramName, null);
    }    
    
    /**
     * For example, "12" gives 12, while a missing value or "abc" gives defaultValue, which is null
     * in the one-argument form.
     */
    public Integer getParamInt(String paramName, Integer defaultValue) {
        String p = getParameter(paramName);
        if (p != null) {
            Integer i = NumberUtil.tryParseInt(p);
            if (i != null) {
                return i;
            }
        }
        return defaultValue;
    }

    public Double getParamDouble(String paramName) {
        String p = getParameter(paramName);
        return NumberUtil.tryParseDouble(p);
    }

    public Double getParamCurrencyAsDouble(String paramName) {
        String p = getParameter(paramName);
        return NumberUtil.tryCurrencyToDouble(p);
    }

    public void renderJson(Object obj) throws StreamWriteException, DatabindException, IOException {
        response.setContentType("application/json");
        ObjectMapper om = new ObjectMapper();
        // The content type is set before the body is written. A new ObjectMapper then writes obj
        // as indented JSON straight to the response stream.
        om.writerWithDefaultPrettyPrinter().writeValue(response.getOutputStream(), obj);
    }

    public Cookie getCookie(String name) {
        // getCookies gives null when the request carries no cookies; otherwise the first cookie
        // with a matching name wins.
        Cookie[] cookies = getRequest().getCookies();
        if (cookies == null) {
            return null;
        }

        for (int x = 0; x < cookies.length; x++) {
            if (name.equals(cookies[x].getName())) {
                return cookies[x];
            }
        }
        return null;
    }

    public String getCookieValue(String name) {
        Cookie c = getCookie(name);
        if (c != null) {
            return c.getValue();
        }
        return null;
    }

    public void setCookie(String name, String val) {
        // A maxAge of -1 makes a session cookie, which the browser drops when it closes.
        setCookie(name, val, -1);
    }

    public void setCookie(String name, String val, int maxAge) {

        // skip when the cookie already holds the same value
        Cookie old = getCookie(name);
        // Compares against the cookie the request arrived with, so no Set-Cookie is sent when the
        // value is unchanged; two nulls also count as unchanged.
        if ((old != null) && (((val == null) && (old.getValue() == null)) || ((val != null) && val.equals(old.getValue())))) {
            return;
        }

        Cookie c = new Cookie(name, val);
        // For example, the path becomes "/app/" under context /app and "/" at the root context, so
        // the cookie covers the whole application.
        c.setPath(request.getContextPath() + "/");
        c.setMaxAge(maxAge);
        response.addCookie(c);
        return;
    }

}
