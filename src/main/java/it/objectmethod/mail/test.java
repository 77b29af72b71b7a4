/*
 * Declares an empty main method, so running this class does nothing.
 */
package it.objectmethod.mail;

public class test {

	public static void main(String[] args) {
	}

}
