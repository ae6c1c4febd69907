// Stand-in for the IBM runtime's com.ibm.security.x509.X500Name: only the members this program calls, the string parsed by the JDK's X500Principal and walked with BouncyCastle.
package com.ibm.security.x509;

import com.ibm.security.util.ObjectIdentifier;
import java.io.IOException;
import javax.security.auth.x500.X500Principal;
import org.bouncycastle.asn1.x500.style.BCStyle;

public class X500Name {
    public static final ObjectIdentifier commonName_oid = oid(BCStyle.CN);
    public static final ObjectIdentifier serialNumber_oid = oid(BCStyle.SERIALNUMBER);
    public static final ObjectIdentifier countryName_oid = oid(BCStyle.C);
    public static final ObjectIdentifier localityName_oid = oid(BCStyle.L);
    public static final ObjectIdentifier stateName_oid = oid(BCStyle.ST);
    public static final ObjectIdentifier streetAddress_oid = oid(BCStyle.STREET);
    public static final ObjectIdentifier orgName_oid = oid(BCStyle.O);
    public static final ObjectIdentifier orgUnitName_oid = oid(BCStyle.OU);
    public static final ObjectIdentifier title_oid = oid(BCStyle.T);
    public static final ObjectIdentifier postalCode_oid = oid(BCStyle.POSTAL_CODE);
    public static final ObjectIdentifier emailAddress_oid = oid(BCStyle.EmailAddress);

    private final org.bouncycastle.asn1.x500.RDN[] rdns;

    /**
     * Parses a name in the JDK's string form (e.g. "CN=a, OU=b, OID.2.5.4.17=12345, EMAILADDRESS=x@y, C=US").
     * The RDNs keep the order of the string: getRDN(0) is the first one written.
     */
    public X500Name(String dn) throws IOException {
        byte[] der;
        try {
            der = new X500Principal(dn).getEncoded();
        } catch (IllegalArgumentException e) {
            throw new IOException("bad X.500 name \"" + dn + "\": " + e.getMessage(), e);
        }
        // The encoding holds the RDNs in the reverse of the string's order.
        org.bouncycastle.asn1.x500.RDN[] enc = org.bouncycastle.asn1.x500.X500Name.getInstance(der).getRDNs();
        rdns = new org.bouncycastle.asn1.x500.RDN[enc.length];
        for (int i = 0; i < enc.length; i++)
            rdns[i] = enc[enc.length - 1 - i];
    }

    public int size() { return rdns.length; }
    public RDN getRDN(int i) { return new RDN(rdns[i]); }

    private static ObjectIdentifier oid(org.bouncycastle.asn1.ASN1ObjectIdentifier o) {
        return new ObjectIdentifier(o.getId());
    }
}
