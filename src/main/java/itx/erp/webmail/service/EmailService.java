/*
 * Stores webmail messages with their recipient and attachment rows, and sends them over SMTP.
 * sendMail first saves the message through saveEmail. It then builds a JavaMail session from
 * EmailSettings and assembles a multipart message with an HTML body and attachments read from the
 * data directory. Finally it sends the message and marks the row sent. saveEmail and readEmail
 * keep the message row and its child rows in step, and resolveDataFile keeps attachment paths
 * inside the data directory.
 */
package itx.erp.webmail.service;

import itx.erp.ErpObjectContainer;
import itx.erp.base.service.ErpServiceBase;
import itx.erp.customer.model.Customer;
import itx.erp.customer.service.CustomerService;
import itx.erp.webmail.conf.EmailSettings;
import itx.erp.webmail.model.EmailFile;
import itx.erp.webmail.model.EmailMessage;
import itx.erp.webmail.model.EmailTo;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import belnorix.exception.InvalidStateException;
import belnorix.exception.JTBException;

import org.apache.commons.validator.EmailValidator;

public class EmailService extends ErpServiceBase {
	
	/**
	 * Default settings used by the one-argument sendMail.
	 */
	protected EmailSettings emailSettings;
	
	protected CustomerService customerService;
	
	
	public EmailSettings getEmailSettings() {
		return emailSettings;
	}
	public void setEmailSettings(EmailSettings emailSettings) {
		this.emailSettings = emailSettings;
	}
	
	
	public CustomerService getCustomerService() {
		return customerService;
	}
	public void setCustomerService(CustomerService customerService) {
		this.customerService = customerService;
	}
	
	public ErpObjectContainer getObjectContainer() {
		return ErpObjectContainer.getInstance();
	}
	
	public void sendMail(EmailMessage e)  throws IOException, SQLException, JTBException, MessagingException {
		sendMail(e, emailSettings);
	}
	
	/**
	 * The message is saved before any SMTP work, so it has a row with its current status (draft by
	 * default) even when building or sending throws. Only after Transport.send returns is the
	 * status changed to sent.
	 */
	public void sendMail(final EmailMessage e, EmailSettings settings) throws IOException, SQLException, JTBException, MessagingException {
		e.setIncoming(false);
		e.setFromEmail(settings.getFromEmail());
		e.setFromName(settings.getFromName());
		// saveEmail may replace an invalid sender address or blank sender name with fallback
		// values, and those replaced values are what reach the From header below.
		Integer emId = saveEmail(e);
		
		Properties props = new Properties();
		
		props.put("mail.smtp.host", settings.getSmtpHost());
		// Read and connect timeouts of 5000 ms keep an unreachable SMTP host from blocking the
		// caller without limit.
		props.put("mail.smtp.timeout", 5000);
		props.put("mail.smtp.connectiontimeout", 5000);
		
		Authenticator mailAuth = null;
		
		
		// With authentication, mail.smtp.auth is turned on and the session gets an Authenticator
		// that hands back the configured username and password; the final locals let the anonymous
		// class capture them.
		if (settings.hasAuthentication()) {
			final String smtpUsername = settings.getSmtpUsername();
			final String smtpPassword = settings.getSmtpPassword();
			
			
			props.put("mail.smtp.auth", "true");

			mailAuth = new Authenticator() {
					protected PasswordAuthentication getPasswordAuthentication() {
						return new PasswordAuthentication(smtpUsername, smtpPassword);
					}	
			};
		}
		
		
		if (settings.getSmtpTls()) {
			props.put("mail.smtp.starttls.enable", "true");
		}
		
		// A null or non-positive port falls back to 25. For example, port 0 gives 25, while 587 is
		// used as is.
		if (settings.getSmtpPort() != null && settings.getSmtpPort() > 0) {
			props.put("mail.smtp.port", settings.getSmtpPort());
		}
		else {
			props.put("mail.smtp.port", "25");
		}
	
		Session ses = null;
		  
		if (mailAuth != null) {
			ses = Session.getInstance(props, mailAuth);
		}
		else {
			ses = Session.getInstance(props);
		}
	     
    	MimeMultipart multipart = new MimeMultipart();
        MimeMessage msg = new MimeMessage(ses);
		
        msg.setFrom(new InternetAddress(e.getFromEmail(), e.getFromName()));
       
          
        
        
        msg.setSubject(e.getSubject());
        
        BodyPart messageBodyPart = new MimeBodyPart();
	        
        // The body is always sent as UTF-8 HTML, as the first part of the multipart, even when the
        // content is plain text.
        messageBodyPart.setContent(e.getTextContent(), "text/html; charset=UTF-8");
        multipart.addBodyPart(messageBodyPart);
         
        msg.setSentDate(new java.util.Date());
         
        
        // A malformed recipient address throws AddressException here, which ends the send after
        // the row was already saved.
        msg.setRecipients(Message.RecipientType.TO, e.getToAddresses());
        
        for (int x = 0; x < e.getFiles().size(); x++) {
        	EmailFile f = e.getFiles().get(x);
        	MimeBodyPart p = new MimeBodyPart();
        	
        	// Attachment paths are relative to the data directory; one that resolves outside it
        	// throws IOException and ends the send.
        	File file = resolveDataFile(f.getPath());
        	
        	p.attachFile(file);
        	// Replaces the name taken from the file on disk with the stored display name.
        	p.setFileName(f.getFilename());
        	
        	multipart.addBodyPart(p);
        }
        
			
        msg.setContent(multipart);
        
        Transport.send(msg);
        // Reached only when Transport.send did not throw.
        updateStatusEmailMessage(emId, "sent");
        
	}
	
