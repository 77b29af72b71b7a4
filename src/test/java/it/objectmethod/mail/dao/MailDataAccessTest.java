/*
 * Checks the queries of MailDataAccess directly on rows made with appendEmail. It covers which
 * rows count as pending and the low-priority limit. It also checks that creation and scheduled are
 * kept apart, and the hourly count of sent low-priority mail. Rows are adjusted afterwards with
 * plain SQL where appendEmail has no setter, such as retries and sent.
 */
package it.objectmethod.mail.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.objectmethod.mail.Email;
import it.objectmethod.mail.TestDatabase;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MailDataAccessTest {

	/**
	 * One hour in milliseconds.
	 */
	private static final long HOUR = 3600000L;

	private MailDataAccess dao = new MailDataAccess();

	@BeforeEach
	void clear() throws Exception {
		TestDatabase.clear();
	}

	private void append(String to, int prio, Date scheduled) throws Exception {
		Email email = new Email();
		email.setTo(to);
		email.setPrio(prio);
		email.setScheduled(scheduled);
		dao.appendEmail(email);
	}

	@Test
	void rowsWithoutRetriesOrScheduledLaterAreNotPending() throws Exception {
		// Three cases: due an hour ago, due an hour from now, and out of retries.
		long now = System.currentTimeMillis();
		append("due@x.example", 0, new Date(now - HOUR));
		append("later@x.example", 0, new Date(now + HOUR));
		append("spent@x.example", 0, null);
		// No retries left makes a row no longer pending even with no schedule.
		TestDatabase.update("UPDATE om_mailtable SET retries = 0 WHERE recipient = ?", "spent@x.example");

		List<Email> pending = dao.getPendingEMails();

		assertEquals(1, pending.size());
		assertEquals("due@x.example", pending.get(0).getTo());
	}

	@Test
	void pendingRowsKeepCreationAndScheduledApart() throws Exception {
		// Scheduled 48 hours back while creation is now, so a mix-up of the two columns would make
		// creation earlier than scheduled.
		append("low@x.example", 1, new Date(System.currentTimeMillis() - 48 * HOUR));

		// Both pending queries must map the columns the same way.
		for (Email email : List.of(dao.getPendingEMails().get(0), dao.getPendingEMailsLowPrio(1).get(0))) {
			assertNotNull(email.getScheduled());
			assertTrue(email.getCreation().after(email.getScheduled()));
		}
	}

	@Test
	void lowPrioPendingTakesAtMostTheLimitAndOnlyPriorityAboveZero() throws Exception {
		append("high@x.example", 0, null);
		append("low1@x.example", 1, null);
		append("low2@x.example", 1, null);
		append("low3@x.example", 2, null);

		// Three rows have priority above 0 (1, 1, 2). The limit of 2 cuts one, and the priority-0
		// row never qualifies.
		List<Email> pending = dao.getPendingEMailsLowPrio(2);

		assertEquals(2, pending.size());
		for (Email email : pending) {
			assertEquals(true, email.getTo().startsWith("low"));
		}
	}

	@Test
	void sentPerHourCountsOnlyLowPrioSentInsideTheWindow() throws Exception {
		long now = System.currentTimeMillis();
		append("high@x.example", 0, null);
		append("inside@x.example", 1, null);
		append("before@x.example", 1, null);
		append("unsent@x.example", 1, null);
		TestDatabase.update("UPDATE om_mailtable SET sent = ? WHERE recipient IN (?, ?)", new Timestamp(now),
				"high@x.example", "inside@x.example");
		TestDatabase.update("UPDATE om_mailtable SET sent = ? WHERE recipient = ?", new Timestamp(now - 2 * HOUR),
				"before@x.example");

		// Window is now - 1h to now + 1h. "inside" counts; "high" is priority 0; "before" was sent
		// 2 hours ago; "unsent" has no time. Result is 1.
		assertEquals(1, dao.getMailSentPerHour(now - HOUR, now + HOUR));
	}
}
