package core

import android.content.Context
import android.graphics.Rect

/**
 * Keeps the rects of the host window that let taps through to the windows behind it;
 * updateTapRegion hands them to the window manager.
 */
abstract class TapRegionController(private val context: Context) {
    private var tapExcludeEnabled = false
    private val rects = HashMap<Int, Rect>()

    fun hostContext(): Context = context

    fun isTapExcludeEnabled(): Boolean = tapExcludeEnabled

    fun excludeRects(): Map<Int, Rect> = rects

    fun setTapExcludeEnabled(enabled: Boolean) {
        tapExcludeEnabled = enabled
    }

    fun putExcludeRect(viewId: Int, rect: Rect) {
        rects[viewId] = rect
    }

    fun removeExcludeRect(viewId: Int) {
        rects.remove(viewId)
    }

    abstract fun updateTapRegion()
}
