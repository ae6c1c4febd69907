// Stand-in for the IBM runtime's com.ibm.security.x509.SubjectKeyIdentifierExtension: only the members this program calls, decoding handed to BouncyCastle.
package com.ibm.security.x509;

import java.io.IOException;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;

public class SubjectKeyIdentifierExtension extends Extension {
    private final String keyId;

    SubjectKeyIdentifierExtension(org.bouncycastle.asn1.x509.Extension ext) {
        super(ext);
        keyId = "KeyIdentifier: " + hex(SubjectKeyIdentifier.getInstance(ext.getParsedValue()).getKeyIdentifier());
    }

    /** "key_id": the key identifier, whose text the caller prints. */
    public Object get(String name) throws IOException {
        if (!name.equals("key_id"))
            throw new IOException("attribute name not recognized: " + name);
        return keyId;
    }

    public String toString() { return keyId; }
}
