/*
 * Checks that MailConfigDao finds the config row for a queued mail and closes its database
 * sessions. One queued row names application "shop" with a sender matching no config row. Both
 * lookups must then return the application's server, and the session count must be the same before
 * and after.
 */
package it.objectmethod.mail.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;

import it.objectmethod.mail.Email;
import it.objectmethod.mail.TestDatabase;

import org.junit.jupiter.api.Test;

class MailConfigDaoTest {

	@Test
	void lookupsCloseTheirConnections() throws Exception {
		TestDatabase.clear();
		TestDatabase.update("INSERT INTO om_mail_config (application, mittente, mailuser, mailpass, mailserver) "
				+ "VALUES (?, ?, ?, ?, ?)", "shop", "shop@x.example", "shop", "secret", "smtp.shop.example");
		Email email = new Email();
		email.setTo("a@x.example");
		email.setApplication("shop");
		email.setFrom("other@x.example");
		// The lookups below take no arguments; this queued row gives them the application and
		// sender.
		new MailDataAccess().appendEmail(email);
		// Taken after setup so only the two lookups can change the count.
		long sessions = TestDatabase.sessions();

		MailConfigDao dao = new MailConfigDao();
		// The sender matches no stored one, so getMailConfig falls back to the application.
		assertEquals("smtp.shop.example", dao.getMailConfig().getMailServer());
		assertEquals("smtp.shop.example", dao.getMailConfigOnlyApp().getMailServer());

		// Unchanged sessions mean both lookups closed every connection they opened.
		assertEquals(sessions, TestDatabase.sessions());
	}
}
