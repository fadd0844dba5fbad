package app.core;

import java.security.Key;

/**
 * Every operation may throw KeyStoreCheckException. Callers decide whether to swallow or propagate it.
 */
public interface StoredKey {

    interface KeyStoreChecked extends StoredKey {
        boolean isFinal() throws KeyStoreCheckException;
    }

    boolean isReady() throws KeyStoreCheckException;

    Key getKey() throws KeyStoreCheckException;

    void commit() throws KeyStoreCheckException;

    void discard() throws KeyStoreCheckException;
}
