/*
 * Runs one fixed sequence of startup checks from a shared registry when run is called: the device,
 * app and status checks, then the key-invalidation state check, and finally the key-dependent
 * steps. The key is opened once when the task is built, so every later run sees the same key or
 * the same null. The key-dependent steps run only when that key is non-null.
 */
package app.core;

import android.content.Context;

public final class CheckTask implements Runnable {

    public final CheckRegistry registry;
    public final Context appContext;
    public final StoredKey key;

    /**
     * The key is opened once here, and key stays null if opening throws
     * KeyStoreCheckException.
     */
    public CheckTask(final CheckRegistry registry, final Context appContext) {
        this.registry = registry;
        this.appContext = appContext;
        key = loadKey(appContext);
    }

    /**
     * Only KeyStoreCheckException is turned into null. Any other exception from openKey reaches
     * the constructor, and no task is built.
     */
    public final StoredKey loadKey(final Context context) {
        try {
            return KeyStoreHelper.openKey(context);
        } catch (KeyStoreCheckException e) {
            return null;
        }
    }

    @Override
    public void run() {

        // background startup tasks
        registry.deviceCheck.runCheck(appContext);

        registry.appCheck.runCheck(appContext);

        registry.statusCheck.runCheck(appContext);

        // keyInvalidationCheck is optional in the registry, so it is null-checked here and again
        // inside the key branch.
        if (registry.keyInvalidationCheck != null) {
            registry.keyInvalidationCheck.checkCurrentState();
        }

        // only when a key could be opened
        if (key != null) {
            // keyMonitor is not null-checked, so the registry must always supply it once a key
            // exists. Cleanup runs before verify, so verify sees the key after invalid entries are
            // handled.
            registry.keyMonitor.refreshFlag();

            if (registry.keyInvalidationCheck != null) {
                registry.keyInvalidationCheck.cleanupInvalid(key);

                registry.keyInvalidationCheck.verify(key);
            }
        }
    }
}
