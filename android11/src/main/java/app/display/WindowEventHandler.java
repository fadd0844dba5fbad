package app.display;

import android.content.Context;
import android.os.RemoteException;
import android.view.IDisplayWindowRotationCallback;
import android.view.IDisplayWindowRotationController;
import android.view.IWindowManager;
import android.view.Window;
import android.view.WindowManagerGlobal;
import android.window.WindowContainerTransaction;

import k0.f0_2;
import k0.h0_2;
import k0.k0_2;

import m7.k_2;

import a7.o_2;
import appview.WindowStateListener;
import l7.p_2;

/**
 * Ties the activity monitor to the window's life: monitoring starts when the window is created and
 * stops when it is destroyed. Crash reports go to crashCallback.
 */
public final class WindowEventHandler implements WindowStateListener {
    public final p_2<String, Integer, o_2> crashCallback;
    public final Context context;
    public final ActivityMonitor monitor;

    public WindowEventHandler(Context context, p_2<? super String, ? super Integer, o_2> crashCallback) {
        k_2.e(context, "context");
        k_2.e(crashCallback, "crashCallback");
        this.context = context;
        this.crashCallback = (p_2<String, Integer, o_2>) crashCallback;
        this.monitor = new ActivityMonitor(context, crashCallback);
        IWindowManager windowService = WindowManagerGlobal.getWindowManagerService();
        try {
            // Registered once, here in the constructor. A RemoteException escapes unchecked, so
            // construction fails rather than going on without a rotation controller.
            windowService.setDisplayWindowRotationController(new RotationController());
        } catch (RemoteException e) {
            throw rethrowUnchecked(e);
        }
    }

    @Override
    public void onWindowDestroyed(Window window) {
        k_2.e(window, "window");
        // Pairs with startMonitoring in onWindowCreated. A second destroy without a create still
        // makes both unregister calls.
        this.monitor.stopMonitoring();
    }

    @Override
    public void onWindowResumed(Window window) {
        k_2.e(window, "window");
    }

    @Override
    public void onWindowPaused(Window window) {
        k_2.e(window, "window");
    }

    @Override
    public void onWindowStopped(Window window) {
        k_2.e(window, "window");
    }

    @Override
    public void configureWindow(Window window) {
        k_2.e(window, "window");
        // Flags are combined with OR, so the order of these three calls does not matter.
        window.addFlags(32);
        window.addFlags(16777216);
        window.addFlags(8388608);
        f0_2.a(window, false);
        k0_2 controller = new k0_2(window, window.getDecorView().findViewById(ResourceIds.resourceId));
        controller.a(h0_2.l_2.c());
        controller.d(2);
    }

    @Override
    public void onWindowFocusChanged(Window window, boolean z) {
        k_2.e(window, "window");
    }

    @Override
    public void onWindowCreated(Window window) {
        k_2.e(window, "window");
        this.monitor.startMonitoring();
    }

    // Lets a checked exception propagate without being declared.
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public final class RotationController extends IDisplayWindowRotationController.Stub {
        /**
         * Every rotation request is answered at once with an empty transaction, and the third
         * argument is passed back unchanged. With a null callback the request is dropped.
         */
        public void onRotateDisplay(int i, int i2, int i3, IDisplayWindowRotationCallback iDisplayWindowRotationCallback) throws RemoteException {
            WindowContainerTransaction transaction = new WindowContainerTransaction();
            if (iDisplayWindowRotationCallback != null) {
                iDisplayWindowRotationCallback.continueRotateDisplay(i3, transaction);
            }
        }
    }
}
