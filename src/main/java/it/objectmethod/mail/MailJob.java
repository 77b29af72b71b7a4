/*
 * Works through the pending mail queue each time execute is called. High-priority mails are all
 * sent; low-priority mails are sent only while the count for the current clock hour stays under
 * max_sent_per_hour, and at most max_sent_per_round per call. Both handlers read Email rows
 * through MailDataAccess, pass each one to sendMail, and then record either a status update or a
 * retry. sendMail picks SMTP settings from the injected fields or from MailConfigDao, builds a
 * MimeMessage using splitField and toAddresses, and delivers it with Transport.send. The fields
 * are read on every send, so a setter takes effect on the next message.
 */
package it.objectmethod.mail;

import it.objectmethod.mail.dao.MailConfigDao;
import it.objectmethod.mail.dao.MailDataAccess;
import it.objectmethod.mail.exception.InvalidMailPropertiesFileException;
import it.objectmethod.mail.exception.MailException;
import it.objectmethod.mail.exception.MailRecipientMissingException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.log4j.Logger;

public class MailJob {

	/**
	 * Hourly cap used unless a setter overrides max_sent_per_hour; it is compared with the DAO's
	 * sent count for the current clock hour.
	 */
	private static final int DEFAULT_MAX_SENT_PER_HOUR = 500;
	/**
	 * Per-call cap for low-priority mails; the actual batch is the smaller of this and what is
	 * left of the hourly cap.
	 */
	private static final int DEFAULT_MAX_SENT_PER_ROUND = 16;

	public int getMax_sent_per_hour() {
		return max_sent_per_hour;
	}

	public void setMax_sent_per_hour(int max_sent_per_hour) {
		this.max_sent_per_hour = max_sent_per_hour;
	}

	public int getMax_sent_per_round() {
		return max_sent_per_round;
	}

	public void setMax_sent_per_round(int max_sent_per_round) {
		this.max_sent_per_round = max_sent_per_round;
	}

	/**
	 * Both limits start at the defaults and are read afresh on each execute call.
	 */
	private int max_sent_per_hour = DEFAULT_MAX_SENT_PER_HOUR;
	private int max_sent_per_round = DEFAULT_MAX_SENT_PER_ROUND;
	/**
	 * These values are copied into Properties by getDefaultConfig on every send; mailSmtpFrom is
	 * the sender used when a mail has neither from nor application.
	 */
	private String mailTransportProtocol;
	private String mailSmtpHost;
	private String mailSmtpFrom;
	private String mailSmtpUsername;
	private String mailSmtpPassword;
	private String mailDebug;
	private String mailSmtpSendpartial;
	private String mailSmtpAuth;
	/**
	 * mailPath and mailFolder are joined as mailPath + mailFolder + "/" to locate attachments; if
	 * either is null, the bare file name is used instead.
	 */
	private String mailPath;
	private String mailFolder;
	
	public String getMailPath() {
		return mailPath;
	}

	public void setMailPath(String mailPath) {
		this.mailPath = mailPath;
	}

	public String getMailFolder() {
		return mailFolder;
	}

	public void setMailFolder(String mailFolder) {
		this.mailFolder = mailFolder;
	}

	public String getMailSmtpUsername() {
		return mailSmtpUsername;
	}

	public void setMailSmtpUsername(String mailSmtpUsername) {
		this.mailSmtpUsername = mailSmtpUsername;
	}

	public String getMailSmtpPassword() {
		return mailSmtpPassword;
	}

	public void setMailSmtpPassword(String mailSmtpPassword) {
		this.mailSmtpPassword = mailSmtpPassword;
	}

	public String getMailDebug() {
		return mailDebug;
	}

	public void setMailDebug(String mailDebug) {
		this.mailDebug = mailDebug;
	}

	public String getMailSmtpSendpartial() {
		return mailSmtpSendpartial;
	}

	public void setMailSmtpSendpartial(String mailSmtpSendpartial) {
		this.mailSmtpSendpartial = mailSmtpSendpartial;
	}

	public String getMailSmtpAuth() {
		return mailSmtpAuth;
	}

	public void setMailSmtpAuth(String mailSmtpAuth) {
		this.mailSmtpAuth = mailSmtpAuth;
	}

	public static Logger getLogger() {
		return logger;
	}

	/**
	 * The field is static, so this replaces the logger for every MailJob instance.
	 */
	public static void setLogger(Logger logger) {
		MailJob.logger = logger;
	}

