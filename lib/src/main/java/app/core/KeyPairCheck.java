/*
 * Checks that a saved settings token and a keystore key pair are still consistent, and reports a
 * SessionState built from the outcome. runCheck runs buildState inside measure. buildState first
 * compares the provider's primary token with the one saved by PublicKeyStore, then tests the key
 * pair. That test encrypts a random string with the saved public key and decrypts it with the
 * keystore private key under the fixed alias. Missing pieces are created on the fly, and each
 * mismatch is recorded through addEntry before the state is reported. isAsync returns false.
 */
package app.core;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.util.UUID;

import javax.crypto.Cipher;

/**
 * Validates the keystore key pair and the stored settings token for status reporting.
 */
public class KeyPairCheck extends StateReporter {
    /**
     * Alias used for the key pair stored in the Android keystore.
     */
    public static final String KEY_ALIAS = StringDecoder.decode("35EE232ABDA47D2DBEB9C88F9F");
    /**
     * Android keystore provider name.
     */
    public static final String PROVIDER = StringDecoder.xorDecode(StringDecoder.hex2bytes("20E12B2BB7AE5B0FB5A4F29597075D"));
    /**
     * Cipher transformation used for the encryption round trip.
     */
    public static final String CIPHER_ALGORITHM = StringDecoder.xorDecode(StringDecoder.hex2bytes("33DC0E769D847D6B8096E2B2C925598C1C9C2C68"));
    /**
     * Helper used to persist the settings token and the public key.
     */
    public final PublicKeyStore keyHelper;
    /**
     * Source of the expected settings token.
     */
    public final SessionInfoProvider settings;

    /**
     * Immutable key state used to decide how the report is built.
     */
    public static class KeyState {
        /**
         * checkKeyState sets keyInvalid when a saved public key exists but the alias is gone, and
         * keyMissing when the encryption round trip fails. Both stay false in every other case,
         * including any exception.
         */
        public final boolean keyMissing;
        public final boolean keyInvalid;

        public KeyState(boolean missing, boolean invalid) {
            this.keyMissing = missing;
            this.keyInvalid = invalid;
        }
    }

    public KeyPairCheck(ReportSender handler, ResultListener notifier, Context context, SessionInfoProvider settings) {
        super(handler, notifier);
        this.keyHelper = new PublicKeyStore(context);
        this.settings = settings;
    }

    /**
     * Settings are checked before the key, so a token entry is added before any key entry.
     * SessionState receives the negation of checkSettings: a token mismatch (checkSettings true)
     * passes false, while a match, a first save or a null token passes true.
     */
    private SessionState buildState(Context context) {
        boolean hasChangedSettings = !checkSettings();
        KeyState keyState = checkKeyState(context);
        boolean keyPresent = !keyState.keyMissing;
        boolean keyValid = !keyState.keyInvalid;
        return new SessionState(hasChangedSettings, keyPresent, keyValid);
    }

    @Override
    public void check(Context context) {
        runCheck(context);
    }

    @Override
    public boolean isAsync() {
        return false;
    }

