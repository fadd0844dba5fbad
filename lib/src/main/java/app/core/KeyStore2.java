package app.core;

import java.security.Key;

/**
 * Every operation may throw KeyStoreException2. Callers decide whether to swallow or propagate it.
 */
public interface KeyStore2 {

    interface KeyStoreChecked extends KeyStore2 {
        boolean isFinal() throws KeyStoreException2;
    }

    boolean isReady() throws KeyStoreException2;

    Key getKey() throws KeyStoreException2;

    void commit() throws KeyStoreException2;

    void discard() throws KeyStoreException2;
}
