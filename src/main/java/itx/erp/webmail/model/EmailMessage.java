/*
 * Email message record: scalar fields such as sender, subject, HTML body, status and timestamps
 * are read and written through one BaseStringMap under snake_case keys, while recipients and
 * attachments sit in separate lists. A new message starts with status draft and empty lists. The
 * addTo and addFile helpers append entries, and getToAddresses turns the recipient list into
 * javax.mail addresses for sending.
 */
package itx.erp.webmail.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.mail.Address;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;

/**
 * Jackson skips the toAddresses getter, which is derived from tos and declares address and
 * encoding exceptions.
 */
@JsonIgnoreProperties({"toAddresses"})
public class EmailMessage implements BaseStringMapObject {
	// Only the fields held here, under their snake_case column keys, are saved with the message
	// row. The tos and files lists and customerName sit outside it.
	protected BaseStringMap bsm;
	
	// Both lists start empty, so addTo and addFile work on a fresh message; setTos and setFiles
	// replace the list object itself rather than copying into it.
	protected List<EmailTo> tos = new ArrayList<EmailTo>();
	protected List<EmailFile> files = new ArrayList<EmailFile>();
	
	protected String customerName;
	
	// Status is set through the map, so a message that is saved but never sent keeps draft as its
	// stored status.
	public EmailMessage()  {
		bsm = new BaseStringMap();
		
		setStatus("draft");
	}
	
	public List<EmailTo> getTos() {
		return tos;
	}

	public void setTos(List<EmailTo> tos) {
		this.tos = tos;
	}
	
	// The type is always to; no cc or bcc entry is made here, and the name is stored as given.
	public void addTo(String mail, String name) {
		EmailTo t = new EmailTo();
		t.setToType("to");
		t.setToName(name);
		t.setToEmail(mail);
		tos.add(t);
	}

	public List<EmailFile> getFiles() {
		return files;
	}

	public void setFiles(List<EmailFile> files) {
		this.files = files;
	}
	
	public void addFile(String filename, String path) {
		EmailFile f = new EmailFile();
		f.setFilename(filename);
		f.setPath(path);
		
		files.add(f);
	}
	
	
	// Returns one address per recipient in list order, so entry x of the result matches tos entry
	// x, and an empty tos gives an empty array. The two-argument form attaches the personal name
	// and can throw UnsupportedEncodingException. The one-argument form parses the address and
	// throws AddressException when it is malformed.
	public Address[] getToAddresses() throws UnsupportedEncodingException, AddressException {
		Address[] a = new Address[tos.size()];
		
		for (int x = 0; x < tos.size(); x++) {
			if (tos.get(x).hasToName()) {
				a[x] = new InternetAddress(tos.get(x).getToEmail(), tos.get(x).getToName());
			}
			else {
				a[x] = new InternetAddress(tos.get(x).getToEmail());
			}
			
		}
		
		return a;
	}
	
	public Integer getEmailMessageId() {
		return bsm.getPropertyInt("email_message_id");
	}
	public void setEmailMessageId(Integer i) {
		bsm.setProperty("email_message_id", i);
	}
	
	public Integer getUserId() {
		return bsm.getPropertyInt("user_id");
	}
	public void setUserId(Integer i) {
		bsm.setProperty("user_id", i);
	}
	
	public Integer getCustomerId() {
		return bsm.getPropertyInt("customer_id");
	}
	public void setCustomerId(Integer i) {
		bsm.setProperty("customer_id", i);
	}
	
	// customerName is kept outside the map, so it is neither saved with the row nor loaded from
	// it; readEmail fills it from the customer record.
	public String getCustomerName() {
		return customerName;
	}
	
	
	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}
	
	public Integer getAttributes() {
		return bsm.getPropertyInt("attributes");
	}
	public void setAttributes(Integer i) {
		bsm.setProperty("attributes", i);
	}
	
	// sendMail sets this to false for every message it sends.
	public Boolean getIncoming() {
		return bsm.getPropertyBool("incoming");
	}
	public void setIncoming(Boolean i) {
		bsm.setProperty("incoming", i);
	}
	
	
	public String getFromName() {
		return bsm.getProperty("from_name");
	}
	public void setFromName(String n) {
		bsm.setProperty("from_name", n);
	}
	
	
	public String getFromEmail() {
		return bsm.getProperty("from_email");
	}
	public void setFromEmail(String n) {
		bsm.setProperty("from_email", n);
	}
	
	public String getSubject() {
		return bsm.getProperty("subject");
	}
	public void setSubject(String n) {
		bsm.setProperty("subject", n);
	}
	
	
	public String getTextContent() {
		return bsm.getProperty("text_content");
	}
	public void setTextContent(String n) {
		bsm.setProperty("text_content", n);
	}
	
	public Integer getAttachmentCount() {
		return bsm.getPropertyInt("attachment_count");
	}
	public void setAttachmentCount(Integer i) {
		bsm.setProperty("attachment_count", i);
	}
	
	public String getStatus() {
		return bsm.getProperty("status");
	}
	public void setStatus(String n) {
		bsm.setProperty("status", n);
	}
	
	

	public Date getSent() {
		return bsm.getPropertyDate("sent");
	}
	public void setSent(Date n) {
		bsm.setProperty("sent", n);
	}
	
	public Date getDeleted() {
		return bsm.getPropertyDate("deleted");
	}
	public void setDeleted(Date n) {
		bsm.setProperty("deleted", n);
	}
	
	public Date getEdited() {
		return bsm.getPropertyDate("edited");
	}
	public void setEdited(Date n) {
		bsm.setProperty("edited", n);
	}
	
	public Date getCreated() {
		return bsm.getPropertyDate("created");
	}
	public void setCreated(Date n) {
		bsm.setProperty("created", n);
	}
	
	@Override
	public BaseStringMap getBaseStringMap() {
		return bsm;
	}
	
	
	// Replacing the map swaps every scalar field at once; tos, files and customerName are left as
	// they were.
	@Override
	public void setBaseStringMap(BaseStringMap bsm) {
		this.bsm = bsm;
	}
	
}
