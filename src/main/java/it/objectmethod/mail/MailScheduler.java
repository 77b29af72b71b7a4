package it.objectmethod.mail;

import java.io.IOException;
import java.util.Properties;

/**
 * Start of the delivery job: reads the job's settings from /mail.properties on the classpath and
 * runs MailJob.execute() every mail.job.interval seconds (60 if absent) until the process ends.
 */
public class MailScheduler {

	public static void main(String[] args) throws IOException, InterruptedException {
		Properties props = new Properties();
		props.load(MailScheduler.class.getResourceAsStream("/mail.properties"));

		MailJob job = createJob(props);
		long interval = Long.parseLong(props.getProperty("mail.job.interval", "60"));

		while (true) {
			job.execute();
			Thread.sleep(interval * 1000);
		}
	}

	/**
	 * The quota setters are left alone, so the job keeps its own defaults.
	 */
	public static MailJob createJob(Properties props) {
		MailJob job = new MailJob();
		job.setMailTransportProtocol(props.getProperty("mail.transport.protocol"));
		job.setMailSmtpHost(props.getProperty("mail.smtp.host"));
		job.setMailSmtpAuth(props.getProperty("mail.smtp.auth"));
		job.setMailSmtpSendpartial(props.getProperty("mail.smtp.sendpartial"));
		job.setMailDebug(props.getProperty("mail.debug"));
		job.setMailSmtpFrom(props.getProperty(MailSender.PROPS_FROM));
		job.setMailSmtpUsername(props.getProperty(MailSender.PROPS_USERNAME));
		job.setMailSmtpPassword(props.getProperty(MailSender.PROPS_PASSWORD));
		job.setMailPath(props.getProperty("mail.path"));
		job.setMailFolder(props.getProperty("mail.folder"));
		return job;
	}
}