    /**
     * Gives null when the alias has no entry, when the entry is not a private key entry, or when
     * getEntry throws.
     */
    public final KeyStore.PrivateKeyEntry findPrivateKey(KeyStore store) {
        try {
            KeyStore.Entry entry = store.getEntry(StringDecoder.decode("35EE232ABDA47D2DBEB9C88F9F"), null);
            if (entry instanceof KeyStore.PrivateKeyEntry) {
                return (KeyStore.PrivateKeyEntry) entry;
            }
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * An existing alias is deleted first so the new pair replaces it. The public key is saved only
     * if the alias exists after generation. Failures are swallowed, leaving the saved public key as
     * it was.
     */
    public final void createKeyPair(KeyStore keyStore, Context context) {
        try {
            if (keyStore.containsAlias(StringDecoder.decode("35EE232ABDA47D2DBEB9C88F9F"))) {
                keyStore.deleteEntry(StringDecoder.xorDecode(StringDecoder.hex2bytes("35EE232ABDA47D2DBEB9C88F9F")));
            }
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(StringDecoder.xorDecode(StringDecoder.hex2bytes("33DC0E")), StringDecoder.xorDecode(StringDecoder.hex2bytes("20E12B2BB7AE5B0FB5A4F29597075D")));
            // User authentication is not required, so verifyRoundTrip can use the private key
            // without an unlock prompt.
            keyPairGenerator.initialize(new KeyGenParameterSpec.Builder(StringDecoder.xorDecode(StringDecoder.hex2bytes("35EE232ABDA47D2DBEB9C88F9F")), KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setKeySize(2048).setEncryptionPaddings(StringDecoder.xorDecode(StringDecoder.hex2bytes("31C40C0AE9975E20B4B4CF86"))).setUserAuthenticationRequired(false).build());
            PublicKey publicKey = keyPairGenerator.generateKeyPair().getPublic();
            if (keyStore.containsAlias(StringDecoder.xorDecode(StringDecoder.hex2bytes("35EE232ABDA47D2DBEB9C88F9F")))) {
                this.keyHelper.savePublicKey(publicKey);
            }
        } catch (Exception e) {
        }
    }

    /**
     * A decrypted mismatch and any exception, such as an invalidated key, return false.
     */
    public final boolean verifyRoundTrip(PublicKey publicKey, KeyStore.PrivateKeyEntry privateKey, String expected) {
        try {
            // The public key comes from PublicKeyStore, not from the keystore. If the keystore
            // pair was replaced without updating the saved key, decryption throws or yields
            // different text, and either gives false.
            Cipher encryptCipher = Cipher.getInstance(StringDecoder.decode("33DC0E769D847D6B8096E2B2C925598C1C9C2C68"));
            encryptCipher.init(Cipher.ENCRYPT_MODE, publicKey);
            byte[] encrypted = encryptCipher.doFinal(expected.getBytes(StandardCharsets.UTF_8));

            Cipher decryptCipher = Cipher.getInstance(StringDecoder.xorDecode(StringDecoder.hex2bytes("33DC0E769D847D6B8096E2B2C925598C1C9C2C68")));
            decryptCipher.init(Cipher.DECRYPT_MODE, privateKey.getPrivateKey());
            byte[] decrypted = decryptCipher.doFinal(encrypted);

            return expected.equals(new String(decrypted, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Cases: no saved public key leads to key creation and (false, false). A saved key without the
     * alias records an entry, creates a new pair and gives (false, true). An alias that is not a
     * private key entry falls through to createKeyPair, which replaces it. A failed round trip
     * gives (true, false).
     */
    public final KeyState checkKeyState(Context context) {
        try {
            KeyStore instance = KeyStore.getInstance(StringDecoder.decode("20E12B2BB7AE5B0FB5A4F29597075D"));
            // The keystore must be loaded before containsAlias or getEntry can be used; load(null)
            // loads it with no input stream or password.
            instance.load(null);
            PublicKey publicKey = this.keyHelper.getPublicKey();
            if (publicKey != null) {
                if (!instance.containsAlias(StringDecoder.xorDecode(StringDecoder.hex2bytes("35EE232ABDA47D2DBEB9C88F9F")))) {
                    addEntry(StringDecoder.xorDecode(StringDecoder.hex2bytes("05E62B12BDBE6C30BFAFC4A29014568F1D")), StringDecoder.xorDecode(StringDecoder.hex2bytes("00E32638ABE7512BA4FDC78E8D1B5C")));
                    createKeyPair(instance, context);
                    return new KeyState(false, true);
                }
                KeyStore.PrivateKeyEntry privateKey = findPrivateKey(instance);
                if (privateKey != null) {
                    // A fresh random UUID is used on each run as plaintext, so no fixed test value
                    // is stored anywhere.
                    if (!verifyRoundTrip(publicKey, privateKey, UUID.randomUUID().toString())) {
                        addEntry(StringDecoder.xorDecode(StringDecoder.hex2bytes("05E62B12BDBE6C30BFAFC4A29014568F1D")), StringDecoder.xorDecode(StringDecoder.hex2bytes("0AEA3629B9AE4D64BDB4D28C99015B80")));
                        return new KeyState(true, false);
                    }
                    return new KeyState(false, false);
                }
            }
            createKeyPair(instance, context);
            return new KeyState(false, false);
        } catch (Exception e) {
            // Any exception, including a failed load, is reported as a present and valid key.
            return new KeyState(false, false);
        }
    }

    /**
     * Run the keystore checks and emit a {@link SessionState} report.
     */
    public void runCheck(Context context) {
        super.report(measure(() -> buildState(context)));
    }

    /**
     * A null primary token returns false and saves nothing. The first non-null token is saved and
     * returns false. A later different token records both values and returns true. The saved token
     * is not replaced on a mismatch, so every later run sees the same mismatch.
     */
    public final boolean checkSettings() {
        String hashedPrimaryToken = this.settings.getPrimary();
        if (hashedPrimaryToken == null) {
            return false;
        }
        if (this.keyHelper.hasToken()) {
            String savedHash = this.keyHelper.getToken();
            if (!hashedPrimaryToken.equals(savedHash)) {
                addEntry(StringDecoder.decode("05E62B18B6A34D2BB9B9E885BB1D59861F90"), StringDecoder.xorDecode(StringDecoder.hex2bytes("2EE32B63F8")) + savedHash + StringDecoder.xorDecode(StringDecoder.hex2bytes("4DAF213CAFFD1F")) + hashedPrimaryToken);
                return true;
            }
            return false;
        }
        this.keyHelper.saveToken(hashedPrimaryToken);
        return false;
    }
}
