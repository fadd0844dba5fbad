/*
 * Reacts to window lifecycle callbacks: onCreate configures the window and starts an
 * ActivityMonitor built once in the constructor from the same context and callback, and onDestroy
 * stops that same monitor. The start, resume, pause, stop and focus callbacks only check that the
 * window is non-null and do nothing else.
 */
package app.activity.support;

import android.content.Context;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import app.display.ActivityMonitor;

import compat.WindowStateListener;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

/**
 * Sets the window flags and hides the system bars when the window is created. The crash watch runs
 * from window creation to window destruction; crash reports go to crashCallback with the package
 * name and display id.
 */
public final class WindowStateHandler implements WindowStateListener {
    /**
     * Looked up with findViewById on the decor view.
     */
    public static final int overlayViewId = 2131296371;
    public final Context context;
    public final Function2<String, Integer, Unit> crashCallback;
    public final ActivityMonitor monitor;

    public WindowStateHandler(Context context, Function2<? super String, ? super Integer, Unit> crashCallback) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(crashCallback, "crashCallback");
        this.context = context;
        this.crashCallback = (Function2<String, Integer, Unit>) crashCallback;
        // One monitor per handler, shared by onCreate and onDestroy, so a handler's start and stop
        // calls always act on the same instance.
        this.monitor = new ActivityMonitor(context, crashCallback);
    }

    @Override
    public void onCreate(Window window) {
        Intrinsics.checkNotNullParameter(window, "window");
        // Touches outside the window pass to windows behind it instead of being held by this one.
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        window.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        window.addFlags(WindowManager.LayoutParams.FLAG_SPLIT_TOUCH);
        // Content is laid out edge to edge, behind the system bars, rather than inset from them.
        WindowCompat.setDecorFitsSystemWindows(window, false);
        WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(window, window.getDecorView().findViewById(overlayViewId));
        controller.hide(WindowInsetsCompat.Type.systemBars());
        // Hidden bars reappear briefly on a swipe from the screen edge and then hide again.
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        // Monitoring begins only after the window flags and bar state are set.
        this.monitor.startMonitoring();
    }

    @Override
    public void onStart(Window window) {
        Intrinsics.checkNotNullParameter(window, "window");
    }

    @Override
    public void onResume(Window window) {
        Intrinsics.checkNotNullParameter(window, "window");
    }

    @Override
    public void onPause(Window window) {
        Intrinsics.checkNotNullParameter(window, "window");
    }

    @Override
    public void onStop(Window window) {
        Intrinsics.checkNotNullParameter(window, "window");
    }

    @Override
    public void onDestroy(Window window) {
        Intrinsics.checkNotNullParameter(window, "window");
        this.monitor.stopMonitoring();
    }

    @Override
    public void onFocusChanged(Window window, boolean hasFocus) {
        Intrinsics.checkNotNullParameter(window, "window");
    }
}