	public String getMailSmtpFrom() {
		return mailSmtpFrom;
	}

	public void setMailSmtpFrom(String mailSmtpFrom) {
		this.mailSmtpFrom = mailSmtpFrom;
	}

	public String getMailTransportProtocol() {
		return mailTransportProtocol;
	}

	public void setMailTransportProtocol(String mailTransportProtocol) {
		this.mailTransportProtocol = mailTransportProtocol;
	}

	public String getMailSmtpHost() {
		return mailSmtpHost;
	}

	public void setMailSmtpHost(String mailSmtpHost) {
		this.mailSmtpHost = mailSmtpHost;
	}

	private static Logger logger = Logger.getLogger(MailJob.class);

	/**
	 * Runs one round: high-priority mails first with no rate limit, then low-priority mails within
	 * the hourly budget. Each phase has its own catch, so a failure in the high-priority phase is
	 * logged and the low-priority phase still runs.
	 */
	public void execute() {
		logger.info("Checking pending emails...");

		// A single DAO instance serves both phases of this round.
		MailDataAccess dao = new MailDataAccess();

		logger.info("PRIO HIGH MAIL -----");

		try {
			handleHighPrioMail(dao);
		} catch (Exception err) {
			logger.error("Impossibile inviare le email (high prio) pendenti ",
					err);
		}

		logger.info("PRIO LOW MAIL -----");

		// This formatter is used only for the log lines below.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

		// date engine
		long now = new Date().getTime();
		Calendar date_now = Calendar.getInstance();
		date_now.setTimeInMillis(now);
		logger.info("ora corrente: " + sdf.format(date_now.getTime()));

		// lower bound
		Calendar lbound = Calendar.getInstance();
		// The window is the current clock hour: at 14:37, lbound is 14:00:00.000 and hbound is
		// 15:00:00.000.
		lbound.setTimeInMillis(now);
		lbound.set(Calendar.MINUTE, 0);
		lbound.set(Calendar.SECOND, 0);
		lbound.set(Calendar.MILLISECOND, 0);
		logger.info("lbound: " + sdf.format(lbound.getTime()));

		// higher bound
		Calendar hbound = Calendar.getInstance();
		hbound.setTimeInMillis(now);
		// The hour is added before the minutes are zeroed, so Calendar rolls over the day: at
		// 23:37, hbound becomes 00:00 of the next day.
		hbound.add(Calendar.HOUR_OF_DAY, 1);
		hbound.set(Calendar.MINUTE, 0);
		hbound.set(Calendar.SECOND, 0);
		hbound.set(Calendar.MILLISECOND, 0);
		logger.info("hbound: " + sdf.format(hbound.getTime()));

		try {
			// ris is the count the DAO returns for the window between lbound and hbound, both
			// passed as epoch milliseconds.
			int ris = dao.getMailSentPerHour(lbound.getTimeInMillis(),
					hbound.getTimeInMillis());

			logger.info("mail/hour = [" + ris + "/" + max_sent_per_hour + "]");

			// Once ris reaches the cap, no low-priority mail is sent until the clock enters the
			// next hour.
			if (ris < max_sent_per_hour) {
				try {
					// calcolo le email da inviare in questo round
					int remains = (max_sent_per_hour - ris);
					// Example: with a cap of 500 and ris 490, remains is 10 and limit is 10; with
					// ris 100, remains is 400 and limit is 16 at the default round size.
					int limit = ((remains < max_sent_per_round) ? remains
							: max_sent_per_round);

					logger.info("mail/hour available! round slot["
							+ max_sent_per_round + "] , available[" + limit
							+ "]");

					// limit is at least 1 here, because ris < max_sent_per_hour.
					handleLowPrioMail(dao, limit);
				} catch (Exception err) {
					logger.error(
							"Impossibile inviare le email (low prio) pendenti ",
							err);
					err.printStackTrace();
				}
			} else {
				logger.info("mail/hour excedeed!");
			}
		} catch (Exception err) {
			logger.error("Impossibile effettuare il calcolo mail/hour ", err);
			err.printStackTrace();
		}
	}

