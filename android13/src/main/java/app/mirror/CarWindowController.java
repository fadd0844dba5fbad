package app.mirror;

import android.content.Context;
import android.view.Window;

import core.WindowStateListener;

import k0.f0_2;
import k0.h0_2;
import k0.k0_2;

import m7.g_2;
import m7.k_2;

/**
 * Sets window flags on the mirror window when it is created. Runs the crash watcher only while the
 * window is attached.
 */
public final class CarWindowController implements WindowStateListener {
    public static final Companion companion = new Companion(null);
    public final Context context;
    public final CrashWatcher controller;

    public CarWindowController(Context context, l7.p_2<? super String, ? super Integer, a7.o_2> crashCallback) {
        k_2.e(context, "context");
        k_2.e(crashCallback, "crashCallback");
        this.context = context;
        this.controller = new CrashWatcher(context, crashCallback);
    }

    @Override
    public void onWindowShown(Window window) {
        k_2.e(window, "window");
    }

    @Override
    public void onWindowHidden(Window window) {
        k_2.e(window, "window");
        // Nothing needed
    }

    @Override
    public void onWindowUpdated(Window window) {
        k_2.e(window, "window");
        // Nothing needed
    }

    /**
     * The insets controller is bound to the view found by OverlayViewIds.overlayViewId in the
     * decor view.
     */
    @Override
    public void onWindowCreated(Window window) {
        k_2.e(window, "window");
        window.addPrivateFlags(0x20000000);
        window.addFlags(32);
        window.addFlags(0x1000000);
        window.addFlags(0x800000);
        f0_2.a(window, false);
        k0_2 windowInsetsController = new k0_2(window, window.getDecorView().findViewById(OverlayViewIds.overlayViewId));
        windowInsetsController.a(h0_2.l_2.c());
        windowInsetsController.d(2);
    }

    /**
     * Registration follows the window: watching starts when it is added and stops when it is
     * removed.
     */
    @Override
    public void onWindowRemoved(Window window) {
        k_2.e(window, "window");
        this.controller.unregisterListeners();
    }

    @Override
    public void onWindowAdded(Window window) {
        k_2.e(window, "window");
        this.controller.registerListeners();
    }

    @Override
    public void onWindowFocusChanged(Window window, boolean z) {
        k_2.e(window, "window");
        // Nothing needed
    }

    public static final class Companion {
        public Companion() {
        }

        public Companion(g_2 marker) {
            this();
        }
    }
}
