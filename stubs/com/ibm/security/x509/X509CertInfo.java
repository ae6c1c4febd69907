// Stand-in for the IBM runtime's com.ibm.security.x509.X509CertInfo: only the members this program calls, parsing handed to BouncyCastle.
package com.ibm.security.x509;

import com.ibm.security.util.DerValue;
import java.io.IOException;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.TBSCertificate;

public class X509CertInfo {
    private final TBSCertificate tbs;

    public X509CertInfo(DerValue tbsCertificate) throws IOException {
        try {
            tbs = TBSCertificate.getInstance(ASN1Primitive.fromByteArray(tbsCertificate.toByteArray()));
        } catch (IllegalArgumentException e) {
            throw new IOException("not a TBSCertificate: " + e.getMessage(), e);
        }
    }

    /** Only "extensions" is known: the CertificateExtensions, or null when the certificate has none. */
    public Object get(String name) throws IOException {
        if (!name.equals("extensions"))
            throw new IOException("attribute name not recognized: " + name);
        Extensions exts = tbs.getExtensions();
        return exts == null ? null : new CertificateExtensions(exts);
    }
}
