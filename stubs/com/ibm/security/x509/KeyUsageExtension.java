// Stand-in for the IBM runtime's com.ibm.security.x509.KeyUsageExtension: only the members this program calls, decoding handed to BouncyCastle.
package com.ibm.security.x509;

import org.bouncycastle.asn1.x509.KeyUsage;

public class KeyUsageExtension extends Extension {
    private static final int[] BITS = { KeyUsage.digitalSignature, KeyUsage.nonRepudiation, KeyUsage.keyEncipherment,
            KeyUsage.dataEncipherment, KeyUsage.keyAgreement, KeyUsage.keyCertSign, KeyUsage.cRLSign,
            KeyUsage.encipherOnly, KeyUsage.decipherOnly };
    private static final String[] NAMES = { "DigitalSignature", "Non_repudiation", "Key_Encipherment",
            "Data_Encipherment", "Key_Agreement", "Key_CertSign", "Crl_Sign", "Encipher_Only", "Decipher_Only" };
    private final KeyUsage usage;

    KeyUsageExtension(org.bouncycastle.asn1.x509.Extension ext) {
        super(ext);
        usage = KeyUsage.getInstance(ext.getParsedValue());
    }

    /** The usages that are set, e.g. "DigitalSignature, Key_CertSign". */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < BITS.length; i++)
            if (usage.hasUsages(BITS[i]))
                sb.append(sb.length() == 0 ? "" : ", ").append(NAMES[i]);
        return sb.toString();
    }
}
