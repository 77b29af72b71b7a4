/*
 * Holds one mail ready to hand to MailThreadPool. The recipient fields are lists where Email keeps
 * comma-separated strings. A worker sends it and then updates the om_mailtable row with the same
 * id.
 */
package it.objectmethod.mail;

import java.util.List;

/**
 * One mail for MailThreadPool. The id is the om_mailtable row that the worker marks as sent or
 * takes a retry off; an id below zero tells the worker to exit.
 */
public class MailTask {

	/**
	 * Final after construction, so a task cannot be moved to another row once made.
	 */
	private long id;
	/**
	 * An empty list makes the send fail. The worker then takes a retry off the row: 3 becomes 2 in
	 * MailThreadPoolTest.
	 */
	private List<String> to;
	private List<String> cc;
	/**
	 * Bcc addresses get the mail without appearing in its headers.
	 */
	private List<String> bcc;
	private String from;
	/**
	 * The tests pass an empty string here when no reply address is wanted.
	 */
	private String replyTo;
	private String oggetto;
	private String messaggio;
	private String tipoMessaggio;
	/**
	 * Attachment path as queued in the row.
	 */
	private String allegato;

	public MailTask(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}

	public List<String> getTo() {
		return to;
	}

	public void setTo(List<String> to) {
		this.to = to;
	}

	public List<String> getCc() {
		return cc;
	}

	public void setCc(List<String> cc) {
		this.cc = cc;
	}

	public List<String> getBcc() {
		return bcc;
	}

	public void setBcc(List<String> bcc) {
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
}
