// Stand-in for the IBM runtime's com.ibm.security.x509.NameConstraintsExtension: only the members this program calls, decoding handed to BouncyCastle.
package com.ibm.security.x509;

import org.bouncycastle.asn1.x509.GeneralSubtree;
import org.bouncycastle.asn1.x509.NameConstraints;

/**
 * Decodes the constraints with BouncyCastle; toString prints only the present subtree lists, each
 * base as a GeneralName.
 */
public class NameConstraintsExtension extends Extension {
    private final NameConstraints nc;

    NameConstraintsExtension(org.bouncycastle.asn1.x509.Extension ext) {
        super(ext);
        nc = NameConstraints.getInstance(ext.getParsedValue());
    }

    /** e.g. "Permitted: [DNSName: example.com], Excluded: [IPAddress: 10.0.0.0/255.0.0.0]". */
    public String toString() {
        String p = subtrees(nc.getPermittedSubtrees()), e = subtrees(nc.getExcludedSubtrees());
        return (p == null ? "" : "Permitted: " + p) + (p != null && e != null ? ", " : "") + (e == null ? "" : "Excluded: " + e);
    }

    private static String subtrees(GeneralSubtree[] trees) {
        if (trees == null)
            return null;
        StringBuilder sb = new StringBuilder("[");
        for (GeneralSubtree t : trees)
            sb.append(sb.length() == 1 ? "" : ", ").append(new GeneralName(t.getBase()));
        return sb.append("]").toString();
    }
}
