package app.core;

/**
 * Represents an error in the Android keystore.
 *
 * <p>This is emitted when keystore operations fail or the key material is invalid,
 * including when the key is permanently invalidated.</p>
 */
public class KeyStoreCheckException extends CheckException {

    /**
     * KeyStoreManager uses codes -7772, -7773, -7778 and -7779.
     */
    public KeyStoreCheckException(int errorCode, String message) {
        super(errorCode, message);
    }

    public KeyStoreCheckException(int errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
    }
}
