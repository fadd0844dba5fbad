/*
 * Embeds a virtual display in a SurfaceView. When the view's surface first appears, the virtual
 * display is created at the view's pixel size and a density scaled from the context's density, and
 * any pending attach and package callbacks fire. attachTask mirrors that display into a
 * SurfaceControl placed under this view's surface, with an input window that routes touches to the
 * virtual display. Position, size and scale setters store the new values, then rebuild FrameLayout
 * params, and position changes also report the content location to the window session. teardown,
 * reached from release or finalize, frees the mirror and display and drops the callbacks.
 */
package app.hotspot;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.UserInfo;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.hardware.input.InputManager;
import android.os.Binder;
import android.os.InputConstants;
import android.os.Process;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.IWindowManager;
import android.view.InputApplicationHandle;
import android.view.InputDevice;
import android.view.InputWindowHandle;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceControl;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.FrameLayout;

import appmanager.AbstractAppManager;
import appview.DisplayView;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.math.MathKt;

public final class AppView extends SurfaceView implements AbstractAppManager.LayoutListener, DisplayView {

    public static final Companion companion = new Companion();
    /**
     * System window manager service, used for mirroring, input injection, forced density and
     * display info.
     */
    public final IWindowManager windowManager;
    public int viewId;
    /**
     * Size and offset are kept as doubles. Setters compare them exactly, getPhysicalRect rounds
     * them, and updateLayout rounds size up and offsets down.
     */
    public double width;
    public double height;
    public double left;
    public double top;
    public String packageName;
    /**
     * Null until the first surfaceCreated builds it, and null again after teardown. Most methods
     * check it and do nothing, or return -1, while it is null.
     */
    public VirtualDisplay display;
    public InputWindowHandle portalHandle;
    /**
     * Multiplier on the context's density. It starts at 1.0, so the first display uses the context
     * density unchanged.
     */
    public double scalingFactor;
    public boolean densityFlipped;
    /**
     * Invoked on the main thread with (viewId, displayId) by postReadyNotification.
     */
    public Function2<? super Integer, ? super Integer, Unit> readyCallback;
    /**
     * Invoked with (viewId, displayId, packageName), either at once by requestStart or after the
     * display is created. Unlike attachCallback, it is not cleared after firing, only by teardown.
     */
    public Function3<? super Integer, ? super Integer, ? super String, Unit> packageCallback;
    /**
     * Held only while the display does not yet exist, and cleared after it fires once in
     * surfaceCreated.
     */
    public Function2<? super Integer, ? super DisplayView, Unit> attachCallback;
    public final SurfaceCallback surfaceCallback;
    /**
     * Non-null from a successful attachTask until teardown.
     */
    public SurfaceControl portalSurface;
    /**
     * One transaction object, reused for every surface change this view makes.
     */
    public final SurfaceControl.Transaction transaction;
    /**
     * location and position are reused buffers, so getPositionInWindow returns the same Point on
     * every call and its values change on the next call.
     */
    public final int[] location;
    public final Point position;

    public AppView(Context context, int viewId) {
        super(context, null);

        this.viewId = viewId;
        surfaceCallback = new SurfaceCallback();
        scalingFactor = 1.0;
        packageName = "";
        transaction = new SurfaceControl.Transaction();
        position = new Point();
        location = new int[2];
        windowManager = WindowManagerGlobal.getWindowManagerService();
        getHolder().addCallback(surfaceCallback);
    }

    /**
     * Reports where the content sits within the window, but only when a display exists and the
     * view is attached. The ready notification is posted either way.
     */
    public final void updateLocation() {
        if (getReady()) {
            try {
                Point positionInWindow = getPositionInWindow();
                int displayId = display.getDisplay().getDisplayId();
                WindowManagerGlobal.getWindowSession().updateDisplayContentLocation(getWindow(), positionInWindow.x, positionInWindow.y, displayId);
            } catch (RemoteException exception) {
                // Remote failures surface as unchecked exceptions to the caller.
                exception.rethrowAsRuntimeException();
            }
        }

        postReadyNotification();
    }

    /**
     * Only logs. For example, a 1100x2000 layout on a 1080x2400 screen warns because the width
     * exceeds the screen, even though the height fits.
     */
    public final void warnIfOversized(int width, int height) {
        WindowManager windowManager = getContext().getSystemService(WindowManager.class);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
        if (height > displayMetrics.heightPixels || width > displayMetrics.widthPixels) {
            Log.w("AppView", "Creating a virtual display of size: [" + width + ", " + height + "] may result in problems(https://github.com/flutter/flutter/issues/2897).It is larger than the device screen size: [" + displayMetrics.widthPixels + ", " + displayMetrics.heightPixels + "].");
        }
    }

