/*
 * Application-wide bean container, loaded once from beans.xml, with typed getters that cast named
 * beans and helpers that create the per-user data directories. getInstance builds and parses the
 * container on its first call and keeps it in the inherited instance field. Any load failure comes
 * out as a RuntimeException. The filters use getController and lookupUrl for routing, and startup
 * uses getTempDir for multipart uploads.
 */
package itx.erp;

import itx.core.web.BaseController;
import itx.erp.base.service.GroupService;
import itx.erp.base.service.UserService;
import itx.erp.base.service.WebSessionService;
import itx.erp.contracts.service.ContractService;
import itx.erp.contracts.task.ContractTaskExecuter;
import itx.erp.customer.service.CustomerService;
import itx.erp.helper.ErpConfig;
import itx.erp.helper.MyResourceLoader;
import itx.erp.sales.conf.SalesSettings;
import itx.erp.webmail.service.EmailService;

import java.io.File;
import java.io.InputStream;

import belnorix.container.ObjectContainer;
import belnorix.container.UrlBean;
import belnorix.db.common.SqlConnection;
import belnorix.db.model.DatabaseModel;
import belnorix.exception.ContainerException;
import belnorix.exception.FileException;

public class ErpObjectContainer extends ObjectContainer {

    protected String dataDir = null;

    /**
     * Prefers a contractbeheer folder inside Documents under the home directory, creating it if
     * absent. When no Documents folder exists, it uses contractbeheer directly under the home
     * directory.
     */
    public String getDataDir() throws FileException {
        String userHome = System.getProperty("user.home");

        if (userHome == null) {
            // Falls back to the current working directory when user.home is not set.
            userHome = new File(".").getAbsolutePath();
        }

        File docs = new File(userHome + "/Documents");
        if (docs.exists()) {
            String p = docs.getAbsolutePath() + "/contractbeheer";
            File f = new File(p);
            if (!f.exists()) {
                // mkdir creates only one level, and any failure to create it, a missing parent
                // included, raises FileException.
                if (!f.mkdir()) {
                    throw new FileException("Unable to create data dir");
                }
            }

            dataDir = f.getAbsolutePath();
            return dataDir;
        }

        File f = new File(userHome + "/contractbeheer");
        if (!f.exists()) {
            if (!f.mkdir()) {
                throw new FileException("Unable to create data dir");
            }
        }

        dataDir = f.getAbsolutePath();
        return dataDir;
    }

    /**
     * Calls getDataDir first so the data directory exists, then ensures a tmp subfolder. StartApp
     * hands this path to the multipart configuration.
     */
    public String getTempDir() throws FileException {
        String d = getDataDir();
        File ftmp = new File(d + "/tmp");
        if (!ftmp.exists()) {
            if (!ftmp.mkdir()) {
                throw new FileException("Unable to create temp-folder (" + d + File.separator + "tmp)");
            }
        }
        
        return ftmp.getAbsolutePath();
        
    }

    /**
     * Same pattern as getTempDir, for a files subfolder under the data directory.
     */
    public String getFilesDir() throws FileException {
        String d = getDataDir();
        File ffiles = new File(d + "/files");
        if (!ffiles.exists()) {
            if (!ffiles.mkdir()) {
                throw new FileException("Unable to create files-folder (" + d + File.separator + "files)");
            }
        }
        
        return ffiles.getAbsolutePath();
        
    }    

    public static ErpObjectContainer getInstance() {
        if (instance == null) {
            instance = new ErpObjectContainer();

            MyResourceLoader mrl = new MyResourceLoader();
            // Beans come from the classpath resource beans.xml through MyResourceLoader; any error
            // while opening or parsing it is rethrown unchecked.
            try (InputStream is = mrl.getResource("/itx/erp/base/conf/beans.xml")) {
                instance.parseXml(is);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }

        return (ErpObjectContainer) instance;

    }
    
    /**
     * Each typed getter casts getBean by name, so a bean of another type under that name gives a
     * ClassCastException.
     */
    public ErpConfig getAppConfig() throws ContainerException {
        return (ErpConfig) getBean("appConfig");
    }
    
    public SqlConnection getSqlConnection() throws belnorix.exception.ContainerException {
        return (SqlConnection) getBean("sqlConnection");
    }

    public DatabaseModel getDmBase() throws belnorix.exception.ContainerException {
        return (DatabaseModel) getBean("dmBase");
    }    
    
    public DatabaseModel getDmCustomer() throws belnorix.exception.ContainerException {
        return (DatabaseModel) getBean("dmCustomer");
    }    

    public DatabaseModel getDmContracts() throws belnorix.exception.ContainerException {
        return (DatabaseModel) getBean("dmContracts");
    }    

    public DatabaseModel getDmSales() throws belnorix.exception.ContainerException {
        return (DatabaseModel) getBean("dmSales");
    }     
    
    public GroupService getGroupService() throws belnorix.exception.ContainerException {
        return (GroupService) getBean("groupService");
    }
    
    public UserService getUserService() throws belnorix.exception.ContainerException {
        return (UserService) getBean("userService");
    }

    public CustomerService getCustomerService() throws belnorix.exception.ContainerException {
        return (CustomerService) getBean("customerService");
    }

    public ContractService getContractService() throws belnorix.exception.ContainerException {
        return (ContractService) getBean("contractService");
    }

    public ContractTaskExecuter getContractTaskExecuter() throws belnorix.exception.ContainerException {
        return (ContractTaskExecuter) getBean("contractTaskExecuter");
    }

    public WebSessionService getWebSessionService() throws belnorix.exception.ContainerException {
        return (WebSessionService) getBean("webSessionService");
    }
    
    /**
     * Unlike the other getters, this wraps ContainerException in a RuntimeException, so callers
     * need not declare it.
     */
    public SalesSettings getSalesSettings() {
        try {
            return (SalesSettings) getBean("salesSettings");
        } catch (belnorix.exception.ContainerException e) {
            throw new RuntimeException(e);
        }
    }      

    public DatabaseModel getDmEmail() throws belnorix.exception.ContainerException {
        return (DatabaseModel) getBean("dmEmail");
    }
    
    public EmailService getEmailService() throws belnorix.exception.ContainerException {
        return (EmailService) getBean("emailService");
    }
  
    
    /**
     * Returns null when getBean yields null or an object that is not a BaseController.
     * RequestRouteFilter turns that null into the not-found controller.
     */
    public BaseController getController(String ref) throws belnorix.exception.ContainerException {
        Object o = getBean(ref);
        if ((o != null) && (o instanceof BaseController)) {
            return (BaseController) o;
        }

        return null;
    }

    /**
     * Scans the registered URL keys for an exact, case-sensitive match; there is no prefix or
     * pattern matching, so /customers/ and /customers are separate entries.
     */
    public UrlBean lookupUrl(String url) {
        for (String key : urls.keySet()) {
            if (key.equals(url)) {
                return urls.get(key);
            }
        }

        return null;
    }

}
