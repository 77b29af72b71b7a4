/*
 * Drives MailJob.execute() against rows queued through MailSender and checks what arrives at a
 * local GreenMail SMTP server and what the job writes back. The job is built the same way
 * MailScheduler builds it, then single settings are overridden per test. Each delivered recipient
 * appears as one received message. Counts are therefore per address, not per row.
 */
package it.objectmethod.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import jakarta.mail.Message;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

class MailJobTest {

	@RegisterExtension
	static GreenMailExtension smtp = new GreenMailExtension(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));

	private MailJob job;

	/**
	 * The job is made from /mail.properties the way MailScheduler makes it.
	 */
	@BeforeEach
	void setUp() throws Exception {
		// Rows left from an earlier test would be sent too and change every count below.
		TestDatabase.clear();
		Properties props = new Properties();
		props.load(MailJobTest.class.getResourceAsStream("/mail.properties"));
		job = MailScheduler.createJob(props);
	}

	@Test
	void executeSendsPendingRowsAndTakesARetryOffAFailedOne() throws Exception {
		// An empty recipient cannot be delivered. This row stays unsent and loses one retry.
		new MailSender().sendMail("", "Vuota", "Testo", null, null);
		new MailSender().sendMail("a@x.example, b@x.example", "c@x.example", "d@x.example", "Oggetto", "Testo",
				MailSender.MESSAGE_TYPE_TEXT, null);

		// One call handles both rows: the failing one and the deliverable one.
		job.execute();

		MimeMessage[] received = smtp.getReceivedMessages();
		// 4 = two To addresses + one Cc + one Bcc, all from the second row.
		assertEquals(4, received.length);
		MimeMessage message = received[0];
		assertEquals("Oggetto", message.getSubject());
		assertEquals("Testo", GreenMailUtil.getBody(message));
		// Expected although sendMail was given no sender.
		assertEquals("noreply@localhost", ((InternetAddress) message.getFrom()[0]).getAddress());
		assertEquals(2, message.getRecipients(Message.RecipientType.TO).length);
		assertEquals("c@x.example", message.getRecipients(Message.RecipientType.CC)[0].toString());
		// Bcc recipients get the mail but are absent from its headers.
		assertNull(message.getRecipients(Message.RecipientType.BCC));

		List<Map<String, Object>> rows = TestDatabase.mails();
		assertNull(rows.get(0).get("sent"));
		// The retries start at 3, and one failed attempt leaves 2.
		assertEquals(2, rows.get(0).get("retries"));
		assertNotNull(rows.get(1).get("sent"));
	}

	@Test
	void applicationRowGoesThroughItsConfiguredServerAndSender() throws Exception {
		// An .invalid host never resolves. Delivery can only succeed through the config row's
		// mailserver, localhost.
		job.setMailSmtpHost("nohost.invalid");
		TestDatabase.update("INSERT INTO om_mail_config (application, mittente, mailuser, mailpass, mailserver) "
				+ "VALUES (?, ?, ?, ?, ?)", "shop", "shop@x.example", "shop", "secret", "localhost");
		Email email = new Email();
		email.setTo("a@x.example");
		email.setOggetto("Ordine");
		email.setMessaggio("Testo");
		email.setApplication("shop");
		email.setFrom("shop@x.example");
		new MailSender().sendMail(email);

		job.execute();

		MimeMessage[] received = smtp.getReceivedMessages();
		assertEquals(1, received.length);
		assertEquals("shop@x.example", ((InternetAddress) received[0].getFrom()[0]).getAddress());
		assertNotNull(TestDatabase.mails().get(0).get("sent"));
	}

	@Test
	void attachmentIsReadFromMailPathAndFolder(@TempDir Path dir) throws Exception {
		Files.createDirectory(dir.resolve("allegati"));
		Files.writeString(dir.resolve("allegati/report.txt"), "contenuto");
		// The trailing separator is supplied here, and the folder is given without one.
		job.setMailPath(dir + "/");
		job.setMailFolder("allegati");
		// The queued path names docs/ but the file exists only under allegati/. The job keeps just
		// the file name.
		new MailSender().sendMail("a@x.example", null, null, "Report", "Testo", MailSender.MESSAGE_TYPE_TEXT, null,
				"docs/report.txt");

		job.execute();

		MimeMultipart parts = (MimeMultipart) smtp.getReceivedMessages()[0].getContent();
		// Part 0 is the text body, and part 1 is the attachment.
		assertEquals(2, parts.getCount());
		assertEquals("report.txt", parts.getBodyPart(1).getFileName());
		assertEquals("contenuto", GreenMailUtil.getBody(parts.getBodyPart(1)));
	}
}
