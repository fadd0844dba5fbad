/*
 * Tests, at SDK 33, apps shown in virtual display views: launching into a view, scaling its
 * density, media play keys and services, injected back and touch input, killing, restarting after
 * a crash, and disposal. Each test begins in start(), which installs one package, builds a
 * DartSide and records every VirtualDisplayStatus event into status. Most tests then call show(),
 * which creates view 3 at 800x480 and launches a package into it. The checks read the emulated
 * device through ActivityTasks, DisplayManager, broadcast intents, the AudioManager shadow and
 * ShadowInputManagerService.
 */
package com.example.car_launcher;

import static com.example.car_launcher.MainActivityTest.VD;
import static com.example.car_launcher.MainActivityTest.args;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.util.DisplayMetrics;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import device.ActivityTasks;
import device.ShadowInputManagerService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Apps shown in the views' virtual displays, as the start shows them on the emulated device. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 33)
public class VirtualDisplayTest {
    private Application app;
    private DartSide dart;
    /**
     * Every VirtualDisplayStatus event of the test in arrival order; it is subscribed before any
     * view exists, so index 0 is the first launch event.
     */
    private List<Object> status;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        DartSide.install(app, "com.example.maps", "Maps");
        dart = new DartSide();
        status = dart.listen("com.example.car_launcher/VirtualDisplayStatus");
    }

    /** Creates view 3 and shows the package in it; returns the view's display id. */
    private int show(String packageName) {
        dart.call(VD, "create", args("id", 3, "width", 800, "height", 480));
        dart.call("launchAppInView", args("viewId", 3, "packageName", packageName, "scalingFactor", 1.0));
        // The launched task is taken to be the first one listed, and its displayId is the virtual
        // display of view 3.
        return ActivityTasks.get().tasks.get(0).displayId;
    }

    /**
     * The status event expected for view 3, built in the same shape the channel sends.
     */
    private static Map<String, Object> status(String packageName, boolean started, boolean crashed) {
        return args("viewId", 3, "packageName", packageName, "appStarted", started, "crashed", crashed);
    }

    @Test
    public void launchAppInViewShowsThePackageOnTheViewsDisplay() {
        int displayId = show("com.example.maps");
        assertEquals(List.of(status("com.example.maps", true, false)), status);
        // The view's display takes the 800 width given to create in show().
        assertEquals(800, app.getSystemService(DisplayManager.class).getDisplay(displayId).getWidth());
    }

    @Test
    public void launchAppStartsThePackageOnTheDefaultDisplay() {
        dart.call("launchApp", args("packageName", "com.example.maps"));
        ActivityTasks.Task task = ActivityTasks.get().tasks.get(0);
        assertEquals("com.example.maps", task.activity.getPackageName());
        // A plain launchApp puts the task on display 0, not on a view's display.
        assertEquals(0, task.displayId);
    }

    @Test
    public void setScalingFactorGivesTheViewsDisplayTheNewDensity() {
        int displayId = show("com.example.maps");
        assertNull(dart.call("setScalingFactor", args("viewId", 3, "scalingFactor", 1.5)).errorCode);
        DisplayMetrics metrics = new DisplayMetrics();
        app.getSystemService(DisplayManager.class).getDisplay(displayId).getMetrics(metrics);
        // The new density is the app's base densityDpi times the factor, rounded; a base of 160
        // dpi at 1.5 gives 240.
        assertEquals(Math.round(app.getResources().getDisplayMetrics().densityDpi * 1.5), metrics.densityDpi);
    }

    @Test
    public void aShownPackageGetsThePlayKeyAndItsService() {
        show("com.example.maps");
        // playButton sends the package two broadcasts, the play key down and then up, as the next
        // lines check.
        dart.call("playButton", args("packageName", "com.example.maps"));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("com.example.maps", sent.get(0).getPackage());
        assertPlayPress((KeyEvent) sent.get(0).getParcelableExtra(Intent.EXTRA_KEY_EVENT), (KeyEvent) sent.get(1).getParcelableExtra(Intent.EXTRA_KEY_EVENT));
        // playButtonAlt dispatches the same down and up pair through AudioManager instead of
        // broadcasts.
        dart.call("playButtonAlt", args("packageName", "com.example.maps"));
        List<KeyEvent> keys = shadowOf(app.getSystemService(AudioManager.class)).getDispatchedMediaKeyEvents();
        assertPlayPress(keys.get(0), keys.get(1));
        // startService answers true and starts the named component of the package.
        assertEquals(true, dart.call("startService", args("action", "a.PLAY", "packageName", "com.example.maps", "className", "com.example.maps.Player")).value);
        assertEquals("com.example.maps.Player", shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    private static void assertPlayPress(KeyEvent down, KeyEvent up) {
        // Key codes and actions of both events are compared as one list, so a wrong order also
        // fails.
        assertEquals(List.of(KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.ACTION_UP),
                List.of(down.getKeyCode(), down.getAction(), up.getKeyCode(), up.getAction()));
    }

    @Test
    public void backPressAndTouchAreInjectedOnTheViewsDisplay() {
        int displayId = show("com.example.maps");
        // injected is static and keeps events from earlier tests, so only events after this index
        // are taken.
        int before = ShadowInputManagerService.injected.size();
        dart.call("performBackPress", args("viewId", 3));
        dart.call(VD, "touch", args("id", 3, "action", MotionEvent.ACTION_DOWN, "x", 5, "y", 5));
        // Three events are expected in order: back down, back up, then the touch down.
        List<InputEvent> events = new ArrayList<>(ShadowInputManagerService.injected.subList(before, before + 3));
        assertEquals(KeyEvent.KEYCODE_BACK, ((KeyEvent) events.get(0)).getKeyCode());
        assertEquals(KeyEvent.ACTION_UP, ((KeyEvent) events.get(1)).getAction());
        assertEquals(MotionEvent.ACTION_DOWN, ((MotionEvent) events.get(2)).getAction());
        // Each of them must target the view's display, not display 0.
        for (InputEvent event : events) assertEquals(displayId, event.getDisplayId());
    }

    @Test
    public void killAppEmptiesTheView() {
        show("com.example.maps");
        dart.call("killApp", args("packageName", "com.example.maps"));
        // After the launch event at index 0, killing the app reports view 3 empty, neither started
        // nor crashed.
        assertEquals(status("", false, false), status.get(1));
        assertEquals(0, ActivityTasks.get().tasks.size());
    }

    @Test
    public void aCrashedPackageIsStartedOnItsViewAgain() throws Exception {
        int displayId = show("com.example.maps");
        int crashedTask = ActivityTasks.get().tasks.get(0).id;
        ActivityTasks.get().crash("com.example.maps");
        // Idling runs the work queued by the crash report, including the restart.
        DartSide.idle();
        // The last event marks the package crashed and not started.
        assertEquals(status("com.example.maps", false, true), status.get(status.size() - 1));
        ActivityTasks.Task task = ActivityTasks.get().tasks.get(0);
        assertEquals(List.of("com.example.maps", displayId), List.of(task.activity.getPackageName(), task.displayId));
        // The package is back on the same display in a task with a new id, so it was started again
        // rather than kept.
        assertNotEquals(crashedTask, task.id);
    }

    @Test
    public void disposeReleasesTheViewsDisplay() {
        int displayId = show("com.example.maps");
        dart.call(VD, "dispose", args("id", 3));
        // After dispose, DisplayManager no longer knows the view's display and returns null.
        assertNull(app.getSystemService(DisplayManager.class).getDisplay(displayId));
    }
}