	/**
	 * Sends every row returned by getPendingEMails, with no limit applied. Each mail has its own
	 * try block, so one failing message does not stop the rest. On success the row is marked with
	 * updateEmailStatus. On any exception, including one thrown by updateEmailStatus after a
	 * successful send, updateEmailRetries is called instead.
	 */
	private void handleHighPrioMail(MailDataAccess dao) throws Exception {

		List<Email> mails = dao.getPendingEMails();

		// An empty list ends this phase with only a log line.
		if (mails.size() == 0) {
			logger.info("nothing to do ...");
			return;
		}

		for (Email email : mails) {
			try {
				// The comma-separated address fields are turned into lists here; from, application
				// and the other fields are passed as stored.
				sendMail(splitField(email.getTo()),
						splitField(email.getCc()),
						splitField(email.getBcc()),
						email.getFrom(), email.getOggetto(),
						email.getMessaggio(), email.getTipoMessaggio(),
						email.getReplyTo(), email.getAllegato(),
						email.getApplication());
				// aggiorno stato
				dao.updateEmailStatus(email);
			} catch (Exception err) {
				logger.error(
						"Impossibile inviare la email pendente id:"
								+ email.getId(), err);
				err.printStackTrace();
				// A failure to record the retry is logged and swallowed, so the loop goes on to
				// the next mail.
				try {
					// aggiorno tentativi
					dao.updateEmailRetries(email);
				} catch (Exception errRetries) {
					logger.error(
							"Impossibile aggiornare email retries per id:"
									+ email.getId(), errRetries);
					err.printStackTrace();
				}
			}
		}
	}

	/**
	 * Follows the same per-mail flow as handleHighPrioMail, but asks the DAO for at most
	 * max_per_round low-priority rows, the value execute computed from the hourly budget.
	 */
	private void handleLowPrioMail(MailDataAccess dao, int max_per_round)
			throws Exception {

		List<Email> mails = dao.getPendingEMailsLowPrio(max_per_round);

		if (mails.size() == 0) {
			logger.info("nothing to do ...");
			return;
		}

		for (Email email : mails) {
			try {
				sendMail(splitField(email.getTo()),
						splitField(email.getCc()),
						splitField(email.getBcc()),
						email.getFrom(), email.getOggetto(),
						email.getMessaggio(), email.getTipoMessaggio(),
						email.getReplyTo(), email.getAllegato(),
						email.getApplication());
				// aggiorno stato
				dao.updateEmailStatus(email);
			} catch (Exception err) {
				logger.error(
						"Impossibile inviare la email pendente id:"
								+ email.getId(), err);
				err.printStackTrace();
				try {
					// aggiorno tentativi
					dao.updateEmailRetries(email);
				} catch (Exception errRetries) {
					logger.error(
							"Impossibile aggiornare email retries per id:"
									+ email.getId(), errRetries);
					err.printStackTrace();
				}
			}
		}
	}

	/**
	 * Builds the Session properties from the injected fields; only the sender comes from the
	 * caller. Properties extends Hashtable, so any null field makes put throw
	 * NullPointerException, and every field must be set before a send takes this path.
	 */
	private Properties getDefaultConfig(String from) {
		Properties props = new Properties();

		props.put("mail.transport.protocol", mailTransportProtocol);
		props.put("mail.smtp.host", mailSmtpHost);
		props.put("mail.smtp.auth", mailSmtpAuth);
		props.put("mail.smtp.sendpartial", mailSmtpSendpartial);
		props.put("mail.debug", mailDebug);
		props.put("mail.smtp.from", from);
		props.put("mail.smtp.username", mailSmtpUsername);
		props.put("mail.smtp.password", mailSmtpPassword);
		props.put("mail.smtp.allow8bitmime", true);
		return props;
	}

	/**
	 * Uses the same keys as getDefaultConfig, but host, username and password come from the
	 * MailConfigBean values passed in; protocol, auth, sendpartial and debug still come from the
	 * injected fields.
	 */
	private Properties getCustomConfig(String from, String mailuser,
			String mailpassword, String mailserver) {
		Properties props = new Properties();

		props.put("mail.transport.protocol", mailTransportProtocol);
		props.put("mail.smtp.host", mailserver);
		props.put("mail.smtp.auth", mailSmtpAuth);
		props.put("mail.smtp.sendpartial", mailSmtpSendpartial);
		props.put("mail.debug", mailDebug);
		props.put("mail.smtp.from", from);
		props.put("mail.smtp.username", mailuser);
		props.put("mail.smtp.password", mailpassword);
		props.put("mail.smtp.allow8bitmime", true);
		return props;
	}

