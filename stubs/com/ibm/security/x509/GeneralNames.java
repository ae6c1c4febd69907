// Stand-in for the IBM runtime's com.ibm.security.x509.GeneralNames: only the members this program calls, decoding handed to BouncyCastle.
package com.ibm.security.x509;

import java.util.ArrayList;
import java.util.List;

public class GeneralNames {
    private final List<GeneralName> names = new ArrayList<>();

    GeneralNames(org.bouncycastle.asn1.x509.GeneralNames gns) {
        for (org.bouncycastle.asn1.x509.GeneralName gn : gns.getNames())
            names.add(new GeneralName(gn));
    }

    public int size() { return names.size(); }
    public GeneralName elementAt(int i) { return names.get(i); }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (GeneralName gn : names)
            sb.append(sb.length() == 0 ? "" : ", ").append(gn);
        return sb.toString();
    }
}