	/**
	 * Loads the message row, then its recipient and file rows by message id; the customer name is
	 * looked up only when a customer id is set.
	 */
	public EmailMessage readEmail(Integer emailMessageId) throws SQLException, JTBException {
		EmailMessage m = queryToObject(EmailMessage.class, "select * from webmail__email_message where email_message_id = ?", emailMessageId);
		List<EmailTo> tos = queryToList(EmailTo.class, "select * from webmail__email_to where email_message_id = ?", emailMessageId);
		List<EmailFile> files = queryToList(EmailFile.class, "select * from webmail__email_file where email_message_id = ?", emailMessageId);
		
		m.setTos(tos);
		m.setFiles(files);
		
		if (m.getCustomerId() != null) {
			Customer c = customerService.readCustomer(m.getCustomerId());
			m.setCustomerName(c.getCustomerName());
		}
		
		return m;
	}
	
	public Integer saveEmail(EmailMessage e) throws IOException, SQLException, JTBException {
		// Defaults are written into e itself: a null or invalid sender address becomes
		// info@localhost, and a null or blank name becomes Toolbox.
		if (e.getFromEmail() == null || !EmailValidator.getInstance().isValid(e.getFromEmail())) {
			e.setFromEmail("info@localhost");
		}
		
		if (e.getFromName() == null || e.getFromName().trim().length() == 0) {
			e.setFromName("Toolbox");
		}
		
		EmailMessage oldEm = null;
		
		// Only a message that already has an id has stored children whose ids can be reused; a new
		// one works from empty old lists.
		if (e.getEmailMessageId() != null) {
			oldEm = readEmail(e.getEmailMessageId());
		}
		
		Integer id = connection.save("webmail__email_message", "email_message_id", e.getBaseStringMap());
		e.setEmailMessageId(id);
		
		// existing rows are reused by position; surplus old rows are deleted
		List<EmailTo> oldTos = oldEm != null ? oldEm.getTos() : new ArrayList<>();
		List<EmailTo> tos = e.getTos();
		
		int x;
		
		for (x = 0; x < tos.size(); x++) {
			EmailTo et = tos.get(x);
			
			// Each recipient is linked to the id just returned by the save, so children of a new
			// message point to its new row.
			et.setEmailMessageId(id);
			
			if (x < oldTos.size()) {
				et.setEmailToId(oldTos.get(x).getEmailToId());
			}
			
			
			Integer toid = connection.save("webmail__email_to", "email_to_id", et.getBaseStringMap());
			et.setEmailToId(toid);
		}
		
		
		// Example: with three stored recipients and two current ones, the two take the first two
		// old ids and are saved over those rows, and this loop deletes the third old row. With two
		// old and four current, the last two are saved without an old id.
		for (; x < oldTos.size(); x++) {
			connection.query("delete from webmail__email_to where email_to_id = ?", oldTos.get(x).getEmailToId());
		}
		
		List<EmailFile> oldFiles = oldEm != null ? oldEm.getFiles() : new ArrayList<>();
		List<EmailFile> files = e.getFiles();
		
		// Files follow the same positional reuse as recipients, with x restarting at 0.
		for (x = 0; x < files.size(); x++) {
			EmailFile ef = files.get(x);
			
			ef.setEmailMessageId(id);
			
			if (x < oldFiles.size()) {
				ef.setEmailFileId(oldFiles.get(x).getEmailFileId());
			}
			
			
			Integer fid = connection.save("webmail__email_file", "email_file_id", ef.getBaseStringMap());
			ef.setEmailFileId(fid);
		}
		
		// Only the file rows are deleted here; the files on disk stay in place.
		for (; x < oldFiles.size(); x++) {
			connection.query("delete from webmail__email_file where email_file_id = ?", oldFiles.get(x).getEmailFileId());
		}
		
		return e.getEmailMessageId();
	}
	
