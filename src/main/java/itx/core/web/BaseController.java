/*
 * Base class for request controllers, which pick the method to run from the a parameter by
 * reflection.
 */
package itx.core.web;

import itx.erp.ErpObjectContainer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class BaseController {

    public ErpObjectContainer objectContainer;

    public abstract void handleRequest(WebRequest req) throws Exception;

    public void executeAction(WebRequest req) 
            throws NoSuchMethodException, SecurityException, IllegalAccessException, InvocationTargetException{
        String action = req.getParameter("a");
        if ((action == null) || (action.trim().length() == 0)) {
            action = "index";
        }

        // For example, a=save resolves to saveAction(WebRequest), and a missing or blank a gives
        // indexAction. A name with no public match throws NoSuchMethodException.
        Method m = this.getClass().getMethod(action + "Action", WebRequest.class);

        m.invoke(this, req);
    }
    
}
