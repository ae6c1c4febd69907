package com.ibm.gsk.ikeyman.basic;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509v1CertificateBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v1CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * One key database of any type, as CLIDatabaseInfo numbers them: 1 CMS (".kdb", kept by
 * CMSKeyDatabase), 2 the Windows certificate store, 5 a PKCS#11 cryptographic module, 6 JKS,
 * 7 JCEKS and 8 PKCS#12, the last five through java.security.KeyStore. Changes are written when
 * the database is closed.
 */
public class KeyStoreManager {

	/** The signature algorithms, by the code KMSystem.getDefaultSignatureAlg returns. */
	public static final String[] SIGNATURE_ALGORITHMS = { "SHA1withRSA", "SHA256withRSA",
			"SHA384withRSA", "SHA512withRSA" };

	private int type;
	private String fileName;
	private String password;
	private long expire;
	private KeyStore keyStore;
	private CMSKeyDatabase cmsDb;
	/**
	 * When this is false, close writes nothing.
	 */
	private boolean changed = false;

	public KeyStoreManager(int type, String fileName, String password, long expire) {
		this.type = type;
		this.fileName = fileName;
		this.password = password;
		this.expire = expire;
	}

	public int getType() {
		return type;
	}

	/**
	 * Opens the database. A missing file, a wrong password or an expired one is refused.
	 */
	public void open() throws KeyStoreManagerException {
		try {
			// The CMS store is shared with cmsDb, which reads the file and checks the password and
			// its expiry.
			if (type == 1) {
				cmsDb = new CMSKeyDatabase(fileName, password, expire);
				cmsDb.getKeyDatabaseOperator().open();
				keyStore = cmsDb.keyStore;
			} else if (type == 2 || type == 5) {
				keyStore = newKeyStore();
				keyStore.load(null, (password == null) ? null : password.toCharArray());
			} else {
				keyStore = newKeyStore();
				try (FileInputStream in = new FileInputStream(fileName)) {
					keyStore.load(in, password.toCharArray());
				}
			}
		} catch (KMException e) {
			throw new KeyStoreManagerException(e.getMessage());
		} catch (FileNotFoundException e) {
			throw new KeyStoreManagerException(KMSystem.getNLSErrString("GSKKM_ERR_DATABASE_OPEN") + " " + fileName);
		} catch (Exception e) {
			KMUtil.debugMsg("KeyStoreManager::open() " + e);
			// Every other load failure, including a corrupt file, is reported as a wrong password.
			throw new KeyStoreManagerException(KMSystem.getNLSErrString("GSKKM_ERR_DATABASE_INVALID_PASSWORD"));
		}
	}

	/**
	 * Writes the changes made since the database was opened or created.
	 */
	public void close() throws KeyStoreManagerException {
		if (!changed) {
			return;
		}
		try {
			if (type == 1) {
				// changePassword may have replaced the store, so it is handed back before the CMS
				// file is written.
				cmsDb.keyStore = keyStore;
				cmsDb.getKeyDatabaseOperator().close();
			} else if (type != 2 && type != 5) {
				try (OutputStream out = new FileOutputStream(fileName)) {
					keyStore.store(out, password.toCharArray());
				}
			}
			// Cleared so a second close writes nothing more.
			changed = false;
		} catch (KMException e) {
			throw new KeyStoreManagerException(e.getMessage());
		} catch (Exception e) {
			KMUtil.debugMsg("KeyStoreManager::close() " + e);
			throw new KeyStoreManagerException(KMSystem.getNLSErrString("GSKKM_ERR_DATABASE_WRITE") + " " + fileName);
		}
	}

