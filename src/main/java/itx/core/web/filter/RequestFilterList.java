package itx.core.web.filter;

import itx.core.web.WebRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs its filters in the order added; each filter runs the next one through next().
 */
public class RequestFilterList {

    protected List<RequestFilter> filters = new ArrayList<>();
    protected int position = 0;
    protected WebRequest webRequest;

    public void addFilter(RequestFilter filter) {
        filters.add(filter);
    }

    public void execute(WebRequest webRequest) throws Exception {
        this.webRequest = webRequest;
        this.position = 0;
        next();
    }

    public WebRequest getWebRequest() {
        return webRequest;
    }

    public void next() throws Exception {
        if (position < filters.size()) {
            RequestFilter f = filters.get(position++);
            f.execute(this);
        }
    }

}
