package app.core;

/**
 * Holds the spec of a key that HardwareSecretKeyHelper imports into the key store.
 */
public final class KeyGenConfig {

    /**
     * keySize is in bytes; purposes are KeyProperties purposes. The alias doubles as the tag.
     */
    public static class KeyGenSpec extends KeyStoreManager.KeyAlias {
        public final int keySize;
        public final String algorithm;
        public final int purposes;
        public final String blockMode;
        public final String padding;

        public KeyGenSpec(String alias, int keySize, String algorithm, int purposes, String blockMode,
                          String padding) {
            super(alias, alias);
            this.keySize = keySize;
            this.algorithm = algorithm;
            this.purposes = purposes;
            this.blockMode = blockMode;
            this.padding = padding;
        }
    }
}
