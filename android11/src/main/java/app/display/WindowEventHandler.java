/*
 * Drives an ActivityMonitor from the host window's lifecycle and sets that window up. onCreate
 * starts monitoring, onDestroy stops it, and onStart adjusts window flags and hides the system
 * bars. The constructor also installs a display rotation controller that lets every rotation go
 * ahead with an empty container transaction. Crash reports reach crashCallback through the
 * monitor.
 */
package app.display;

import android.content.Context;
import android.os.RemoteException;
import android.view.IDisplayWindowRotationCallback;
import android.view.IDisplayWindowRotationController;
import android.view.IWindowManager;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.window.WindowContainerTransaction;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import kotlin.jvm.internal.Intrinsics;

import kotlin.Unit;
import compat.WindowStateListener;
import kotlin.jvm.functions.Function2;

public final class WindowEventHandler implements WindowStateListener {
    /**
     * Kept here and also passed to the monitor, which is what calls it.
     */
    public final Function2<String, Integer, Unit> crashCallback;
    public final Context context;
    public final ActivityMonitor monitor;

    public WindowEventHandler(Context context, Function2<? super String, ? super Integer, Unit> crashCallback) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(crashCallback, "crashCallback");
        this.context = context;
        this.crashCallback = (Function2<String, Integer, Unit>) crashCallback;
        // Created here but not started until onCreate.
        this.monitor = new ActivityMonitor(context, crashCallback);
        IWindowManager windowService = WindowManagerGlobal.getWindowManagerService();
        try {
            // A RemoteException here escapes the constructor unchecked.
            windowService.setDisplayWindowRotationController(new RotationController());
        } catch (RemoteException e) {
            throw rethrowUnchecked(e);
        }
    }

    @Override
    public void onDestroy(Window window) {
        Intrinsics.checkNotNullParameter(window, "window");
        // Pairs with startMonitoring in onCreate. A second destroy without a create still
        // makes both unregister calls.
        this.monitor.stopMonitoring();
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
    public void onStart(Window window) {
        Intrinsics.checkNotNullParameter(window, "window");
        // Touches outside the window go to the windows behind it.
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        window.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        // Lets a multi-pointer gesture be split between this window and others.
        window.addFlags(WindowManager.LayoutParams.FLAG_SPLIT_TOUCH);
        // Draws the window under the system bar areas; the insets controller then hides the bars,
        // which a swipe shows briefly.
        WindowCompat.setDecorFitsSystemWindows(window, false);
        // The controller is tied to the view found by ResourceIds.overlayLayoutId in the decor
        // view.
        WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(window, window.getDecorView().findViewById(ResourceIds.overlayLayoutId));
        controller.hide(WindowInsetsCompat.Type.systemBars());
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    @Override
    public void onFocusChanged(Window window, boolean hasFocus) {
        Intrinsics.checkNotNullParameter(window, "window");
    }

    @Override
    public void onCreate(Window window) {
        Intrinsics.checkNotNullParameter(window, "window");
        this.monitor.startMonitoring();
    }

    // Lets a checked exception propagate without being declared.
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public final class RotationController extends IDisplayWindowRotationController.Stub {
        /**
         * Continues to toRotation with an empty transaction, so no container is changed; with a
         * null callback nothing is called.
         */
        public void onRotateDisplay(int displayId, int fromRotation, int toRotation, IDisplayWindowRotationCallback callback) throws RemoteException {
            WindowContainerTransaction transaction = new WindowContainerTransaction();
            if (callback != null) {
                callback.continueRotateDisplay(toRotation, transaction);
            }
        }
    }
}
