package it.objectmethod.mail;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * Answers the SMTP server with the username and password it was made with.
 */
public class SMTPAuthenticator extends Authenticator {

	private String username;
	private String password;

	public SMTPAuthenticator(String username, String password) {
		this.username = username;
		this.password = password;
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(username, password);
	}
}
