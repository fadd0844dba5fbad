/*
 * Robolectric tests at SDK 33 that drive MainActivity only through its channels, using DartSide,
 * and then check the emulated device. They cover installed packages, the home role, hotspot state
 * and credentials, night mode, started activities and services, broadcasts, and the virtual
 * display views added to the window. At SDK 33 VirtualDisplayViews takes its TIRAMISU branches.
 * Each test starts from a device with one launchable package, com.example.maps labelled Maps.
 * Event channel tests listen first, then cause the change, then read the list that DartSide fills.
 */
package com.example.car_launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import app.icons.PackageChangeType;
import appview.DisplayView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** One test per method and event channel of MainActivity, played from the Dart side. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 33)
public class MainActivityTest {
    /**
     * The virtual display channel; the other calls go to DartSide.METHODS.
     */
    static final String VD = "com.example.car_launcher/VirtualDisplay";
    private Application app;
    private DartSide dart;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        // The package is installed before DartSide builds the activity, so it exists from the
        // first onCreate.
        DartSide.install(app, "com.example.maps", "Maps");
        dart = new DartSide();
    }

    /**
     * Keys and values alternate: args("id", 1, "width", 800) gives {id=1, width=800}. An odd count
     * throws ArrayIndexOutOfBoundsException at the last key.
     */
    static Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    private DisplayView createView(int id) {
        // Creates an 800 by 480 view, then searches the whole decor view for it, since it sits
        // under the Flutter view's parent rather than at a known index.
        assertNull(dart.call(VD, "create", args("id", id, "width", 800, "height", 480)).errorCode);
        return findView((ViewGroup) dart.activity.getWindow().getDecorView(), id);
    }

    /**
     * Depth-first search that returns the first DisplayView with the id, or null when none is in
     * the hierarchy; the dispose test relies on the null.
     */
    private static DisplayView findView(ViewGroup group, int id) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof DisplayView && ((DisplayView) child).getViewId() == id) return (DisplayView) child;
            if (child instanceof ViewGroup) {
                DisplayView found = findView((ViewGroup) child, id);
                if (found != null) return found;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    @Test
    public void getInstalledAppsListsLaunchableAppsWithIcons() {
        List<Map<String, Object>> apps = (List<Map<String, Object>>) dart.call("getInstalledApps", null).value;
        // Only the one package installed in start is listed.
        assertEquals(1, apps.size());
        assertEquals("Maps", apps.get(0).get("label"));
        assertNotNull(apps.get(0).get("icon"));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void getAppInfoDescribesThePackage() {
        Map<String, Object> info = (Map<String, Object>) dart.call("getAppInfo", args("packageName", "com.example.maps")).value;
        assertEquals("com.example.maps", info.get("packageName"));
        // 1000 is the lastUpdateTime set by DartSide.install; a package that is not installed gets
        // error code 3.
        assertEquals(1000L, ((Number) info.get("lastUpdateTime")).longValue());
        assertEquals("3", dart.call("getAppInfo", args("packageName", "com.example.none")).errorCode);
    }

    @Test
    public void setIsDefaultMakesTheLauncherTheHomeRoleHolder() {
        assertEquals(false, dart.call("getIsDefault", null).value);
        assertEquals("success null", dart.call("setIsDefault", null).toString());
        assertEquals(true, dart.call("getIsDefault", null).value);
    }

    @Test
    public void hotspotCredentialsAreReadAndUpdated() {
        // The first read returns the settings DartSide wrote before the activity started.
        assertEquals(args("ssid", "HeadUnit", "password", "password1"), dart.call("getHotspotCredentials", null).value);
        // The hotspot is turned on first, so the update below happens while it is running, which
        // the last assertion depends on.
        dart.call("setHotspotEnabled", args("enabled", true));
        Map<String, Object> credentials = args("ssid", "Car", "password", "secret123");
        assertTrue(dart.call("updateHotspotCredentials", args("credentials", credentials)).answered);
        assertEquals(credentials, dart.call("getHotspotCredentials", null).value);
        assertEquals("Car", app.getSystemService(WifiManager.class).getSoftApConfiguration().getSsid());
        // The running hotspot restarts with both new credentials.
        assertEquals(WifiManager.WIFI_AP_STATE_ENABLED, app.getSystemService(WifiManager.class).getWifiApState());
    }

    @Test
    public void setHotspotEnabledTurnsTheAccessPointOnAndOff() {
        // Listening first means events gets every change that follows; after each switch only the
        // latest event is checked.
        List<Object> events = dart.listen("com.example.car_launcher/HotspotEnabled");
        WifiManager wifiManager = app.getSystemService(WifiManager.class);
        assertTrue(dart.call("setHotspotEnabled", args("enabled", true)).answered);
        assertEquals(WifiManager.WIFI_AP_STATE_ENABLED, wifiManager.getWifiApState());
        assertEquals(true, events.get(events.size() - 1));
        assertEquals(true, dart.call("getHotspotEnabled", null).value);
        dart.call("setHotspotEnabled", args("enabled", false));
        assertEquals(WifiManager.WIFI_AP_STATE_DISABLED, wifiManager.getWifiApState());
        assertEquals(false, events.get(events.size() - 1));
        assertEquals(false, dart.call("getHotspotEnabled", null).value);
    }

    @SuppressWarnings("unchecked")
    @Test
    public void deleteAppRemovesThePackage() {
        List<Object> events = dart.listen("com.example.car_launcher/Packages");
        // The first delete answers true and the package is gone; the second, for a package no
        // longer installed, answers false.
        assertEquals(true, dart.call("deleteApp", args("packageName", "com.example.maps")).value);
        assertEquals("3", dart.call("getAppInfo", args("packageName", "com.example.maps")).errorCode);
        assertEquals(PackageChangeType.REMOVED.ordinal(), ((Map<String, Object>) events.get(0)).get("action"));
        assertEquals(false, dart.call("deleteApp", args("packageName", "com.example.maps")).value);
    }

    @Test
    public void installAppAcceptsAnApkOnly() throws IOException {
        // The .apk file is a zip with one AndroidManifest.xml entry; the .txt file holds plain
        // text.
        File apk = new File(app.getCacheDir(), "app.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(new byte[] {3, 0, 8, 0});
        }
        File text = new File(app.getCacheDir(), "notes.txt");
        Files.write(text.toPath(), "notes".getBytes());
        assertEquals(true, dart.call("installApp", args("filepath", apk.getPath())).value);
        assertEquals(false, dart.call("installApp", args("filepath", text.getPath())).value);
        // A file that cannot be read: the session is abandoned and the answer is false.
        assertEquals(false, dart.call("installApp", args("filepath", new File(app.getCacheDir(), "missing.apk").getPath())).value);
    }

    @Test
    public void toggleDarkModeSetsNightMode() {
        // Each toggle is checked on UiModeManager: on gives MODE_NIGHT_YES and off gives
        // MODE_NIGHT_NO.
        dart.call("toggleDarkMode", args("isOn", true));
        assertEquals(UiModeManager.MODE_NIGHT_YES, app.getSystemService(UiModeManager.class).getNightMode());
        dart.call("toggleDarkMode", args("isOn", false));
        assertEquals(UiModeManager.MODE_NIGHT_NO, app.getSystemService(UiModeManager.class).getNightMode());
    }

    @Test
    public void shareLogsOpensTheChooserAndRepliesOnce() throws Exception {
        File logs = new File(app.getFilesDir(), "logs.zip");
        // The logs file is never created here; only its path goes into the share.
        DartSide.Reply reply = dart.call("shareLogs", args("logsPath", logs.getPath()));
        assertFalse(reply.answered);
        Intent chooser = shadowOf(dart.activity).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The stream is a content Uri under the app's logs authority, and the file name is kept.
        assertEquals(Uri.parse("content://com.example.car_launcher.logs/files/logs.zip"), send.getParcelableExtra(Intent.EXTRA_STREAM));
        // The chooser's broadcast replies; the result that follows must not reply again.
        IntentSender sender = chooser.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT_INTENT_SENDER);
        // A null fill-in intent is enough to trigger the reply.
        sender.sendIntent(app, 0, null, null, null);
        DartSide.idle();
        assertTrue(reply.answered);
        // chosen() then delivers the activity result; Reply would throw if that led to a second
        // answer.
        assertTrue(dart.chosen());
    }

    @Test
    public void launchUrlStartsAView() {
        assertTrue(dart.call("launchUrl", args("url", "https://example.com")).answered);
        // The started activity is an ACTION_VIEW carrying the same URL.
        Intent intent = shadowOf(dart.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com", intent.getDataString());
    }

    @Test
    public void virtualDisplayCreateResizeOffsetDispose() {
        DisplayView view = createView(1);
        assertNull(dart.call(VD, "resize", args("id", 1, "width", 400, "height", 240)).errorCode);
        // The display takes the resized size, 400 by 240, not the 800 by 480 it was created with.
        android.view.Display display = app.getSystemService(android.hardware.display.DisplayManager.class).getDisplay(view.getDisplayId());
        assertEquals(List.of(400, 240), List.of(display.getWidth(), display.getHeight()));
        assertNull(dart.call(VD, "offset", args("id", 1, "left", 10, "top", 20)).errorCode);
        // An offset of 10,20 on a 400x240 view gives left 10, top 20, right 410 and bottom 260.
        assertEquals(new android.graphics.Rect(10, 20, 410, 260), view.getPhysicalRect());
        assertNull(dart.call(VD, "dispose", args("id", 1)).errorCode);
        assertNull(findView((ViewGroup) dart.activity.getWindow().getDecorView(), 1));
    }

    @Test
    public void virtualDisplayOnAndOffShowAndHideTheView() {
        View view = (View) createView(1);
        // These calls use the main channel with viewId, unlike the id of the virtual display
        // channel; off makes the view GONE, not INVISIBLE.
        dart.call("virtualDisplayOff", args("viewId", 1));
        assertEquals(View.GONE, view.getVisibility());
        dart.call("virtualDisplayOn", args("viewId", 1));
        assertEquals(View.VISIBLE, view.getVisibility());
    }

    @Test
    public void mediaAndServiceCallsNeedAShownPackage() {
        // No view shows the package, so both media calls answer but send no ACTION_MEDIA_BUTTON
        // broadcast, and startService answers false and starts nothing.
        assertTrue(dart.call("playButton", args("packageName", "com.example.maps")).answered);
        assertTrue(dart.call("playButtonAlt", args("packageName", "com.example.maps")).answered);
        assertTrue(shadowOf(app).getBroadcastIntents().stream().noneMatch(i -> Intent.ACTION_MEDIA_BUTTON.equals(i.getAction())));
        assertEquals(false, dart.call("startService", args("action", "a", "packageName", "com.example.maps", "className", "c")).value);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aTouchOnTheOverlayIsReported() {
        List<Object> events = dart.listen("com.example.car_launcher/Touch");
        // Exactly one window watches outside touches, and one touch gives one Touch event.
        assertEquals(1, dart.touch());
        assertEquals(1, events.size());
    }

    @Test
    public void touchesAreEnabledAndDisabled() {
        // Only that both calls answer is checked.
        assertTrue(dart.call("disableTouches", null).answered);
        assertTrue(dart.call("enableTouches", null).answered);
    }

    @SuppressWarnings("unchecked")
    @Test
    public void checkInstallerSessionsReportsAGoneSessionAsFinished() {
        List<Object> events = dart.listen("com.example.car_launcher/InstallerSession");
        // The device has no session 42, so it is reported once, with the package name and a
        // progress of 1.0.
        Map<Object, Object> sessions = new HashMap<>();
        sessions.put(42, "com.example.maps");
        assertTrue(dart.call("checkInstallerSessions", args("sessions", sessions)).answered);
        Map<String, Object> event = (Map<String, Object>) events.get(0);
        assertEquals(42, event.get("sessionId"));
        assertEquals("com.example.maps", event.get("packageName"));
        assertEquals(1.0f, event.get("progress"));
    }

    @Test
    public void connectivityReportsOnListenAndOnWifiChanges() {
        List<Object> events = dart.listen("com.example.car_launcher/Connectivity");
        // Listening alone gives one event before any broadcast; an RSSI change adds one more.
        assertEquals(1, events.size());
        DartSide.broadcast(WifiManager.RSSI_CHANGED_ACTION, null);
        assertEquals(2, events.size());
    }

    @Test
    public void homeButtonReportsHomeIntents() {
        List<Object> events = dart.listen("com.example.car_launcher/HomeButton");
        // A LAUNCHER intent adds no event; only the HOME intent from dart.home() does.
        dart.controller.newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals(0, events.size());
        dart.home();
        assertEquals(1, events.size());
    }

    @Test
    public void bootCompletedReportsTheBroadcast() {
        List<Object> events = dart.listen("com.example.car_launcher/BootCompleted");
        DartSide.broadcast(Intent.ACTION_BOOT_COMPLETED, null);
        assertEquals(1, events.size());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void packagesReportsAddedPackages() {
        List<Object> events = dart.listen("com.example.car_launcher/Packages");
        // The data Uri names the installed package, so the event can include its appInfo.
        DartSide.broadcast(Intent.ACTION_PACKAGE_ADDED, "package:com.example.maps");
        Map<String, Object> event = (Map<String, Object>) events.get(0);
        assertEquals("com.example.maps", event.get("packageName"));
        assertNotNull(event.get("appInfo"));
    }

    @Test
    public void activityLifecycleReportsStopAndStart() {
        List<Object> events = dart.listen("com.example.car_launcher/ActivityLifecycle");
        dart.background();
        dart.foreground();
        // Going to the background sends 1 and coming back sends 0, in that order.
        assertEquals(Arrays.asList(1, 0), events);
    }
}
