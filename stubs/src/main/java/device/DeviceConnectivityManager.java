// Stand-in for the device's tethering service as ConnectivityManager reaches it at API 29, which Robolectric lacks.
package device;

import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;

/**
 * Wi-Fi tethering is supported and starts and stops when asked; the Wi-Fi access point follows it
 * (DeviceWifiManager). From API 30 ConnectivityManager hands tethering to TetheringManager
 * (DeviceTetheringManager).
 */
@Implements(ConnectivityManager.class)
public class DeviceConnectivityManager extends ShadowConnectivityManager {
    @Implementation(maxSdk = Build.VERSION_CODES.Q)
    protected boolean isTetheringSupported() {
        return true;
    }

    @Implementation(maxSdk = Build.VERSION_CODES.Q)
    protected void startTethering(int type, boolean showProvisioningUi,
            ConnectivityManager.OnStartTetheringCallback callback, Handler handler) {
        if (type == ConnectivityManager.TETHERING_WIFI) DeviceWifiManager.get().setApEnabled(true);
        (handler != null ? handler : new Handler(Looper.getMainLooper())).post(callback::onTetheringStarted);
    }

    @Implementation(maxSdk = Build.VERSION_CODES.Q)
    protected void stopTethering(int type) {
        if (type == ConnectivityManager.TETHERING_WIFI) DeviceWifiManager.get().setApEnabled(false);
    }
}
