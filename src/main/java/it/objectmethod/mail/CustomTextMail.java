/*
 * Declares a mail contract: subclasses supply a subject and text, with newline constants for
 * composing text.
 */
package it.objectmethod.mail;

public abstract class CustomTextMail {

	public static final String RETURN_SINGLE = "\n";
    public static final String RETURN_DOUBLE = "\n\n";
    
	public abstract String getSubject();
	
	public abstract String getText();
}