    @Override
    public void setPosition(double left, double top) {
        // A repeated identical position does nothing, and no ready notification is posted.
        if (this.left == left && this.top == top) {
            return;
        }
        this.left = left;
        this.top = top;
        updateLocation();
        updateLayout();
    }

    @Override
    public void injectMotionEvent(MotionEvent event) {
        // Events that arrive before the display exists are dropped.
        if (this.display == null) {
            return;
        }
        // The caller's event object is retargeted to the virtual display, not copied.
        event.setDisplayId(display.getDisplay().getDisplayId());
        try {
            // Asynchronous mode, so this returns without waiting for the event to be handled.
            windowManager.injectInputAfterTransactionsApplied(event, InputManager.INJECT_INPUT_EVENT_MODE_ASYNC, true);
        } catch (RemoteException exception) {
            exception.rethrowAsRuntimeException();
        }
    }

    @Override
    public void attachTask(int taskId) {
        try {
            // Only one mirror per view, so repeat calls do nothing. The field is set once the
            // mirror exists, before the handle is built, because createPortalHandle throws while
            // it is null.
            if (this.portalSurface != null) {
                return;
            }
            SurfaceControl surfaceControl = new SurfaceControl();
            // Before the display exists, getDisplayId returns -1 and that id is passed here.
            if (!this.windowManager.mirrorDisplay(getDisplayId(), surfaceControl)) {
                throw new IllegalStateException("Failed to mirror virtual display".toString());
            }
            this.portalSurface = surfaceControl;
            InputWindowHandle portalHandle = createPortalHandle("AppPortal");
            // A single transaction gives the mirror its input window, parents it under this view's
            // surface so it is drawn with the view, shows it and applies.
            this.transaction.setInputWindowInfo(portalSurface, portalHandle).reparent(portalSurface, getSurfaceControl()).show(portalSurface).apply();
            // The handle is stored only after the transaction has been applied.
            this.portalHandle = portalHandle;
        } catch (Throwable throwable) {
            // Rethrows the original throwable unwrapped; sneakyThrow never returns normally.
            throw sneakyThrow(throwable);
        }
    }

    @Override
    public void setSize(double width, double height) {
        if (this.width == width && this.height == height) {
            return;
        }
        this.width = width;
        this.height = height;
        // The virtual display is not resized here. That happens in surfaceChanged once the new
        // layout produces a surface of the new size.
        postReadyNotification();
        updateLayout();
    }

    @Override
    public void requestStart(String packageName, Function3<? super Integer, ? super Integer, ? super String, Unit> callback) {
        // Both are stored even when the display already exists, so they survive until teardown.
        this.packageCallback = callback;
        this.packageName = packageName;
        if (this.display != null) {
            callback.invoke(getViewId(), getDisplayId(), packageName);
        }
    }

    @Override
    public void setFrameCallback(Function2<? super Integer, ? super Integer, Unit> readyCallback) {
        this.readyCallback = readyCallback;
    }

    @Override
    public final void finalize() {
        // teardown can run twice, after release and again here, because a second call finds its
        // fields already cleared.
        teardown();
    }

    @Override
    public void hide() {
        if (this.display != null) {
            display.setDisplayState(false);
        }
    }

    @Override
    public int getDisplayId() {
        // -1 means no display yet, or teardown has already run.
        if (display == null || display.getDisplay() == null) {
            return -1;
        }
        return display.getDisplay().getDisplayId();
    }

    @Override
    public Rect getPhysicalRect() {
        // Each value is rounded on its own, so left 10.4 with width 100.6 gives Rect(10, top, 111,
        // ...), not the 111.0 edge rounded from the exact sum.
        int left = MathKt.roundToInt(this.left);
        int top = MathKt.roundToInt(this.top);
        int width = MathKt.roundToInt(this.width);
        int height = MathKt.roundToInt(this.height);
        return new Rect(left, top, left + width, height + top);
    }

    @Override
    public double getScalingFactor() {
        return scalingFactor;
    }

    @Override
    public int getViewId() {
        return viewId;
    }

    @Override
    public void show() {
        if (display != null) {
            display.setDisplayState(true);
        }
    }

