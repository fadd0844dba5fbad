/*
 * Hosts a virtual display inside a SurfaceView. When the view's surface is first created, it makes
 * a virtual display sized to the view, with density scaled from the device density. It builds a
 * container layer under the view's surface and has the window session reparent the display's
 * content into it, so the display renders inside the view. Through DisplayView, callers position
 * and size the view, inject touches and back keys aimed at the display, change its density and
 * show or hide it. Callbacks given before the display exists are held and fired from
 * surfaceCreated; after that they fire at once. tearDown undoes it all.
 */
package app.display;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.UserInfo;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.hardware.input.InputManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.InputDevice;
import android.view.IWindowManager;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceControl;
import android.view.SurfaceHolder;
import android.view.SurfaceSession;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlin.Unit;
import appview.DisplayView;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.math.MathKt;

public final class VirtualAppView extends SurfaceView implements DisplayView {
    /**
     * Shared instance used by sendBackKey; the marker argument only selects a constructor.
     */
    public static final KeyEventFactory Companion = new KeyEventFactory(null);
    /**
     * Receives (viewId, displayId); only invokeDisplayCallback calls it, on the main thread via
     * postViewReady, and tearDown clears it.
     */
    public Function2<? super Integer, ? super Integer, Unit> displayCallback;
    public final InputMethodManager inputMethodManager;
    /**
     * Reused by getPositionInWindow so no array is allocated per call.
     */
    public final int[] locationBuffer;
    /**
     * Overwritten on every getScreenToTaskMatrix call, which returns this same instance.
     */
    public final Matrix screenMatrix;
    /**
     * Package handed to packageReadyCallback once the display exists; the empty string marks
     * nothing pending.
     */
    public String launchPackage;
    /**
     * Receives (viewId, displayId, packageName).
     */
    public Function3<? super Integer, ? super Integer, ? super String, Unit> packageReadyCallback;
    public double scalingFactor;
    /**
     * Reused for every reparent and show; each use ends with apply.
     */
    public final SurfaceControl.Transaction transaction;
    public VirtualDisplay virtualDisplay;
    /**
     * Container layer, child of this view's surface, that holds the virtual display's content.
     */
    public SurfaceControl virtualSurfaceControl;
    /**
     * Pending whenReady callback, fired once from surfaceCreated and then cleared.
     */
    public Function2<? super Integer, ? super DisplayView, Unit> viewCreatedCallback;
    public int viewId;
    public final IWindowManager windowService;
    public final Point windowPosition;
    public final SurfaceCallback surfaceCallback;
    // Added to the layout size; flipped whenever the scaling factor changes.
    public boolean sizeAdjust;
    /**
     * Geometry in fractional pixels from setSize and setPosition; updateLayoutParams and
     * getPhysicalRect round it in different ways.
     */
    public double contentWidth;
    public double contentHeight;
    public double offsetX;
    public double offsetY;


    public VirtualAppView(Context context, int viewId) {
        super(context, (AttributeSet) null);
        Intrinsics.checkNotNullParameter(context, "context");
        this.transaction = new SurfaceControl.Transaction();
        this.windowPosition = new Point();
        this.locationBuffer = new int[2];
        this.screenMatrix = new Matrix();
        // The factor multiplies the base density. For example, 440 dpi at 1.5 gives 660 before
        // MathKt.roundToInt is applied.
        this.scalingFactor = 1.0f;
        this.launchPackage = "";
        this.viewId = viewId;
        this.inputMethodManager = context.getSystemService(InputMethodManager.class);
        SurfaceHolder holder = getHolder();
        this.surfaceCallback = new SurfaceCallback();
        // The holder callback drives the display's life: creation, resize and detach all happen
        // from SurfaceCallback.
        holder.addCallback(this.surfaceCallback);
        this.windowService = WindowManagerGlobal.getWindowManagerService();
    }

    /**
     * Static helper for the posted runnable. It reads displayCallback only when the runnable runs,
     * so a callback cleared by tearDown in between is not called. The display id is -1 when no
     * display exists.
     */
    public static final void invokeDisplayCallback(VirtualAppView view) {
        Function2<? super Integer, ? super Integer, Unit> callback = view.displayCallback;
        if (callback != null) {
            callback.invoke(view.getViewId(), view.getDisplayId());
        }
    }

