/*
 * Runs one ordered pass, at SDK 29, 30 and 31, over the paths MainActivity serves through its
 * per-release classes: the default-launcher flag, hotspot credentials and switching, the
 * Connectivity stream and an app started in a virtual display view. One DartSide carries state
 * from call to call, so the order matters. The hotspot is on before its credentials change, and
 * view 1 exists before launchAppInView targets it and is disposed at the end. Every assertion
 * carries the SDK level as its message, so a failure names the release.
 */
package com.example.car_launcher;

import static com.example.car_launcher.MainActivityTest.args;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.wifi.WifiManager;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** MainActivity at Android 10, 11 and 12 runs the version classes it picked for that level. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = {29, 30, 31})
public class VersionsTest {
    @Test
    public void versionClassesAnswer() {
        // Maps is installed first so launchAppInView has a launchable package to show.
        DartSide.install(RuntimeEnvironment.getApplication(), "com.example.maps", "Maps");
        DartSide dart = new DartSide();
        String level = "SDK " + Build.VERSION.SDK_INT;
        // The flag starts false and must read true after setIsDefault.
        assertEquals(level, false, dart.call("getIsDefault", null).value);
        dart.call("setIsDefault", null);
        assertEquals(level, true, dart.call("getIsDefault", null).value);
        assertEquals(level, args("ssid", "HeadUnit", "password", "password1"), dart.call("getHotspotCredentials", null).value);
        // Listening to Connectivity must yield exactly one event right away.
        assertEquals(level, 1, dart.listen("com.example.car_launcher/Connectivity").size());
        dart.call("setHotspotEnabled", args("enabled", true));
        assertEquals(level, WifiManager.WIFI_AP_STATE_ENABLED, RuntimeEnvironment.getApplication().getSystemService(WifiManager.class).getWifiApState());
        assertEquals(level, true, dart.call("getHotspotEnabled", null).value);
        WifiManager wifiManager = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
        // A 5-character passphrase may be refused by throwing; either way the hotspot must still
        // be enabled afterwards, which the next assert checks.
        try {
            dart.call("updateHotspotCredentials", args("credentials", args("ssid", "HeadUnit", "password", "short")));
        } catch (IllegalArgumentException refused) {
            // From Android 11 the access point's configuration refuses a WPA2 passphrase under 8 characters.
        }
        assertEquals(level, WifiManager.WIFI_AP_STATE_ENABLED, wifiManager.getWifiApState());
        // A new SSID and passphrase on a running hotspot: it restarts with them.
        dart.call("updateHotspotCredentials", args("credentials", args("ssid", "Car", "password", "secret123")));
        assertEquals(level, WifiManager.WIFI_AP_STATE_ENABLED, wifiManager.getWifiApState());
        // A null error code means view 1 was created; status is subscribed after this, so it holds
        // only the launch's events.
        assertNull(level, dart.call(MainActivityTest.VD, "create", args("id", 1, "width", 800, "height", 480)).errorCode);
        java.util.List<Object> status = dart.listen("com.example.car_launcher/VirtualDisplayStatus");
        DartSide.Reply reply = dart.call("launchAppInView", args("viewId", 1, "packageName", "com.example.maps", "scalingFactor", 1.0));
        // launchAppInView answers with success and a null value.
        assertEquals(level, "success null", reply.toString());
        // The level's app manager and view show the package on the view's display.
        assertEquals(level, java.util.List.of(args("viewId", 1, "packageName", "com.example.maps", "appStarted", true, "crashed", false)), status);
        // Disposing view 1 must also answer without an error code.
        assertNull(level, dart.call(MainActivityTest.VD, "dispose", args("id", 1)).errorCode);
    }
}
