/*
 * Turns the arguments into a command and an option table, then runs the matching handler. run
 * joins the first two arguments into the command and reads the rest as flag and value pairs. It
 * checks the password source and the options REQUIRED lists, then fills a CLIDatabaseInfo from the
 * flags. -keydb commands go to CLIKeyStoreManager, and -cert commands go through runCert with a
 * CLICertificateInfo over the same table. Usage errors end the JVM inside displayHelp, and other
 * failures reach main as exceptions.
 */
package com.ibm.gsk.ikeyman;

import com.ibm.gsk.ikeyman.basic.DNItem;
import com.ibm.gsk.ikeyman.basic.KMSystem;
import com.ibm.gsk.ikeyman.basic.KMUtil;
import com.ibm.gsk.ikeyman.cli.CLICertificateInfo;
import com.ibm.gsk.ikeyman.cli.CLIConstants;
import com.ibm.gsk.ikeyman.cli.CLIDatabaseInfo;
import com.ibm.gsk.ikeyman.cli.CLIKeyStoreCertificateManager;
import com.ibm.gsk.ikeyman.cli.CLIKeyStoreManager;

import java.util.Hashtable;
import java.util.ResourceBundle;

/**
 * The command-line key manager:
 * <pre>
 *   ikeycmd -keydb -create|-delete|-changepw|-stashpw -db &lt;file&gt; -pw &lt;password&gt; ...
 *   ikeycmd -cert -create|-list|-details|... -db &lt;file&gt; -pw &lt;password&gt; ...
 *   ikeycmd -help
 * </pre>
 * A failure prints its message and ends with status 1.
 */
public class ikeycmd {

	/**
	 * Base name of the resource bundle that getNLSResString reads in KMSystem's locale.
	 */
	private static final String LABELS = "com.ibm.gsk.ikeyman.KMLabels";

	// the options each command needs, beside the key database and its password
	private static final Hashtable REQUIRED = new Hashtable();
	static {
		// Keys are the command as run builds it, e.g. "-cert -create"; a command not listed here,
		// such as -keydb -create or -cert -list, needs only the password check.
		REQUIRED.put("-keydb -changepw", new String[] { "-new_pw" });
		REQUIRED.put("-cert -create", new String[] { "-label", "-dn" });
		REQUIRED.put("-cert -receive", new String[] { "-file" });
		REQUIRED.put("-cert -add", new String[] { "-label", "-file" });
		REQUIRED.put("-cert -details", new String[] { "-label" });
		REQUIRED.put("-cert -moredetails", new String[] { "-label" });
		REQUIRED.put("-cert -delete", new String[] { "-label" });
		REQUIRED.put("-cert -modify", new String[] { "-label", "-trust" });
		REQUIRED.put("-cert -import", new String[] { "-target", "-target_pw" });
		REQUIRED.put("-cert -export", new String[] { "-label", "-target", "-target_pw" });
		REQUIRED.put("-cert -extract", new String[] { "-label", "-target" });
		REQUIRED.put("-cert -sign", new String[] { "-label", "-file", "-target" });
		REQUIRED.put("-cert -setdefault", new String[] { "-label" });
	}

	/**
	 * KMSystem.init runs first, so every message and setting lookup below comes after it.
	 */
	public static void main(String[] args) {
		KMSystem.init();
		try {
			run(args);
		} catch (Exception e) {
			debugMsg("ikeycmd: " + e);
			// The user sees only the message, or the exception's own text when the message is
			// null; the debug line always gets the full text.
			System.out.println((e.getMessage() != null) ? e.getMessage() : e.toString());
			System.exit(1);
		}
	}

