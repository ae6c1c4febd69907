// Stand-in for the IBM runtime's com.ibm.security.util.ObjectIdentifier: only the members this program calls, checking handed to BouncyCastle.
package com.ibm.security.util;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public final class ObjectIdentifier {
    private final String id;

    public ObjectIdentifier(String dotted) {
        id = new ASN1ObjectIdentifier(dotted).getId();
    }

    public String toString() { return id; }

    public boolean equals(Object o) {
        return o instanceof ObjectIdentifier && id.equals(((ObjectIdentifier) o).id);
    }

    public int hashCode() { return id.hashCode(); }
}
