/*
 * Stores and reads outgoing mail rows in om_mailtable through the JNDI data source jdbc/OMEmailDB.
 * appendEmail() inserts a row with 3 retries. The pending queries select unsent rows that still
 * have retries and whose schedule has passed or is empty. updateEmailStatus() stamps the sent
 * time, and updateEmailRetries() lowers the retry count by one. getMailSentPerHour() counts rows
 * with priority above zero that were sent within a given time range. Each method opens its own
 * connection for its single statement.
 */
package it.objectmethod.mail.dao;

import it.objectmethod.mail.Email;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class MailDataAccess {

	private static Logger log = Logger.getLogger(MailDataAccess.class);

	private Connection getConnection() throws Exception {
		Context initCtx = new InitialContext();
		Context envCtx = (Context) initCtx.lookup("java:comp/env");
		DataSource ds = (DataSource) envCtx.lookup("jdbc/OMEmailDB");
		return ds.getConnection();
	}

	/**
	 * Returns rows where sent is null, retries is above 0, and scheduled is before now or null. On
	 * a SQLException it logs and returns the rows gathered so far, which may be none.
	 */
	public List<Email> getPendingEMails() throws Exception {

		Connection con = getConnection();

		List<Email> ret = new ArrayList<Email>();

		try {
			String sql = "Select * from om_mailtable where "
					+ "sent is null and retries>0 and (scheduled < ? or scheduled is null)";

			PreparedStatement st = con.prepareStatement(sql);
			// The cutoff is the time this query runs, so a row scheduled later is left for a later
			// call.
			st.setTimestamp(1, new Timestamp(new Date().getTime()));

			ResultSet rs = st.executeQuery();

			while (rs.next()) {
				Email item = new Email();
				item.setId(rs.getLong("id"));
				item.setAllegato(rs.getString("allegato"));
				item.setTo(rs.getString("recipient"));
				item.setCc(rs.getString("cc"));
				item.setBcc(rs.getString("bcc"));
				item.setReplyTo(rs.getString("replyto"));
				item.setOggetto(rs.getString("oggetto"));
				item.setMessaggio(rs.getString("messaggio"));
				item.setTipoMessaggio(rs.getString("tipoMsg"));
				item.setCreation(rs.getDate("creation"));
				item.setScheduled(rs.getDate("scheduled"));
				item.setFrom(rs.getString("mittente"));
				item.setApplication(rs.getString("application"));

				ret.add(item);
			}

			rs.close();
			st.close();
			con.close();

		} catch (SQLException err) {
			log.error("Errore in getPendingEMails", err);
			con.close();
		}

		return ret;
	}

	
	
	/**
	 * Applies the same decrement as the id overload, taking the id from the Email.
	 */
	public void updateEmailRetries(Email email)  throws Exception{

		Connection con = getConnection();

		try {
			String sql = "update om_mailtable set retries=(retries - 1) where id="+ email.getId();

			Statement st = con.createStatement();           

			st.executeUpdate(sql);

			st.close();
			con.close();

		} catch (Exception err) {
			log.error("Errore aggiornando email retries", err);
			con.close();
		}
		
	}

	
	
	/**
	 * Called by MailThread after a failed send. Errors during the update are logged and not
	 * rethrown, while a failed connection lookup still propagates.
	 */
	public void updateEmailRetries(long id)  throws Exception{

		Connection con = getConnection();

		try {
			String sql = "update om_mailtable set retries=(retries - 1) where id="+ id;

			Statement st = con.createStatement();           

			st.executeUpdate(sql);

			st.close();
			con.close();

		} catch (Exception err) {
			log.error("Errore aggiornando email retries", err);
			con.close();
		}
		
	}
	
	
	
	/**
	 * Setting sent to the current time removes the row from both pending queries. Unlike the retry
	 * update, errors here are rethrown after logging.
	 */
	public void updateEmailStatus(Email email)  throws Exception{

		Connection con = getConnection();

		try {
			String sql = "update om_mailtable set sent= ? where id="+ email.getId();

			PreparedStatement st = con.prepareStatement(sql);
			st.setTimestamp(1, new Timestamp(new Date().getTime()));
			st.executeUpdate();

			st.close();
			con.close();

		} catch (Exception err) {
			log.error("Errore aggiornando email status", err);
			con.close();
			throw err;
		}
		
	}

	/**
	 * Id overload used by MailThread; an error rethrown here makes the worker count the mail as a
	 * failed attempt and lower its retries.
	 */
	public void updateEmailStatus(long id)  throws Exception{

		Connection con = getConnection();

		try {
			String sql = "update om_mailtable set sent= ? where id="+ id;

			PreparedStatement st = con.prepareStatement(sql);
			st.setTimestamp(1, new Timestamp(new Date().getTime()));
			st.executeUpdate();

			st.close();
			con.close();

		} catch (Exception err) {
			log.error("Errore aggiornando email status", err);
			con.close();
			throw err;
		}
		
	}

	public void appendEmail(Email email) throws Exception {

		Connection con = getConnection();

		try {
			// retries starts at the literal 3, so a row gets at most three failed attempts before
			// the pending queries skip it.
			String sql = "INSERT INTO om_mailtable (recipient, cc, bcc, "
					+ "replyto, oggetto, messaggio, creation, allegato,tipoMsg,scheduled,mittente,application,retries,priority) "
					+ " VALUES( ?, ?, ?, ?, ?, "
					+ "?,?,?,?,?,?,?,3,?)";
			PreparedStatement st = con.prepareStatement(sql);

		    st.setString(1, email.getTo());
		    st.setString(2, email.getCc());
		    st.setString(3, email.getBcc());
		    st.setString(4, email.getReplyTo());
		    st.setString(5, email.getOggetto());
		    st.setString(6, email.getMessaggio());
		    
		    // creation is the insert time, taken from the clock in milliseconds.
		    st.setTimestamp(7, new Timestamp(System.currentTimeMillis()) );
		    
		    st.setString(8, email.getAllegato());
		    st.setString(9, email.getTipoMessaggio());
		    // A null schedule is stored as SQL NULL, which the pending queries treat as due at
		    // once.
		    if(email.getScheduled()!=null)
		    	st.setTimestamp(10, new Timestamp( email.getScheduled().getTime()));
		    else
		    	st.setTimestamp(10, null);
		    st.setString(11, email.getFrom());
		    st.setString(12, email.getApplication());
			// Rows whose priority is 0 or below are left out of getPendingEMailsLowPrio and
			// getMailSentPerHour.
			st.setInt(13, email.getPrio());
		    
			st.executeUpdate();

			st.close();
			con.close();

		} catch (Exception err) {
			log.error("Errore aggiungendo email in uscita", err);
			con.close();
			throw err;
		}
	}
	
	/**
	 * start and end are epoch milliseconds, and BETWEEN includes both bounds; for a one-hour
	 * window, pass end = start + 3600000. Returns 0 if a SQLException occurs.
	 */
	public int getMailSentPerHour (long start, long end) throws Exception {
		Connection con = getConnection();
		int ris = 0;
		
		try {
			String sql = "select count(*) from om_mailtable " +
					"where priority > 0 and  " +
					"sent between ? and ?";

			PreparedStatement st = con.prepareStatement(sql);
			st.setTimestamp (1, new Timestamp (start));
			st.setTimestamp (2, new Timestamp (end));
			
			ResultSet rs = st.executeQuery();

			if (rs.next()) {
				ris = rs.getInt(1);
			}

			rs.close();
			st.close();
			con.close();

		} catch (SQLException err) {
			log.error("Errore in getPendingEMails", err);
			con.close();
		}
		
		return ris;
	}
	
	/**
	 * Uses the same filter as getPendingEMails plus priority > 0, and returns at most
	 * max_per_round rows through the LIMIT clause.
	 */
	public List<Email> getPendingEMailsLowPrio(int max_per_round) throws Exception {

		Connection con = getConnection();

		List<Email> ret = new ArrayList<Email>();

		try {
			String sql = "Select * from om_mailtable where "
					+ "sent is null and retries>0 and (scheduled < ? or scheduled is null)" +
					" and priority > 0 " +
					"LIMIT ?";

			PreparedStatement st = con.prepareStatement(sql);
			st.setTimestamp(1, new Timestamp(new Date().getTime()));
			st.setInt(2, max_per_round);
			
			ResultSet rs = st.executeQuery();

			while (rs.next()) {
				Email item = new Email();
				item.setId(rs.getLong("id"));
				item.setAllegato(rs.getString("allegato"));
				item.setTo(rs.getString("recipient"));
				item.setCc(rs.getString("cc"));
				item.setBcc(rs.getString("bcc"));
				item.setReplyTo(rs.getString("replyto"));
				item.setOggetto(rs.getString("oggetto"));
				item.setMessaggio(rs.getString("messaggio"));
				item.setTipoMessaggio(rs.getString("tipoMsg"));
				item.setCreation(rs.getDate("creation"));
				item.setScheduled(rs.getDate("scheduled"));
				item.setFrom(rs.getString("mittente"));
				item.setApplication(rs.getString("application"));

				ret.add(item);
			}

			rs.close();
			st.close();
			con.close();

		} catch (SQLException err) {
			log.error("Errore in getPendingEMailsLowPrio", err);
			con.close();
		}

		return ret;
	}
	
}
