// Stand-in for the IBM runtime's com.ibm.security.x509.RDN: only the members this program calls, decoding handed to BouncyCastle.
package com.ibm.security.x509;

import org.bouncycastle.asn1.x500.AttributeTypeAndValue;

public class RDN {
    private final AttributeTypeAndValue[] avas;

    RDN(org.bouncycastle.asn1.x500.RDN rdn) { avas = rdn.getTypesAndValues(); }

    public int size() { return avas.length; }
    public AVA getAVA(int i) { return new AVA(avas[i]); }
}
