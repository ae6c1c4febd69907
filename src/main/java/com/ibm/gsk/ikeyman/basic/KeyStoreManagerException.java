package com.ibm.gsk.ikeyman.basic;

/**
 * An error while opening, reading or changing a key database through KeyStoreManager.
 */
public class KeyStoreManagerException extends KMException {

	public KeyStoreManagerException(String message) {
		// The message is printed as it stands when the command line fails, so callers pass text
		// that is already localized.
		super(message);
	}
}
