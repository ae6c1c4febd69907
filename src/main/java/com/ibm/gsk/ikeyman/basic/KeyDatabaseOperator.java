/*
 * Stores a CMSKeyDatabase in a file in this layout: the magic string, the expiry time, the default
 * label (empty for none), the count of untrusted labels followed by each label, and then the
 * length-prefixed bytes of the BKS store. open reads the fields into the database's package
 * fields, and close writes them back in the same order, so the two methods must change together.
 */
package com.ibm.gsk.ikeyman.basic;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Reads and writes the file of a CMS key database.
 */
public class KeyDatabaseOperator {

	private static final String MAGIC = "IKEYMAN-KDB-1";

	private CMSKeyDatabase db;

	KeyDatabaseOperator(CMSKeyDatabase db) {
		this.db = db;
	}

	/**
	 * Reads the database file. A wrong password, or one whose expiry time has passed, is refused.
	 */
	public void open() throws KeyDatabaseException {
		try (DataInputStream in = new DataInputStream(new FileInputStream(db.fileName))) {
			if (!MAGIC.equals(in.readUTF())) {
				throw new KeyDatabaseException(KMSystem.getNLSErrString("GSKKM_ERR_DATABASE_FORMAT"));
			}
			long expireTime = in.readLong();
			String defaultLabel = in.readUTF();
			int count = in.readInt();
			// The list is cleared first so that reopening does not append the same labels twice.
			db.untrusted.clear();
			for (int i = 0; i < count; i++) {
				db.untrusted.addElement(in.readUTF());
			}
			byte[] store = new byte[in.readInt()];
			in.readFully(store);
			db.keyStore = CMSKeyDatabase.newKeyStore();
			try {
				// When BKS fails to load under the given password it throws IOException, which is
				// reported as a wrong password. Other load failures fall through to the format
				// error.
				db.keyStore.load(new ByteArrayInputStream(store), db.password.toCharArray());
			} catch (IOException e) {
				throw new KeyDatabaseException(KMSystem.getNLSErrString("GSKKM_ERR_DATABASE_INVALID_PASSWORD"));
			}
			// Expiry is checked only after the password is accepted, so a wrong password is
			// reported first. An expiry time of 0 never expires.
			if (expireTime != 0 && System.currentTimeMillis() > expireTime) {
				throw new KeyDatabaseException(KMSystem.getNLSErrString("GSKKM_ERR_PASSWORD_EXPIRED"));
			}
			// These two fields are set only after every check passes, so a refused open leaves
			// them as they were.
			db.expireTime = expireTime;
			// An empty string stands for no default label, mirroring close, which writes "" for
			// null.
			db.defaultLabel = defaultLabel.length() == 0 ? null : defaultLabel;
		} catch (KeyDatabaseException e) {
			throw e;
		} catch (FileNotFoundException e) {
			throw new KeyDatabaseException(KMSystem.getNLSErrString("GSKKM_ERR_DATABASE_OPEN") + " " + db.fileName);
		} catch (Exception e) {
			KMUtil.debugMsg("KeyDatabaseOperator::open() " + e);
			throw new KeyDatabaseException(KMSystem.getNLSErrString("GSKKM_ERR_DATABASE_FORMAT"));
		}
	}

	/**
	 * Writes the database to its file.
	 */
	public void close() throws KeyDatabaseException {
		try {
			ByteArrayOutputStream store = new ByteArrayOutputStream();
			// The store is serialized to memory first, and the file is opened only afterwards. A
			// failing store() therefore leaves the old file untouched.
			db.keyStore.store(store, db.password.toCharArray());
			try (DataOutputStream out = new DataOutputStream(new FileOutputStream(db.fileName))) {
				out.writeUTF(MAGIC);
				out.writeLong(db.expireTime);
				out.writeUTF(db.defaultLabel == null ? "" : db.defaultLabel);
				out.writeInt(db.untrusted.size());
				for (int i = 0; i < db.untrusted.size(); i++) {
					out.writeUTF((String) db.untrusted.elementAt(i));
				}
				// The length prefix lets open read exactly these bytes with readFully.
				out.writeInt(store.size());
				store.writeTo(out);
			}
		} catch (Exception e) {
			KMUtil.debugMsg("KeyDatabaseOperator::close() " + e);
			throw new KeyDatabaseException(KMSystem.getNLSErrString("GSKKM_ERR_DATABASE_WRITE") + " " + db.fileName);
		}
	}
}
