// Stand-in for the IBM runtime's com.ibm.security.x509.PrivateKeyUsageExtension: only the members this program calls, decoding handed to BouncyCastle.
package com.ibm.security.x509;

import java.io.IOException;
import java.text.ParseException;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.x509.PrivateKeyUsagePeriod;

/**
 * Builds the text at construction from whichever period bounds are present; an unparsable date
 * throws IOException.
 */
public class PrivateKeyUsageExtension extends Extension {
    private final String text;

    PrivateKeyUsageExtension(org.bouncycastle.asn1.x509.Extension ext) throws IOException {
        super(ext);
        PrivateKeyUsagePeriod p = PrivateKeyUsagePeriod.getInstance(ext.getParsedValue());
        try {
            text = (p.getNotBefore() == null ? "" : "From: " + date(p.getNotBefore()))
                    + (p.getNotBefore() != null && p.getNotAfter() != null ? ", " : "")
                    + (p.getNotAfter() == null ? "" : "To: " + date(p.getNotAfter()));
        } catch (ParseException e) {
            throw new IOException("bad private key usage period: " + e.getMessage(), e);
        }
    }

    private static String date(ASN1GeneralizedTime t) throws ParseException { return t.getDate().toString(); }

    public String toString() { return text; }
}
