package com.ibm.gsk.ikeyman.basic;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * System-wide settings of the key manager: the settings file, the locale and the message bundle.
 */
public class KMSystem {

	// the settings file, read from the class path
	private static final String INIT_FILE = "/ikminit.properties";
	private static final String MESSAGES = "com.ibm.gsk.ikeyman.KMMessages";

	private static Properties settings = null;

	/**
	 * Reads the settings file. Later calls keep what the first one read.
	 */
	public static synchronized void init() {
		// Synchronized so that concurrent first calls read the file only once.
		if (settings != null) {
			return;
		}
		settings = new Properties();
		try (InputStream in = KMSystem.class.getResourceAsStream(INIT_FILE)) {
			// Without a settings file the settings stay empty, and every setting reads as null.
			if (in != null) {
				settings.load(in);
			}
		} catch (IOException e) {
			// After a read error the settings keep whatever was loaded, and later calls do not
			// read the file again.
			KMUtil.debugMsg("KMSystem::init() " + e);
		}
	}

	/**
	 * Returns the value of a setting, or null when the settings file does not set it.
	 */
	public static String getInitSetting(String key) {
		init();
		String value = settings.getProperty(key);
		return (value == null) ? null : value.trim();
	}

	public static Locale getLocale() {
		return Locale.getDefault();
	}

	/**
	 * Returns the localized message for key; an unknown key is returned as it is.
	 */
	public static String getNLSErrString(String key) {
		try {
			return ResourceBundle.getBundle(MESSAGES, getLocale()).getString(key);
		} catch (MissingResourceException e) {
			// This also applies when the bundle itself cannot be found.
			return key;
		}
	}

	/**
	 * Returns the code of the default signature algorithm, an index into
	 * KeyStoreManager.SIGNATURE_ALGORITHMS.
	 */
	public static int getDefaultSignatureAlg() {
		String value = getInitSetting("DEFAULT_SIGNATURE_ALGORITHM");
		// The value must be an index into SIGNATURE_ALGORITHMS, such as 1 for SHA256withRSA. Text
		// that is not a number throws NumberFormatException.
		return (value == null) ? 0 : Integer.parseInt(value);
	}
}