	private static void run(String[] args) throws Exception {
		// Help is shown only when -help or -? is the sole argument.
		if (args.length == 1 && (args[0].equals("-help") || args[0].equals("-?"))) {
			System.out.println(KMSystem.getNLSErrString("GSKKM_CLI_USAGE"));
			return;
		}
		// displayHelp never returns, so args[1] below is read only when at least two arguments
		// exist.
		if (args.length < 2) {
			displayHelp(null, 0);
		}
		String command = args[0] + " " + args[1];
		Hashtable options = new Hashtable();
		// Example: "-cert -list CA -db t.jks -pw tpw" gives -list=CA, -db=t.jks and -pw=tpw.
		// -stash and -stashed take no value, and a repeated flag keeps its last value. A flag left
		// without a value at the end fails with error 1 naming it.
		for (int i = 2; i < args.length; i++) {
			if (args[i].equals("-stash") || args[i].equals("-stashed")) {
				options.put(args[i], "true");
			} else if (args[1].equals("-list") && i == 2 && !args[i].startsWith("-")) {
				options.put("-list", args[i]);
			} else if (i + 1 < args.length) {
				options.put(args[i], args[++i]);
			} else {
				displayHelp(args[i], -1);
			}
		}
		// Every command needs some password source, -keydb -create included: -pw, -stashed or
		// -crypto.
		if (options.get("-pw") == null && options.get("-stashed") == null && options.get("-crypto") == null) {
			displayHelp("-pw", -1);
		}
		String[] required = (String[]) REQUIRED.get(command);
		for (int i = 0; required != null && i < required.length; i++) {
			if (!options.containsKey(required[i])) {
				displayHelp(required[i], -1);
			}
		}

		// Any first word other than -cert counts as a -keydb action here.
		CLIDatabaseInfo db = new CLIDatabaseInfo(args[0].equals("-cert") ? CLIConstants.CERT_ACTION
				: CLIConstants.KEYDB_ACTION);
		if (options.get("-db") != null) {
			db.setName((String) options.get("-db"));
		}
		// -crypto replaces any -db name and sets type 5; -type, applied after it, can still change
		// the type.
		if (options.get("-crypto") != null) {
			db.setDbType(5);
			db.setName((String) options.get("-crypto"));
		}
		if (options.get("-tokenlabel") != null) {
			db.setTokenLabel((String) options.get("-tokenlabel"));
		}
		if (options.get("-type") != null) {
			db.setDbType((String) options.get("-type"));
		}
		if (options.get("-pw") != null) {
			db.setPassword((String) options.get("-pw"));
		}
		if (options.get("-new_pw") != null) {
			db.setNewPassword((String) options.get("-new_pw"));
		}
		// -expire sets the database's expiry only for -keydb; for -cert it stays in the option
		// table for CLICertificateInfo.getExpire.
		if (args[0].equals("-keydb") && options.get("-expire") != null) {
			db.setExpire(Long.parseLong((String) options.get("-expire")));
		}
		if (options.get("-stash") != null) {
			db.setStash(true);
		}
		// Comes last so that the stashed password, read from the stash file of the name set above,
		// replaces any -pw.
		if (options.get("-stashed") != null) {
			db.setPassword(CLIKeyStoreManager.getStashedPassword(db.getName()));
		}

		if (command.equals("-keydb -create")) {
			CLIKeyStoreManager.create(db);
		} else if (command.equals("-keydb -delete")) {
			CLIKeyStoreManager.delete(db);
		} else if (command.equals("-keydb -changepw")) {
			CLIKeyStoreManager.changePassword(db);
		} else if (command.equals("-keydb -stashpw")) {
			CLIKeyStoreManager.stashPassword(db);
		} else if (args[0].equals("-cert")) {
			CLICertificateInfo info = new CLICertificateInfo(db);
			// The certificate info shares this table, so its getters read the same flags, -db and
			// -pw included.
			info.options = options;
			if (options.get("-dn") != null) {
				info.dn = DNItem.parse((String) options.get("-dn"));
			}
			runCert(args[1], info);
		} else {
			displayHelp(null, 0);
		}
	}

	private static void runCert(String command, CLICertificateInfo info) throws Exception {
		if (command.equals("-create")) {
			CLIKeyStoreCertificateManager.create(info);
		} else if (command.equals("-receive")) {
			CLIKeyStoreCertificateManager.receive(info);
		} else if (command.equals("-add")) {
			CLIKeyStoreCertificateManager.add(info);
		} else if (command.equals("-list")) {
			CLIKeyStoreCertificateManager.list(info);
		} else if (command.equals("-details")) {
			CLIKeyStoreCertificateManager.details(info);
		} else if (command.equals("-moredetails")) {
			CLIKeyStoreCertificateManager.moreDetails(info);
		} else if (command.equals("-delete")) {
			CLIKeyStoreCertificateManager.delete(info);
		} else if (command.equals("-modify")) {
			CLIKeyStoreCertificateManager.modify(info);
		} else if (command.equals("-import")) {
			CLIKeyStoreCertificateManager.importCert(info);
		} else if (command.equals("-export")) {
			CLIKeyStoreCertificateManager.export(info);
		} else if (command.equals("-extract")) {
			CLIKeyStoreCertificateManager.extract(info);
		} else if (command.equals("-sign")) {
			CLIKeyStoreCertificateManager.sign(info);
		} else if (command.equals("-setdefault")) {
			CLIKeyStoreCertificateManager.setDefault(info);
		} else if (command.equals("-getdefault")) {
			CLIKeyStoreCertificateManager.getDefault(info);
		} else {
			displayHelp(null, 0);
		}
	}

	/**
	 * Prints the message of a negative code, followed by arg when one is given, or else the
	 * usage, and ends the JVM with status 1.
	 */
	public static void displayHelp(String arg, int code) {
		// A negative code selects the message by its absolute value, e.g. -1 gives
		// GSKKM_CLI_ERR_1; run passes only -1 and 0.
		if (code < 0) {
			System.out.println(KMSystem.getNLSErrString("GSKKM_CLI_ERR_" + (-code))
					+ ((arg != null) ? " " + arg : ""));
		} else {
			System.out.println(KMSystem.getNLSErrString("GSKKM_CLI_USAGE"));
		}
		// Exits after the usage too, so no caller continues past a displayHelp call.
		System.exit(1);
	}

	public static void debugMsg(String msg) {
		KMUtil.debugMsg(msg);
	}

	public static String getNLSResString(String key) {
		// ResourceBundle.getString throws MissingResourceException for an unknown key.
		return ResourceBundle.getBundle(LABELS, KMSystem.getLocale()).getString(key);
	}
}
