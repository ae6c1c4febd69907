package com.ibm.gsk.ikeyman.basic;

/**
 * An error of the CMS key database.
 */
public class KeyDatabaseException extends KMException {

	/**
	 * It is a KMException, so handlers of KMException catch it too.
	 */
	public KeyDatabaseException(String message) {
		super(message);
	}
}
