package app.core;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Tells whether the device's key store has a StrongBox, and whether a key of this library lives
 * in secure hardware.
 */
public class SecureHardwareChecker {
    public final Context context;

    public SecureHardwareChecker(Context context) {
        this.context = context;
    }

    public boolean hasHardwareFeature() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE);
    }

    /**
     * Creates the key first when it is missing. Null when the key store cannot answer.
     */
    public Boolean checkSecureHardware() {
        try {
            return new KeyCheckTask(KeyStoreHelper.openKey(context)).check();
        } catch (KeyStoreCheckException e) {
            return null;
        }
    }
}
