// Stand-in for the IBM runtime's com.ibm.security.x509.CRLDistributionPointsExtension: only the members this program calls, decoding handed to BouncyCastle.
package com.ibm.security.x509;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;

public class CRLDistributionPointsExtension extends Extension {
    private final CRLDistPoint points;

    CRLDistributionPointsExtension(org.bouncycastle.asn1.x509.Extension ext) {
        super(ext);
        points = CRLDistPoint.getInstance(ext.getParsedValue());
    }

    /** One "[...]" per distribution point, with its names, reasons and CRL issuer when present. */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (DistributionPoint dp : points.getDistributionPoints()) {
            StringBuilder one = new StringBuilder();
            DistributionPointName n = dp.getDistributionPoint();
            if (n != null)
                one.append(n.getType() == DistributionPointName.FULL_NAME
                        ? new GeneralNames(org.bouncycastle.asn1.x509.GeneralNames.getInstance(n.getName())).toString()
                        : "relative name " + n.getName().toASN1Primitive());
            if (dp.getReasons() != null)
                one.append(one.length() == 0 ? "" : ", ").append("Reasons: ").append(dp.getReasons());
            if (dp.getCRLIssuer() != null)
                one.append(one.length() == 0 ? "" : ", ").append("CRL issuer: ").append(new GeneralNames(dp.getCRLIssuer()));
            sb.append(sb.length() == 0 ? "" : ", ").append('[').append(one).append(']');
        }
        return sb.toString();
    }
}