	/**
	 * Creates a new database that holds the running JDK's CA certificates.
	 */
	public void createKeyStore() throws KeyStoreManagerException {
		// Runs first, which also refuses an existing file.
		createKeyStoreWithoutIkeymanCaCerts();
		try {
			// The store type is detected from the file; a null password loads it without an
			// integrity check.
			KeyStore caCerts = KeyStore.getInstance(new File(System.getProperty("java.home"),
					"lib/security/cacerts"), (char[]) null);
			for (Enumeration e = caCerts.aliases(); e.hasMoreElements();) {
				String alias = (String) e.nextElement();
				keyStore.setCertificateEntry(alias, caCerts.getCertificate(alias));
			}
		} catch (Exception e) {
			KMUtil.debugMsg("KeyStoreManager::createKeyStore() " + e);
			throw new KeyStoreManagerException(KMSystem.getNLSErrString("GSKKM_ERR_DATABASE_CREATE"));
		}
	}

	/**
	 * Creates a new, empty database. An existing file is not replaced.
	 */
	public void createKeyStoreWithoutIkeymanCaCerts() throws KeyStoreManagerException {
		if (new File(fileName).exists()) {
			throw new KeyStoreManagerException(KMSystem.getNLSErrString("GSKKM_ERR_DATABASE_FILE_EXISTS") + " " + fileName);
		}
		try {
			if (type == 1) {
				cmsDb = new CMSKeyDatabase(fileName, password, expire);
				cmsDb.create();
				keyStore = cmsDb.keyStore;
			} else {
				keyStore = newKeyStore();
				keyStore.load(null, null);
			}
		} catch (KMException e) {
			throw new KeyStoreManagerException(e.getMessage());
		} catch (Exception e) {
			throw new KeyStoreManagerException(KMSystem.getNLSErrString("GSKKM_ERR_DATABASE_CREATE"));
		}
		// Set so that close writes the new database.
		changed = true;
	}

	/**
	 * Re-keys every entry under newPassword; a CMS database gives it a life of expireDays.
	 */
	public void changePassword(String newPassword, long expireDays) throws KeyStoreManagerException {
		try {
			// Entries are built in a fresh store, so any failure leaves the old store and password
			// in place.
			KeyStore copy = newKeyStore();
			copy.load(null, null);
			for (Enumeration e = keyStore.aliases(); e.hasMoreElements();) {
				String alias = (String) e.nextElement();
				if (keyStore.isKeyEntry(alias)) {
					// Each key is re-encrypted under the new password; certificate entries are
					// copied as they are.
					copy.setKeyEntry(alias, keyStore.getKey(alias, password.toCharArray()),
							newPassword.toCharArray(), keyStore.getCertificateChain(alias));
				} else {
					copy.setCertificateEntry(alias, keyStore.getCertificate(alias));
				}
			}
			keyStore = copy;
		} catch (Exception e) {
			KMUtil.debugMsg("KeyStoreManager::changePassword() " + e);
			throw new KeyStoreManagerException(KMSystem.getNLSErrString("GSKKM_ERR_DATABASE_CHANGE_PASSWORD"));
		}
		// The password changes only after every entry has been re-keyed.
		password = newPassword;
		if (type == 1) {
			// For a CMS database, 0 or fewer days never expires.
			cmsDb.setPassword(newPassword, expireDays);
		}
		changed = true;
	}

	/** Returns the labels of all entries. */
	public Vector getKeyLabelList() throws KeyStoreManagerException {
		return getLabels(0);
	}

	/** Returns the labels of the personal certificates: a key with its certificate. */
	public Vector getMyCertLabelList() throws KeyStoreManagerException {
		return getLabels(1);
	}

	/** Returns the labels of the certificate requests: a key that has no certificate yet. */
	public Vector getReqKeyLabelList() throws KeyStoreManagerException {
		return getLabels(2);
	}

	/** Returns the labels of the CA certificates: self-signed ones and those allowed to sign. */
	public Vector getCaCertLabelList() throws KeyStoreManagerException {
		return getLabels(3);
	}

	/** Returns the labels of the other certificates without a key, those of sites. */
	public Vector getSiteCertLabelList() throws KeyStoreManagerException {
		return getLabels(4);
	}

