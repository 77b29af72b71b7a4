/*
 * Carries one mail queue row between callers and the data access code. MailSender.sendMail(Email)
 * queues it, and MailDataAccess.appendEmail writes it. The pending lookups rebuild it from the
 * table for the delivery job.
 */
package it.objectmethod.mail;

import java.util.Date;

/**
 * One row of om_mailtable. to, cc and bcc hold comma-separated addresses; prio 0 is high
 * priority, above 0 low priority.
 */
public class Email {

	/**
	 * Row id given by the table. It is passed to MailTask so the worker can update the same row.
	 */
	private long id;
	private String to;
	private String cc;
	private String bcc;
	private String from;
	private String replyTo;
	private String oggetto;
	private String messaggio;
	/**
	 * Stored as the MIME type; MESSAGE_TYPE_HTML is stored as "text/html".
	 */
	private String tipoMessaggio;
	/**
	 * The job keeps only the file name and reads it from its own mailPath and mailFolder. With
	 * "docs/report.txt", it reads "report.txt" there.
	 */
	private String allegato;
	/**
	 * Matched against om_mail_config, so the row is sent through that application's server instead
	 * of the job's default host.
	 */
	private String application;
	private Date creation;
	/**
	 * May be null; such rows are pending at once. A time in the future keeps the row out of the
	 * pending lists until it passes.
	 */
	private Date scheduled;
	private int prio;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getCc() {
		return cc;
	}

	public void setCc(String cc) {
		this.cc = cc;
	}

	public String getBcc() {
		return bcc;
	}

	public void setBcc(String bcc) {
		this.bcc = bcc;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getReplyTo() {
		return replyTo;
	}

	public void setReplyTo(String replyTo) {
		this.replyTo = replyTo;
	}

	public String getOggetto() {
		return oggetto;
	}

	public void setOggetto(String oggetto) {
		this.oggetto = oggetto;
	}

	public String getMessaggio() {
		return messaggio;
	}

	public void setMessaggio(String messaggio) {
		this.messaggio = messaggio;
	}

	public String getTipoMessaggio() {
		return tipoMessaggio;
	}

	public void setTipoMessaggio(String tipoMessaggio) {
		this.tipoMessaggio = tipoMessaggio;
	}

	public String getAllegato() {
		return allegato;
	}

	public void setAllegato(String allegato) {
		this.allegato = allegato;
	}

	public String getApplication() {
		return application;
	}

	public void setApplication(String application) {
		this.application = application;
	}

	public Date getCreation() {
		return creation;
	}

	public void setCreation(Date creation) {
		this.creation = creation;
	}

	public Date getScheduled() {
		return scheduled;
	}

	public void setScheduled(Date scheduled) {
		this.scheduled = scheduled;
	}

	public int getPrio() {
		return prio;
	}

	public void setPrio(int prio) {
		this.prio = prio;
	}
}
