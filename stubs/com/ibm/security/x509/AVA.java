// Stand-in for the IBM runtime's com.ibm.security.x509.AVA: only the members this program calls, decoding handed to BouncyCastle.
package com.ibm.security.x509;

import com.ibm.security.util.ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.style.IETFUtils;

public class AVA {
    private final AttributeTypeAndValue ava;

    AVA(AttributeTypeAndValue ava) { this.ava = ava; }

    public ObjectIdentifier getOID() { return new ObjectIdentifier(ava.getType().getId()); }

    /** The value as text; a value that is not a string prints as "#" and its hex encoding. */
    public String getValue() {
        ASN1Encodable v = ava.getValue();
        return v instanceof ASN1String ? ((ASN1String) v).getString() : IETFUtils.valueToString(v);
    }

    public String toString() { return ava.getType().getId() + "=" + IETFUtils.valueToString(ava.getValue()); }
}
