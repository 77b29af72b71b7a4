/*
 * Queues outgoing mail rather than contacting a server. Each sendMail variant builds an Email and
 * passes it to sendMail(Email), which checks the recipient and the service.enabled property, then
 * stores the mail with MailDataAccess.appendEmail. The constructor takes the properties from a
 * classpath resource, an input stream or a ready Properties object, and only service.enabled is
 * read from them here. MailJob reads pending mails back through the same DAO class.
 */
package it.objectmethod.mail;

import it.objectmethod.mail.dao.MailDataAccess;
import it.objectmethod.mail.exception.MailException;
import it.objectmethod.mail.exception.MailRecipientMissingException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.internet.AddressException;

import org.apache.log4j.Logger;

public class MailSender {

	public static final String MESSAGE_TYPE_TEXT = "text/plain";

	public static final String MESSAGE_TYPE_HTML = "text/html";

	public static final String MESSAGE_CHARSET = "charset=\"UTF-8\"";

	public static final String PROPS_FROM = "mail.smtp.from";

	public static final String PROPS_USERNAME = "mail.smtp.username";

	public static final String PROPS_PASSWORD = "mail.smtp.password";

	private static Logger logger = Logger.getLogger(MailSender.class);

	private Properties props;

	private String propertiesPath;

	/**
	 * Loads "/mail.properties"; the leading slash makes getResourceAsStream resolve it from the
	 * classpath root.
	 */
	public MailSender() throws IOException {
		this("/mail.properties");
	}

	protected MailSender(String propertiesPath) throws FileNotFoundException,
			IOException {

		logger.info("Initializing MailSender with " + propertiesPath);

		this.propertiesPath = propertiesPath;

		props = new Properties();
		// try-with-resources closes the stream after loading, and a read failure propagates as
		// IOException.
		try (InputStream is = MailSender.class.getResourceAsStream(propertiesPath)) {
			props.load(is);
		}
	}

	/**
	 * A load failure is only logged and leaves props empty, so service.enabled is absent and mails
	 * are still queued.
	 */
	public MailSender(InputStream is) {

		props = new Properties();

		try {
			props.load(is);
		} catch (IOException e) {
			logger.error("Impossibile inizializzare MailSender", e);
		}
	}
	
	/**
	 * The given object is kept as is, so later changes to it affect the service.enabled check.
	 */
	public MailSender(Properties properties) {
		props = properties;
	}

	/**
	 * Sets the creation time to now; from, application and prio are not set by this method.
	 */
	public void sendMail(String to, String cc, String bcc, String oggetto,
			String messaggio, String tipoMessaggio, String replyTo,
			String allegato) throws MailException {

		Email email = new Email();
		email.setTo(to);
		email.setAllegato(allegato);
		email.setBcc(bcc);
		email.setCc(cc);
		email.setCreation(new Date());
		email.setMessaggio(messaggio);
		email.setOggetto(oggetto);
		email.setReplyTo(replyTo);
		email.setTipoMessaggio(tipoMessaggio);

		this.sendMail(email);
	}

	/**
	 * Shortcut with no cc, bcc or attachment.
	 */
	public void sendMail(String to, String oggetto, String messaggio,
			String tipoMessaggio, String replyTo) throws AddressException,
			MessagingException, MailException {
		sendMail(to, null, null, oggetto, messaggio, tipoMessaggio, replyTo);
	}

	public void sendMail(String to, String cc, String bcc, String oggetto,
			String messaggio, String tipoMessaggio, String replyTo)
			throws AddressException, MessagingException, MailException {
		sendMail(to, cc, bcc, oggetto, messaggio, tipoMessaggio, replyTo, null);
	}
	
	/**
	 * Works like the five-argument sendMail, but also sets prio to 1.
	 */
	public void sendMailNewsLetter(String to, String oggetto,
			String messaggio, String tipoMessaggio, String replyTo)
			throws AddressException, MessagingException, MailException {
		Email email = new Email();
		email.setTo(to);
		email.setAllegato(null);
		email.setBcc(null);
		email.setCc(null);
		email.setCreation(new Date());
		email.setMessaggio(messaggio);
		email.setOggetto(oggetto);
		email.setReplyTo(replyTo);
		email.setTipoMessaggio(tipoMessaggio);
		email.setPrio(1);
		this.sendMail(email);
	}

	public void sendMail(Email email) throws MailException {

		// Only null is rejected here; a blank to is still queued and is rejected only when
		// MailJob.sendMail gets an empty list from splitField.
		if (email.getTo() == null) {
			throw new MailRecipientMissingException();
		}

		// if false do not send anything
		if ("false".equals(props.getProperty("service.enabled"))) {
			logger
					.warn("ATTENZIONE: service.enabled=false in mail.properties. Il servizio mail Ã¨ disattivato.");
			return;
		}

		MailDataAccess dao = new MailDataAccess();

		try {
			// The original exception is logged and replaced by a MailException with a fixed
			// message, so callers see only that message.
			dao.appendEmail(email);
		} catch (Exception e) {
			logger.error("Errore inserendo la mail in tabella", e);
			throw new MailException("Errore in invio mail");
		}

		return;
	}
}