	/**
	 * Returns the sorted labels of one kind of entry: 0 all, 1 personal, 2 request, 3 CA, 4 site.
	 */
	private Vector getLabels(int kind) throws KeyStoreManagerException {
		Vector labels = new Vector();
		try {
			for (Enumeration e = keyStore.aliases(); e.hasMoreElements();) {
				String alias = (String) e.nextElement();
				int entryKind;
				if (keyStore.isKeyEntry(alias)) {
					Certificate[] chain = keyStore.getCertificateChain(alias);
					// A key entry with a chain is a personal certificate (1); one without a chain
					// is a request (2).
					entryKind = (chain != null && chain.length > 0) ? 1 : 2;
				} else {
					X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
					// getBasicConstraints is -1 for a non-CA certificate. Self-signed means that
					// the subject and issuer names are equal.
					entryKind = (cert.getBasicConstraints() >= 0
							|| cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) ? 3 : 4;
				}
				if (kind == 0 || kind == entryKind) {
					labels.addElement(alias);
				}
			}
		} catch (Exception e) {
			throw new KeyStoreManagerException(KMSystem.getNLSErrString("GSKKM_ERR_DATABASE_READ"));
		}
		// Natural String order, which is case-sensitive: "B" sorts before "a".
		Collections.sort(labels);
		return labels;
	}

	/**
	 * Returns the entry under label, or null when there is none.
	 */
	public KeyItem getKeyItemByLabel(String label) throws KeyStoreManagerException {
		try {
			// Only a CMS database keeps trust flags; entries of other types are always trusted.
			return makeKeyItem(keyStore, label, cmsDb == null || !cmsDb.untrusted.contains(label));
		} catch (KMException e) {
			throw new KeyStoreManagerException(e.getMessage());
		}
	}

	/**
	 * Builds the KeyItem of an entry of store, or returns null when it has no entry under label.
	 */
	static KeyItem makeKeyItem(KeyStore store, String label, boolean trusted) throws KMException {
		try {
			// A null label gives null instead of an exception.
			if (label == null || !store.containsAlias(label)) {
				return null;
			}
			// A key entry without a chain gives an item with no certificates.
			Certificate[] chain = store.isKeyEntry(label) ? store.getCertificateChain(label)
					: new Certificate[] { store.getCertificate(label) };
			Vector items = new Vector();
			for (int i = 0; chain != null && i < chain.length; i++) {
				items.addElement(new CertificateItem(chain[i].getEncoded()));
			}
			return new KeyItem(label, items, trusted);
		} catch (KMException e) {
			throw e;
		} catch (Exception e) {
			throw new KMException(KMSystem.getNLSErrString("GSKKM_ERR_DATABASE_READ"));
		}
	}

	public void deleteKeyByLabel(String label) throws KeyStoreManagerException {
		checkLabel(label);
		try {
			keyStore.deleteEntry(label);
		} catch (Exception e) {
			throw new KeyStoreManagerException(KMSystem.getNLSErrString("GSKKM_ERR_DATABASE_WRITE") + " " + fileName);
		}
		// Removing the label from the CMS bookkeeping means a later entry with the same label
		// starts out trusted and not as the default.
		if (cmsDb != null) {
			cmsDb.untrusted.removeElement(label);
			if (label.equals(cmsDb.defaultLabel)) {
				cmsDb.defaultLabel = null;
			}
		}
		changed = true;
	}

	/**
	 * Enables or disables the trust of an entry. Only a CMS database keeps a trust flag.
	 */
	public void setKeyTrust(String label, boolean trust) throws KeyStoreManagerException {
		checkLabel(label);
		checkCMS();
		// Removed first so the label appears at most once.
		cmsDb.untrusted.removeElement(label);
		if (!trust) {
			cmsDb.untrusted.addElement(label);
		}
		changed = true;
	}

	/**
	 * Makes the personal certificate under label the default key. Only a CMS database keeps one.
	 */
	public void setDefaultKey(String label) throws KeyStoreManagerException {
		// Only personal certificates can be the default. This is checked before the type, so an
		// unknown label is reported first.
		if (!getMyCertLabelList().contains(label)) {
			throw new KeyStoreManagerException(KMSystem.getNLSErrString("GSKKM_ERR_KEY_GET_BY_LABEL") + " " + label);
		}
		checkCMS();
		cmsDb.defaultLabel = label;
		changed = true;
	}

