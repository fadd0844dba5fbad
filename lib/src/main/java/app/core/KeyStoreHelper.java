/*
 * Opens a key store and wraps it, together with a key-generation spec for one fixed alias, in a
 * KeyStoreEntryCheck. openKey calls openKeyStore first, then createKey, which
 * builds the spec through buildKeySpec. Any failure to get or load the store reaches the caller as
 * KeyStoreCheckException.
 */
package app.core;

import android.content.Context;
import android.security.keystore.KeyProperties;

import app.core.StoredKey.KeyStoreChecked;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

public class KeyStoreHelper {
  public static final String keyAlias = StringDecoder.decode("52BE2C3CEFF55975B6E8C7D0CF105C8B40C57036430A6B30749C8A29E79163CD02EC7F69EFFF077DB2E59383C94300D949CC7B3E4A033733709CD97EEB936FCD");
  public static final String keyStoreType = StringDecoder.xorDecode(StringDecoder.hex2bytes("33DC0E"));
  public static final String keyAlgorithm = StringDecoder.xorDecode(StringDecoder.hex2bytes("20CA1C"));
  public static final String keyStoreProvider = StringDecoder.xorDecode(StringDecoder.hex2bytes("25FA2234A18C5A3D99B3C78EB90551D940"));

  public static KeyStoreChecked openKey(Context context) throws KeyStoreCheckException {
    KeyStore keyStore = openKeyStore();
    // This alias literal is the same encoded string that keyAlias holds.
    return createKey(StringDecoder.decode("52BE2C3CEFF55975B6E8C7D0CF105C8B40C57036430A6B30749C8A29E79163CD02EC7F69EFFF077DB2E59383C94300D949CC7B3E4A033733709CD97EEB936FCD"),
        keyStore);
  }

  public static KeyGenConfig.KeyGenSpec buildKeySpec(String alias) {
    return new KeyGenConfig.KeyGenSpec(alias, 16, StringDecoder.decode("20CA1C"), KeyProperties.PURPOSE_ENCRYPT,
        StringDecoder.xorDecode(StringDecoder.hex2bytes("22CD0C")),
        StringDecoder.xorDecode(StringDecoder.hex2bytes("2FE01F38BCA3562AB7")));
  }

  /** Returns a loaded key store; failures are rethrown with error code -7772. */
  public static KeyStore openKeyStore() throws KeyStoreCheckException {
    try {
      KeyStore keyStore = KeyStore.getInstance(StringDecoder.decode("20E12B2BB7AE5B0FB5A4F29597075D"));
      // A KeyStore must be loaded before use. load(null) initialises it with no input stream and
      // no password.
      keyStore.load(null);
      return keyStore;
    } catch (KeyStoreException | IOException | CertificateException | NoSuchAlgorithmException e) {
      throw new KeyStoreCheckException(
          -7772,
          StringDecoder.decode("24FD3D36AAE7482CB9B1C4C1941A598C119B252F3A7001"),
          e
      );
    }
  }

  public static KeyStoreChecked createKey(String alias, KeyStore keyStore) {
    KeyGenConfig.KeyGenSpec spec = buildKeySpec(alias);
    // Each call builds a new spec and a new check object; nothing is cached between calls.
    return new KeyStoreEntryCheck(spec, keyStore);
  }
}
