/*
 * Serves the webmail endpoints that load, save and send email messages and hand out their
 * attachments, all answering with JSON except the download. Actions delegate storage and sending
 * to the injected EmailService and read the shared EmailSettings for the config view. Saving runs
 * in a fixed order: the message is stored first to get its id, and an uploaded file record is then
 * stored to get its own id. The bytes are written under the data directory using that id, the file
 * record is stored again with its path and message id, and only then is the message optionally
 * sent.
 */
package itx.erp.webmail.controller;

import com.fasterxml.jackson.core.exc.StreamWriteException;
import com.fasterxml.jackson.databind.DatabindException;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.erp.ErpObjectContainer;
import itx.erp.webmail.conf.EmailSettings;
import itx.erp.webmail.model.EmailFile;
import itx.erp.webmail.model.EmailMessage;
import itx.erp.webmail.model.EmailTo;
import itx.erp.webmail.service.EmailService;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.Part;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.MessagingException;

import belnorix.exception.FileException;
import belnorix.exception.JTBException;
import belnorix.model.KeyValueList;
import belnorix.util.FileUtil;

public class EmailMessageController extends BaseController {

    protected EmailSettings emailSettings;
    protected EmailService emailService;

    public EmailMessageController() {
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

    /**
     * Returns the ErpObjectContainer singleton, used here for the data directory that file paths
     * are resolved against.
     */
    public ErpObjectContainer getObjectContainer() {
        return ErpObjectContainer.getInstance();
    }


    /**
     * Dispatch to the individual action methods is left to the inherited executeAction.
     */
    @Override
    public void handleRequest(WebRequest webRequest) throws Exception {
        executeAction(webRequest);
    }

    public void indexAction(WebRequest req) throws StreamWriteException, DatabindException, IOException {
        Map<String, Object> result = new HashMap<>();
        result.put("result", true);
        req.renderJson(result);
    }

    /**
     * The settings object is rendered whole; its annotation keeps the SMTP password and the config
     * object out of the output.
     */
    public void configAction(WebRequest req) throws StreamWriteException, DatabindException, IOException {
        Map<String, Object> result = new HashMap<>();
        result.put("emailSettings", emailSettings);
        result.put("result", true);
        req.renderJson(result);
    }

    public void loadAction(WebRequest req) throws StreamWriteException, DatabindException, IOException, SQLException, JTBException {
        Integer emid = req.getParamInt("emailMessageId");
        EmailMessage message = emailService.readEmail(emid);
        Map<String, Object> result = new HashMap<>();
        result.put("emailMessage", message);
        result.put("result", true);
        req.renderJson(result);
    }

    public void deleteFileAction(WebRequest req) throws SQLException, JTBException, StreamWriteException, DatabindException, IOException {
        Integer fid = req.getParamInt("fileId");
        emailService.deleteFile(fid);

        Map<String, Object> result = new HashMap<>();
        result.put("result", true);
        req.renderJson(result);
    }


    /**
     * Resolves the stored relative path against the data directory and streams the bytes as an
     * attachment under the stored file name. The request parameter here is "id", not "fileId".
     */
    public void downloadFileAction(WebRequest req) throws SQLException, JTBException, StreamWriteException, DatabindException, IOException {
        Integer fid = req.getParamInt("id");
        EmailFile emailFile = emailService.readFile(fid);

        File file = new File(getObjectContainer().getDataDir() + "/" + emailFile.getPath());

        HttpServletResponse response = req.getResponse();
        System.out.println("filename: "+emailFile.getFilename());

        response.setContentType("application/octet-stream");
        response.setHeader("Content-Disposition", "attachment; filename=\"" + emailFile.getFilename() + "\"");

        OutputStream os = req.getResponse().getOutputStream();
        FileUtil.file2outputstream(file, os);
        os.close();
    }

    /**
     * Without emailMessageId a new message is created; otherwise the stored one is read. In both
     * cases its fields are then overwritten from the JSON in the "data" parameter.
     */
    public void saveAction(WebRequest req) throws StreamWriteException, DatabindException, IOException, SQLException, JTBException, ServletException, MessagingException {
        Integer emid = req.getParamInt("emailMessageId");
        EmailMessage message;
        if (emid != null) {
            message = emailService.readEmail(emid);
        } else {
            message = new EmailMessage();
        }

        KeyValueList kvl = KeyValueList.fromJson(req.getParameter("data"));
        message.setCustomerId(kvl.getValueInt("customerId"));
        message.setSubject(kvl.getValue("subject"));
        message.setTextContent(kvl.getValue("textContent"));

        // Recipients are replaced, not merged. The list is cleared and rebuilt, and entries
        // without an email address are dropped.
        message.getTos().clear();
        List<KeyValueList> kvlTos = kvl.getList("tos");
        for (int i = 0; i < kvlTos.size(); i++) {
            EmailTo emailTo = new EmailTo();
            emailTo.setToType(kvlTos.get(i).getValue("type"));
            emailTo.setToName(kvlTos.get(i).getValue("name"));
            emailTo.setToEmail(kvlTos.get(i).getValue("email"));
            if (emailTo.hasToEmail()) {
                message.getTos().add(emailTo);
            }
        }

        // save the message, so that it already has an ID for linking files to it
        emailService.saveEmail(message);

        // uploaded files
        Part part = req.getRequest().getPart("file");
        // At most one upload, taken from the part named "file", is handled per request.
        if (part != null) {
            // create file object and get an id
            EmailFile emailFile = new EmailFile();
            String submittedName = part.getSubmittedFileName();
            // keep only the name part of the client-supplied file name
            emailFile.setFilename(submittedName == null ? null : new File(submittedName).getName());
            // This first save only assigns an id, which the on-disk name needs.
            emailService.saveFile(emailFile);

            // save uploaded file to filesystem
            File filesDir = new File(getObjectContainer().getDataDir() + "/email/files");
            if (!filesDir.exists()) {
                if (!filesDir.mkdirs()) {
                    throw new FileException("Unable to create email files dir");
                }
            }

            // For id 42 and name "report.pdf" the path is "/email/files/42-report.pdf", relative
            // to the data directory. The id prefix keeps uploads with equal names from overwriting
            // each other.
            String path = "/email/files/" + emailFile.getEmailFileId() + "-" + emailFile.getFilename();
            InputStream is = part.getInputStream();
            FileUtil.inputStream2File(is, getObjectContainer().getDataDir() + path);
            is.close();

            // save file record again with email id and path
            emailFile.setPath(path);
            emailFile.setEmailMessageId(message.getEmailMessageId());
            emailService.saveFile(emailFile);
        }

        // send
        if (req.getParamBool("sendMail")) {
            // The message is read back from the service instead of reusing the in-memory object,
            // so sending works from the stored record after the file was linked to it.
            EmailMessage msg = emailService.readEmail(message.getEmailMessageId());
            emailService.sendMail(msg);

        }

        Map<String, Object> result = new HashMap<>();
        // Unlike the other actions, this one answers with "success" rather than "result". It also
        // returns the message id, which a new message only gets from the save above.
        result.put("emailMessageId", message.getEmailMessageId());
        result.put("success", true);
        req.renderJson(result);
    }

}