    private final int getBaseDisplayDensity() {
        return getContext().getResources().getDisplayMetrics().densityDpi;
    }

    /**
     * Returns the shared windowPosition point, overwritten on each call.
     */
    private final Point getPositionInWindow() {
        getLocationInWindow(this.locationBuffer);
        Point point = this.windowPosition;
        int[] iArr = this.locationBuffer;
        point.set(iArr[0], iArr[1]);
        return this.windowPosition;
    }

    /**
     * Needs both a display and an attached window, which the window-relative calls in
     * updateDisplayPosition rely on.
     */
    private final boolean getReady() {
        return this.virtualDisplay != null && isAttachedToWindow();
    }

    private final int getScaledDisplayDensity() {
        return MathKt.roundToInt(getBaseDisplayDensity() * getScalingFactor());
    }

    /**
     * Maps view coordinates to screen coordinates: the view's own transform, then a shift by its
     * screen position. With an identity transform and the view at screen (100, 200), the point (0,
     * 0) maps to (100, 200).
     */
    private final Matrix getScreenToTaskMatrix() {
        int[] location = new int[2];
        getLocationOnScreen(location);
        this.screenMatrix.set(getMatrix());
        this.screenMatrix.postTranslate(location[0], location[1]);
        return this.screenMatrix;
    }

    /**
     * Detaches the container layer before the display is released. clearActivityView must run
     * while virtualDisplay is still set, because it returns early on null. A second call finds
     * both fields null and skips both blocks.
     */
    public final void tearDown() {
        getHolder().removeCallback(this.surfaceCallback);
        SurfaceControl surfaceControl = this.virtualSurfaceControl;
        if (surfaceControl != null) {
            this.transaction.reparent(surfaceControl, null).apply();
            this.virtualSurfaceControl = null;
        }
        if (this.virtualDisplay != null) {
            clearActivityView();
            VirtualDisplay virtualDisplay = this.virtualDisplay;
            Intrinsics.checkNotNull(virtualDisplay);
            virtualDisplay.release();
            this.virtualDisplay = null;
        }
        this.displayCallback = null;
        this.packageReadyCallback = null;
        this.launchPackage = "";
    }

    /**
     * Makes the remote updates only when ready, but always posts the display callback.
     */
    public final void updateDisplayPosition() {
        if (getReady()) {
            try {
                VirtualDisplay virtualDisplay = this.virtualDisplay;
                Intrinsics.checkNotNull(virtualDisplay);
                int displayId = virtualDisplay.getDisplay().getDisplayId();
                // Gives the input method the screen matrix for this display, then tells the window
                // session where the display's content sits inside the window.
                this.inputMethodManager.reportActivityView(displayId, getScreenToTaskMatrix());
                Point position = getPositionInWindow();
                WindowManagerGlobal.getWindowSession().updateDisplayContentLocation(getWindow(), position.x, position.y, displayId);
            } catch (RemoteException e) {
                // rethrowAsRuntimeException throws, so nothing after it in the try runs.
                e.rethrowAsRuntimeException();
            }
        }
        postViewReady();
    }

    public final void postViewReady() {
        getContext().getMainThreadHandler().post(new Runnable() {
            @Override
            public final void run() {
                VirtualAppView.invokeDisplayCallback(VirtualAppView.this);
            }
        });
    }

    /**
     * Only logs a warning when either side exceeds the default display's real size; the requested
     * size is never changed.
     */
    public final void checkDisplaySize(int width, int height) {
        Object systemService = getContext().getSystemService(WindowManager.class);
        Intrinsics.checkNotNullExpressionValue(systemService, "context.getSystemService…indowManager::class.java)");
        WindowManager windowManager = (WindowManager) systemService;
        DisplayMetrics outMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getRealMetrics(outMetrics);
        if (height > outMetrics.heightPixels || width > outMetrics.widthPixels) {
            Log.w("AppView",
                    "Creating a virtual display of size: [" + width + ", " + height
                    + "] may result in problems(https://github.com/flutter/flutter/issues/2897).It is larger than the device screen size: ["
                    + outMetrics.widthPixels + ", " + outMetrics.heightPixels + "].");
        }
    }

