/*
 * Feeds MailTask objects straight to MailThreadPool and checks GreenMail's received messages and
 * the rows the workers update. Rows are first queued through MailSender so the task ids exist in
 * om_mailtable. stop() is called before any assertion because the results are only complete once
 * the workers have finished.
 */
package it.objectmethod.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import it.objectmethod.mail.dao.MailDataAccess;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import jakarta.mail.Message;
import jakarta.mail.internet.MimeMessage;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * The pool sends to smtp.mailhost.example, which the test JVM's hosts file points at 127.0.0.1.
 */
class MailThreadPoolTest {

	/**
	 * The account registered here matches the sender used by every task.
	 */
	@RegisterExtension
	static GreenMailExtension smtp = new GreenMailExtension(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP))
			.withConfiguration(GreenMailConfiguration.aConfig().withUser("mailer@mailhost.example", "CHANGE_ME"));

	@BeforeEach
	void clear() throws Exception {
		TestDatabase.clear();
	}

	/**
	 * Every task gets the same cc, subject and body. Only the id and the To list differ.
	 */
	private MailTask task(long id, String... to) {
		MailTask task = new MailTask(id);
		task.setTo(Arrays.asList(to));
		task.setCc(Arrays.asList("c@x.example"));
		task.setFrom("mailer@mailhost.example");
		task.setReplyTo("");
		task.setOggetto("Oggetto");
		task.setMessaggio("Testo");
		return task;
	}

	@Test
	void poolSendsTasksAndMarksTheirRows() throws Exception {
		// Queued only to create rows whose ids the tasks can carry. Both start with 3 retries.
		new MailSender().sendMail("a@x.example", "Oggetto", "Testo", null, "");
		new MailSender().sendMail("", "Oggetto", "Testo", null, "");
		List<Map<String, Object>> rows = TestDatabase.mails();
		// Ids are generated by the table, so they are read back rather than assumed.
		long sentId = (Long) rows.get(0).get("id");
		long failedId = (Long) rows.get(1).get("id");

		MailThreadPool pool = new MailThreadPool(new MailDataAccess());
		pool.execute(task(sentId, "a@x.example"));
		// No To address: this send fails and its row should lose one retry.
		pool.execute(task(failedId));
		// The assertions run right after this call, so they rely on stop() letting both queued
		// tasks finish first.
		pool.stop();

		MimeMessage[] received = smtp.getReceivedMessages();
		assertEquals(2, received.length);
		assertEquals("a@x.example", received[0].getRecipients(Message.RecipientType.TO)[0].toString());
		assertEquals("c@x.example", received[0].getRecipients(Message.RecipientType.CC)[0].toString());
		assertEquals("Oggetto", received[0].getSubject());
		assertEquals("Testo", GreenMailUtil.getBody(received[0]));
		rows = TestDatabase.mails();
		assertNotNull(rows.get(0).get("sent"));
		assertNull(rows.get(1).get("sent"));
		// 3 retries minus the one failed attempt.
		assertEquals(2, rows.get(1).get("retries"));
	}

	@Test
	void executeAfterStopIsRefused() throws Exception {
		MailThreadPool pool = new MailThreadPool(new MailDataAccess());
		// No row is needed here: the task is refused before any send or update.
		pool.stop();

		assertThrows(IllegalStateException.class, () -> pool.execute(task(1L, "a@x.example")));
	}
}
