// Stand-in for the IBM runtime's com.ibm.security.x509.GeneralName: only the members this program calls, decoding handed to BouncyCastle.
package com.ibm.security.x509;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.OtherName;

public class GeneralName {
    private final org.bouncycastle.asn1.x509.GeneralName name;

    GeneralName(org.bouncycastle.asn1.x509.GeneralName name) { this.name = name; }

    /** 0 other name, 1 RFC822, 2 DNS, 3 X400, 4 directory name, 5 EDI party, 6 URI, 7 IP, 8 OID: the ASN.1 tag. */
    public int getType() { return name.getTagNo(); }

    /** The name with a label for its kind; directory names and other names print bare (the caller prefixes them). */
    public String toString() {
        ASN1Encodable v = name.getName();
        switch (name.getTagNo()) {
        case org.bouncycastle.asn1.x509.GeneralName.rfc822Name: return "RFC822Name: " + str(v);
        case org.bouncycastle.asn1.x509.GeneralName.dNSName: return "DNSName: " + str(v);
        case org.bouncycastle.asn1.x509.GeneralName.x400Address: return "X400Address: " + v.toASN1Primitive();
        case org.bouncycastle.asn1.x509.GeneralName.directoryName: return X500Name.getInstance(v).toString();
        case org.bouncycastle.asn1.x509.GeneralName.ediPartyName: return "EDIPartyName: " + v.toASN1Primitive();
        case org.bouncycastle.asn1.x509.GeneralName.uniformResourceIdentifier: return "URIName: " + str(v);
        case org.bouncycastle.asn1.x509.GeneralName.iPAddress: return "IPAddress: " + ip(ASN1OctetString.getInstance(v).getOctets());
        case org.bouncycastle.asn1.x509.GeneralName.registeredID: return "OIDName: " + v;
        default:
            OtherName on = OtherName.getInstance(v);
            ASN1Encodable val = on.getValue();
            if (val instanceof ASN1TaggedObject) // the [0] EXPLICIT wrapper, when BC leaves it on
                val = ((ASN1TaggedObject) val).getBaseObject();
            return on.getTypeID().getId() + "=" + str(val);
        }
    }

    private static String str(ASN1Encodable v) {
        return v instanceof ASN1String ? ((ASN1String) v).getString() : String.valueOf(v.toASN1Primitive());
    }

    /** An address, or address/mask as in name constraints. */
    private static String ip(byte[] b) {
        try {
            if (b.length == 8 || b.length == 32)
                return InetAddress.getByAddress(Arrays.copyOf(b, b.length / 2)).getHostAddress() + "/"
                        + InetAddress.getByAddress(Arrays.copyOfRange(b, b.length / 2, b.length)).getHostAddress();
            return InetAddress.getByAddress(b).getHostAddress();
        } catch (UnknownHostException e) {
            return Extension.hex(b);
        }
    }
}
