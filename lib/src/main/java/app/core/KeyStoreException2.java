package app.core;

/**
 * Represents an error in the Android keystore.
 *
 * <p>This is emitted when keystore operations fail or the key material is invalid,
 * including when the key is permanently invalidated.</p>
 */
public class KeyStoreException2 extends CheckException {

    /**
     * KeyStoreManager uses codes -7772, -7773, -7778 and -7779.
     */
    public KeyStoreException2(int errorCode, String message) {
        super(errorCode, message);
    }

    public KeyStoreException2(int errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
    }
}
