/*
 * Checked base exception that passes its message straight to Exception; the other mail exceptions
 * extend it.
 */
package it.objectmethod.mail.exception;

public class MailException extends Exception {

	private static final long serialVersionUID = 1562725055434502918L;

	public MailException(String errorMessage) {
		super(errorMessage);
	}
	
}
