package app.core;

import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProtection;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.SecretKeySpec;

/**
 * A secret key of the given spec, imported into the key store: discard replaces it with fresh
 * random key material, and isFinal tells whether the stored key lives in secure hardware.
 */
public abstract class HardwareSecretKeyHelper extends KeyStoreManager implements StoredKey.KeyStoreChecked {
    public final KeyGenConfig.KeyGenSpec keyGenSpec;

    public HardwareSecretKeyHelper(KeyGenConfig.KeyGenSpec spec, KeyStore keyStore) {
        super(spec, keyStore);
        this.keyGenSpec = spec;
    }

    public Class<? extends KeyStore.Entry> getEntryClass() {
        return KeyStore.SecretKeyEntry.class;
    }

    @Override
    public Key toKey(KeyStore.Entry entry) {
        return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
    }

    @Override
    public KeyStore.Entry createEntry(Date date) {
        byte[] material = new byte[keyGenSpec.keySize];
        new SecureRandom().nextBytes(material);
        return new KeyStore.SecretKeyEntry(new SecretKeySpec(material, keyGenSpec.algorithm));
    }

    @Override
    public KeyStore.ProtectionParameter createProtection(Date date) {
        return new KeyProtection.Builder(keyGenSpec.purposes)
                .setBlockModes(keyGenSpec.blockMode)
                .setEncryptionPaddings(keyGenSpec.padding)
                .setKeyValidityStart(date)
                .build();
    }

    @Override
    public void initCipher(Key key) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance(keyGenSpec.algorithm + "/" + keyGenSpec.blockMode + "/" + keyGenSpec.padding);
        cipher.init(Cipher.ENCRYPT_MODE, key);
    }

    /**
     * Reads the stored key (getKey's errors pass through) and asks the key store where it lives.
     * A failure to ask becomes code -7772.
     */
    @Override
    public boolean isFinal() throws KeyStoreCheckException {
        Key key = getKey();
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance(key.getAlgorithm(), PROVIDER_NAME);
            KeyInfo keyInfo = (KeyInfo) factory.getKeySpec((SecretKey) key, KeyInfo.class);
            return keyInfo.isInsideSecureHardware();
        } catch (GeneralSecurityException e) {
            throw wrapError(e.getMessage(), e);
        }
    }
}
