// Stand-in for the device's tethering service (API 30 to 33), which Robolectric lacks (the real manager waits for it forever).
package device;

import android.net.TetheringManager;
import android.os.Build;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Wi-Fi tethering is supported and starts and stops when asked; the Wi-Fi access point follows it
 * (DeviceWifiManager).
 */
@Implements(value = TetheringManager.class, minSdk = Build.VERSION_CODES.R, isInAndroidSdk = false)
public class DeviceTetheringManager {
    @Implementation
    protected boolean isTetheringSupported() {
        return true;
    }

    @Implementation
    protected void startTethering(int type, Executor executor, TetheringManager.StartTetheringCallback callback) {
        if (type == TetheringManager.TETHERING_WIFI) DeviceWifiManager.get().setApEnabled(true);
        executor.execute(callback::onTetheringStarted);
    }

    @Implementation
    protected void stopTethering(int type) {
        if (type == TetheringManager.TETHERING_WIFI) DeviceWifiManager.get().setApEnabled(false);
    }
}
