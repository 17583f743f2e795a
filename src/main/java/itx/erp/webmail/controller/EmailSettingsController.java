/*
 * Serves the email settings screen. It renders the shared EmailSettings, stores edited values into
 * it and persists them, and can send a test mail with values typed into the form without saving
 * them.
 */
package itx.erp.webmail.controller;

import com.fasterxml.jackson.core.exc.StreamWriteException;
import com.fasterxml.jackson.databind.DatabindException;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.erp.webmail.conf.EmailSettings;
import itx.erp.webmail.model.EmailMessage;
import itx.erp.webmail.service.EmailService;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.mail.MessagingException;

import belnorix.exception.JTBException;

public class EmailSettingsController extends BaseController {

    protected EmailSettings emailSettings;
    protected EmailService emailService;

    public EmailSettingsController() {
    }

    public EmailSettings getEmailSettings() {
        return emailSettings;
    }

    public void setEmailSettings(EmailSettings emailSettings) {
        this.emailSettings = emailSettings;
    }

    public EmailService getEmailService() {
        return emailService;
    }

    public void setEmailService(EmailService emailService) {
        this.emailService = emailService;
    }

    @Override
    public void handleRequest(WebRequest webRequest) throws Exception {
        executeAction(webRequest);
    }

    public void indexAction(WebRequest req) throws StreamWriteException, DatabindException, IOException {
        Map<String, Object> result = new HashMap<>();
        result.put("emailSettings", emailSettings);
        result.put("success", true);
        req.renderJson(result);
    }

    /**
     * Changes the shared settings object in place and then persists it with save. An empty
     * smtpPassword field keeps the stored password, so the form never has to echo it back.
     */
    public void saveAction(WebRequest req) throws SQLException, IOException {
        emailSettings.setFromName(req.getParameter("fromName"));
        emailSettings.setFromEmail(req.getParameter("fromEmail"));
        emailSettings.setSmtpHost(req.getParameter("smtpHost"));
        emailSettings.setSmtpPort(req.getParamInt("smtpPort"));
        emailSettings.setSmtpTls(req.getParamBool("smtpTls"));
        emailSettings.setSmtpUsername(req.getParameter("smtpUsername"));
        if (req.notEmpty("smtpPassword")) {
            emailSettings.setSmtpPassword(req.getParameter("smtpPassword"));
        }
        emailSettings.save();

        Map<String, Object> result = new HashMap<>();
        result.put("success", true);
        req.renderJson(result);
    }

    /**
     * Builds a separate settings object from the form that is never saved, so testing leaves the
     * stored configuration untouched.
     */
    public void testMailAction(WebRequest req) throws SQLException, IOException, JTBException, MessagingException {
        EmailSettings s = new EmailSettings();
        s.setFromName(req.getParameter("fromName"));
        s.setFromEmail(req.getParameter("fromEmail"));
        s.setSmtpHost(req.getParameter("smtpHost"));
        s.setSmtpPort(req.getParamInt("smtpPort"));
        s.setSmtpTls(req.getParamBool("smtpTls"));
        s.setSmtpUsername(req.getParameter("smtpUsername"));
        if (req.notEmpty("smtpPassword")) {
            s.setSmtpPassword(req.getParameter("smtpPassword"));
        } else if (Objects.equals(s.getSmtpHost(), emailSettings.getSmtpHost())
                && Objects.equals(s.getSmtpUsername(), emailSettings.getSmtpUsername())) {
            s.setSmtpPassword(emailSettings.getSmtpPassword());
        }

        EmailMessage m = new EmailMessage();
        // The recipient comes straight from the emailAddress parameter, with no display name.
        m.addTo(req.getParameter("emailAddress"), null);
        m.setSubject("Test mail");
        m.setTextContent("<body>Dit is een test mail</body>");

        // Passes the form-built settings to sendMail alongside the message.
        emailService.sendMail(m, s);

        Map<String, Object> result = new HashMap<>();
        result.put("success", true);
        req.renderJson(result);
    }


}
