// Stand-in for the IBM runtime's com.ibm.security.util.DerValue: only the members this program calls, parsing handed to BouncyCastle.
package com.ibm.security.util;

import java.io.IOException;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;

public class DerValue {
    private final ASN1Primitive value;

    public DerValue(byte[] encoded) throws IOException {
        value = ASN1Primitive.fromByteArray(encoded);
    }

    /** The contents of this SEQUENCE, read one value at a time. */
    public DerInputStream getData() throws IOException {
        if (!(value instanceof ASN1Sequence))
            throw new IOException("DER value is not a SEQUENCE");
        return new DerInputStream((ASN1Sequence) value);
    }

    /** The DER encoding of this value, for the x509 classes to decode. */
    public byte[] toByteArray() throws IOException {
        return value.getEncoded(ASN1Encoding.DER);
    }
}