    /**
     * Must run once, while the view's size is known; a call with a display already present throws.
     * The display is created without a surface of its own, and its content is reparented under a
     * new container layer instead.
     */
    public final void initVirtualDisplay(SurfaceSession surfaceSession) {
        if (this.virtualDisplay != null) {
            throw new IllegalStateException("Trying to initialize for the second time.");
        }
        int width = getWidth();
        int height = getHeight();
        Object systemService = getContext().getSystemService(DisplayManager.class);
        Intrinsics.checkNotNullExpressionValue(systemService, "context.getSystemService…splayManager::class.java)");
        DisplayManager displayManager = (DisplayManager) systemService;
        StringBuilder sb = new StringBuilder();
        sb.append("AppViewVirtualDisplay@");
        sb.append(System.identityHashCode(this));
        // Public, showing only its own content instead of mirroring, and destroying its content
        // when released. The name carries this object's identity hash.
        VirtualDisplay createVirtualDisplay = displayManager.createVirtualDisplay(sb.toString(), width, height, getScaledDisplayDensity(), null,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC | DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY
                        | DisplayManager.VIRTUAL_DISPLAY_FLAG_DESTROY_CONTENT_ON_REMOVAL);
        this.virtualDisplay = createVirtualDisplay;
        // On failure virtualDisplay stays null, so each display-dependent method returns early and
        // the next surfaceCreated tries again.
        if (createVirtualDisplay == null) {
            Log.e("AppView", "Failed to initialize AppView");
            return;
        }
        Intrinsics.checkNotNull(createVirtualDisplay);
        int displayId = createVirtualDisplay.getDisplay().getDisplayId();
        // The container layer is a child of this view's surface, so it is placed with the view's
        // surface.
        SurfaceControl build = new SurfaceControl.Builder(surfaceSession).setContainerLayer().setParent(getSurfaceControl()).setName("AppViewVirtualDisplay").build();
        this.virtualSurfaceControl = build;
        try {
            WindowManagerGlobal.getWindowSession().reparentDisplayContent(getWindow(), build, displayId);
            this.windowService.dontOverrideDisplayInfo(displayId);
        } catch (RemoteException e) {
            e.rethrowAsRuntimeException();
        }
        // The new layer is shown only after the content has been reparented into it.
        this.transaction.show(this.virtualSurfaceControl).apply();
    }

