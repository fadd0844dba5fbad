package appmanager

import android.content.Context
import appview.DisplayView

/**
 * Starts apps on the virtual displays of the views it keeps, and tells which package each view
 * shows.
 */
abstract class AbstractAppManager(val context: Context) {
    /** A view that follows the task shown on its display. */
    interface LayoutListener {
        fun attachTask(id: Int)
    }

    private val views = HashMap<Int, DisplayView>()
    private var packageListener: ((Int, String, Boolean) -> Unit)? = null

    fun addView(view: DisplayView) {
        views[view.viewId] = view
    }

    fun findView(viewId: Int): DisplayView? = views[viewId]

    fun findViewForDisplay(displayId: Int): DisplayView? = views.values.firstOrNull { it.displayId == displayId }

    fun setPackageListener(listener: (viewId: Int, packageName: String, started: Boolean) -> Unit) {
        packageListener = listener
    }

    fun notifyPackageChanged(viewId: Int, packageName: String, started: Boolean) {
        packageListener?.invoke(viewId, packageName, started)
    }

    open fun onDisplayRemoved(viewId: Int) {
        views.remove(viewId)
    }

    abstract fun registerListener()

    abstract fun unregisterListener()

    abstract fun startAppOnDisplay(displayId: Int, packageName: String)

    abstract fun startAppOnView(viewId: Int, packageName: String, scale: Double)

    abstract fun isPackageShown(packageName: String): Boolean
}
