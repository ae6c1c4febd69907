package com.ibm.gsk.ikeyman.basic;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Vector;

import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

/**
 * The CMS key database (type 1, ".kdb"). The file is written in this program's own layout by its
 * KeyDatabaseOperator: the password's expiry time, the default key's label, the labels whose trust
 * is disabled, and the keys and certificates as a BouncyCastle "BKS" store, whose private keys are
 * encrypted under the database password and whose labels keep their letter case.
 */
public class CMSKeyDatabase {

	/**
	 * The provider object is passed straight to KeyStore.getInstance, so it does not need to be
	 * registered with Security.
	 */
	private static final java.security.Provider BC = new org.bouncycastle.jce.provider.BouncyCastleProvider();

	String fileName;
	String password;
	// milliseconds since the epoch after which the password is refused; 0 never expires
	long expireTime;
	KeyStore keyStore;
	String defaultLabel;
	Vector untrusted = new Vector();
	/**
	 * Read only by create; open takes the expiry stored in the file.
	 */
	private long expireDays;
	private KeyDatabaseOperator operator;

	/**
	 * expire is the life in days a new password gets; 0 or less never expires.
	 */
	public CMSKeyDatabase(String fileName, String password, long expire) {
		this.fileName = fileName;
		this.password = password;
		this.expireDays = expire;
		this.operator = new KeyDatabaseOperator(this);
	}

	/**
	 * Returns the operator made in the constructor.
	 */
	public KeyDatabaseOperator getKeyDatabaseOperator() throws KeyDatabaseOperatorNullException {
		return operator;
	}

	/**
	 * Starts an empty database whose password expires after the days given to the constructor.
	 */
	void create() throws KeyDatabaseException {
		try {
			keyStore = newKeyStore();
			// Loading from no stream gives an empty store.
			keyStore.load(null, null);
		} catch (Exception e) {
			throw new KeyDatabaseException(KMSystem.getNLSErrString("GSKKM_ERR_DATABASE_CREATE"));
		}
		// Runs after the store exists, so the password's life counts from creation.
		setPassword(password, expireDays);
	}

	static KeyStore newKeyStore() throws java.security.KeyStoreException {
		return KeyStore.getInstance("BKS", BC);
	}

	/**
	 * Sets the password and its life in days from now.
	 */
	void setPassword(String password, long days) {
		this.password = password;
		// For example, 90 days gives now + 7,776,000,000 ms; 0 or a negative count stores 0, which
		// never expires.
		expireTime = (days > 0) ? System.currentTimeMillis() + days * 24L * 3600L * 1000L : 0;
	}

	public KeyItem getKeyItemByLabel(String label) throws KeyDatabaseException {
		try {
			// An entry is trusted unless its exact, case-sensitive label is in untrusted.
			return KeyStoreManager.makeKeyItem(keyStore, label, !untrusted.contains(label));
		} catch (KMException e) {
			throw new KeyDatabaseException(e.getMessage());
		}
	}

	/**
	 * Signs the PKCS#10 request in requestFile with the key under label and writes the certificate
	 * to targetFile. serial is the signer's own serial number (hexadecimal), which a version 3
	 * certificate names in its authority key identifier.
	 */
	public void issueCertificate(String label, int version, String serial, int validityDays,
			String requestFile, String targetFile, boolean base64) throws KeyDatabaseException {
		try {
			// Private keys in this store are encrypted under the database password.
			PrivateKey key = (PrivateKey) keyStore.getKey(label, password.toCharArray());
			X509Certificate signer = (X509Certificate) keyStore.getCertificate(label);
			JcaPKCS10CertificationRequest request = new JcaPKCS10CertificationRequest(
					KeyStoreManager.readPEMOrDER(Files.readAllBytes(Paths.get(requestFile))));
			PublicKey subjectKey = request.getPublicKey();
			Extension[] extensions = null;
			// A version 3 certificate gets the subject's key identifier and an authority key
			// identifier that names the signer by key identifier, subject name and serial.
			if (version == 3) {
				JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
				AuthorityKeyIdentifier aki = new AuthorityKeyIdentifier(
						utils.createSubjectKeyIdentifier(signer.getPublicKey()).getKeyIdentifier(),
						new GeneralNames(new GeneralName(org.bouncycastle.asn1.x500.X500Name
								.getInstance(signer.getSubjectX500Principal().getEncoded()))),
						new BigInteger(serial, 16));
				extensions = new Extension[] {
						new Extension(Extension.subjectKeyIdentifier, false,
								utils.createSubjectKeyIdentifier(subjectKey).getEncoded()),
						new Extension(Extension.authorityKeyIdentifier, false, aki.getEncoded()) };
			}
			X509Certificate cert = KeyStoreManager.makeCertificate(version,
					signer.getSubjectX500Principal(), key, signer.getSigAlgName(),
					new javax.security.auth.x500.X500Principal(request.getSubject().getEncoded()),
					subjectKey, validityDays, extensions);
			KeyStoreManager.writeCertificate(cert, targetFile, base64);
		} catch (KeyDatabaseException e) {
			throw e;
		} catch (Exception e) {
			KMUtil.debugMsg("CMSKeyDatabase::issueCertificate() " + e);
			throw new KeyDatabaseException(KMSystem.getNLSErrString("GSKKM_ERR_SIGN_CERT"));
		}
	}
}