	public KeyItem getDefaultKeyItem() throws KeyStoreManagerException {
		// Always throws for a database that is not CMS.
		if (cmsDb == null || cmsDb.defaultLabel == null) {
			throw new KeyStoreManagerException(KMSystem.getNLSErrString("GSKKM_ERR_NO_DEFAULT_KEY"));
		}
		return getKeyItemByLabel(cmsDb.defaultLabel);
	}

	// the store matches labels as its type does: JKS, JCEKS and PKCS#12 regardless of case
	private void checkLabel(String label) throws KeyStoreManagerException {
		if (getKeyItemByLabel(label) == null) {
			throw new KeyStoreManagerException(KMSystem.getNLSErrString("GSKKM_ERR_KEY_GET_BY_LABEL") + " " + label);
		}
	}

	private void checkCMS() throws KeyStoreManagerException {
		if (cmsDb == null) {
			throw new KeyStoreManagerException(KMSystem.getNLSErrString("GSKKM_ERR_DATABASE_NOT_SUPPORTED"));
		}
	}

	/**
	 * Creates a key pair and its self-signed certificate under label, and writes the certificate
	 * to certFileName too when one is given.
	 */
	public void createNewSelfSignedCertificate(int version, String label, boolean isDefault,
			int keySize, DNItem dn, int validityDays, int sigAlg, String certFileName,
			boolean base64, Vector extensions) throws KeyStoreManagerException {
		X509Certificate cert;
		try {
			// Always RSA; keySize is the modulus length in bits, for example 2048.
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(keySize);
			KeyPair pair = generator.generateKeyPair();
			Extension[] ski = null;
			if (version == 3) {
				ski = new Extension[] { new Extension(Extension.subjectKeyIdentifier, false,
						new JcaX509ExtensionUtils().createSubjectKeyIdentifier(pair.getPublic()).getEncoded()) };
			}
			// Issuer and subject get the same name, which makes the certificate self-signed.
			X500Principal name = dn.getPrincipal();
			// sigAlg indexes SIGNATURE_ALGORITHMS; for example, 1 selects SHA256withRSA.
			cert = makeCertificate(version, name, pair.getPrivate(), SIGNATURE_ALGORITHMS[sigAlg], name,
					pair.getPublic(), validityDays, ski);
			keyStore.setKeyEntry(label, pair.getPrivate(), keyPassword(), new Certificate[] { cert });
		} catch (Exception e) {
			KMUtil.debugMsg("KeyStoreManager::createNewSelfSignedCertificate() " + e);
			throw new KeyStoreManagerException(KMSystem.getNLSErrString("GSKKM_ERR_CMN_KEYDB_NEW_SSCERT"));
		}
		// Set before setDefaultKey, so the new entry is still written if making it the default
		// fails.
		changed = true;
		if (isDefault) {
			setDefaultKey(label);
		}
		if (certFileName != null) {
			writeCertificate(cert, certFileName, base64);
		}
	}

