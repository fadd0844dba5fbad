/*
 * Checks whether the alias from a KeyGenSpec is present in a KeyStore and holds the entry type
 * that the helper expects.
 */
package app.core;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;

public class KeyStoreEntryCheck extends HardwareSecretKeyHelper {
    public final KeyStoreManager.KeyAlias keySpec;
    public final KeyStore store;

    public KeyStoreEntryCheck(KeyGenConfig.KeyGenSpec spec, KeyStore store) {
        super(spec, store);
        this.keySpec = spec;
        this.store = store;
    }

    @Override
    public boolean isKeyStoreReady() throws KeyStoreException {
        boolean result = store.containsAlias(keySpec.getAlias());
        if (!result) {
            return false;
        }
        try {
            final KeyStore.Entry secretKeyEntry = store.getEntry(keySpec.getAlias(), null);

            return secretKeyEntry.getClass() ==
                    getEntryClass();
        } catch (NoSuchAlgorithmException | UnrecoverableEntryException e) {
            throw new KeyStoreException(StringDecoder.decode("24FD3D36AAE75027B3A8D3939D11189F109C2E6A5B583A3027918225B986329841E42A20ABB35036B5FDC28E960159811686626A154F202C6A"));
        }
    }
}
