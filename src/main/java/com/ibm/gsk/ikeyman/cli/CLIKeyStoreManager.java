package com.ibm.gsk.ikeyman.cli;

import com.ibm.gsk.ikeyman.basic.KMException;
import com.ibm.gsk.ikeyman.basic.KMSystem;
import com.ibm.gsk.ikeyman.basic.KeyStoreManager;
import com.ibm.gsk.ikeyman.basic.KeyStoreManagerException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;

/**
 * Command-line handlers for key databases (-keydb), and the helpers the certificate handlers use
 * to open a key database and to match the labels of the Windows certificate store.
 */
public class CLIKeyStoreManager implements CLIConstants {

	// the name under which the Windows certificate store is opened
	private static final String MS_STORE = "MSCertificateStore";
	// stash files hold the password's bytes, each exclusive-ored with this mask
	private static final int STASH_MASK = 0xF5;

	/**
	 * Returns the (unopened) key database of the given type and name. The name
	 * MSCertificateStore always means the Windows certificate store; type 3 has no support here.
	 */
	public static KeyStoreManager makeKeyDatabase(int type, String name, String password, long expire)
	throws KeyStoreManagerException {
		// The name is checked first, so MSCertificateStore overrides any -type.
		if (getKeyDatabaseTypeByName(name) == 2) {
			type = 2;
		}
		// This runs after the name override, so a -type of 3 is refused as well as a .class name.
		if (type == 3) {
			throw new KeyStoreManagerException(KMSystem.getNLSErrString("GSKKM_CLI_ERR_TYPE_NOT_SUPPORTED"));
		}
		return new KeyStoreManager(type, name, password, expire);
	}

	/**
	 * Returns the database type that a name's suffix gives: kdb 1, class 3, jks 6, jck or jceks 7,
	 * p12 or pfx 8; MSCertificateStore is 2, and any other name is a CMS database (1).
	 */
	public static int getKeyDatabaseTypeByName(String name) {
		if (name == null) {
			return 1;
		}
		if (name.equalsIgnoreCase(MS_STORE)) {
			return 2;
		}
		// With no dot, lastIndexOf gives -1 and the whole name counts as the suffix. For example,
		// "keys" gives type 1 and "DB.JKS" gives 6. A dot in a directory name counts too:
		// "d.jks/x" gives the suffix "jks/x", which maps to 1.
		String suffix = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		if (suffix.equals("class")) {
			return 3;
		} else if (suffix.equals("jks")) {
			return 6;
		} else if (suffix.equals("jck") || suffix.equals("jceks")) {
			return 7;
		} else if (suffix.equals("p12") || suffix.equals("pfx")) {
			return 8;
		}
		return 1;
	}

	/**
	 * Labels in the Windows certificate store (type 2) may carry leading and trailing spaces;
	 * they are trimmed for comparing (mode 1) and for display (mode 3). Other types keep them.
	 */
	public static String getMSTrimString(String label, int type, int mode) {
		// mode is not consulted, so modes 1 and 3 both trim.
		if (type == 2 && label != null) {
			return label.trim();
		}
		return label;
	}

	/**
	 * Returns the stored label among labels that matches label once both are trimmed, or null.
	 */
	public static String getMSKeyLabel(Vector labels, String label) {
		// A null list or a null label finds nothing. When several stored labels trim to the same
		// text, the first one wins.
		for (int i = 0; labels != null && label != null && i < labels.size(); i++) {
			String stored = (String) labels.elementAt(i);
			if (stored.trim().equals(label.trim())) {
				return stored;
			}
		}
		return null;
	}

	/**
	 * -keydb -create: creates the database with the default CA certificates, and stashes its
	 * password when asked to.
	 */
	public static void create(CLIDatabaseInfo info) throws KMException {
		info.init();
		KeyStoreManager kdb = makeKeyDatabase(info.getDbType(), info.getName(), info.getPassword(),
				info.getExpire());
		// The stash is written only after the database was created and closed, so a failed create
		// leaves no stash file.
		kdb.createKeyStore();
		kdb.close();
		if (info.getStash()) {
			stash(info, info.getPassword());
		}
	}

	/**
	 * -keydb -delete: removes the database file and its stash file, once the password opens it.
	 */
	public static void delete(CLIDatabaseInfo info) throws KMException {
		// Opening checks the password, so a wrong password throws before any file is deleted. A
		// missing stash file is not reported.
		open(info).close();
		new File(info.getName()).delete();
		new File(getStashFileName(info.getName())).delete();
	}

	/**
	 * -keydb -changepw: re-keys the database under the new password, whose life is the expiry
	 * given, and stashes it when asked to.
	 */
	public static void changePassword(CLIDatabaseInfo info) throws KMException {
		KeyStoreManager kdb = open(info);
		// The new password is stashed only after the change succeeds, so a failed change keeps the
		// old stash.
		kdb.changePassword(info.getNewPassword(), info.getExpire());
		kdb.close();
		if (info.getStash()) {
			stash(info, info.getNewPassword());
		}
	}

	/**
	 * -keydb -stashpw: writes the password to the stash file, once it opens the database.
	 */
	public static void stashPassword(CLIDatabaseInfo info) throws KMException {
		// The database is opened only to check the password before it is written out.
		open(info).close();
		stash(info, info.getPassword());
	}

	private static KeyStoreManager open(CLIDatabaseInfo info) throws KMException {
		info.init();
		KeyStoreManager kdb = makeKeyDatabase(info.getDbType(), info.getName(), info.getPassword(),
				info.getExpire());
		kdb.open();
		return kdb;
	}

	/**
	 * The stash file sits beside the database, its suffix replaced by ".sth".
	 */
	private static String getStashFileName(String name) {
		// A dot counts only after the last separator. keys.kdb gives keys.sth, dir.d/keys gives
		// dir.d/keys.sth, and keys gives keys.sth.
		int dot = name.lastIndexOf('.');
		return ((dot > name.lastIndexOf(File.separatorChar)) ? name.substring(0, dot) : name) + ".sth";
	}

	private static void stash(CLIDatabaseInfo info, String password) throws KMException {
		// The path is kept in info so the message and the error can name it.
		info.setFileName(getStashFileName(info.getName()));
		try {
			// Files.write replaces an existing stash. UTF-8 here matches getStashedPassword.
			Files.write(Paths.get(info.getFileName()), mask(password.getBytes(StandardCharsets.UTF_8)));
		} catch (IOException e) {
			throw new KMException(KMSystem.getNLSErrString("GSKKM_ERR_STASH_WRITE") + " " + info.getFileName());
		}
		System.out.println(KMSystem.getNLSErrString("GSKKM_CLI_STASHED_MSG") + " " + info.getFileName());
	}

	// masks the bytes of a stash file, or unmasks them, in place
	private static byte[] mask(byte[] bytes) {
		for (int i = 0; i < bytes.length; i++) {
			// Exclusive-or with the same mask undoes itself, so this serves both writing and
			// reading. For example, 0x61 ^ 0xF5 = 0x94, and 0x94 ^ 0xF5 = 0x61.
			bytes[i] ^= STASH_MASK;
		}
		return bytes;
	}

	/**
	 * Returns the password stashed for the database of the given name.
	 */
	public static String getStashedPassword(String name) throws KMException {
		try {
			// Every byte of the file is part of the password, including any trailing newline.
			return new String(mask(Files.readAllBytes(Paths.get(getStashFileName(name)))), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new KMException(KMSystem.getNLSErrString("GSKKM_ERR_STASH_READ") + " " + getStashFileName(name));
		}
	}
}
