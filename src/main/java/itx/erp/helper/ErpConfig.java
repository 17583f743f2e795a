/*
 * Holds the application configuration in two stores: a settings.ini file in the data directory for
 * server and startup options, and the base__setting table for values such as window size. The
 * constructor writes default values into the ini file for any missing keys. init creates the
 * database tables from the container's models in a fixed order and seeds a first user and default
 * types when those tables are empty. getInputStream and resourceExists find a resource by trying
 * servlet, file-system and classpath locations in turn.
 */
package itx.erp.helper;

import itx.erp.ErpObjectContainer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.SQLException;

import belnorix.app.DbAppConfig;
import belnorix.db.model.DatabaseModel;
import belnorix.model.BaseStringMap;
import belnorix.setting.IniParser;
import belnorix.util.CryptUtil;
import belnorix.util.NumberUtil;
import belnorix.util.StringUtil;

public class ErpConfig extends DbAppConfig {

  protected String servletRoot = null;
  protected IniParser iniParser;

  public ErpConfig() {

    // Missing ini keys get defaults (port 49365, each flag 1); any failure is only printed, so
    // construction still completes.
    try {
      iniParser = new IniParser(ErpObjectContainer.getInstance().getDataDir() + "/settings.ini");
      iniParser.load();
      if (iniParser.get("main", "serverPort") == null) {
        iniParser.set("main", "serverPort", 49365);
      }
      if (iniParser.get("main", "localOnly") == null) {
        iniParser.set("main", "localOnly", 1);
      }
      if (iniParser.get("main", "desktopMode") == null) {
        iniParser.set("main", "desktopMode", 1);
      }
      if (iniParser.get("main", "startBrowser") == null) {
        iniParser.set("main", "startBrowser", 1);
      }
      iniParser.saveIfNew();
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  @Override
  public String getAppName() {
    return "Contractbeheer";
  }

  public IniParser getIniParser() {
    return iniParser;
  }

  public Integer getLimit() {
    return 15;
  }

  /**
   * Returns whatever NumberUtil.tryParseInt makes of the stored text, including null when no row
   * exists.
   */
  public Integer getSettingInt(String settingCode) throws SQLException {
    String s = getSetting(settingCode);
    return NumberUtil.tryParseInt(s);
  }

  /**
   * Falls back to defaultValue whenever the one-argument form yields null.
   */
  public Integer getSettingInt(String settingCode, Integer defaultValue) throws SQLException {
    Integer i = getSettingInt(settingCode);
    if (i != null)
      return i;
    return defaultValue;
  }

  public String getSetting(String settingCode) throws SQLException {
    return connection.queryValue("select text_value from base__setting where setting_code = ?", String.class, settingCode);
  }

  public void setSetting(String settingCode, Integer val) throws SQLException, IOException {
    // A null Integer is stored as a null text value.
    setSetting(settingCode, val != null ? val.toString() : null);
  }

  public void setSetting(String settingCode, String val) throws SQLException, IOException {
    // Upsert by code: when a row with this code exists, its setting_id goes into the map so that
    // row is targeted; otherwise the map has no id.
    Integer settingId = connection.queryValue("select setting_id from base__setting where setting_code = ?", Integer.class, settingCode);
    BaseStringMap bsm = new BaseStringMap();
    if (settingId != null)
      bsm.setProperty("setting_id", settingId);
    bsm.setProperty("setting_code", settingCode);
    bsm.setProperty("text_value", val);
    connection.save("base__setting", "setting_id", bsm);
  }

  public String getServletRoot() {
    return servletRoot;
  }

  public void setServletRoot(String servletRoot) {
    this.servletRoot = servletRoot;
  }

  public String getResourceAsString(String p) throws IOException {
    InputStream is = getInputStream(p);
    // Returns null when no location yields the resource; the stream is closed after reading.
    if (is == null)
      return null;
    String r = StringUtil.inputStream2String(is);
    is.close();
    return r;
  }

  public InputStream getInputStream(String p) throws FileNotFoundException {

    // Under a servlet, "src/main/resources/x.html" maps to servletRoot +
    // "/WEB-INF/classes/x.html", and that file is opened only if its absolute path starts with
    // servletRoot.
    if (servletRoot != null && p.startsWith("src/main/resources")) {
      System.out.println("test1: " + servletRoot);
      System.out.println("test2: " + p);
      String p2 = p.replace("src/main/resources/", "/WEB-INF/classes/");
      File f2 = new File(servletRoot + p2);
      System.out.println("test3: " + f2.getAbsolutePath());
      if (f2.exists() && f2.getAbsolutePath().startsWith(servletRoot)) {
        return new FileInputStream(f2);
      }
    }

    // Next, the path is tried as a file relative to the working directory.
    File f = new File(p);
    if (f.exists() && f.isFile()) {
      try {
        return new FileInputStream(f);
      } catch (FileNotFoundException e) {
        e.printStackTrace();
      }
    }

    // A name without a leading slash resolves relative to this class's package; a miss retries
    // under /src, so "a/b.css" becomes "/src/a/b.css".
    InputStream is = ErpConfig.class.getResourceAsStream(p);
    if (is == null) {
      if (p.startsWith("/"))
        is = ErpConfig.class.getResourceAsStream("/src" + p);
      else
        is = ErpConfig.class.getResourceAsStream("/src/" + p);
    }

    if (is == null && p.startsWith("src/main"))
      is = ErpConfig.class.getResourceAsStream(p.substring(8));

    // "/static/app.js" is also tried as "/resources/static/app.js".
    if (is == null && p.startsWith("/static/"))
      is = ErpConfig.class.getResourceAsStream("/resources" + p);

    return is;
  }

  /**
   * Checks the file system, then the classpath; a miss retries once with a /src prefix, and the
   * /src check ends the recursion after that, so "a/b" tries "/src/a/b" and then returns false.
   */
  public static Boolean resourceExists(String p) {
    URL u = ErpConfig.class.getResource(p);

    File f = new File(p);
    if (f.exists())
      return true;

    if (u == null) {
      if (p.startsWith("/src"))
        return false;
      if (p.startsWith("/"))
        return resourceExists("/src" + p);
      else
        return resourceExists("/src/" + p);
    }

    return true;
  }

  /**
   * Models are initialised in the order base, customer, contracts, sales, email; each seed insert
   * follows its own model because its count query needs that table to exist.
   */
  public void init() throws Exception {
    initTables();

    DatabaseModel dmBase = ErpObjectContainer.getInstance().getDmBase();
    connection.initModel(dmBase);

    Integer cnt = connection.queryValue("select count(*) from base__user", Integer.class);
    // Seeds one admin account only while base__user is empty, storing a hash made by
    // CryptUtil.hashPassword rather than plain text.
    if (cnt == 0) {
      BaseStringMap bsm = new BaseStringMap();
      bsm.setProperty("username", "admin");
      bsm.setProperty("password", CryptUtil.hashPassword("admin123"));
      bsm.setProperty("user_type", "admin");
      connection.insertRecord("base__user", bsm);
    }

    DatabaseModel dmCustomer = ErpObjectContainer.getInstance().getDmCustomer();
    connection.initModel(dmCustomer);

    DatabaseModel dmContracts = ErpObjectContainer.getInstance().getDmContracts();
    connection.initModel(dmContracts);

    cnt = connection.queryValue("select count(*) from contract__contract_type", Integer.class);
    if (cnt == 0) {
      BaseStringMap bsm = new BaseStringMap();
      bsm.setProperty("name", "Standaard");
      bsm.setProperty("active", "1");
      connection.insertRecord("contract__contract_type", bsm);
    }

    DatabaseModel dmSales = ErpObjectContainer.getInstance().getDmSales();
    connection.initModel(dmSales);

    cnt = connection.queryValue("select count(*) from sales__slotplan_pricetype", Integer.class);
    if (cnt == 0) {
      BaseStringMap bsm = new BaseStringMap();
      bsm.setProperty("name", "Standaard");
      bsm.setProperty("active", "1");
      connection.insertRecord("sales__slotplan_pricetype", bsm);
    }

    DatabaseModel dbWebmail = ErpObjectContainer.getInstance().getDmEmail();
    connection.initModel(dbWebmail);

  }

  public Integer getServerPort() {
    // Falls back to 49365 when the ini file lacks serverPort.
    return iniParser.getInt("main", "serverPort", 49365);
  }

  public boolean isLocalOnly() {
    return iniParser.getBool("main", "localOnly", true);
  }

  public boolean isDesktopMode() {
    // Reads the jtoolbox.desktopMode system property, not the desktopMode ini key set in the
    // constructor.
    return "1".equals(System.getProperty("jtoolbox.desktopMode"));
  }
  public boolean startBrowser() {
    return iniParser.getBool("main", "startBrowser", true);
  }

  @Override
  public Integer getAppVersion() {
    return 20250327;
  }

}
