/*
 * Checks, at SDK 33, the rules the method channel keeps for bad input. A missing argument answers
 * with error code "1" and a blank package name with "2". An unknown method sets notImplemented
 * instead of an error code. validateApps sends icons only for apps whose update time the caller
 * lacks or has stale. updateSettings writes the two hotspot flags into the "hotspot" preferences.
 */
package com.example.car_launcher;

import static com.example.car_launcher.MainActivityTest.args;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The rules and error paths the channel methods rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 33)
public class RulesTest {
    @Test
    public void missingArgumentsAreNoRequiredParamAndBlankNamesPackageNameEmpty() {
        DartSide dart = new DartSide();
        // Every method listed needs arguments, so a null argument map must answer with code "1"
        // rather than throw; the method name is the assertion message, so a failure names the
        // method.
        for (String method : new String[] {"deleteApp", "installApp", "setHotspotEnabled", "updateHotspotCredentials",
                "updateSettings", "toggleDarkMode", "shareLogs", "killApp", "launchApp", "launchUrl", "getAppInfo",
                "virtualDisplayOn", "virtualDisplayOff", "validateApps", "playButton", "playButtonAlt", "startService",
                "setScalingFactor", "launchAppInView", "checkInstallerSessions", "performBackPress"}) {
            assertEquals(method, "1", dart.call(method, null).errorCode);
        }
        // create needs an id besides width and height: leaving out the id gives "1", and so does
        // leaving out the size on the next line.
        assertEquals("1", dart.call(MainActivityTest.VD, "create", args("width", 1, "height", 1)).errorCode);
        assertEquals("1", dart.call(MainActivityTest.VD, "create", args("id", 1)).errorCode);
        // A package name of only whitespace counts as blank and gives "2", just as the empty
        // string does for launchApp.
        assertEquals("2", dart.call("killApp", args("packageName", " ")).errorCode);
        assertEquals("2", dart.call("launchApp", args("packageName", "")).errorCode);
        // viewId and scalingFactor are present here, so the "2" comes from the blank package name
        // alone.
        assertEquals("2", dart.call("launchAppInView", args("viewId", 1, "packageName", " ", "scalingFactor", 1.0)).errorCode);
    }

    @Test
    public void unknownMethodsAreNotImplemented() {
        DartSide dart = new DartSide();
        // An unknown name on the main channel and on the virtual display channel both end as not
        // implemented, even with a valid id given.
        assertTrue(dart.call("noSuchMethod", null).notImplemented);
        assertTrue(dart.call(MainActivityTest.VD, "noSuchMethod", args("id", 1)).notImplemented);
    }

    @SuppressWarnings("unchecked")
    @Test
    public void validateAppsSendsIconsOnlyForChangedOrUnknownApps() {
        // Both packages are installed before the DartSide is built, so both appear in the
        // validateApps reply.
        DartSide.install(RuntimeEnvironment.getApplication(), "com.example.maps", "Maps");
        DartSide.install(RuntimeEnvironment.getApplication(), "com.example.music", "Music");
        DartSide dart = new DartSide();
        Map<String, Object> times = new HashMap<>();
        times.put("com.example.maps", 1000L);
        // Music's time is 999 and not the 1000L given for maps, so the two apps take different
        // branches.
        times.put("com.example.music", 999);
        // Entries are keyed by packageName, so the checks don't depend on the order of the
        // returned list.
        Map<String, Map<String, Object>> byName = new HashMap<>();
        for (Map<String, Object> app : (List<Map<String, Object>>) dart.call("validateApps", args("lastUpdateTimes", times)).value) {
            byName.put((String) app.get("packageName"), app);
        }
        // Maps' 1000L is taken as current, so its entry keeps its label but carries no icon, while
        // music's entry carries one.
        assertFalse(byName.get("com.example.maps").containsKey("icon"));
        assertEquals("Maps", byName.get("com.example.maps").get("label"));
        assertTrue(byName.get("com.example.music").containsKey("icon"));
        // With an empty map every app is unknown to the caller, so every entry must carry an icon.
        times.clear();
        for (Map<String, Object> app : (List<Map<String, Object>>) dart.call("validateApps", args("lastUpdateTimes", times)).value) {
            assertTrue(app.containsKey("icon"));
        }
    }

    @Test
    public void updateSettingsPersistsTheHotspotFlags() {
        DartSide dart = new DartSide();
        assertTrue(dart.call("updateSettings", args("autoHotspot", true, "hotspotMaxCompatibility", false)).answered);
        // autoHotspot is stored as enableOnBoot and hotspotMaxCompatibility as maxCompatibility;
        // each default is the opposite of the expected value, so an unwritten key fails the check.
        SharedPreferences preferences = RuntimeEnvironment.getApplication().getSharedPreferences("hotspot", Context.MODE_PRIVATE);
        assertTrue(preferences.getBoolean("enableOnBoot", false));
        assertFalse(preferences.getBoolean("maxCompatibility", true));
        // Both flags are required: leaving out hotspotMaxCompatibility gives code "1".
        assertEquals("1", dart.call("updateSettings", args("autoHotspot", true)).errorCode);
    }
}
