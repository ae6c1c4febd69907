// Stand-in for the IBM runtime's com.ibm.crypto.provider.IBMJCE provider: only the Cipher "DES" this program probes, implemented by BouncyCastle.
package com.ibm.crypto.provider;

import java.security.Provider;

public final class IBMJCE extends Provider {
    public IBMJCE() {
        super("IBMJCE", "1.0", "Stand-in IBMJCE provider: DES cipher from BouncyCastle");
        putService(new Service(this, "Cipher", "DES", "org.bouncycastle.jcajce.provider.symmetric.DES$ECB", null, null));
    }
}
