package com.example.car_launcher;

import android.net.TetheringManager;
import android.os.Build;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the device's tethering service, which Robolectric lacks (the real manager waits
 * for it forever): Wi-Fi tethering is supported and starts and stops when asked.
 */
@Implements(value = TetheringManager.class, minSdk = Build.VERSION_CODES.R, isInAndroidSdk = false)
public class ShadowTetheringManager {
    public static boolean tethering;

    @Implementation
    protected boolean isTetheringSupported() {
        return true;
    }

    @Implementation
    protected void startTethering(int type, Executor executor, TetheringManager.StartTetheringCallback callback) {
        tethering = true;
        executor.execute(callback::onTetheringStarted);
    }

    @Implementation
    protected void stopTethering(int type) {
        tethering = false;
    }
}
