// Stand-in for the IBM runtime's com.ibm.security.x509.CertificateExtensions: only the members this program calls, decoding handed to BouncyCastle.
package com.ibm.security.x509;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.Extensions;

public class CertificateExtensions {
    private final List<Extension> all = new ArrayList<>();

    CertificateExtensions(Extensions exts) throws IOException {
        for (ASN1ObjectIdentifier oid : exts.getExtensionOIDs())
            all.add(Extension.of(exts.getExtension(oid)));
    }

    /** The extensions in certificate order, each as its specific subclass when the OID is known. */
    public Collection<Extension> getAllExtensions() { return all; }
}
