/*
 * Creates a fixed set of MailThread workers that share one queue and one set of SMTP properties,
 * and starts them in the constructor. Callers hand tasks to execute(), which queues each one for
 * whichever worker takes it first. stop() queues one kill sentinel per worker, closes the pool to
 * further tasks and waits for every worker to end.
 */
package it.objectmethod.mail;

import it.objectmethod.mail.dao.MailDataAccess;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

public class MailThreadPool {

	private static Logger logger = Logger.getLogger(MailThreadPool.class);
	
	/**
	 * With this value a single worker is created, so queued tasks are sent one at a time in queue
	 * order.
	 */
	private int noOfThreads = 1;                 
	private BlockingQueue<MailTask> taskQueue = null;
	private List<MailThread> threads = new ArrayList<MailThread>();
	private boolean isStopped = false;
        
	public MailThreadPool(MailDataAccess taskDao){                               
                                      
		// The same Properties object is passed to every worker and read in MailThread.send().
		Properties props = new Properties();
		
		
		props.put("mail.transport.protocol", "smtp");
		props.put("mail.smtp.host", "smtp.mailhost.example");
		props.put("mail.smtp.auth", "true");
		props.put("mail.smtp.sendpartial", "true");
		props.put("mail.debug", true);
		props.put("mail.smtp.from", "mailer@mailhost.example");
		props.put("mail.smtp.username", "mailer@mailhost.example");
		props.put("mail.smtp.password", "CHANGE_ME");			
		props.put("mail.smtp.allow8bitmime", true);
		
		// This LinkedBlockingQueue has no capacity bound, so put() does not wait for space.
		taskQueue = new LinkedBlockingQueue<MailTask>();
		
		// spawning threads                
		
		for (int i = 0; i < noOfThreads; i++) {                               
			threads.add(new MailThread(taskQueue,props,taskDao));			
		}                                       
		
		
		for (MailThread thread : threads) {                               
			thread.start();
			logger.info("MailThread["+thread.getId()+"] spawned!");                               
		}                       
	}
	
	public synchronized void execute(MailTask task ) throws InterruptedException {                        
		// Once stop() has set the flag, any new task is rejected.
		if (this.isStopped)
			throw new IllegalStateException("ThreadPool is stopped!");                       
		taskQueue.put(task);
		logger.info("executing["+task.getId()+"] ... ");                        
	} 
	
	public synchronized void stop() throws InterruptedException {
		for (MailThread thread : threads) {
			// Id -1 is the value MailThread.run() treats as a request to exit.
			MailTask kill = new MailTask(-1L);            	
			execute(kill);                    
			logger.info("sending kill to MailThread["+thread.getId()+"] ... " );                                     
		}  
		// Set only after the sentinels are queued, because execute() rejects every task once this
		// is true.
		this.isStopped = true;
		
		for (MailThread thread : threads) {
			// The queue is FIFO, so tasks queued before stop() are taken ahead of the sentinels,
			// and these joins wait for them as well.
			thread.join();
			logger.info("MailThread["+thread.getId()+"] stopped!");            
		}                       
	}
	
}
