// Stand-in for the device's Wi-Fi service in its access point part, which Robolectric's WifiManager lacks: the AP state.
package device;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * The access point is off until Wi-Fi tethering starts it (DeviceConnectivityManager at API 29,
 * DeviceTetheringManager from API 30); each change of its state is announced with the
 * WIFI_AP_STATE_CHANGED broadcast, as the device does.
 */
@Implements(WifiManager.class)
public class DeviceWifiManager extends ShadowWifiManager {
    private int apState = WifiManager.WIFI_AP_STATE_DISABLED;

    /** The stand-in behind the application's WifiManager, whose AP state the tethering drives. */
    static DeviceWifiManager get() {
        return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(WifiManager.class));
    }

    @Implementation
    protected int getWifiApState() {
        return apState;
    }

    /** The AP comes up or goes down with Wi-Fi tethering. */
    void setApEnabled(boolean enabled) {
        int state = enabled ? WifiManager.WIFI_AP_STATE_ENABLED : WifiManager.WIFI_AP_STATE_DISABLED;
        if (state == apState) return;
        Intent intent = new Intent(WifiManager.WIFI_AP_STATE_CHANGED_ACTION);
        intent.putExtra(WifiManager.EXTRA_PREVIOUS_WIFI_AP_STATE, apState);
        intent.putExtra(WifiManager.EXTRA_WIFI_AP_STATE, state);
        apState = state;
        Context context = RuntimeEnvironment.getApplication();
        context.sendBroadcast(intent);
    }
}
