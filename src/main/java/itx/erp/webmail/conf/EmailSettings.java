/*
 * Holds the outgoing mail configuration in a map keyed by the same names used in ErpConfig. After
 * setAppConfig, load copies the stored settings into the map, the setters change only the map, and
 * save writes the getter values back through appConfig. The getters supply defaults for sender
 * name and address and normalise the port and TLS values, so what save stores can differ from what
 * load read.
 */
package itx.erp.webmail.conf;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import itx.erp.helper.ErpConfig;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import belnorix.util.NumberUtil;

/**
 * Jackson leaves the config object and the SMTP password out of the JSON, so controllers can
 * render this object without exposing them.
 */
@JsonIgnoreProperties({"appConfig", "smtpPassword"})
public class EmailSettings {

    protected ErpConfig appConfig;

    // The synchronized wrapper guards single gets and puts across threads. A sequence of calls
    // such as load or save is not atomic as a whole.
    protected Map<String, Object> settings = Collections.synchronizedMap(new HashMap<>());

    public EmailSettings() throws SQLException {
    }

    public ErpConfig getAppConfig() {
        return appConfig;
    }

    public void setAppConfig(ErpConfig appConfig) {
        this.appConfig = appConfig;
    }

    // Requires appConfig to be set first. Port and TLS are read as integers, and TLS falls back to
    // 0 when absent.
    public void load() throws SQLException {
        settings.put("email_fromName", appConfig.getSetting("email_fromName"));
        settings.put("email_fromEmail", appConfig.getSetting("email_fromEmail"));
        settings.put("email_smtpHost", appConfig.getSetting("email_smtpHost"));
        settings.put("email_smtpPort", appConfig.getSettingInt("email_smtpPort"));
        settings.put("email_smtpTls", appConfig.getSettingInt("email_smtpTls", 0));
        settings.put("email_smtpUsername", appConfig.getSetting("email_smtpUsername"));
        settings.put("email_smtpPassword", appConfig.getSetting("email_smtpPassword"));
    }

    // Writes through the getters, so an empty sender name is saved as "Toolbox" and a blank sender
    // address as the default address. TLS is stored as 1 or 0.
    public void save() throws SQLException, IOException {
        appConfig.setSetting("email_fromName", getFromName());
        appConfig.setSetting("email_fromEmail", getFromEmail());
        appConfig.setSetting("email_smtpHost", getSmtpHost());
        appConfig.setSetting("email_smtpPort", getSmtpPort());
        appConfig.setSetting("email_smtpTls", getSmtpTls() ? 1 : 0);
        appConfig.setSetting("email_smtpUsername", getSmtpUsername());
        appConfig.setSetting("email_smtpPassword", getSmtpPassword());
    }

    public String getFromName() throws SQLException {
        String name = (String) settings.get("email_fromName");
        if (name == null || name.trim().length() <= 0) {
            return "Toolbox";
        }
        return name;
    }

    public void setFromName(String name) {
        settings.put("email_fromName", name);
    }

    public String getFromEmail() {
        String email = (String) settings.get("email_fromEmail");
        if (email != null && email.trim().length() > 0) {
            return email;
        }
        return "info@localhost";
    }

    public void setFromEmail(String email) {
        settings.put("email_fromEmail", email);
    }


    public String getSmtpHost() {
        return (String) settings.get("email_smtpHost");
    }

    public void setSmtpHost(String host) {
        settings.put("email_smtpHost", host);
    }


    // An Integer stored by load or the setter is returned as is. Any other value, such as the
    // empty string a null port is stored as, goes through NumberUtil.tryParseInt on its string
    // form.
    public Integer getSmtpPort() {
        Object port = settings.get("email_smtpPort");
        if (port instanceof Integer) {
            return (Integer) port;
        }
        return port == null ? null : NumberUtil.tryParseInt(port.toString());
    }


    public void setSmtpPort(Integer port) throws SQLException, IOException {
        if (port == null) {
            settings.put("email_smtpPort", "");
        } else {
            settings.put("email_smtpPort", port);
        }
    }


    // An absent value or 0 means off; any other integer means on.
    public Boolean getSmtpTls() throws SQLException {
        Integer tls = (Integer) settings.get("email_smtpTls");
        if (tls == null || tls == 0) {
            return false;
        }
        return true;
    }

    public void setSmtpTls(Boolean tls) {
        settings.put("email_smtpTls", tls ? 1 : 0);
    }


    public String getSmtpUsername() {
        return (String) settings.get("email_smtpUsername");
    }

    public void setSmtpUsername(String username) {
        settings.put("email_smtpUsername", username);
    }

    public String getSmtpPassword() {
        return (String) settings.get("email_smtpPassword");
    }

    public void setSmtpPassword(String password) {
        settings.put("email_smtpPassword", password);
    }

    // Returns true only when the username has non-whitespace content; the password is not
    // consulted.
    public boolean hasAuthentication() throws SQLException {
        if (getSmtpUsername() == null || getSmtpUsername().trim().length() <= 0) {
            return false;
        }
        return true;
    }

}
