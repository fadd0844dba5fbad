package app.core;

import android.content.Context;

public final class KeyStoreChecker extends BaseFlagReporter {

    public final KeyguardChecker keyStore;

    public KeyStoreChecker(
            final KeyguardChecker keyStore,
            final BitFlags checkConfig,
            final ResultListener resultListener) {

        super(checkConfig, resultListener);

        this.keyStore = keyStore;
    }

    @Override
    public void check(Context context) {
        checkCurrentState();
    }

    /**
     * A disabled toggle records false without touching the key store. Otherwise the recorded value
     * is whether a missing key was detected.
     */
    public void verify(final StoredKey keyStore2) {
        if (!this.keyStore.isSecured()) {
            recordEnabled(false);
            return;
        }

        boolean updated = false;

        try {
            // updated is set before rotateKey, so a rotation that throws still records true.
            updated = isKeyMissing(keyStore2);
            if (updated) {
                rotateKey(keyStore2);
            }
        } catch (KeyStoreCheckException e) {
            // ignored
        }

        recordEnabled(updated);
    }

    public void checkCurrentState() {
        recordDisabled(this.keyStore.isSecured());
    }

    @Override
    public boolean isAsync() {
        return false;
    }

    public final boolean isKeyMissing(final StoredKey keyStore2) throws KeyStoreCheckException {
        try {
            keyStore2.getKey();
            return false;
        } catch (final KeyStoreCheckException e) {
            // Only code -7779 means the key is missing. Any other failure is rethrown to verify,
            // where it is swallowed and records false.
            if (e.getCode() == -7779) {
                return true;
            }
            throw e;
        }
    }

    /**
     * Commits when ready, then discards if still not ready, so an unready store is always cleaned
     * up afterwards.
     */
    public final void rotateKey(final StoredKey keyStore2) throws KeyStoreCheckException {
        if (keyStore2.isReady()) {
            keyStore2.commit();
        }

        cleanupInvalid(keyStore2);
    }

    /**
     * Errors are swallowed because CheckTask calls this before verify and must not abort on them.
     */
    public void cleanupInvalid(final StoredKey keyStore2) {
        try {
            if (!keyStore2.isReady()) {
                keyStore2.discard();
            }
        } catch (KeyStoreCheckException e) {
            // ignored
        }
    }
}
