// Stand-in for the IBM runtime's com.ibm.security.x509.PolicyMappingsExtension: only the members this program calls, decoding handed to BouncyCastle.
package com.ibm.security.x509;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.PolicyMappings;

public class PolicyMappingsExtension extends Extension {
    private final ASN1Sequence maps;

    PolicyMappingsExtension(org.bouncycastle.asn1.x509.Extension ext) {
        super(ext);
        maps = ASN1Sequence.getInstance(PolicyMappings.getInstance(ext.getParsedValue()).toASN1Primitive());
    }

    /** e.g. "[1.2.3 -> 1.2.4], [...]": issuer domain policy, then the subject domain policy it maps to. */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (ASN1Encodable m : maps) {
            ASN1Sequence pair = ASN1Sequence.getInstance(m);
            sb.append(sb.length() == 0 ? "" : ", ")
              .append('[').append(pair.getObjectAt(0)).append(" -> ").append(pair.getObjectAt(1)).append(']');
        }
        return sb.toString();
    }
}
