/*
 * Embeds another app's content in this view by backing a virtual display with the view's own
 * surface. The surface lifecycle drives the display: SurfaceCallback creates it on the first
 * surfaceCreated, reattaches a new surface later, resizes it on surfaceChanged and detaches it on
 * surfaceDestroyed. Callbacks passed to whenReady and requestStart run at once if the display
 * exists, or are stored until creation succeeds. The host's fractional position and size become
 * FrameLayout margins and dimensions, and injected input carries the virtual display's id so it
 * reaches that display.
 */
package app.mirror

import android.app.ActivityManager
import android.content.Context
import android.graphics.Rect
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.hardware.input.InputManager
import android.os.SystemClock
import android.util.DisplayMetrics
import android.util.Log
import android.view.IWindowManager
import android.view.InputDevice
import android.view.InputEvent
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.widget.FrameLayout
import appview.DisplayView
import kotlin.math.roundToInt

class AppView(context: Context, private var viewId: Int) : SurfaceView(context, null), DisplayView {
    private var virtualDisplay: VirtualDisplay? = null
    /**
     * Receives (viewId, displayId, packageName); it is called by requestStart when a display
     * already exists, otherwise by surfaceCreated after creation.
     */
    private var packageCallback: ((Int, Int, String) -> Unit)? = null
    /**
     * Fires once at most, and is cleared after surfaceCreated invokes it.
     */
    private var viewCallback: ((Int, DisplayView) -> Unit)? = null
    /**
     * Flipped on every scaling change; when true, updateLayout adds one pixel to both width and
     * height.
     */
    private var extraPadding = false
    private var logicalWidth: Double = 0.0
    private var logicalHeight: Double = 0.0
    private var logicalX: Double = 0.0
    private var logicalY: Double = 0.0
    private val surfaceCallback = SurfaceCallback()
    private var scalingFactor = 1.0
    private var packageName = ""
    private val inputManager: InputManager = InputManager.getInstance()
    private val windowManager: IWindowManager = WindowManagerGlobal.getWindowManagerService()

    private val baseDisplayDensity: Int
        get() = context.resources.displayMetrics.densityDpi

    /**
     * The base density is read on each access and multiplied by the scaling factor, for example
     * 420 dpi at factor 1.5 gives 630.
     */
    private val scaledDisplayDensity: Int
        get() = (baseDisplayDensity * getScalingFactor()).roundToInt()

    init {
        this.holder.addCallback(this.surfaceCallback)
    }

    override fun setPosition(x: Double, y: Double) {
        // Unchanged coordinates return early, so no relayout is requested.
        if (logicalX == x && logicalY == y) return
        logicalX = x
        logicalY = y
        updateLayout()
    }

    override fun injectMotionEvent(event: MotionEvent) {
        // Events that arrive before the display exists are dropped without notice.
        val virtualDisplay = virtualDisplay ?: return
        // The caller's event object is changed in place to point at the virtual display.
        event.displayId = virtualDisplay.display.displayId
        injectEvent(event, nonBlocking = false, waitForAnimations = true)
    }

    override fun setSize(width: Double, height: Double) {
        if (logicalWidth == width && logicalHeight == height) return
        logicalWidth = width
        logicalHeight = height
        updateLayout()
    }

    override fun requestStart(
        packageName: String,
        callback: (Int, Int, String) -> Unit
    ) {
        packageCallback = callback
        this.packageName = packageName
        // With no display yet, the stored callback runs later from surfaceCreated instead.
        virtualDisplay?.let {
            callback(viewId, getDisplayId(), packageName)
        }
    }

    override fun setFrameCallback(callback: (Int, Int) -> Unit) {
        // Not implemented.
    }

    fun finalize() {
        releaseDisplay()
    }

    override fun hide() {
        // Turns the display off and removes the view from layout; show reverses both.
        virtualDisplay?.setDisplayState(false)
        visibility = GONE
    }

    override fun getDisplayId(): Int {
        // Returns -1 until a display has been created, and again after release.
        return virtualDisplay?.display?.displayId ?: -1
    }