	/**
	 * The row is read first to get the path. The disk file is removed before the row, and the row
	 * is deleted whether or not the path resolves or the disk delete succeeds.
	 */
	public void deleteFile(Integer fileId) throws SQLException, JTBException {
		EmailFile ef = readFile(fileId);
		
		try {
			File f = resolveDataFile(ef.getPath());
			f.delete();
		} catch (IOException ex) {
			// path does not resolve to a file inside the data dir; nothing to remove on disk
		}
		
		connection.query("delete from webmail__email_file where email_file_id = ?", ef.getEmailFileId());
	}
	
	/**
	 * Both the data directory and the joined path are made canonical, which removes .. segments
	 * and follows symbolic links, so a path such as ../x that lands outside fails the prefix
	 * check. Path.startsWith compares whole name elements. For example, with data directory
	 * /srv/data, /srv/data2/x is rejected.
	 */
	private File resolveDataFile(String path) throws IOException, JTBException {
		String dataDir = getObjectContainer().getDataDir() + "/";
		File base = new File(dataDir).getCanonicalFile();
		File f = new File(dataDir + path).getCanonicalFile();
		
		if (!f.toPath().startsWith(base.toPath())) {
			throw new IOException("Invalid file path: " + path);
		}
		
		return f;
	}
	
	
	public EmailFile readFile(Integer fileId) throws SQLException, JTBException {
		return queryToObject(EmailFile.class, "select * from webmail__email_file where email_file_id = ?", fileId);
	}
	
	
	/**
	 * Unlike saveEmail, this does not set the message id, so the row links to whatever message id
	 * f already carries.
	 */
	public Integer saveFile(EmailFile f) throws IOException, SQLException, JTBException {
		
		Integer id = connection.save("webmail__email_file", "email_file_id", f.getBaseStringMap());
		f.setEmailFileId(id);
		
		return id;
	}
	
	
	/**
	 * Only draft and sent are accepted; any other value, including null, throws before the
	 * database is touched.
	 */
	public void updateStatusEmailMessage(Integer emailMessageId, String status) throws InvalidStateException, SQLException {
		if (!"draft".equals(status) && !"sent".equals(status)) {
			throw new InvalidStateException("Invalid status");
		}
		
		connection.query("update webmail__email_message set status = ? where email_message_id = ?", status, emailMessageId);
	}
}
