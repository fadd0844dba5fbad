/*
 * Configures the window and manages crash watching in response to WindowStateListener lifecycle
 * callbacks. onCreate makes the window draw edge to edge with the system bars hidden. onStart and
 * onStop register and unregister the CrashWatcher's activity-manager listeners. The crash callback
 * passed to the constructor goes to that watcher, which calls it with a package name and display
 * id. onStop undoes what onStart registered, so the two are expected in that order.
 */
package app.mirror;

import android.content.Context;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import compat.WindowStateListener;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Sets window flags on the mirror window when it is created. Runs the crash watcher only while the
 * window is attached.
 */
public final class CarWindowController implements WindowStateListener {
    public static final Companion companion = new Companion(null);
    public final Context context;
    /**
     * Built once per controller, so onStop unregisters the same observer instances that onStart
     * registered.
     */
    public final CrashWatcher crashWatcher;

    public CarWindowController(Context context, Function2<? super String, ? super Integer, Unit> crashCallback) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(crashCallback, "crashCallback");
        this.context = context;
        this.crashWatcher = new CrashWatcher(context, crashCallback);
    }

    @Override
    public void onResume(Window window) {
        // Each lifecycle method first rejects a null window through this check.
        Intrinsics.checkNotNullParameter(window, "window");
    }

    @Override
    public void onPause(Window window) {
        Intrinsics.checkNotNullParameter(window, "window");
        // Nothing needed
    }

    @Override
    public void onDestroy(Window window) {
        Intrinsics.checkNotNullParameter(window, "window");
        // Nothing needed
    }

    /**
     * The insets controller is bound to the view found by OverlayViewIds.overlayViewId in the
     * decor view.
     */
    @Override
    public void onCreate(Window window) {
        Intrinsics.checkNotNullParameter(window, "window");
        window.addPrivateFlags(WindowManager.LayoutParams.PRIVATE_FLAG_TRUSTED_OVERLAY);
        // Touches outside this window's bounds go to the windows behind it instead of being
        // consumed here.
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        window.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        // Lets a multi-touch gesture be split between this window and others.
        window.addFlags(WindowManager.LayoutParams.FLAG_SPLIT_TOUCH);
        // Lets content draw behind the system bars, so hiding them leaves no inset gap.
        WindowCompat.setDecorFitsSystemWindows(window, false);
        WindowInsetsControllerCompat windowInsetsController = new WindowInsetsControllerCompat(window, window.getDecorView().findViewById(OverlayViewIds.overlayViewId));
        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars());
        // While hidden, an edge swipe shows the bars briefly and they hide again on their own.
        windowInsetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    /**
     * Registration follows the window: watching starts in onStart and stops in onStop.
     */
    @Override
    public void onStop(Window window) {
        Intrinsics.checkNotNullParameter(window, "window");
        this.crashWatcher.unregisterListeners();
    }

    @Override
    public void onStart(Window window) {
        Intrinsics.checkNotNullParameter(window, "window");
        // A RemoteException from the activity manager propagates unchecked out of onStart.
        this.crashWatcher.registerListeners();
    }

    @Override
    public void onFocusChanged(Window window, boolean hasFocus) {
        Intrinsics.checkNotNullParameter(window, "window");
        // Nothing needed
    }

    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
