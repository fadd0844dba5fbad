package app.core;

import android.content.Context;

public final class CheckTask implements Runnable {

    public final CheckRegistry scheduler;
    public final Context appContext;
    public final StoredKey keyStore;

    /**
     * The key store is created once here, and keyStore stays null if creation throws
     * KeyStoreCheckException.
     */
    public CheckTask(final CheckRegistry scheduler, final Context appContext) {
        this.scheduler = scheduler;
        this.appContext = appContext;
        keyStore = loadKeyStore(appContext);
    }

    public final StoredKey loadKeyStore(final Context context) {
        try {
            return KeyStoreHelper.createSigner(context);
        } catch (KeyStoreCheckException e) {
            return null;
        }
    }

    @Override
    public void run() {

        // background startup tasks
        scheduler.deviceCheck.runCheck(appContext);

        scheduler.appCheck.runCheck(appContext);

        scheduler.statusCheck.runCheck(appContext);

        if (scheduler.keyInvalidationCheck != null) {
            scheduler.keyInvalidationCheck.checkCurrentState();
        }

        // only when a key store could be created
        if (keyStore != null) {
            scheduler.keyMonitor.refreshFlag();

            if (scheduler.keyInvalidationCheck != null) {
                // Cleanup runs before verify, so verify starts from a store that is either ready
                // or discarded.
                scheduler.keyInvalidationCheck.cleanupInvalid(keyStore);

                scheduler.keyInvalidationCheck.verify(keyStore);
            }
        }
    }
}
