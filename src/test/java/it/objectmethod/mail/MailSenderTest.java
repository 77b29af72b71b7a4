/*
 * Checks what MailSender writes to om_mailtable for each sendMail variant, and when it writes
 * nothing. Rows are read back through TestDatabase. Sending is never involved: MailSender only
 * queues.
 */
package it.objectmethod.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.objectmethod.mail.exception.MailException;
import it.objectmethod.mail.exception.MailRecipientMissingException;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MailSenderTest {

	@BeforeEach
	void clear() throws Exception {
		// Every test counts rows, so the table must start empty.
		TestDatabase.clear();
	}

	@Test
	void sendMailQueuesOneRowWithThreeRetries() throws Exception {
		// Argument order: to, cc, bcc, subject, body, type, reply-to, attachment.
		new MailSender().sendMail("a@x.example", "b@x.example", "c@x.example", "Oggetto", "Testo",
				MailSender.MESSAGE_TYPE_HTML, "r@x.example", "docs/a.pdf");

		List<Map<String, Object>> rows = TestDatabase.mails();
		assertEquals(1, rows.size());
		Map<String, Object> row = rows.get(0);
		assertEquals("a@x.example", row.get("recipient"));
		assertEquals("b@x.example", row.get("cc"));
		assertEquals("c@x.example", row.get("bcc"));
		assertEquals("Oggetto", row.get("oggetto"));
		assertEquals("Testo", row.get("messaggio"));
		assertEquals("text/html", row.get("tipomsg"));
		assertEquals("r@x.example", row.get("replyto"));
		assertEquals("docs/a.pdf", row.get("allegato"));
		assertNotNull(row.get("creation"));
		// A new row starts with 3 retries and priority 0, the high-priority queue.
		assertEquals(3, row.get("retries"));
		assertEquals(0, row.get("priority"));
	}

	@Test
	void newsletterIsQueuedWithPriorityOne() throws Exception {
		// Priority 1 puts the row on the low-priority path that the job limits per hour.
		new MailSender().sendMailNewsLetter("a@x.example", "News", "Testo", MailSender.MESSAGE_TYPE_TEXT, null);

		assertEquals(1, TestDatabase.mails().get(0).get("priority"));
	}

	@Test
	void nullRecipientOrDisabledServiceQueuesNothing() throws Exception {
		// A null recipient is refused with an exception. An empty string is still queued, as the
		// other test classes show.
		assertThrows(MailRecipientMissingException.class,
				() -> new MailSender().sendMail(null, "Oggetto", "Testo", MailSender.MESSAGE_TYPE_TEXT, null));

		Properties disabled = new Properties();
		disabled.setProperty("service.enabled", "false");
		// With service.enabled set to false, the call returns without error and without a row.
		new MailSender(disabled).sendMail("a@x.example", "Oggetto", "Testo", MailSender.MESSAGE_TYPE_TEXT, null);

		assertTrue(TestDatabase.mails().isEmpty());
	}

	@Test
	void failedInsertIsReportedToTheCaller() throws Exception {
		// 60 addresses of 17 characters plus 59 commas give 1079 characters, enough to make the
		// insert fail.
		String to = String.join(",", Collections.nCopies(60, "someone@x.example"));

		// The database error must reach the caller as MailException, not be swallowed.
		assertThrows(MailException.class,
				() -> new MailSender().sendMail(to, "Oggetto", "Testo", MailSender.MESSAGE_TYPE_TEXT, null));
	}
}
