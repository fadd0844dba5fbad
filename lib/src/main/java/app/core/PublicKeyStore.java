package app.core;

import android.content.Context;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

/**
 * Keeps the public half of the key-store key pair and the last settings token, in the library's
 * encrypted preferences.
 */
public final class PublicKeyStore extends EncryptedPrefs {
    public static final String KEY_PUBLIC_KEY = "publicKey";
    public static final String KEY_ALGORITHM = "publicKeyAlgorithm";
    public static final String KEY_TOKEN = "token";

    public PublicKeyStore(Context context) {
        super(context);
    }

    public void savePublicKey(PublicKey publicKey) {
        saveString(KEY_ALGORITHM, publicKey.getAlgorithm());
        saveString(KEY_PUBLIC_KEY, Base64.encodeToString(publicKey.getEncoded(), Base64.NO_WRAP));
    }

    /**
     * Null when none is saved or the saved one cannot be read back.
     */
    public PublicKey getPublicKey() {
        String encoded = getString(KEY_PUBLIC_KEY);
        String algorithm = getString(KEY_ALGORITHM);
        if (encoded == null || algorithm == null) {
            return null;
        }
        try {
            return KeyFactory.getInstance(algorithm)
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(encoded, Base64.NO_WRAP)));
        } catch (Exception e) {
            return null;
        }
    }

    public boolean hasToken() {
        return hasKey(KEY_TOKEN);
    }

    public String getToken() {
        return getString(KEY_TOKEN);
    }

    public void saveToken(String token) {
        saveString(KEY_TOKEN, token);
    }
}
