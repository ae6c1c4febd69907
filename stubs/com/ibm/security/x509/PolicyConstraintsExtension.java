// Stand-in for the IBM runtime's com.ibm.security.x509.PolicyConstraintsExtension: only the members this program calls, decoding handed to BouncyCastle.
package com.ibm.security.x509;

import org.bouncycastle.asn1.x509.PolicyConstraints;

public class PolicyConstraintsExtension extends Extension {
    private final PolicyConstraints pc;

    PolicyConstraintsExtension(org.bouncycastle.asn1.x509.Extension ext) {
        super(ext);
        pc = PolicyConstraints.getInstance(ext.getParsedValue());
    }

    /** The skip counts that are present, e.g. "RequireExplicitPolicy: 0, InhibitPolicyMapping: 1". */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (pc.getRequireExplicitPolicyMapping() != null)
            sb.append("RequireExplicitPolicy: ").append(pc.getRequireExplicitPolicyMapping());
        if (pc.getInhibitPolicyMapping() != null)
            sb.append(sb.length() == 0 ? "" : ", ").append("InhibitPolicyMapping: ").append(pc.getInhibitPolicyMapping());
        return sb.toString();
    }
}
