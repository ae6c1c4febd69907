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

    /**
     * "key_id": the key identifier. The caller casts the result to GeneralNames and prints it, so it is
     * handed back as an empty GeneralNames whose text is the key identifier.
     */
    public Object get(String name) throws IOException {
        if (!name.equals("key_id"))
            throw new IOException("attribute name not recognized: " + name);
        return new GeneralNames(new org.bouncycastle.asn1.x509.GeneralNames(new org.bouncycastle.asn1.x509.GeneralName[0])) {
            public String toString() { return keyId; }
        };
    }

    public String toString() { return keyId; }
}