	/**
	 * Chooses a sender, an authenticator and SMTP properties, then builds one message and sends it
	 * synchronously. Any messaging failure propagates to the caller, which records a retry.
	 */
	private void sendMail(List<String> to, List<String> cc, List<String> bcc,
			String from, String oggetto, String messaggio, String tipoMessaggio,
			String replyTo, String allegato, String application)
			throws AddressException, MessagingException, MailException {

		Authenticator smtpAuthenticator;
		Properties props;

		// When neither application nor from is given, the injected sender and credentials are
		// used.
		if (((application == null || application.isEmpty()) && (from == null || from
				.isEmpty()))) {
			from = mailSmtpFrom;
			smtpAuthenticator = new SMTPAuthenticator(mailSmtpUsername,
					mailSmtpPassword);
			props = getDefaultConfig(from);
		} else {
			// application only selects a branch; its value is not passed to MailConfigDao.
			if (application != null && !application.isEmpty()) {
				if (from != null && !from.isEmpty()) {
					// With an explicit from, a stored configuration's mittente replaces it when
					// non-empty; if no configuration is found, the caller's from is kept with the
					// default server.
					MailConfigDao daoConfig = new MailConfigDao();
					MailConfigBean beanConfig = daoConfig
							.getMailConfig();
					if (beanConfig == null){
						smtpAuthenticator = new SMTPAuthenticator(mailSmtpUsername,
								mailSmtpPassword);
						props = getDefaultConfig(from);
					} else {
						if (beanConfig.getMittente() != null
								&& !beanConfig.getMittente().isEmpty()){
							from = beanConfig.getMittente();
						}
						smtpAuthenticator = new SMTPAuthenticator(
								beanConfig.getUsername(),
								beanConfig.getPassword());

						props = getCustomConfig(from,
								beanConfig.getUsername(),
								beanConfig.getPassword(),
								beanConfig.getMailServer());
					}

				} else {
					// from is empty in this branch, so with a stored configuration the sender
					// becomes mittente when that is non-empty, and the configuration username
					// otherwise; without a configuration, everything falls back to the injected
					// defaults.
					MailConfigDao daoConfig = new MailConfigDao();
					MailConfigBean beanConfig = daoConfig
							.getMailConfigOnlyApp();
					if (beanConfig == null){
						from = mailSmtpFrom;
						smtpAuthenticator = new SMTPAuthenticator(mailSmtpUsername,
								mailSmtpPassword);
						props = getDefaultConfig(from);
					}
					else {
						if (((beanConfig.getMittente() == null || beanConfig
								.getMittente().isEmpty()) && (from == null || from.isEmpty()))){
							from = beanConfig.getUsername();
						}
						else {
							if (from == null || from.isEmpty()){
								from = beanConfig.getMittente();
							}
						}
						smtpAuthenticator = new SMTPAuthenticator(
								beanConfig.getUsername(),
								beanConfig.getPassword());

						props = getCustomConfig(from,
								beanConfig.getUsername(),
								beanConfig.getPassword(),
								beanConfig.getMailServer());
					}

				}
			} else {
				// A from without application keeps that sender but uses the default server and
				// credentials.
				smtpAuthenticator = new SMTPAuthenticator(mailSmtpUsername,
						mailSmtpPassword);
				props = getDefaultConfig(from);
			}

		}

		// Session.getInstance creates a new session for each mail, so changes to the fields or to
		// the stored configuration apply to the next message.
		Session session = Session.getInstance(props, smtpAuthenticator);

		MimeMessage message = new MimeMessage(session);

		// An empty list comes from a to field that is blank or holds only commas and spaces; this
		// throws before any address is parsed.
		if (to == null || to.size() == 0) {
			throw new MailRecipientMissingException();
		}
		// InternetAddress parsing may throw AddressException on a malformed entry, which aborts
		// this mail.
		message.setRecipients(Message.RecipientType.TO, toAddresses(to));

		if (cc != null && cc.size() > 0) {
			message.setRecipients(Message.RecipientType.CC, toAddresses(cc));
		}

		if (bcc != null && bcc.size() > 0) {
			message.setRecipients(Message.RecipientType.BCC, toAddresses(bcc));
		}

		message.setSubject(oggetto);
		// from can still be null here when mailSmtpFrom, or the configuration username chosen
		// above, is null.
		if (from == null) {
			throw new InvalidMailPropertiesFileException(from);
		} else {
			message.setFrom(new InternetAddress(from));
		}

		// Only one reply-to address is supported; the whole string is parsed as a single
		// InternetAddress.
		if (replyTo != null && replyTo.length() > 0) {
			Address[] addresses = new InternetAddress[1];
			addresses[0] = new InternetAddress(replyTo);
			message.setReplyTo(addresses);
		}

		// Example: null becomes "text/plain; charset=\"UTF-8\"", and "text/html" becomes
		// "text/html; charset=\"UTF-8\"".
		if (tipoMessaggio == null) {
			tipoMessaggio = "text/plain";
		}
		tipoMessaggio = tipoMessaggio + "; charset=\"UTF-8\"";

		// Any non-null allegato, even an empty one, switches to a multipart message whose first
		// part is the body; only a non-empty value adds a file part.
		if (allegato != null) {

			// create the message part
			MimeBodyPart messageBodyPart = new MimeBodyPart();
			messageBodyPart.setHeader("Content-Type", tipoMessaggio);
			messageBodyPart.setHeader("Content-Transfer-Encoding",
					"quoted-printable");
			// fill message
			messageBodyPart.setContent(messaggio, tipoMessaggio);

			Multipart multipart = new MimeMultipart();
			multipart.addBodyPart(messageBodyPart);

			// Part two is attachment
			if (allegato != null && allegato.length() > 0) {
				// Only the text after the last "/" of allegato is used. With mailPath "/data/",
				// mailFolder "mail" and allegato "docs/a.pdf", the file read is
				// "/data/mail/a.pdf", attached as "a.pdf".
				if(mailPath!=null&&mailFolder!=null){
					DataSource source = new FileDataSource(mailPath
							+ mailFolder
							+ "/"
							+ allegato.substring(
									allegato.lastIndexOf("/") + 1,
									allegato.length()));
					messageBodyPart = new MimeBodyPart();
					messageBodyPart.setDataHandler(new DataHandler(source));
					messageBodyPart.setFileName(allegato.substring(
							allegato.lastIndexOf("/") + 1, allegato.length()));
					multipart.addBodyPart(messageBodyPart);
				}else{
					// Without both folder settings, the bare name, such as "a.pdf", is resolved
					// against the process working directory.
					DataSource source = new FileDataSource(
							allegato.substring(allegato.lastIndexOf("/") + 1, allegato.length()));
					messageBodyPart = new MimeBodyPart();
					messageBodyPart.setDataHandler(new DataHandler(source));
					messageBodyPart.setFileName(allegato.substring(
							allegato.lastIndexOf("/") + 1, allegato.length()));
					multipart.addBodyPart(messageBodyPart);
				}
			}

			message.setContent(messaggio, tipoMessaggio);

			// now set the multipart object to the message object
			message.setContent(multipart);

		} else {

			// Without an attachment, the body is set directly on the message, and the content type
			// and transfer-encoding headers are applied to the message itself.
			message.setContent(messaggio, tipoMessaggio);
			message.setHeader("Content-Type", tipoMessaggio);
			message.setHeader("Content-Transfer-Encoding", "quoted-printable");

		}

		// The log text is built only when INFO is enabled.
		if (logger.isInfoEnabled()) {
			StringBuffer logMsg = new StringBuffer("Sending mail to :");

			for (String string : to) {
				logMsg.append(string);
			}

			logMsg.append(" Subj:").append(oggetto);
			logger.info(logMsg.toString());
		}

		Transport.send(message);
	}

	/**
	 * Converts each string to an InternetAddress at the same index; a null entry leaves a null
	 * slot in the array.
	 */
	private Address[] toAddresses(List<String> list) throws AddressException {

		Address[] ret = new InternetAddress[list.size()];

		for (int i = 0; i < ret.length; i++) {
			if (list.get(i) != null) {
				ret[i] = new InternetAddress(list.get(i));
			}
		}

		return ret;
	}

	/**
	 * Splits a comma-separated field into trimmed, non-empty parts: "a, ,b " gives [a, b], and
	 * null or "" gives an empty list.
	 */
	private List<String> splitField(String value) {

		List<String> ret = new ArrayList<String>();

		if (value != null && value.length() > 0) {
			for (String t : value.split(",")) {
				if (t.trim().length() > 0) {
					ret.add(t.trim());
				}
			}
		}
		return ret;
	}
}
