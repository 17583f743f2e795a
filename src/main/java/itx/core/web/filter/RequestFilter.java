package itx.core.web.filter;

/**
 * One step of the request filter chain; calls rfl.next() to hand the request on.
 */
public interface RequestFilter {

    public void execute(RequestFilterList rfl) throws Exception;

}
