/*
 * Sets up a window as its lifecycle callbacks arrive. onCreate sets the window flags and hides the
 * system bars. The crash watcher's listeners are registered in onStart and unregistered in onStop,
 * so crashes are reported only between those two calls. The other callbacks only check that the
 * window is not null.
 */
package api31;

import android.content.Context;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import app.hotspot.ResourceIds;
import app.mirror.CrashWatcher;

import compat.WindowStateListener;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

/**
 * Sets the window flags and hides the system bars when the window is created. Crashes of apps in
 * visible tasks go to crashCallback with the package name and display id while the activity is
 * started.
 */
public final class WindowStateMonitor implements WindowStateListener {
    /**
     * Created once in the constructor and reused for every start and stop cycle.
     */
    public final CrashWatcher crashWatcher;

    /**
     * Built before the activity is attached: the watcher takes the activity manager service
     * directly, not through the context.
     */
    public WindowStateMonitor(Context context, Function2<? super String, ? super Integer, Unit> crashCallback) {
        // Throws at once on a null argument, before the watcher is built.
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(crashCallback, "crashCallback");
        this.crashWatcher = new CrashWatcher(context, crashCallback);
    }

    @Override
    public void onCreate(Window window) {
        Intrinsics.checkNotNullParameter(window, "window");
        window.addPrivateFlags(WindowManager.LayoutParams.PRIVATE_FLAG_TRUSTED_OVERLAY);
        // Touches outside the window go to the windows behind it.
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        window.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        // Lets a multi-touch gesture send separate pointers to different windows.
        window.addFlags(WindowManager.LayoutParams.FLAG_SPLIT_TOUCH);
        // Content draws behind the system bars, so hiding the bars leaves no empty inset space.
        WindowCompat.setDecorFitsSystemWindows(window, false);
        WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(window, window.getDecorView().findViewById(ResourceIds.overlayLayoutId));
        controller.hide(WindowInsetsCompat.Type.systemBars());
        // A swipe shows the bars for a moment, and then they hide again by themselves.
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    @Override
    public void onStart(Window window) {
        Intrinsics.checkNotNullParameter(window, "window");
        this.crashWatcher.registerListeners();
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
        // Undoes the registration made in onStart.
        this.crashWatcher.unregisterListeners();
    }

    @Override
    public void onDestroy(Window window) {
        Intrinsics.checkNotNullParameter(window, "window");
    }

    @Override
    public void onFocusChanged(Window window, boolean hasFocus) {
        Intrinsics.checkNotNullParameter(window, "window");
    }
}
