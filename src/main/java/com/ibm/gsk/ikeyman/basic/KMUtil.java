package com.ibm.gsk.ikeyman.basic;

/**
 * Small helpers shared by the key manager's parts.
 */
public class KMUtil {

	// debug output is switched on with -Dikeyman.debug=true
	public static final boolean debug = Boolean.getBoolean("ikeyman.debug");

	/**
	 * Prints a debug message when debugging is switched on.
	 */
	public static void debugMsg(String msg) {
		// The flag is read once, when the class loads; setting the property later has no effect.
		if (debug) {
			System.out.println(msg);
		}
	}
}
