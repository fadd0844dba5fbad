package app.core;

import android.content.Context;

public final class KeyInvalidationCheck extends BaseFlagReporter {

    public final KeyguardChecker keyguard;

    public KeyInvalidationCheck(
            final KeyguardChecker keyguard,
            final BitFlags flags,
            final ResultListener resultListener) {

        super(flags, resultListener);

        this.keyguard = keyguard;
    }

    @Override
    public void check(Context context) {
        checkCurrentState();
    }

    /**
     * An unsecured keyguard records false without touching the key store. Otherwise the recorded
     * value is whether an invalidated key was detected.
     */
    public void verify(final StoredKey key) {
        if (!this.keyguard.isSecured()) {
            recordEnabled(false);
            return;
        }

        boolean invalidated = false;

        try {
            // invalidated is set before rotateKey, so a rotation that throws still records true.
            invalidated = isKeyInvalidated(key);
            if (invalidated) {
                rotateKey(key);
            }
        } catch (KeyStoreCheckException e) {
            // ignored
        }

        recordEnabled(invalidated);
    }

    public void checkCurrentState() {
        recordDisabled(this.keyguard.isSecured());
    }

    @Override
    public boolean isAsync() {
        return false;
    }

    public final boolean isKeyInvalidated(final StoredKey key) throws KeyStoreCheckException {
        try {
            key.getKey();
            return false;
        } catch (final KeyStoreCheckException e) {
            // Only code -7779 means the key is invalidated. Any other failure is rethrown to verify,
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
    public final void rotateKey(final StoredKey key) throws KeyStoreCheckException {
        if (key.isReady()) {
            key.commit();
        }

        cleanupInvalid(key);
    }

    /**
     * Errors are swallowed because CheckTask calls this before verify and must not abort on them.
     */
    public void cleanupInvalid(final StoredKey key) {
        try {
            if (!key.isReady()) {
                key.discard();
            }
        } catch (KeyStoreCheckException e) {
            // ignored
        }
    }
}
