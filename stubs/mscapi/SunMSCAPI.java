// Stand-in for the Windows certificate store: the KeyStore "Windows-MY" of the JDK's SunMSCAPI
// provider on Windows, which this Linux machine lacks. Its entries are kept in a file named by the
// system property windows.my.file (default: WindowsMY.bks in the user's home directory); see
// WindowsMYKeyStore. Registered by stubs/java.security (security.provider.14).
package mscapi;

import java.security.Provider;

public final class SunMSCAPI extends Provider {
    private static final long serialVersionUID = 1L;

    public SunMSCAPI() {
        super("SunMSCAPI", "17", "Stand-in SunMSCAPI provider: KeyStore Windows-MY kept in a file");
        // Only Windows-MY is registered, unlike the JDK's SunMSCAPI, which also offers
        // Windows-ROOT and Signature, Cipher and KeyPairGenerator services.
        putService(new Service(this, "KeyStore", "Windows-MY", WindowsMYKeyStore.class.getName(), null, null));
    }
}
