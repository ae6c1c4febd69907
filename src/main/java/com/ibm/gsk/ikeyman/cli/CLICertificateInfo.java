package com.ibm.gsk.ikeyman.cli;

import com.ibm.gsk.ikeyman.basic.DNItem;

import java.util.Hashtable;

/**
 * Stores the options of a certificate command: the key database it works on (cliDb), the
 * distinguished name of a new certificate (dn), and the other options by their flag.
 */
public class CLICertificateInfo implements CLIConstants {

	public CLIDatabaseInfo cliDb;
	public DNItem dn;
	// option values by flag, e.g. "-label" -> "mykey"
	public Hashtable options = new Hashtable();
	private int targetDbType;

	public CLICertificateInfo(CLIDatabaseInfo cliDb) {
		this.cliDb = cliDb;
	}

	/**
	 * Resolves the key database, and the type of the target database from -target_type or,
	 * without it, from the target's name.
	 */
	public void init() {
		// cliDb is resolved even when the command has no target.
		cliDb.init();
		String target = getTargetDb();
		String targetType = (String) options.get("-target_type");
		// -target_type overrides the suffix, so a target named like keys.store can still be a JKS
		// database. With neither -target nor -target_type, targetDbType stays 0.
		if (targetType != null) {
			CLIDatabaseInfo targetInfo = new CLIDatabaseInfo();
			targetInfo.setName(target);
			targetInfo.setDbType(targetType);
			// The type name goes through CLIDatabaseInfo, so -target_type accepts the same names
			// as -type.
			targetDbType = targetInfo.getDbType();
		} else if (target != null) {
			targetDbType = CLIKeyStoreManager.getKeyDatabaseTypeByName(target);
		}
	}

	private String get(String flag, String defaultValue) {
		String value = (String) options.get(flag);
		return (value == null) ? defaultValue : value;
	}

	public String getLabel() {
		return get("-label", null);
	}

	public void setLabel(String label) {
		options.put("-label", label);
	}

	public int getVersion() {
		// A value that is not a number throws NumberFormatException; main prints it and exits with
		// 1. The same holds for -size and -expire.
		return Integer.parseInt(get("-x509version", "3"));
	}

	public boolean getDefault() {
		// Only "yes", in any case, gives true.
		return get("-default_cert", "no").equalsIgnoreCase("yes");
	}

	public int getKeySize() {
		return Integer.parseInt(get("-size", "2048"));
	}

	// validity of a certificate in days
	public long getExpire() {
		return Long.parseLong(get("-expire", "365"));
	}

	public String getFileName() {
		return get("-file", null);
	}

	// true for Base64 (ascii), false for binary
	public boolean getFormat() {
		// Any value other than "binary" counts as ascii.
		return !get("-format", "ascii").equalsIgnoreCase("binary");
	}

	public String getList() {
		return get("-list", "all");
	}

	public boolean getTrust() {
		// Any value other than "enable", such as "disable", turns trust off.
		return get("-trust", "enable").equalsIgnoreCase("enable");
	}

	public String getTargetDb() {
		return get("-target", null);
	}

	public String getTargetPassword() {
		return get("-target_pw", null);
	}

	public int getTargetDbType() {
		return targetDbType;
	}

	public String getEncryption() {
		return get("-encryption", "strong");
	}

	/**
	 * This reads the same flag as getTargetDb; -extract writes to this file instead of a database.
	 */
	public String getExtractTarget() {
		return get("-target", null);
	}
}
