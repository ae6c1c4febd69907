/*
 * Wraps one X509Certificate parsed from DER bytes by CertificateFactory and exposes its fields.
 * Names come back as DNItem, the serial number as hexadecimal and the fingerprint as a SHA-1
 * digest. Parse and encoding failures become a KMException carrying a localized message.
 */
package com.ibm.gsk.ikeyman.basic;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * One X.509 certificate of a key database, built from its DER encoding.
 */
public class CertificateItem {

	private X509Certificate cert;

	public CertificateItem(byte[] encoded) throws KMException {
		try {
			// Any failure, including null or truncated bytes, ends in the same GSKKM_ERR_X509
			// KMException.
			cert = (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(encoded));
		} catch (Exception e) {
			throw new KMException(KMSystem.getNLSErrString("GSKKM_ERR_X509"));
		}
	}

	public byte[] getEncoded() throws KMException {
		try {
			return cert.getEncoded();
		} catch (Exception e) {
			throw new KMException(KMSystem.getNLSErrString("GSKKM_ERR_X509"));
		}
	}

	PublicKey getPublicKey() {
		return cert.getPublicKey();
	}

	public int getVersion() {
		return cert.getVersion();
	}

	/**
	 * Returns the serial number in hexadecimal.
	 */
	public String getSerialNumber() {
		// BigInteger gives lowercase digits without leading zeros, so serial 255 becomes "ff".
		// This is the form CMSKeyDatabase.issueCertificate parses back with radix 16.
		return cert.getSerialNumber().toString(16);
	}

	public DNItem getIssuer() {
		return DNItem.fromPrincipal(cert.getIssuerX500Principal());
	}

	public DNItem getSubject() {
		return DNItem.fromPrincipal(cert.getSubjectX500Principal());
	}

	public Date getValidNotBefore() {
		return cert.getNotBefore();
	}

	public Date getValidNotAfter() {
		return cert.getNotAfter();
	}

	/**
	 * Returns the SHA-1 digest of the certificate as colon-separated hexadecimal bytes.
	 */
	public String getFingerPrint() {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(cert.getEncoded());
			StringBuffer finger = new StringBuffer();
			for (int i = 0; i < digest.length; i++) {
				if (i > 0) {
					finger.append(':');
				}
				// The mask makes the byte unsigned, so -1 prints as "FF". The 20 bytes of SHA-1
				// give 59 characters.
				finger.append(String.format("%02X", digest[i] & 0xff));
			}
			return finger.toString();
		} catch (Exception e) {
			// When the digest or the encoding fails, the result is null rather than an exception.
			return null;
		}
	}

	public String getSigAlgorithmIdOID() {
		return cert.getSigAlgOID();
	}
}
