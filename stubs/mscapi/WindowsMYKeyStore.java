// Stand-in for the Windows certificate store: the KeyStoreSpi behind KeyStore "Windows-MY" of the
// JDK's SunMSCAPI provider on Windows. The entries live in a BouncyCastle "BKS" file (which keeps
// labels exactly as given, spaces and letter case) named by the system property windows.my.file
// (default: WindowsMY.bks in the user's home directory). It is read on every load (an absent file
// is an empty store) and rewritten after every change, as the Windows store saves each change at
// once. The Windows store has no password, so the passwords callers pass (possibly null) are
// ignored and the file is protected by a fixed internal one.
package mscapi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;

import org.bouncycastle.jcajce.provider.keystore.bc.BcKeyStoreSpi;

/**
 * engineStore is inherited, so KeyStore.store writes a BKS copy to the caller's stream under the
 * caller's password, unlike the Windows store, which writes nothing to the stream.
 */
public final class WindowsMYKeyStore extends BcKeyStoreSpi.Std {

    private static final char[] INTERNAL_PASSWORD = "Windows-MY stand-in".toCharArray();

    private static File file() {
        String name = System.getProperty("windows.my.file");
        return new File((name != null) ? name : System.getProperty("user.home") + File.separator + "WindowsMY.bks");
    }

    private void save() throws KeyStoreException {
        try (OutputStream out = new FileOutputStream(file())) {
            super.engineStore(out, INTERNAL_PASSWORD);
        } catch (Exception e) {
            throw new KeyStoreException("Windows-MY stand-in: cannot write " + file(), e);
        }
    }

    /** Opens the store from its file; the stream and password are ignored. */
    @Override
    public void engineLoad(InputStream stream, char[] password)
            throws IOException {
        if (!file().exists()) {
            super.engineLoad(null, null);
            return;
        }
        try (InputStream in = new FileInputStream(file())) {
            super.engineLoad(in, INTERNAL_PASSWORD);
        }
    }

    @Override
    public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
        return super.engineGetKey(alias, INTERNAL_PASSWORD);
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
        super.engineSetKeyEntry(alias, key, INTERNAL_PASSWORD, chain);
        save();
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        super.engineSetCertificateEntry(alias, cert);
        save();
    }

    @Override
    public void engineDeleteEntry(String alias) throws KeyStoreException {
        super.engineDeleteEntry(alias);
        save();
    }
}
