package com.ibm.gsk.ikeyman.basic;

/**
 * An error of the key manager, carrying the localized message that is shown to the user.
 */
public class KMException extends Exception {

	/**
	 * The message is shown to the user as given, so it must already be localized.
	 */
	public KMException(String message) {
		super(message);
	}
}