    /**
     * Size rounds up and offset rounds down, with one extra pixel on each side of the size while
     * sizeAdjust is set. For contentWidth 100.2, offsetX 10.7 and sizeAdjust true, the width is
     * 101 + 1 = 102 and the left margin 10.
     */
    public final void updateLayoutParams() {
        boolean adjust = this.sizeAdjust;
        int ceil = ((int) Math.ceil(this.contentWidth)) + (adjust ? 1 : 0);
        int ceil2 = ((int) Math.ceil(this.contentHeight)) + (adjust ? 1 : 0);
        int floor = (int) Math.floor(this.offsetX);
        int floor2 = (int) Math.floor(this.offsetY);
        checkDisplaySize(ceil, ceil2);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ceil, ceil2);
        layoutParams.width = ceil;
        layoutParams.height = ceil2;
        layoutParams.leftMargin = floor;
        layoutParams.topMargin = floor2;
        setLayoutParams(layoutParams);
    }

    /**
     * Uses exact double comparison; any change reports the new location to the display before
     * relayout.
     */
    @Override
    public void setPosition(double x, double y) {
        if (this.offsetX == x && this.offsetY == y) {
            return;
        }
        this.offsetX = x;
        this.offsetY = y;
        updateDisplayPosition();
        updateLayoutParams();
    }

    /**
     * Unlike setPosition it does not call updateDisplayPosition; it posts the display callback and
     * relays out, and surfaceChanged resizes the display when the surface size changes.
     */
    @Override
    public void setSize(double width, double height) {
        if (this.contentWidth == width && this.contentHeight == height) {
            return;
        }
        this.contentWidth = width;
        this.contentHeight = height;
        postViewReady();
        updateLayoutParams();
    }

    /**
     * Injects a back down and up pair aimed at this display, both asynchronously; with no display
     * nothing is sent.
     */
    @Override
    public void sendBackKey() {
        VirtualDisplay virtualDisplay = this.virtualDisplay;
        if (virtualDisplay == null) {
            return;
        }
        Intrinsics.checkNotNull(virtualDisplay);
        int displayId = virtualDisplay.getDisplay().getDisplayId();
        InputManager inputManager = InputManager.getInstance();
        Intrinsics.checkNotNullExpressionValue(inputManager, "getInstance()");
        KeyEventFactory companion = Companion;
        KeyEvent keyDownEvent = companion.buildKeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, displayId);
        inputManager.injectInputEvent(keyDownEvent, InputManager.INJECT_INPUT_EVENT_MODE_ASYNC);
        KeyEvent keyUpEvent = companion.buildKeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, displayId);
        inputManager.injectInputEvent(keyUpEvent, InputManager.INJECT_INPUT_EVENT_MODE_ASYNC);
    }

    public void setViewId(int viewId) {
        this.viewId = viewId;
    }

    @Override
    public void setFrameCallback(Function2<? super Integer, ? super Integer, Unit> callback) {
        Intrinsics.checkNotNullParameter(callback, "callback");
        this.displayCallback = callback;
    }

    /**
     * Stores the callback and package. If the display already exists the callback runs at once;
     * otherwise surfaceCreated runs it after creating the display.
     */
    @Override
    public void requestStart(String packageName, Function3<? super Integer, ? super Integer, ? super String, Unit> callback) {
        Intrinsics.checkNotNullParameter(packageName, "packageName");
        Intrinsics.checkNotNullParameter(callback, "callback");
        this.packageReadyCallback = callback;
        this.launchPackage = packageName;
        if (this.virtualDisplay != null) {
            callback.invoke(Integer.valueOf(getViewId()), Integer.valueOf(getDisplayId()), packageName);
        }
    }

    /**
     * Rewrites the caller's event to target this display before injecting it; events arriving
     * before the display exists are dropped.
     */
    @Override
    public void injectMotionEvent(MotionEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");
        VirtualDisplay virtualDisplay = this.virtualDisplay;
        if (virtualDisplay == null) {
            return;
        }
        Intrinsics.checkNotNull(virtualDisplay);
        event.setDisplayId(virtualDisplay.getDisplay().getDisplayId());
        try {
            this.windowService.injectInputAfterTransactionsApplied(event, InputManager.INJECT_INPUT_EVENT_MODE_ASYNC);
        } catch (RemoteException e) {
            throw rethrowUnchecked(e);
        }
    }

    /**
     * Flips sizeAdjust so the next layout size differs by one pixel from the last, then forces the
     * scaled density on this display for the current user. Both fields are set before the remote
     * calls, so they keep the new values if a call throws.
     */
    @Override
    public void setScalingFactor(double factor) {
        try {
            if (getScalingFactor() == factor) {
                return;
            }
            this.sizeAdjust = !this.sizeAdjust;
            this.scalingFactor = factor;
            UserInfo currentUser = ActivityManager.getService().getCurrentUser();
            this.windowService.setForcedDisplayDensityForUser(getDisplayId(), getScaledDisplayDensity(), currentUser.id);
            updateLayoutParams();
        } catch (RemoteException e) {
            throw rethrowUnchecked(e);
        }
    }

    /**
     * Turns the display on before making the view visible; without a display only visibility
     * changes.
     */
    @Override
    public void show() {
        VirtualDisplay virtualDisplay = this.virtualDisplay;
        if (virtualDisplay != null) {
            virtualDisplay.setDisplayState(true);
        }
        setVisibility(VISIBLE);
    }

    @Override
    public void hide() {
        // Turns the display off as the view is removed from layout; without a display only
        // visibility changes.
        VirtualDisplay virtualDisplay = this.virtualDisplay;
        if (virtualDisplay != null) {
            virtualDisplay.setDisplayState(false);
        }
        setVisibility(GONE);
    }

    /**
     * A null matrix withdraws what updateDisplayPosition reported for this display.
     */
    public final void clearActivityView() {
        VirtualDisplay virtualDisplay = this.virtualDisplay;
        if (virtualDisplay == null) {
            return;
        }
        Intrinsics.checkNotNull(virtualDisplay);
        this.inputMethodManager.reportActivityView(virtualDisplay.getDisplay().getDisplayId(), null);
    }

    /**
     * Only one pending callback is kept; a second call before creation replaces the first.
     */
    @Override
    public void whenReady(Function2<? super Integer, ? super DisplayView, Unit> callback) {
        Intrinsics.checkNotNullParameter(callback, "callback");
        if (this.virtualDisplay != null) {
            callback.invoke(Integer.valueOf(getViewId()), this);
        } else {
            this.viewCreatedCallback = callback;
        }
    }

    @Override
    public void release() {
        tearDown();
    }

    @Override
    public int getViewId() {
        return this.viewId;
    }

    @Override
    public int getDisplayId() {
        Display display;
        VirtualDisplay virtualDisplay = this.virtualDisplay;
        if (virtualDisplay != null && (display = virtualDisplay.getDisplay()) != null) {
            return display.getDisplayId();
        }
        // -1 means no display, whether none was created yet or tearDown has run.
        return -1;
    }

    public double getScalingFactor() {
        return this.scalingFactor;
    }

    /**
     * Rounds each value to nearest, ties upward. Offset 10.5 and width 100.4 give left 11 and
     * right 11 + 100 = 111.
     */
    @Override
    public Rect getPhysicalRect() {
        int round = MathKt.roundToInt(this.offsetX);
        int round2 = MathKt.roundToInt(this.offsetY);
        return new Rect(round, round2, MathKt.roundToInt(this.contentWidth) + round, MathKt.roundToInt(this.contentHeight) + round2);
    }

    @Override
    public final void finalize() {
        // Releases the display if the view is collected without release; tearDown then runs on the
        // finalizer thread.
        tearDown();
    }

    // Lets a checked exception propagate without being declared.
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Registered on this view's holder in the constructor.
     */
    public final class SurfaceCallback implements SurfaceHolder.Callback {
        public SurfaceCallback() {
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // On the first surface, creates the display, then fires and clears the pending
            // whenReady and requestStart callbacks, in that order.
            if (virtualDisplay == null) {
                initVirtualDisplay(new SurfaceSession());
                if (virtualDisplay != null) {
                    Function2 onViewCreated = viewCreatedCallback;
                    Integer viewId = getViewId();
                    if (onViewCreated != null) {
                        onViewCreated.invoke(viewId, VirtualAppView.this);
                    }
                    viewCreatedCallback = null;
                    Function3 onPackageReady = packageReadyCallback;
                    if (onPackageReady != null) {
                        onPackageReady.invoke(Integer.valueOf(getViewId()), Integer.valueOf(getDisplayId()), launchPackage);
                    }
                    packageReadyCallback = null;
                    launchPackage = "";
                }
            } else {
                // A later surface gets the existing container layer moved under it, so the display
                // and its content outlive the view's surface being destroyed and recreated.
                transaction.reparent(virtualSurfaceControl, getSurfaceControl()).apply();
            }
            VirtualDisplay display = virtualDisplay;
            if (display != null) {
                display.setDisplayState(true);
            }
            // Runs on every creation so the input method and window session learn the current
            // location.
            updateDisplayPosition();
        }

        /**
         * Keeps the display the same size as the surface, at the current scaled density.
         */
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            VirtualDisplay display = virtualDisplay;
            if (display != null) {
                display.resize(width, height, getScaledDisplayDensity());
            }
        }

        /**
         * Turns the display off and withdraws the input method matrix; the display and container
         * layer are kept for the next surfaceCreated.
         */
        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            VirtualDisplay display = virtualDisplay;
            if (display != null) {
                display.setDisplayState(false);
            }
            clearActivityView();
        }
    }

    public static final class KeyEventFactory {
        public KeyEventFactory() {
        }

        public KeyEventFactory(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Builds a key event stamped now for both down and event time, with no repeat or meta
         * state, from the virtual keyboard device, flagged as a system virtual hard key and bound
         * to displayId.
         */
        public final KeyEvent buildKeyEvent(int action, int keyCode, int displayId) {
            long uptimeMillis = SystemClock.uptimeMillis();
            KeyEvent keyEvent = new KeyEvent(uptimeMillis, uptimeMillis, action, keyCode, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0,
                    KeyEvent.FLAG_FROM_SYSTEM | KeyEvent.FLAG_VIRTUAL_HARD_KEY, InputDevice.SOURCE_KEYBOARD);
            keyEvent.setDisplayId(displayId);
            return keyEvent;
        }
    }
}