    @Override
    public void sendBackKey() {
        if (display == null) {
            return;
        }
        int displayId = display.getDisplay().getDisplayId();
        InputManager inputManager = InputManager.getInstance();
        // A BACK down/up pair is sent to the virtual display.
        inputManager.injectInputEvent(companion.buildKeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, displayId), InputManager.INJECT_INPUT_EVENT_MODE_ASYNC);
        inputManager.injectInputEvent(companion.buildKeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, displayId), InputManager.INJECT_INPUT_EVENT_MODE_ASYNC);
    }

    @Override
    public void whenReady(Function2<? super Integer, ? super DisplayView, Unit> callback) {
        // While the display is missing, only the most recent callback is kept, because each call
        // overwrites it.
        if (this.display != null) {
            callback.invoke(getViewId(), this);
        } else {
            this.attachCallback = callback;
        }
    }

    @Override
    public void release() {
        teardown();
    }

    @Override
    public void setScalingFactor(double factor) {
        try {
            if (this.scalingFactor == factor) {
                return;
            }
            // Flipping on every real change makes updateLayout differ by one pixel from the
            // previous layout.
            this.densityFlipped = !this.densityFlipped;
            this.scalingFactor = factor;
            UserInfo currentUser = ActivityManager.getService().getCurrentUser();
            // Forces the scaled density on the virtual display for the current user. For example,
            // base 440 dpi at factor 1.5 gives 660. With no display, the id passed is -1.
            this.windowManager.setForcedDisplayDensityForUser(getDisplayId(), getScaledDisplayDensity(), currentUser.id);
            updateLayout();
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    public void setViewId(int viewId) {
        this.viewId = viewId;
    }

    private final int getScaledDisplayDensity() {
        // For example, 420 dpi at scale 1.25 gives roundToInt(525.0), which is 525.
        return MathKt.roundToInt(getBaseDisplayDensity() * getScalingFactor());
    }

    private final int getBaseDisplayDensity() {
        // The base is the host context's density, not the virtual display's current density.
        return getContext().getResources().getDisplayMetrics().densityDpi;
    }

    public final InputWindowHandle createPortalHandle(String name) {
        // Requires the mirror surface from attachTask. Touches are limited to its crop, and
        // portalToDisplayId routes them to the virtual display.
        if (portalSurface == null) {
            throw new IllegalStateException("Failed to create portal window handle".toString());
        }
        InputApplicationHandle inputApplicationHandle = new InputApplicationHandle(null, name, InputConstants.DEFAULT_DISPATCHING_TIMEOUT_MILLIS);
        // The handle belongs to the host context's display, and portalToDisplayId sends its input
        // on to the virtual display.
        InputWindowHandle inputWindowHandle = new InputWindowHandle(inputApplicationHandle, getContext().getDisplayId());
        inputWindowHandle.name = name;
        // A fresh Binder token is made on each call, so every handle is a separate input window.
        inputWindowHandle.token = new Binder();
        inputWindowHandle.layoutParamsFlags = WindowManager.LayoutParams.FLAG_DIM_BEHIND | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_SPLIT_TOUCH
                | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        inputWindowHandle.replaceTouchableRegionWithCrop(portalSurface);
        inputWindowHandle.scaleFactor = 1.0f;
        inputWindowHandle.ownerPid = Process.myPid();
        inputWindowHandle.ownerUid = Process.myUid();
        inputWindowHandle.dispatchingTimeoutMillis = InputConstants.DEFAULT_DISPATCHING_TIMEOUT_MILLIS;
        inputWindowHandle.portalToDisplayId = getDisplayId();
        inputWindowHandle.trustedOverlay = true;
        return inputWindowHandle;
    }

    public final void initDisplay() {
        if (this.display != null) {
            // surfaceCreated only calls this while the display is null, so this guard is hit only
            // by direct callers.
            throw new IllegalStateException("Trying to initialize for the second time.");
        }

        // The size comes from the view's current laid-out pixel size, not from the width and
        // height fields.
        int width = getWidth();
        int height = getHeight();
        DisplayManager displayManager = getContext().getSystemService(DisplayManager.class);

        // The identity hash keeps display names distinct between AppView instances.
        String name = "AppViewVirtualDisplay@" + System.identityHashCode(this);
        int scaledDisplayDensity = getScaledDisplayDensity();
        int flags = DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC | DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY
                | DisplayManager.VIRTUAL_DISPLAY_FLAG_DESTROY_CONTENT_ON_REMOVAL | DisplayManager.VIRTUAL_DISPLAY_FLAG_TRUSTED;

        // When this returns null, surfaceCreated skips the attach and package callbacks.
        display = displayManager.createVirtualDisplay(name, width, height, scaledDisplayDensity, null, flags);
        if (this.display == null) {
            Log.e("AppView", "Failed to initialize AppView");
            return;
        }

        try {
            // Remote failures are rethrown unchecked, after the display has already been assigned.
            this.windowManager.dontOverrideDisplayInfo(display.getDisplay().getDisplayId());
        } catch (RemoteException exception) {
            exception.rethrowAsRuntimeException();
        }
    }

    public final void updateLayout() {
        // Toggled on every scaling change so the size differs by a pixel and a new layout is forced.
        int extraPixel = densityFlipped ? 1 : 0;
        // Size rounds up and margins round down, so the layout covers every fractional pixel. For
        // example, left 10.7 with width 99.2 gives margin 10 and width 100, spanning 10 to 110,
        // which covers 10.7 to 109.9.
        int layoutWidth = (int) Math.ceil(width) + extraPixel;
        int layoutHeight = (int) Math.ceil(height) + extraPixel;
        int leftMargin = (int) Math.floor(left);
        int topMargin = (int) Math.floor(top);
        warnIfOversized(layoutWidth, layoutHeight);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(layoutWidth, layoutHeight);
        layoutParams.width = layoutWidth;
        layoutParams.height = layoutHeight;
        layoutParams.leftMargin = leftMargin;
        layoutParams.topMargin = topMargin;
        setLayoutParams(layoutParams);
    }

    public final void teardown() {
        // The callback is removed first, so a later surfaceCreated cannot rebuild a display after
        // teardown.
        getHolder().removeCallback(surfaceCallback);
        SurfaceControl surfaceControl = this.portalSurface;
        if (surfaceControl != null) {
            // Reparenting to null detaches the mirror from this view's surface; release frees it.
            this.transaction.reparent(surfaceControl, null).apply();
            surfaceControl.release();
            this.portalSurface = null;
        }

        if (this.display != null) {
            display.release();
        }

        // The display and callbacks are cleared even when nothing was created, which leaves the
        // view in its initial state, except that attachCallback, scale and geometry are kept.
        display = null;
        portalHandle = null;
        readyCallback = null;
        packageCallback = null;
        packageName = "";
    }

    private final boolean getReady() {
        return this.display != null && isAttachedToWindow();
    }

    public final void postReadyNotification() {
        // The callback and display id are read when the posted task runs, so a teardown in between
        // suppresses the call, since readyCallback is then null.
        getContext().getMainThreadHandler().post(() -> {
            Function2<? super Integer, ? super Integer, Unit> callback = readyCallback;
            if (callback != null) {
                callback.invoke(getViewId(), getDisplayId());
            }
        });
    }

    private final Point getPositionInWindow() {
        // Coordinates are relative to the window, not to the screen.
        getLocationInWindow(location);
        position.set(location[0], location[1]);
        return position;
    }

    // Lets checked exceptions from the system services pass through unchanged.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static final class Companion {
        public Companion() {
        }

        /**
         * Down time and event time are both the current uptime, with repeat count 0, no meta state
         * and scancode 0, coming from the virtual keyboard device.
         */
        public final KeyEvent buildKeyEvent(int action, int keyCode, int displayId) {
            long uptimeMillis = SystemClock.uptimeMillis();
            KeyEvent keyEvent = new KeyEvent(uptimeMillis, uptimeMillis, action, keyCode, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0,
                    KeyEvent.FLAG_FROM_SYSTEM | KeyEvent.FLAG_VIRTUAL_HARD_KEY, InputDevice.SOURCE_KEYBOARD);
            keyEvent.setDisplayId(displayId);
            return keyEvent;
        }
    }

    public final class SurfaceCallback implements SurfaceHolder.Callback {

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int surfaceFrameWidth, int surfaceFrameHeight) {
                VirtualDisplay display = AppView.this.display;
                if (display != null) {
                    display.resize(surfaceFrameWidth, surfaceFrameHeight, getScaledDisplayDensity());
                }
            }
        
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // On the first surface the display is created and any pending attach and package
                // callbacks fire. Later surfaces only re-attach the mirror, if one exists, to the
                // new surface control.
                if (AppView.this.display == null) {
                    initDisplay();
                    if (AppView.this.display != null) {
                        Function2<? super Integer, ? super DisplayView, Unit> callback = attachCallback;
                        if (callback != null) {
                            callback.invoke(getViewId(), AppView.this);
                        }
                        attachCallback = null;
                        Function3<? super Integer, ? super Integer, ? super String, Unit> r = packageCallback;
                        if (r != null) {
                            r.invoke(getViewId(), AppView.this.getDisplayId(), AppView.this.packageName);
                        }
                    }
                } else if (AppView.this.portalSurface != null) {
                    // The mirror is moved under the new surface control, because the previous
                    // surface was destroyed.
                    AppView.this.transaction.reparent(AppView.this.portalSurface, getSurfaceControl()).apply();
                }
        
                VirtualDisplay display = AppView.this.display;
                if (display != null) {
                    // This undoes the display-off step taken in surfaceDestroyed.
                    display.setDisplayState(true);
                }
        
                // Reporting the location also posts the ready notification.
                AppView.this.updateLocation();
            }
        
            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                VirtualDisplay display = AppView.this.display;
                if (display != null) {
                    display.setDisplayState(false);
                }
            }
        }
    
}
