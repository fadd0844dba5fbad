/*
 * Keeps the views that show virtual displays and the app manager that tracks them. It chooses an
 * implementation of each for SDK 29 (Q) through 33 (TIRAMISU) and throws at construction on any
 * other level. New views come from the view factory, are registered with the app manager and are
 * added to the container that attachSurface takes from the Flutter SurfaceView's parent; later
 * calls find them by id through the app manager. On S, S_V2 and TIRAMISU a tap region controller
 * records each view's physical rect, keyed by view id. Package notices from the app manager go to
 * the status channel.
 */
package virtualdisplay

import android.content.Context
import android.os.Build
import android.view.Display
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import app.icons.VirtualDisplayStatusChannel
import appmanager.AbstractAppManager
import appview.DisplayView
import appview.PlatformViewFactory
import core.SurfaceHolderCallback
import core.TapRegionController
import io.flutter.embedding.engine.renderer.FlutterRenderer

/**
 * Keeps the views that show virtual displays, places them beside the Flutter view, and starts apps
 * on them through the app manager of the running Android release.
 */
class VirtualDisplayViews(
    private val context: Context,
    private val statusChannel: VirtualDisplayStatusChannel,
    private val renderer: FlutterRenderer
) {
    /**
     * Property initializers run at construction, so building this class on an unsupported SDK
     * throws before any view exists. S, S_V2 and TIRAMISU share one app manager.
     */
    private val appManager: AbstractAppManager = when (Build.VERSION.SDK_INT) {
        Build.VERSION_CODES.Q -> app.activity.support.DisplayAppManager(context)
        Build.VERSION_CODES.R -> app.display.DisplayAppManager(context)
        Build.VERSION_CODES.S, Build.VERSION_CODES.S_V2, Build.VERSION_CODES.TIRAMISU ->
            app.mirror.RootTaskAppManager(context)
        else -> throw RuntimeException("Unsupported Android version: ${Build.VERSION.SDK_INT}")
    }
    /**
     * The view factory is split differently from the app manager: Q and R share one factory, and
     * TIRAMISU has its own, separate from S and S_V2.
     */
    private val viewFactory: PlatformViewFactory = when (Build.VERSION.SDK_INT) {
        Build.VERSION_CODES.Q, Build.VERSION_CODES.R -> app.display.AppViewFactory(context)
        Build.VERSION_CODES.S, Build.VERSION_CODES.S_V2 -> app.hotspot.AppViewFactory(context)
        Build.VERSION_CODES.TIRAMISU -> app.mirror.AppViewFactory(context)
        else -> throw RuntimeException("Unsupported Android version: ${Build.VERSION.SDK_INT}")
    }
    // Android 10 and 11 have no tap-exclude region: touches reach the views through Flutter.
    private val tapRegion: TapRegionController? = when (Build.VERSION.SDK_INT) {
        Build.VERSION_CODES.S, Build.VERSION_CODES.S_V2 -> app.hotspot.TapRegionUpdater(context)
        Build.VERSION_CODES.TIRAMISU -> app.mirror.OverlayController(context)
        else -> null
    }
    private var surfaceCallback: SurfaceHolderCallback? = null
    private var container: ViewGroup? = null

    init {
        // Every package change the app manager reports is sent with the last flag false; in this
        // class only restart sends true.
        appManager.setPackageListener { viewId, packageName, started ->
            statusChannel.sendStatus(viewId, packageName, started, false)
        }
    }

    /** The Flutter view's parent takes the display views. */
    fun attachSurface(surfaceView: SurfaceView) {
        // The callback type follows the SDK; any level above S_V2 takes the last branch.
        surfaceCallback = when (Build.VERSION.SDK_INT) {
            Build.VERSION_CODES.Q -> app.activity.support.OverlaySurfaceCallback(surfaceView)
            Build.VERSION_CODES.R -> app.display.SurfaceOverlayCallback(surfaceView)
            Build.VERSION_CODES.S, Build.VERSION_CODES.S_V2 -> app.hotspot.TrustedOverlaySurface(surfaceView)
            else -> app.mirror.TransparentSurfaceCallback(surfaceView)
        }
        // The cast throws if the SurfaceView has no ViewGroup parent, so the Flutter view must
        // already be in a hierarchy.
        container = surfaceView.parent as ViewGroup
    }

    fun createView(viewId: Int, width: Double, height: Double) {
        val view = viewFactory.create(viewId)
        view.setSize(width, height)
        // The view's tap rect is first recorded when the view reports ready; resize and offset
        // record it again after each change.
        view.whenReady { _, readyView -> updateTapRect(readyView) }
        appManager.addView(view)
        // Before attachSurface, container is null, so the view is tracked by the app manager but
        // added to no container.
        container?.addView(view as View)
    }

    fun resizeView(viewId: Int, width: Double, height: Double) {
        // An unknown id is ignored without error, here and in the other lookups by id below.
        val view = appManager.findView(viewId) ?: return
        view.setSize(width, height)
        updateTapRect(view)
    }

    fun offsetView(viewId: Int, left: Double, top: Double) {
        val view = appManager.findView(viewId) ?: return
        view.setPosition(left, top)
        updateTapRect(view)
    }

    fun touchView(viewId: Int, event: MotionEvent) {
        appManager.findView(viewId)?.injectMotionEvent(event)
    }

    fun disposeView(viewId: Int) {
        // The app manager drops the display before the view leaves the container and is released;
        // the exclude rect is removed and the region recomputed last.
        val view = appManager.findView(viewId) ?: return
        appManager.onDisplayRemoved(viewId)
        container?.removeView(view as View)
        view.release()
        tapRegion?.removeExcludeRect(viewId)
        tapRegion?.updateTapRegion()
    }

    private fun updateTapRect(view: DisplayView) {
        // With no controller (Q and R) nothing is recorded.
        val tapRegion = tapRegion ?: return
        tapRegion.putExcludeRect(view.viewId, view.physicalRect)
        tapRegion.updateTapRegion()
    }

    fun launchApp(packageName: String) {
        // Starts the app on the default display, not in any virtual display view.
        appManager.startAppOnDisplay(Display.DEFAULT_DISPLAY, packageName)
    }

    fun launchAppInView(viewId: Int, packageName: String, scalingFactor: Double) {
        appManager.startAppOnView(viewId, packageName, scalingFactor)
    }

    fun turnOn(viewId: Int) {
        appManager.findView(viewId)?.show()
    }

    fun turnOff(viewId: Int) {
        appManager.findView(viewId)?.hide()
    }

    fun hasView(packageName: String): Boolean = appManager.isPackageShown(packageName)

    fun setScalingFactor(viewId: Int, factor: Double) {
        appManager.findView(viewId)?.scalingFactor = factor
    }

    fun performBackPress(viewId: Int) {
        appManager.findView(viewId)?.sendBackKey()
    }

    fun enableTouches() {
        // As with every change to the controller here, updateTapRegion follows the change.
        tapRegion?.setTapExcludeEnabled(true)
        tapRegion?.updateTapRegion()
    }

    fun disableTouches() {
        tapRegion?.setTapExcludeEnabled(false)
        tapRegion?.updateTapRegion()
    }

    fun start() {
        // start registers the app manager's listener and stop unregisters it, so the two calls
        // come in pairs.
        appManager.registerListener()
    }

    fun stop() {
        appManager.unregisterListener()
    }

    /** After a crash the view of that display is told so and its app started again. */
    fun restart(packageName: String, displayId: Int) {
        // Looks up by display id, not view id; a display with no view is ignored.
        val view = appManager.findViewForDisplay(displayId) ?: return
        // The flags here are started false and a last flag of true, unlike the package listener,
        // which always sends false last.
        statusChannel.sendStatus(view.viewId, packageName, false, true)
        appManager.startAppOnView(view.viewId, packageName, view.scalingFactor)
    }
}
