/*
 * Wraps KeyguardManager to answer whether the device has a secure lock screen.
 */
package app.core;

import android.app.KeyguardManager;
import android.content.Context;

public class KeyguardChecker {
    public final KeyguardManager keyguardManager;

    public KeyguardChecker(KeyguardManager keyguardManager) {
        this.keyguardManager = keyguardManager;
    }

    /**
     * Returns null when the service is unavailable, so callers must check the result before
     * calling isSecured.
     */
    public static KeyguardChecker fromContext(Context context) {
        KeyguardManager manager;
        if ((manager = context.getSystemService(KeyguardManager.class)) != null) {
            return new KeyguardChecker(manager);
        } else {
            return null;
        }
    }

    /**
     * Delegates to KeyguardManager.isDeviceSecure through checkDeviceSecure.
     */
    public boolean isSecured() {
        return checkDeviceSecure();
    }

    public final boolean checkDeviceSecure() {
        return keyguardManager.isDeviceSecure();
    }
}
