package com.ibm.gsk.ikeyman.basic;

/**
 * Thrown when a CMS key database has no operator to read or write its file.
 */
public class KeyDatabaseOperatorNullException extends KeyDatabaseException {

	/**
	 * It is a KeyDatabaseException, so existing handlers of that type catch it.
	 */
	public KeyDatabaseOperatorNullException(String message) {
		super(message);
	}
}
