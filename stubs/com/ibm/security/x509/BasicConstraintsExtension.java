// Stand-in for the IBM runtime's com.ibm.security.x509.BasicConstraintsExtension: only the members this program calls, decoding handed to BouncyCastle.
package com.ibm.security.x509;

import org.bouncycastle.asn1.x509.BasicConstraints;

public class BasicConstraintsExtension extends Extension {
    private final BasicConstraints bc;

    BasicConstraintsExtension(org.bouncycastle.asn1.x509.Extension ext) {
        super(ext);
        bc = BasicConstraints.getInstance(ext.getParsedValue());
    }

    /** e.g. "CA: true, PathLen: 0"; the path length appears only when it is set. */
    public String toString() {
        return "CA: " + bc.isCA() + (bc.getPathLenConstraint() == null ? "" : ", PathLen: " + bc.getPathLenConstraint());
    }
}
