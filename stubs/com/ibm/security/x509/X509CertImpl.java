// Stand-in for the IBM runtime's com.ibm.security.x509.X509CertImpl: only the members this program calls, parsing handed to the JDK's X.509 CertificateFactory.
package com.ibm.security.x509;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * Parses the DER with the JDK's X.509 CertificateFactory and forwards each getter to the resulting
 * X509Certificate; bad input throws CertificateException from the factory.
 */
public class X509CertImpl {
    private final X509Certificate cert;

    public X509CertImpl(byte[] der) throws CertificateException {
        cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(der));
    }

    public int getVersion() { return cert.getVersion(); }
    public BigInteger getSerialNumber() { return cert.getSerialNumber(); }

    @SuppressWarnings("deprecation")
    public Principal getIssuerDN() { return cert.getIssuerDN(); }

    @SuppressWarnings("deprecation")
    public Principal getSubjectDN() { return cert.getSubjectDN(); }

    public Date getNotBefore() { return cert.getNotBefore(); }
    public Date getNotAfter() { return cert.getNotAfter(); }
    public PublicKey getPublicKey() { return cert.getPublicKey(); }
    public byte[] getEncoded() throws CertificateEncodingException { return cert.getEncoded(); }
    public String getSigAlgName() { return cert.getSigAlgName(); }
    public byte[] getSignature() { return cert.getSignature(); }
}
