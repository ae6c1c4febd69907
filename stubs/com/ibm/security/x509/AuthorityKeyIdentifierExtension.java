// Stand-in for the IBM runtime's com.ibm.security.x509.AuthorityKeyIdentifierExtension: only the members this program calls, decoding handed to BouncyCastle.
package com.ibm.security.x509;

import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;

public class AuthorityKeyIdentifierExtension extends Extension {
    private final AuthorityKeyIdentifier aki;

    AuthorityKeyIdentifierExtension(org.bouncycastle.asn1.x509.Extension ext) {
        super(ext);
        aki = AuthorityKeyIdentifier.getInstance(ext.getParsedValue());
    }

    /** The key identifier, issuer names and serial number that are present. */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (aki.getKeyIdentifierObject() != null)
            sb.append("KeyIdentifier: ").append(hex(aki.getKeyIdentifierObject().getOctets()));
        if (aki.getAuthorityCertIssuer() != null)
            sb.append(sb.length() == 0 ? "" : ", ").append("Issuer: ").append(new GeneralNames(aki.getAuthorityCertIssuer()));
        if (aki.getAuthorityCertSerialNumber() != null)
            sb.append(sb.length() == 0 ? "" : ", ").append("SerialNumber: ").append(hex(aki.getAuthorityCertSerialNumber().toByteArray()));
        return sb.toString();
    }
}
