/*
 * Checked mail exception for an unusable mail properties file; every message embeds the given file
 * path so the caller can see which file was rejected.
 */
package it.objectmethod.mail.exception;

public class InvalidMailPropertiesFileException extends MailException {
	
	private static final long serialVersionUID = -7141629368934146903L;

	/**
	 * Used when the file yields no properties at all.
	 */
	public InvalidMailPropertiesFileException(String propertiesPath) {
		super("Il file di properties per l'invio delle e-mail ["+propertiesPath+"] non Ã¨ corretto. " +
				"Nessuna propriet\u00c3\u00a0 specificata.");
	}
	
	/**
	 * Names the single absent property alongside the path.
	 */
	public InvalidMailPropertiesFileException(String propertiesPath, String missingProperty) {
		super("Il file di properties per l'invio delle e-mail ["+propertiesPath+"] non Ã¨ corretto. " +
				"La propriet\u00c3\u00a0 "+missingProperty+" non Ã¨ stata specificata.");
	}

}
