/*
 * Mail exception signalling that no recipient was given; its message is fixed, so the constructor
 * takes no arguments.
 */
package it.objectmethod.mail.exception;

public class MailRecipientMissingException extends MailException {

	private static final long serialVersionUID = 3413142114045879565L;

	public MailRecipientMissingException() {
		super("Almeno un destinatario dell'e-mail deve essere specificato.");
	}

}
