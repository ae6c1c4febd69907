// Stand-in for the IBM runtime's com.ibm.security.x509.SubjectAlternativeNameExtension: only the members this program calls, decoding handed to BouncyCastle.
package com.ibm.security.x509;

import java.io.IOException;

public class SubjectAlternativeNameExtension extends Extension {
    private final GeneralNames names;

    SubjectAlternativeNameExtension(org.bouncycastle.asn1.x509.Extension ext) {
        super(ext);
        names = new GeneralNames(org.bouncycastle.asn1.x509.GeneralNames.getInstance(ext.getParsedValue()));
    }

    /** "subject_name": the GeneralNames. */
    public Object get(String name) throws IOException {
        if (!name.equals("subject_name"))
            throw new IOException("attribute name not recognized: " + name);
        return names;
    }

    public String toString() { return names.toString(); }
}
