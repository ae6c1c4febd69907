// Stand-in for the IBM runtime's com.ibm.security.x509.Extension: only the members this program calls, decoding handed to BouncyCastle.
package com.ibm.security.x509;

import com.ibm.security.util.ObjectIdentifier;
import java.io.IOException;

public class Extension {
    private final ObjectIdentifier id;
    private final boolean critical;
    private final byte[] value;

    Extension(org.bouncycastle.asn1.x509.Extension ext) {
        id = new ObjectIdentifier(ext.getExtnId().getId());
        critical = ext.isCritical();
        value = ext.getExtnValue().getOctets();
    }

    /** Wraps a decoded extension in the subclass for its OID, or in Extension itself for others. */
    static Extension of(org.bouncycastle.asn1.x509.Extension ext) throws IOException {
        try {
            switch (ext.getExtnId().getId()) {
            case "2.5.29.14": return new SubjectKeyIdentifierExtension(ext);
            case "2.5.29.15": return new KeyUsageExtension(ext);
            case "2.5.29.16": return new PrivateKeyUsageExtension(ext);
            case "2.5.29.17": return new SubjectAlternativeNameExtension(ext);
            case "2.5.29.18": return new IssuerAlternativeNameExtension(ext);
            case "2.5.29.19": return new BasicConstraintsExtension(ext);
            case "2.5.29.30": return new NameConstraintsExtension(ext);
            case "2.5.29.31": return new CRLDistributionPointsExtension(ext);
            case "2.5.29.33": return new PolicyMappingsExtension(ext);
            case "2.5.29.35": return new AuthorityKeyIdentifierExtension(ext);
            case "2.5.29.36": return new PolicyConstraintsExtension(ext);
            default: return new Extension(ext);
            }
        } catch (IllegalArgumentException | IllegalStateException e) {
            throw new IOException("bad extension " + ext.getExtnId() + ": " + e.getMessage(), e);
        }
    }

    public ObjectIdentifier getExtensionId() { return id; }
    public boolean isCritical() { return critical; }

    /** The raw extension value in hex; the subclasses print their decoded value instead. */
    public String toString() { return hex(value); }

    /** Upper-case hex bytes separated by spaces, e.g. "00 FF". */
    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b)
            sb.append(sb.length() == 0 ? "" : " ").append(String.format("%02X", x & 0xff));
        return sb.toString();
    }
}