	/**
	 * Builds a certificate of version 1 or 3 for subjectKey, signed by issuerKey.
	 */
	static X509Certificate makeCertificate(int version, X500Principal issuer, PrivateKey issuerKey,
			String sigAlg, X500Principal subject, PublicKey subjectKey, int validityDays,
			Extension[] extensions) throws Exception {
		Date notBefore = new Date();
		// The long factor keeps the product from overflowing int: 365 days is 31,536,000,000 ms.
		Date notAfter = new Date(notBefore.getTime() + validityDays * 24L * 3600L * 1000L);
		// 63 random bits give a serial from 0 to 2^63 - 1, which is never negative.
		BigInteger serial = new BigInteger(63, new SecureRandom());
		ContentSigner signer = new JcaContentSignerBuilder(sigAlg).build(issuerKey);
		// Version 1 takes no extensions; any other version builds a version 3 certificate.
		if (version == 1) {
			X509v1CertificateBuilder builder = new JcaX509v1CertificateBuilder(issuer, serial,
					notBefore, notAfter, subject, subjectKey);
			return new JcaX509CertificateConverter().getCertificate(builder.build(signer));
		}
		X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, serial,
				notBefore, notAfter, subject, subjectKey);
		for (int i = 0; extensions != null && i < extensions.length; i++) {
			builder.addExtension(extensions[i]);
		}
		return new JcaX509CertificateConverter().getCertificate(builder.build(signer));
	}

	/**
	 * Installs a signed certificate (and the chain the file holds) on the entry whose public key
	 * it certifies.
	 */
	public void receiveCertificate(String certFileName, boolean base64, boolean setDefault)
			throws KeyStoreManagerException {
		Certificate[] chain = readCertificates(certFileName);
		try {
			for (Enumeration e = keyStore.aliases(); e.hasMoreElements();) {
				String alias = (String) e.nextElement();
				if (keyStore.isKeyEntry(alias) && keyStore.getCertificate(alias) != null
						&& keyStore.getCertificate(alias).getPublicKey().equals(chain[0].getPublicKey())) {
					// The key stays under the same password; the file's chain, in file order,
					// replaces the old chain, so its first certificate must be the entity's.
					keyStore.setKeyEntry(alias, keyStore.getKey(alias, keyPassword()), keyPassword(), chain);
					changed = true;
					if (setDefault) {
						setDefaultKey(alias);
					}
					return;
				}
			}
		} catch (KeyStoreManagerException e) {
			throw e;
		} catch (Exception e) {
			KMUtil.debugMsg("KeyStoreManager::receiveCertificate() " + e);
		}
		throw new KeyStoreManagerException(KMSystem.getNLSErrString("GSKKM_ERR_RECEIVE_NO_KEY"));
	}

	/**
	 * Adds the certificate in certFileName as a CA certificate under label.
	 */
	public void addCACertificate(String label, String certFileName, boolean base64)
			throws KeyStoreManagerException {
		// Whether labels match regardless of case depends on the store type.
		if (getKeyItemByLabel(label) != null) {
			throw new KeyStoreManagerException(KMSystem.getNLSErrString("GSKKM_ERR_DATABASE_DUPLICATE_KEY_LABEL"));
		}
		try {
			// Only the first certificate in the file is added.
			keyStore.setCertificateEntry(label, readCertificates(certFileName)[0]);
		} catch (java.security.KeyStoreException e) {
			throw new KeyStoreManagerException(KMSystem.getNLSErrString("GSKKM_ERR_DATABASE_WRITE") + " " + fileName);
		}
		changed = true;
	}

	/**
	 * Writes the certificate under label to certFileName, Base64 (PEM) or binary (DER).
	 */
	public void extractCertificate(String label, String certFileName, boolean base64)
			throws KeyStoreManagerException {
		checkLabel(label);
		try {
			writeCertificate(keyStore.getCertificate(label), certFileName, base64);
		} catch (java.security.KeyStoreException e) {
			throw new KeyStoreManagerException(KMSystem.getNLSErrString("GSKKM_ERR_DATABASE_READ"));
		}
	}

	/**
	 * Copies the entries under labels from source into this database, under newLabels.
	 */
	public void importKeyFromKeyStore(KeyStoreManager source, String[] labels, String[] newLabels)
			throws KeyStoreManagerException {
		for (int i = 0; i < labels.length; i++) {
			// A failure at one label leaves the labels before it copied.
			source.checkLabel(labels[i]);
			try {
				if (source.keyStore.isKeyEntry(labels[i])) {
					// The key is read with the source's password and stored under this database's
					// password.
					Key key = source.keyStore.getKey(labels[i], source.keyPassword());
					keyStore.setKeyEntry(newLabels[i], key, keyPassword(),
							source.keyStore.getCertificateChain(labels[i]));
				} else {
					keyStore.setCertificateEntry(newLabels[i], source.keyStore.getCertificate(labels[i]));
				}
			} catch (Exception e) {
				KMUtil.debugMsg("KeyStoreManager::importKeyFromKeyStore() " + e);
				throw new KeyStoreManagerException(KMSystem.getNLSErrString("GSKKM_ERR_IMPORT_KEY") + " " + labels[i]);
			}
			// Set for each label, so entries copied before a failure are still written by close.
			changed = true;
		}
	}

	/**
	 * Copies the entries under labels into target; null newLabels keeps the labels.
	 */
	public void exportKeyToKeyStore(KeyStoreManager target, String[] labels, String[] newLabels)
			throws KeyStoreManagerException {
		target.importKeyFromKeyStore(this, labels, (newLabels == null) ? labels : newLabels);
	}

	// a PKCS#11 token protects its keys by its own login
	private char[] keyPassword() {
		return (type == 5 || password == null) ? null : password.toCharArray();
	}

	private KeyStore newKeyStore() throws Exception {
		switch (type) {
		case 1:
			return CMSKeyDatabase.newKeyStore();
		case 8:
			return KeyStore.getInstance("PKCS12");
		case 2:
			return KeyStore.getInstance("Windows-MY");
		case 5:
			// the module's library is the database's name; the JDK's provider takes its first token
			return KeyStore.getInstance("PKCS11", java.security.Security.getProvider("SunPKCS11")
					.configure("--name=ikeyman\nlibrary=" + fileName));
		case 6:
			return KeyStore.getInstance("JKS");
		case 7:
			return KeyStore.getInstance("JCEKS");
		default:
			// Any code other than 1, 2, 5, 6, 7 and 8 is refused.
			throw new KeyStoreManagerException(KMSystem.getNLSErrString("GSKKM_ERR_DATABASE_TYPE") + " " + type);
		}
	}

	/**
	 * Returns the DER form of a file that holds PEM (Base64 between BEGIN and END lines) or DER.
	 */
	static byte[] readPEMOrDER(byte[] data) {
		String text = new String(data, StandardCharsets.ISO_8859_1);
		int begin = text.indexOf("-----BEGIN");
		if (begin < 0) {
			return data;
		}
		// The Base64 text starts on the line after BEGIN, and only the first block is decoded. The
		// MIME decoder skips the line breaks.
		int start = text.indexOf('\n', begin) + 1;
		return Base64.getMimeDecoder().decode(text.substring(start, text.indexOf("-----END", start)));
	}

	/**
	 * Reads the certificates in a PEM or DER file.
	 */
	static Certificate[] readCertificates(String certFileName) throws KeyStoreManagerException {
		try {
			// CertificateFactory reads PEM or DER by itself and returns every certificate in the
			// file, in file order.
			Collection certs = CertificateFactory.getInstance("X.509").generateCertificates(
					new ByteArrayInputStream(Files.readAllBytes(Paths.get(certFileName))));
			// A file with no certificate is refused like an unreadable one.
			if (certs.isEmpty()) {
				throw new IOException();
			}
			return (Certificate[]) certs.toArray(new Certificate[certs.size()]);
		} catch (Exception e) {
			throw new KeyStoreManagerException(KMSystem.getNLSErrString("GSKKM_ERR_READ_CERT_FILE") + " " + certFileName);
		}
	}

	/**
	 * Writes a certificate to a file, PEM when base64 is true, DER otherwise.
	 */
	static void writeCertificate(Certificate cert, String certFileName, boolean base64)
			throws KeyStoreManagerException {
		try (OutputStream out = new FileOutputStream(certFileName)) {
			if (base64) {
				// Lines of 64 characters: a 1,000-byte certificate gives 1,336 Base64 characters
				// on 21 lines.
				out.write(("-----BEGIN CERTIFICATE-----\n"
						+ Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(cert.getEncoded())
						+ "\n-----END CERTIFICATE-----\n").getBytes(StandardCharsets.US_ASCII));
			} else {
				out.write(cert.getEncoded());
			}
		} catch (Exception e) {
			throw new KeyStoreManagerException(KMSystem.getNLSErrString("GSKKM_ERR_WRITE_CERT_FILE") + " " + certFileName);
		}
	}
}
