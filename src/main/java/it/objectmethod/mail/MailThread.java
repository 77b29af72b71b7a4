/*
 * Runs a worker thread that takes mail tasks from a shared blocking queue, builds a MIME message
 * from each one and sends it over SMTP. For each task, run() calls send() and then asks the
 * MailDataAccess to mark the row as sent. If either step throws, it asks the DAO to lower the
 * row's retry count instead. A task with a negative id ends the loop. forceStop() gives a second
 * way out: it sets a flag and interrupts a thread blocked in take(). The creator hands in the
 * queue, the mail properties and the DAO, and may share them with other workers.
 */
package it.objectmethod.mail;

import it.objectmethod.mail.dao.MailDataAccess;
import it.objectmethod.mail.exception.InvalidMailPropertiesFileException;
import it.objectmethod.mail.exception.MailRecipientMissingException;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;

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

public class MailThread extends Thread{

	private static Logger logger=Logger.getLogger(MailThread.class);
	
	/**
	 * Queue shared with the pool; take() blocks until either a task or the kill sentinel arrives.
	 */
	private BlockingQueue<MailTask> taskQueue=null;
	/**
	 * Used both to build the mail Session and as the source of the SMTP username and password read
	 * in send().
	 */
	private Properties taskProps=null;
	/**
	 * Read and written only through synchronized methods, so the worker sees a change made by
	 * forceStop() from another thread.
	 */
	private boolean isStopped=false;
	
	MailDataAccess taskDao=null;
	
	public MailThread(BlockingQueue<MailTask> queue,Properties props,MailDataAccess dao){
		taskQueue=queue;
		taskProps=props;
		taskDao=dao;
	}
	
	@Override
	public void run() {
		
		while(!isStopped()){
			try{
				// Blocks while the queue is empty. An interrupt from forceStop() makes it throw
				// into the outer catch, after which the loop condition sees the flag and exits.
				MailTask mailtask=taskQueue.take();				
				
				// Id -1 is the kill sentinel that MailThreadPool.stop() queues once per thread;
				// any id of 0 or more is a real row to send.
				if(mailtask.getId()>-1){//non esegue /termina kill
					try{					
						send(mailtask);
						// The row is marked sent only after send() returned without an exception.
						// If marking fails, the catch below runs as well.
						taskDao.updateEmailStatus(mailtask.getId() );
					}catch(Exception err){
						logger.error("Mailthread["+this.getId()+"] impossibile inviare la email pendente "+"id:"+mailtask.getId(), err);
						try{
							// Each failure lowers the row's retries by one. New rows start at 3,
							// and pending rows are selected only with retries>0, so a row that
							// fails three times is no longer picked up.
							taskDao.updateEmailRetries(mailtask.getId());
						}catch(Exception errRetries){
							logger.error("Mailthread["+this.getId()+"] impossibile aggiornare email retries per "+"id:"+mailtask.getId(), errRetries);
						}						
					}
				}
				else{
					logger.error("Mailthread["+this.getId()+"] exit");
					// Leaving the loop here means each worker consumes exactly one sentinel, so
					// each queued sentinel stops a different thread.
					break;
				}
			}
			catch(Exception e){
				System.out.println("error!");
			}
		
			
			
		}
	}
	 	
	/**
	 * Synchronized with isStopped() so the flag write is visible to the worker; the interrupt
	 * wakes a thread waiting in take().
	 */
	public synchronized void forceStop(){
		isStopped=true;
		interrupt();
	}//forceStop
	 
	public synchronized boolean isStopped(){
		return isStopped;
	}//isStopped
	
	
	
