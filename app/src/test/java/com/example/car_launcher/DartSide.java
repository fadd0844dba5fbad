/*
 * Test harness that seeds the device's hotspot settings and then builds MainActivity under
 * Robolectric. It then plays the Dart side: it invokes methods and listens on channels through the
 * engine's DartExecutor, and idles the main looper after each step so that replies and events due
 * by then are recorded when a call returns. The WindowSystem listener on the content view gives
 * each SurfaceView added there a Surface and runs its SurfaceHolder callbacks. Static helpers
 * install launchable packages and send broadcasts. Instance helpers play the home button, leaving
 * and returning to the screen, outside touches and a pick in the share chooser, while Reply and
 * Events record what the activity sends back.
 */
package com.example.car_launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.media.ImageReader;
import android.net.Uri;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.os.UserHandle;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Builds MainActivity under Robolectric as the system starts it and plays the Dart side of its
 * channels; also does the host's part, installing launchable packages in the emulated device.
 */
public final class DartSide {
    /**
     * Default channel for call(method, arguments).
     */
    public static final String METHODS = "com.example.car_launcher/MethodChannel";

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final DartExecutor dart;

    public DartSide() {
        // The device's hotspot settings as a head unit ships them.
        WifiManager wifiManager = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
        // The settings are written before the activity is built, so they are already in place at
        // its first start. From R on the SoftApConfiguration API is used; below R,
        // WifiConfiguration is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            wifiManager.setSoftApConfiguration(new SoftApConfiguration.Builder().setSsid("HeadUnit")
                    .setPassphrase("password1", SoftApConfiguration.SECURITY_TYPE_WPA2_PSK).build());
        } else {
            WifiConfiguration configuration = new WifiConfiguration();
            configuration.SSID = "HeadUnit";
            configuration.preSharedKey = "password1";
            wifiManager.setWifiApConfiguration(configuration);
        }
        // setup() runs create, start, postCreate, resume and visible, so the engine exists by the
        // next line.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        dart = activity.getFlutterEngine().getDartExecutor();
        ((ViewGroup) activity.findViewById(android.R.id.content)).setOnHierarchyChangeListener(new WindowSystem());
    }

    /**
     * The window system's part for the display views added beside the Flutter view: each gets a
     * Surface of its laid-out size (surfaceCreated, then surfaceChanged on every new size), and
     * surfaceDestroyed when it is removed.
     */
    private static final class WindowSystem implements ViewGroup.OnHierarchyChangeListener {
        @Override
        public void onChildViewAdded(View parent, View child) {
            if (!(child instanceof SurfaceView)) return;
            // Surface events follow layout, because only then is the view's size known.
            child.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                int width = right - left, height = bottom - top;
                // A layout with zero size gets no surface, and a repeat of the current size after
                // the first surface adds no callbacks. The tag shows whether surfaceCreated has
                // run. For example, 800x480 twice gives one surfaceCreated and one surfaceChanged;
                // a later 400x240 gives only a second surfaceChanged.
                if (width <= 0 || height <= 0 || (width == oldRight - oldLeft && height == oldBottom - oldTop && view.getTag() != null)) return;
                SurfaceHolder holder = holder((SurfaceView) view, width, height);
                // callbacks() returns a copy, so a callback that adds or removes callbacks does
                // not disturb this loop.
                for (SurfaceHolder.Callback callback : callbacks(view)) {
                    if (view.getTag() == null) callback.surfaceCreated(holder);
                    callback.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
                }
                // The tag is set only after the loop, so every callback of the first layout sees a
                // null tag and gets surfaceCreated.
                view.setTag(holder);
            });
        }

        @Override
        public void onChildViewRemoved(View parent, View child) {
            // A view that never had a positive-size layout has no surface and gets no
            // surfaceDestroyed.
            if (!(child instanceof SurfaceView) || child.getTag() == null) return;
            SurfaceHolder holder = (SurfaceHolder) child.getTag();
            for (SurfaceHolder.Callback callback : callbacks(child)) callback.surfaceDestroyed(holder);
            // The surface is released only after every surfaceDestroyed has run; clearing the tag
            // lets a view that is added again start over with surfaceCreated.
            holder.getSurface().release();
            child.setTag(null);
        }

        private static List<SurfaceHolder.Callback> callbacks(View view) {
            return new ArrayList<>(shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks());
        }

        private static SurfaceHolder holder(SurfaceView view, int width, int height) {
            // One holder and Surface per view are reused across size changes; only the first
            // layout creates them, at that layout's size.
            if (view.getTag() != null) return (SurfaceHolder) view.getTag();
            // An ImageReader of two RGBA_8888 images provides a Surface of the laid-out size.
            Surface surface = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2).getSurface();
            return new ShadowSurfaceView.FakeSurfaceHolder() {
                @Override
                public Surface getSurface() {
                    return surface;
                }
            };
        }
    }

    public Reply call(String method, Object arguments) {
        return call(METHODS, method, arguments);
    }

    public Reply call(String channel, String method, Object arguments) {
        // The reply is filled in on return only if the handler answered during the idle; an answer
        // that waits for a later event leaves it unanswered for now.
        Reply reply = new Reply();
        dart.invokeMethod(channel, method, arguments, reply);
        idle();
        return reply;
    }

    /** Listens on an event channel; the returned list fills with its events. */
    public List<Object> listen(String channel) {
        Events events = new Events();
        // Listens with null arguments; events sent during the idle, such as a first value on
        // listen, are already in the list on return.
        dart.listen(channel, null, events);
        idle();
        return events;
    }

    public static void idle() {
        // Runs the tasks that are due on the main looper, so that work posted by a call or
        // broadcast has finished before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Installs a package with one launcher activity, as the device's package manager would. */
    public static void install(Context context, String packageName, String label) {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = new ApplicationInfo();
        applicationInfo.packageName = packageName;
        // The label and lastUpdateTime of 1000 are what the app info queries read back.
        applicationInfo.nonLocalizedLabel = label;
        applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        packageInfo.applicationInfo = applicationInfo;
        packageInfo.lastUpdateTime = 1000L;
        shadowOf(packageManager).installPackage(packageInfo);

        // The launcher activity is named after the package, e.g. com.example.maps.MainActivity.
        ComponentName main = new ComponentName(packageName, packageName + ".MainActivity");
        ActivityInfo activityInfo = shadowOf(packageManager).addActivityIfNotPresent(main);
        activityInfo.applicationInfo = applicationInfo;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // The MAIN plus LAUNCHER filter makes the activity match launcher queries through the
        // package manager.
        shadowOf(packageManager).addIntentFilterForActivity(main, filter);

        UserHandle user = Process.myUserHandle();
        LauncherActivityInfo launcherInfo;
        // The LauncherActivityInfo is built by reflection. Below S it takes the context, activity
        // info and user. From S on it wraps a LauncherActivityInfoInternal, built from the
        // activity info and an IncrementalStatesInfo constructed with false and 1f.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            launcherInfo = ReflectionHelpers.callConstructor(LauncherActivityInfo.class,
                    ClassParameter.from(Context.class, context),
                    ClassParameter.from(ActivityInfo.class, activityInfo),
                    ClassParameter.from(UserHandle.class, user));
        } else {
            Object internal = ReflectionHelpers.callConstructor(
                    ReflectionHelpers.loadClass(DartSide.class.getClassLoader(), "android.content.pm.LauncherActivityInfoInternal"),
                    ClassParameter.from(ActivityInfo.class, activityInfo),
                    ClassParameter.from(ReflectionHelpers.loadClass(DartSide.class.getClassLoader(), "android.content.pm.IncrementalStatesInfo"),
                            ReflectionHelpers.callConstructor(
                                    ReflectionHelpers.loadClass(DartSide.class.getClassLoader(), "android.content.pm.IncrementalStatesInfo"),
                                    ClassParameter.from(boolean.class, false), ClassParameter.from(float.class, 1f))));
            launcherInfo = ReflectionHelpers.callConstructor(LauncherActivityInfo.class,
                    ClassParameter.from(Context.class, context),
                    ClassParameter.from(UserHandle.class, user),
                    ClassParameter.from(internal.getClass(), internal));
        }
        // LauncherApps gets the activity and the application info as well, so lookups there find
        // the package as the package manager does.
        shadowOf(context.getSystemService(LauncherApps.class)).addActivity(user, launcherInfo);
        shadowOf(context.getSystemService(LauncherApps.class)).addApplicationInfo(user, packageName, applicationInfo);
    }

    /** A system broadcast, as the device sends it: the action, and data such as package:NAME or none. */
    public static void broadcast(String action, String data) {
        // A null data string sends no Uri; otherwise the string is parsed, e.g.
        // package:com.example.maps.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action, data == null ? null : Uri.parse(data)));
        idle();
    }

    /** The home button: the system hands the launcher, already running, a new intent with CATEGORY_HOME. */
    public void home() {
        // newIntent delivers onNewIntent to the running activity instead of starting a second one.
        controller.newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        idle();
    }

    /** The launcher leaves the screen (another app comes to the front): pause, stop. */
    public void background() {
        controller.pause().stop();
        idle();
    }

    /** The launcher comes back: restart (with start), resume. */
    public void foreground() {
        controller.restart().resume();
        idle();
    }

    /** A touch on the screen, which the window system reports to the windows that watch outside touches. */
    public int touch() {
        // Only windows added through the WindowManager whose params set FLAG_WATCH_OUTSIDE_TOUCH
        // count. Each such window gets one ACTION_OUTSIDE event at 0,0, and the number of windows
        // reached is returned.
        int windows = 0;
        ShadowWindowManagerImpl windowManager = Shadow.extract(activity.getSystemService(WindowManager.class));
        for (View view : windowManager.getViews()) {
            if (view.getLayoutParams() instanceof WindowManager.LayoutParams
                    && (((WindowManager.LayoutParams) view.getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH) != 0) {
                long now = SystemClock.uptimeMillis();
                MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_OUTSIDE, 0, 0, 0);
                view.dispatchTouchEvent(event);
                // The event is recycled right after dispatch, so a window must not keep it.
                event.recycle();
                windows++;
            }
        }
        idle();
        return windows;
    }

    /**
     * A target is picked in the share chooser: the chooser reports it through its IntentSender, then
     * returns to MainActivity with the request code it was started with; false if none is open.
     */
    public boolean chosen() {
        // Takes the next started-for-result activity off the queue, so a second chosen() after a
        // single chooser returns false.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        if (chooser == null) return false;
        IntentSender sender = chooser.intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT_INTENT_SENDER);
        // If the chooser carries an IntentSender, a fixed component is reported as picked before
        // the result arrives; otherwise only the result is delivered.
        if (sender != null) {
            Intent picked = new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, new ComponentName("com.example.mail", "com.example.mail.Compose"));
            try {
                sender.sendIntent(activity, 0, picked, null, null);
            } catch (IntentSender.SendIntentException e) {
                throw new IllegalStateException(e);
            }
            idle();
        }
        // receiveResult matches the chooser intent to the request code it was started with and
        // delivers RESULT_OK with no data.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        idle();
        return true;
    }

    /** A method call's reply, as Dart's invokeMethod sees it; a second reply throws, as on the engine. */
    public static final class Reply implements MethodChannel.Result {
        /**
         * answered records that one of the three Result methods ran; value, the error fields and
         * notImplemented record which one and what it carried.
         */
        public boolean answered;
        public Object value;
        public String errorCode;
        public String errorMessage;
        public boolean notImplemented;

        private void answer() {
            // A second answer of any kind throws, so a handler that replies twice fails the test
            // at that point.
            if (answered) throw new IllegalStateException("Reply already submitted");
            answered = true;
        }

        @Override
        public void success(Object result) {
            answer();
            value = result;
        }

        @Override
        public void error(String code, String message, Object details) {
            answer();
            errorCode = code;
            errorMessage = message;
        }

        @Override
        public void notImplemented() {
            answer();
            notImplemented = true;
        }

        @Override
        public String toString() {
            // Checked in this order: no reply, not implemented, error, success; tests compare
            // against strings such as "success null".
            if (!answered) return "no reply";
            if (notImplemented) return "not implemented";
            if (errorCode != null) return "error " + errorCode + ": " + errorMessage;
            return "success " + value;
        }
    }

    /** The events of one event channel, in order. */
    public static class Events extends ArrayList<Object> implements EventChannel.EventSink {
        @Override
        public void success(Object event) {
            // Events are kept in arrival order. Errors and end of stream are stored as strings in
            // the same list, so one list holds the whole stream.
            add(event);
        }

        @Override
        public void error(String code, String message, Object details) {
            // For example, code 3 with message "gone" is stored as "error 3: gone".
            add("error " + code + ": " + message);
        }

        @Override
        public void endOfStream() {
            add("end of stream");
        }
    }
}