    /**
     * Each value is rounded on its own, for example x 10.4 and width 99.6 give left 10 and right
     * 110, whereas updateLayout floors the position and ceils the size.
     */
    override fun getPhysicalRect(): Rect = Rect().apply {
        left = logicalX.roundToInt()
        top = logicalY.roundToInt()
        right = logicalWidth.roundToInt() + left
        bottom = logicalHeight.roundToInt() + top
    }

    override fun getScalingFactor(): Double {
        return this.scalingFactor
    }

    override fun getViewId(): Int {
        return viewId
    }

    override fun show() {
        virtualDisplay?.setDisplayState(true)
        visibility = VISIBLE
    }

    override fun sendBackKey() {
        val virtualDisplay = virtualDisplay ?: return
        val displayId = virtualDisplay.display.displayId
        // Down and up are queued asynchronously, so this returns before the back press is handled.
        inputManager.injectInputEvent(
            buildKeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, displayId),
            InputManager.INJECT_INPUT_EVENT_MODE_ASYNC
        )
        inputManager.injectInputEvent(
            buildKeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, displayId),
            InputManager.INJECT_INPUT_EVENT_MODE_ASYNC
        )
    }

    override fun whenReady(callback: (Int, DisplayView) -> Unit) {
        if (virtualDisplay != null) {
            callback(viewId, this)
        } else {
            this.viewCallback = callback
        }
    }

    /**
     * Precondition: no display exists yet, or this throws. The display starts at the view's
     * current pixel size and the scaled density, and draws into the given surface.
     */
    fun initDisplay(surface: Surface) {
        if (virtualDisplay != null)
            throw IllegalStateException("Trying to initialize for the second time.")
        val displayManager = context.getSystemService(DisplayManager::class.java)
        this.virtualDisplay = displayManager.createVirtualDisplay(
            "AppViewVirtualDisplay@${System.identityHashCode(this)}",
            width,
            height,
            scaledDisplayDensity,
            surface,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC
                    or DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY
                    or DisplayManager.VIRTUAL_DISPLAY_FLAG_DESTROY_CONTENT_ON_REMOVAL
                    or DisplayManager.VIRTUAL_DISPLAY_FLAG_TRUSTED
        )

        // A failed creation is only logged; surfaceCreated checks for null before firing
        // callbacks.
        if (this.virtualDisplay == null)
            Log.e("AppView", "Failed to initialize AppView")
    }

    /**
     * Input transactions are synced before a down event and after an up event, so window state is
     * settled around the gesture. Returns whatever injectInputEvent reports.
     */
    fun injectEvent(event: InputEvent, nonBlocking: Boolean, waitForAnimations: Boolean): Boolean {
        var isUp = false
        var isDown = false
        if (event is KeyEvent) {
            isDown = event.action == KeyEvent.ACTION_DOWN
            isUp = event.action == KeyEvent.ACTION_UP
        } else {
            val motionEvent = event as MotionEvent
            // Every mouse-source motion event counts as a down here, so each one syncs first.
            isDown = motionEvent.action == MotionEvent.ACTION_DOWN ||
                    motionEvent.isFromSource(InputDevice.SOURCE_MOUSE)
            isUp = motionEvent.action == MotionEvent.ACTION_UP
        }

        if (isDown)
            windowManager.syncInputTransactions(waitForAnimations)
        val isInjected: Boolean
        // Async mode returns once the event is queued, while WAIT_FOR_FINISH blocks until it has
        // been handled.
        val mode = if (nonBlocking)
            InputManager.INJECT_INPUT_EVENT_MODE_ASYNC
        else
            InputManager.INJECT_INPUT_EVENT_MODE_WAIT_FOR_FINISH

        isInjected = inputManager.injectInputEvent(event, mode)

        if (isUp)
            windowManager.syncInputTransactions(waitForAnimations)
        return isInjected
    }

    override fun release() {
        releaseDisplay()
    }

    /**
     * The position is floored and the size is ceiled, for example width 99.2 with padding on gives
     * 100 + 1 = 101 pixels.
     */
    fun updateLayout() {
        val extraPadding = if (extraPadding) 1 else 0
        val intWidth = kotlin.math.ceil(logicalWidth).toInt() + extraPadding
        val intHeight = kotlin.math.ceil(logicalHeight).toInt() + extraPadding
        val intX = kotlin.math.floor(logicalX).toInt()
        val intY = kotlin.math.floor(logicalY).toInt()
        // Only logs a warning; oversized layouts still proceed.
        warnIfOversized(intWidth, intHeight)
        FrameLayout.LayoutParams(intWidth, intHeight).run {
            width = intWidth
            height = intHeight
            leftMargin = intX
            topMargin = intY
            layoutParams = this
        }
    }

    override fun setScalingFactor(factor: Double) {
        if (scalingFactor == factor) return
        // The padding toggles on each change of factor, so it is on after an odd number of
        // changes.
        extraPadding = !extraPadding
        scalingFactor = factor
        val currentUser = ActivityManager.getService().currentUser
        // Forces the scaled density onto this view's display for the current user, for example 420
        // dpi at factor 2.0 gives 840, then lays the view out again.
        WindowManagerGlobal.getWindowManagerService()
            .setForcedDisplayDensityForUser(getDisplayId(), scaledDisplayDensity, currentUser.id)
        updateLayout()
    }

    fun setViewId(viewId: Int) {
        this.viewId = viewId
    }

    fun releaseDisplay() {
        // The surface callback is removed first, so later surface events cannot create a new
        // display.
        holder.removeCallback(surfaceCallback)
        virtualDisplay?.release()
        virtualDisplay = null
        packageCallback = null
        packageName = ""
    }

    fun warnIfOversized(width: Int, height: Int) {
        val windowManager = context.getSystemService(WindowManager::class.java)
        val physicalSize = DisplayMetrics()
        windowManager.defaultDisplay.getRealMetrics(physicalSize)
        // The check is against the real metrics of the default display, and a warning is logged if
        // either dimension exceeds them.
        if (height > physicalSize.heightPixels || width > physicalSize.widthPixels) {
            Log.w(
                "AppView",
                """
				Creating a virtual display of size: [$width, $height] may result in problems(https://github.com/flutter/flutter/issues/2897).It is larger than the device screen size: [${physicalSize.widthPixels}, ${physicalSize.heightPixels}].
				""".trimIndent()
            )
        }
    }

    companion object {
        /**
         * Builds a system virtual hard key from the virtual keyboard device, tagged with the
         * target display id. Down time and event time are both the current uptime.
         */
        private fun buildKeyEvent(

            action: Int,
            keyCode: Int,
            displayId: Int
        ): KeyEvent {
            val now = SystemClock.uptimeMillis()
            val event = KeyEvent(
                /* downTime = */ now,
                /* eventTime = */ now,
                /* action = */ action,
                /* code = */ keyCode,
                /* repeat = */ 0,
                /* metaState = */ 0,
                /* device = */ KeyCharacterMap.VIRTUAL_KEYBOARD,
                /* scanCode = */ 0,
                /* flags = */ KeyEvent.FLAG_FROM_SYSTEM or KeyEvent.FLAG_VIRTUAL_HARD_KEY,
                /* source = */ InputDevice.SOURCE_KEYBOARD,
            )
            event.displayId = displayId
            return event
        }
    }

    inner class SurfaceCallback : SurfaceHolder.Callback {
        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            // Follows the surface's pixel size and keeps the scaled density.
            virtualDisplay?.resize(width, height, scaledDisplayDensity)
        }

        override fun surfaceCreated(holder: SurfaceHolder) {
            if (virtualDisplay == null) {
                initDisplay(holder.surface)
                // Callbacks fire only when creation succeeded. viewCallback fires once.
                // packageCallback stays set until releaseDisplay but is called only here and in
                // requestStart.
                if (virtualDisplay != null) {
                    viewCallback?.invoke(viewId, this@AppView)
                    viewCallback = null
                    packageCallback?.invoke(viewId, getDisplayId(), packageName)
                }
            } else {
                // An existing display is reattached to a new surface after an earlier
                // surfaceDestroyed.
                virtualDisplay?.surface = holder.surface
            }
            // Runs on both paths and switches the display on whenever a surface is available.
            virtualDisplay?.setDisplayState(true)
        }

        override fun surfaceDestroyed(holder: SurfaceHolder) {
            // The display is switched off and detached, so it stops drawing into the surface that
            // is going away.
            virtualDisplay?.setDisplayState(false)
            virtualDisplay?.surface = null
        }
    }
}
