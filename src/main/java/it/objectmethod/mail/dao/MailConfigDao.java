/*
 * Reads SMTP settings for pending mail into a MailConfigBean. The settings come from
 * om_mail_config, joined to om_mailtable rows that have not been sent. Both lookups get a
 * connection from a JNDI data source, and both return null when no row matches or when an
 * exception occurs. getMailConfig() first matches on both sender and application. If that finds
 * nothing, it runs the application-only query that getMailConfigOnlyApp() also uses.
 */
package it.objectmethod.mail.dao;

import it.objectmethod.mail.MailConfigBean;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class MailConfigDao {

	private static Logger log=Logger.getLogger(MailConfigDao.class);
	
	
	/**
	 * Looks up jdbc/OMEmailDB in the java:comp/env naming context; callers close the returned
	 * connection through try-with-resources.
	 */
	private Connection getConnection() throws Exception{
		Context initCtx = new InitialContext();
		Context envCtx = (Context) initCtx.lookup("java:comp/env");
		 DataSource ds = (DataSource)envCtx.lookup("jdbc/OMEmailDB");	
		  return ds.getConnection();
	}
	
	
	public MailConfigBean getMailConfigOnlyApp(){
		try (Connection con = getConnection(); Statement st = con.createStatement()) {
					
		String sql ="SELECT om_mail_config.application, om_mail_config.mittente, mailuser, mailpass, mailserver FROM om_mail_config "
				+ "JOIN om_mailtable ON om_mailtable.application = om_mail_config.application " 
				+ "WHERE sent is null";
		
		// Counts rows so an empty result can be told apart from a filled bean.
		int counter = 0;
		ResultSet rs = st.executeQuery(sql);
		MailConfigBean bean = new MailConfigBean();
		// Each row overwrites the same bean, so with several matching rows the returned values
		// come from the last row read.
		while(rs.next()){
			bean.setApplication(rs.getString("application"));
			bean.setMittente(rs.getString("mittente"));
			bean.setUsername(rs.getString("mailuser"));
			bean.setPassword(rs.getString("mailpass"));
			bean.setMailServer(rs.getString("mailserver"));
			
			counter++;

		}
		if(counter == 0 ){
			log.info("Nessun record trovato");
			return null;
		}
		return bean;
	} catch (Exception e) {
		log.error("Errore", e);
		return null;
	}
}
	
	
	public MailConfigBean getMailConfig(){		
		try (Connection con = getConnection(); Statement st = con.createStatement()) {
			
			
			// Stricter join: the config row must match the pending mail on both mittente and
			// application.
			String sql ="SELECT om_mail_config.application, om_mail_config.mittente, mailuser, mailpass, mailserver FROM om_mail_config "
			 + "JOIN om_mailtable ON om_mailtable.mittente = om_mail_config.mittente AND om_mailtable.application = om_mail_config.application "
			 + "WHERE sent is null";
			
			int counter = 0;
			ResultSet rs = st.executeQuery(sql);
			MailConfigBean bean = new MailConfigBean();
			while(rs.next()){
				bean.setApplication(rs.getString("application"));
				bean.setMittente(rs.getString("mittente"));
				bean.setUsername(rs.getString("mailuser"));
				bean.setPassword(rs.getString("mailpass"));
				bean.setMailServer(rs.getString("mailserver"));
				
				counter++;

			}
			// A match on the stricter query is returned without running the fallback.
			if(counter != 0 )return bean;
			 
			
			try{
				log.info("Nessun record trovato...ricerca solo applicazione");
				
				
				 sql ="SELECT om_mail_config.application, om_mail_config.mittente, mailuser, mailpass, mailserver FROM om_mail_config "
					 + "JOIN om_mailtable ON om_mailtable.application = om_mail_config.application "
					 + "WHERE sent is null";
				 
				// Runs on the same Statement; per JDBC, executing it again closes the previous
				// ResultSet.
				rs = st.executeQuery(sql);
				 								
				while(rs.next()){
					bean.setApplication(rs.getString("application"));
					bean.setMittente(rs.getString("mittente"));
					bean.setUsername(rs.getString("mailuser"));
					bean.setPassword(rs.getString("mailpass"));
					bean.setMailServer(rs.getString("mailserver"));
						
							
					counter++;

					}
				// counter is still 0 from the first query, so it is nonzero here only if the
				// fallback found rows.
				if(counter != 0 )return bean;
				log.info("applicazione non trovata");
				return null;
			} catch (Exception e){
				log.error("Errore", e);
				return null;
			}
			
			

			
			
		}catch(Exception err){
			log.error("Errore", err);
			return null;
			}
		
	}

	
	
}
