// Stand-in for the IBM runtime's com.ibm.security.x509.AlgorithmId: only the members this program calls, parsing and name lookup handed to BouncyCastle.
package com.ibm.security.x509;

import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Null;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;

public class AlgorithmId {
    private final AlgorithmIdentifier id;

    private AlgorithmId(AlgorithmIdentifier id) { this.id = id; }

    public static AlgorithmId parse(DerValue val) throws IOException {
        try {
            return new AlgorithmId(AlgorithmIdentifier.getInstance(ASN1Primitive.fromByteArray(val.toByteArray())));
        } catch (IllegalArgumentException e) {
            throw new IOException("not an AlgorithmIdentifier: " + e.getMessage(), e);
        }
    }

    /**
     * Looks a signature algorithm up by its JCA name (e.g. "SHA256withRSA") with BouncyCastle's finder; names it
     * lacks (e.g. "RSASSA-PSS") by the JDK providers' "OID." aliases; a dotted OID is taken as is.
     */
    public static AlgorithmId get(String sigAlgName) throws NoSuchAlgorithmException {
        try {
            return new AlgorithmId(new DefaultSignatureAlgorithmIdentifierFinder().find(sigAlgName));
        } catch (IllegalArgumentException e) {
            String oid = ASN1ObjectIdentifier.tryFromID(sigAlgName) != null ? sigAlgName : null;
            for (Provider p : Security.getProviders())
                for (String k : p.stringPropertyNames())
                    if (oid == null && k.startsWith("Alg.Alias.Signature.OID.") && sigAlgName.equalsIgnoreCase(p.getProperty(k)))
                        oid = k.substring("Alg.Alias.Signature.OID.".length());
            if (oid == null)
                throw new NoSuchAlgorithmException("unknown signature algorithm " + sigAlgName);
            return new AlgorithmId(new AlgorithmIdentifier(new ASN1ObjectIdentifier(oid)));
        }
    }

    public ObjectIdentifier getOID() { return new ObjectIdentifier(id.getAlgorithm().getId()); }

    /** The decoded parameters, or null when they are absent or ASN.1 NULL. */
    public ASN1Encodable getAlgParameters() {
        ASN1Encodable p = id.getParameters();
        return (p == null || p.toASN1Primitive() instanceof ASN1Null) ? null : p;
    }

    /** The DER encoding of the parameters, or null when getAlgParameters() is null. */
    public byte[] getParameters() throws IOException {
        ASN1Encodable p = getAlgParameters();
        return p == null ? null : p.toASN1Primitive().getEncoded(ASN1Encoding.DER);
    }
}
