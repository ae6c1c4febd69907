// Stand-in for the IBM runtime's com.ibm.security.util.DerInputStream (what DerValue.getData() returns): only the members this program calls, parsing handed to BouncyCastle.
package com.ibm.security.util;

import java.io.IOException;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Sequence;

public class DerInputStream {
    private final ASN1Sequence seq;
    private int next;

    DerInputStream(ASN1Sequence seq) { this.seq = seq; }

    /** Returns the next value of the SEQUENCE's contents. */
    public DerValue getDerValue() throws IOException {
        if (next >= seq.size())
            throw new IOException("no more DER values");
        return new DerValue(seq.getObjectAt(next++).toASN1Primitive().getEncoded(ASN1Encoding.DER));
    }
}