	private void send(MailTask task) throws  MailRecipientMissingException, AddressException, MessagingException, InvalidMailPropertiesFileException {		

		Authenticator smtpAuthenticator =
						new SMTPAuthenticator(
								taskProps.getProperty("mail.smtp.username"), 
								taskProps.getProperty("mail.smtp.password"));
	
		// getDefaultInstance returns the JVM-wide default session. It is created from these
		// properties and this authenticator on the first call and reused on later calls.
		Session session =
				Session.getDefaultInstance(taskProps, smtpAuthenticator);
		
		//Instantiate MimeMessage
		MimeMessage message = new MimeMessage(session);
		
		// A null or empty TO list fails before any header is set; run() catches the exception and
		// counts it as a failed attempt.
		if (task.getTo() == null || task.getTo().size() == 0) { 
			
			throw new MailRecipientMissingException();
			
		}
		
		
		// imposta destinatari
		
		message.setRecipients (
				Message.RecipientType.TO,
				toAddresses (task.getTo())
				);

		// carbon copy
		
		if(task.getCc()!=null && task.getCc().size()>0)
			message.setRecipients (
					Message.RecipientType.CC,
					toAddresses (task.getCc())									
					);

		//Blind carbon copy
		
		if(task.getBcc() !=null && task.getBcc().size() > 0)
			message.setRecipients(
					Message.RecipientType.BCC,
					toAddresses (task.getBcc())
					);
		
		
		//SetSubject            		  			
		message.setSubject(task.getOggetto());

		//Set From
		if(task.getFrom()!=null)
			message.setFrom(new InternetAddress(task.getFrom()));
		else			
			throw new InvalidMailPropertiesFileException(task.getFrom());  
		
		// richiesta di reply to
		if (task.getReplyTo() != null &&
				task.getReplyTo().length() > 0)
		{
			Address[] addresses = new InternetAddress[1];
			addresses[0] = new InternetAddress(task.getReplyTo());            	
			message.setReplyTo(addresses);     

		}
		
		// tipo messaggio
		String tipomessaggio = task.getTipoMessaggio();
		
		// A missing content type falls back to plain text.
		if (tipomessaggio == null)
			tipomessaggio = "text/plain";
		
		// Example: "text/html" becomes "text/html; charset="UTF-8"", the value then used as the
		// content type of the text part or of the whole message.
		tipomessaggio = tipomessaggio +
		"; charset=\"UTF-8\"";

		// Stored back on the task so the calls below read the charset-qualified type.
		task.setTipoMessaggio (tipomessaggio);
		
				
		// utilizzo delle parti
		if (task.getAllegato() != null) {
			
			//Create multipart			  
			Multipart multipart = new MimeMultipart();
			//Create and fill part one
			MimeBodyPart text = new MimeBodyPart();
			
			text.setHeader("Content-Type", task.getTipoMessaggio());
			
			text.setHeader("Content-Transfer-Encoding", "quoted-printable");
			
			// Set text message part
			
			
			
			text.setContent(task.getMessaggio(), task.getTipoMessaggio());
			
			
			multipart.addBodyPart(text);
			// end
			//Create and fill part two (allegato)
			if(task.getAllegato() != null && task.getAllegato().length()>0){				

				// The attachment content is read from the file at this path.
				DataSource source = new FileDataSource(task.getAllegato());



				MimeBodyPart attachment = new MimeBodyPart();
				attachment.setDataHandler(new DataHandler(source));
				// The file name is the text after the last slash: "/data/out/report.pdf" gives
				// "report.pdf". With no slash, lastIndexOf returns -1, the start index becomes 0,
				// and the whole string is kept.
				attachment.setFileName(task.getAllegato().substring( task.getAllegato().lastIndexOf("/")+1,task.getAllegato().length() ) );


				multipart.addBodyPart(attachment);
			}

			// Set part one
			
			message.setContent(task.getMessaggio(), task.getTipoMessaggio()); //first part
			
			// Set Multipart object
			message.setContent(multipart);
			

		} else {
            // no allegati
			
			   
			
			message.setContent(task.getMessaggio(), task.getTipoMessaggio());
			
			
			message.setHeader("Content-Type", task.getTipoMessaggio());
			
			message.setHeader("Content-Transfer-Encoding", "quoted-printable");
		}


		// Send message
		Transport.send(message);
	}
	
	private Address[] toAddresses(List<String> list) throws AddressException {
		
			// One slot per list entry, in list order; a null entry leaves its slot null.
			Address[] ret = new InternetAddress[list.size()];
			
			for (int i = 0; i < ret.length; i++) {
				if (list.get(i) != null) {
					ret[i] = new InternetAddress(list.get(i));
				}
			}
			return ret;
		}


}
