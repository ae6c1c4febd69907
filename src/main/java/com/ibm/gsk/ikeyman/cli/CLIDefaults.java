/*
 * Gathers the command line's default settings into public string fields. The fields are filled in
 * declaration order when an instance is constructed, and keep those values afterwards. No value is
 * parsed or checked here, so numbers such as the expiry stay text for whoever uses them.
 */
package com.ibm.gsk.ikeyman.cli;

import com.ibm.gsk.ikeyman.basic.KMSystem;

/**
 * The defaults of the command-line options, each read from the settings file under its own name;
 * a setting that is absent leaves its field null.
 */
public class CLIDefaults {

	public String defaultDbType = KMSystem.getInitSetting("defaultDbType");
	/**
	 * CMS, WEBDB, SSL and PKCS12 each have a name, a default password, an extension and, further
	 * down, a file location.
	 */
	public String CMSname = KMSystem.getInitSetting("CMSname");
	public String defaultCMSPw = KMSystem.getInitSetting("defaultCMSPw");
	public String CMSext = KMSystem.getInitSetting("CMSext");
	public String WEBDBname = KMSystem.getInitSetting("WEBDBname");
	public String defaultWEBDBPw = KMSystem.getInitSetting("defaultWEBDBPw");
	public String WEBDBext = KMSystem.getInitSetting("WEBDBext");
	public String SSLname = KMSystem.getInitSetting("SSLname");
	public String defaultSSLPw = KMSystem.getInitSetting("defaultSSLPw");
	public String SSLext = KMSystem.getInitSetting("SSLext");
	public String PKCS12FileName = KMSystem.getInitSetting("PKCS12FileName");
	public String defaultPKCS12Pw = KMSystem.getInitSetting("defaultPKCS12Pw");
	public String PKCS12ext = KMSystem.getInitSetting("PKCS12ext");
	/**
	 * JCEKS and JKS have only a name and an extension; no default password or file location is
	 * read for them.
	 */
	public String JCEKSname = KMSystem.getInitSetting("JCEKSname");
	public String JCEKSext = KMSystem.getInitSetting("JCEKSext");
	public String JKSname = KMSystem.getInitSetting("JKSname");
	public String JKSext = KMSystem.getInitSetting("JKSext");
	/**
	 * Held as text like every other field, so a caller that needs a number of days must parse it.
	 */
	public String defaultExpire = KMSystem.getInitSetting("defaultExpire");
	public String FileLocation = KMSystem.getInitSetting("FileLocation");
	public String CMSFileLocation = KMSystem.getInitSetting("CMSFileLocation");
	public String WEBDBFileLocation = KMSystem.getInitSetting("WEBDBFileLocation");
	public String SSLFileLocation = KMSystem.getInitSetting("SSLFileLocation");
	public String PKCS12FileLocation = KMSystem.getInitSetting("PKCS12FileLocation");
	public String CryptographicModuleName = KMSystem.getInitSetting("CryptographicModuleName");
	// shared with the password dialog
	public String stashingState = KMSystem.getInitSetting("DEFAULT_PASSWORD_STASHING_STATE");
}
