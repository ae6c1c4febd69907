package com.ibm.gsk.ikeyman.basic;

import java.security.PublicKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.util.Vector;

/**
 * One entry of a key database: its label, its certificate chain (the entity's own certificate
 * first) and whether it is trusted.
 */
public class KeyItem {

	private String label;
	private Vector certChain;
	private boolean trusted;

	public KeyItem(String label, Vector certChain, boolean trusted) {
		this.label = label;
		// The vector is kept as given, not copied.
		this.certChain = certChain;
		this.trusted = trusted;
	}

	public String getKeyLabel() {
		return label;
	}

	public boolean hasCertificate() {
		return certChain != null && certChain.size() > 0;
	}

	public Vector getCertificateChain() {
		return certChain;
	}

	/**
	 * Returns the size in bits of the entity's public key (RSA modulus or EC order), or 0.
	 */
	public int getKeySize() {
		// Only the first certificate, the entity's own, counts.
		PublicKey key = hasCertificate() ? ((CertificateItem) certChain.elementAt(0)).getPublicKey() : null;
		if (key instanceof RSAKey) {
			return ((RSAKey) key).getModulus().bitLength();
		}
		// For example, RSA 2048 gives 2048 and a P-256 key gives 256; other key types give 0.
		return (key instanceof ECKey) ? ((ECKey) key).getParams().getOrder().bitLength() : 0;
	}

	public boolean isTrusted() {
		return trusted;
	}
}
