/*
 * Sends the host activity window's tap-exclude region to the window session: an empty region when
 * exclusion is off, otherwise the union of every rect from excludeRects. hostContext must be an
 * Activity, or the cast throws.
 */
package app.hotspot

import android.app.Activity
import android.content.Context
import android.graphics.Region
import android.view.IWindow
import android.view.IWindowSession
import android.view.WindowManagerGlobal
import core.TapRegionController

class TapRegionUpdater(context: Context): TapRegionController(context) {
    companion object { }

    private val windowSession: IWindowSession = WindowManagerGlobal.getWindowSession()

    override fun updateTapRegion() {
        (hostContext() as Activity).window.decorView.rootView.apply {
            // A null token means the view is not attached yet, so nothing is sent.
            if (windowToken == null) return
            val window = windowToken as IWindow
            if (!isTapExcludeEnabled()) { windowSession.updateTapExcludeRegion(window, Region()); return }
            val newRegion = Region()
            excludeRects().forEach { (_, rect) -> newRegion.op(rect.left, rect.top, rect.right, rect.bottom, Region.Op.UNION) }
            windowSession.updateTapExcludeRegion(window, newRegion)
        }
    }
}
