/*
 * Holds the sending settings of one application, as read by MailConfigDao for a queued row that
 * names that application.
 */
package it.objectmethod.mail;

/**
 * One row of om_mail_config: the sender and SMTP server and credentials of an application.
 */
public class MailConfigBean {

	private String application;
	/**
	 * Sender address of the application. The lookup tries to match it with the queued row's sender
	 * before falling back to the application alone.
	 */
	private String mittente;
	private String username;
	private String password;
	/**
	 * SMTP host used for that application's rows in place of the job's own mail.smtp.host.
	 */
	private String mailServer;

	public String getApplication() {
		return application;
	}

	public void setApplication(String application) {
		this.application = application;
	}

	public String getMittente() {
		return mittente;
	}

	public void setMittente(String mittente) {
		this.mittente = mittente;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getMailServer() {
		return mailServer;
	}

	public void setMailServer(String mailServer) {
		this.mailServer = mailServer;
	}
}
