package app.mirror

import android.app.Activity
import android.app.ActivityManager
import android.app.ActivityOptions
import android.app.ActivityTaskManager
import android.app.IActivityTaskManager
import android.app.PendingIntent
import android.app.TaskStackListener
import android.app.WindowConfiguration.WINDOWING_MODE_FULLSCREEN
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.LauncherApps
import android.view.Display
import appmanager.AbstractAppManager

/**
 * Starts apps on the virtual displays of the views and follows which package each display shows,
 * through the root tasks of the activity task manager (Android 12, 12L and 13).
 */
class RootTaskAppManager(context: Context) : AbstractAppManager(context) {
    private val taskListener = RootTaskListener()
    private var registered = false
    private val activityTaskManager: IActivityTaskManager by lazy { ActivityTaskManager.getService() }
    private val launcherApps: LauncherApps by lazy { context.getSystemService(LauncherApps::class.java) }
    private val packageByDisplay = HashMap<Int, String>()
    private val pendingPackageByDisplay = HashMap<Int, String>()

    override fun registerListener() {
        // The flag keeps the listener from being registered or unregistered twice.
        if (registered) return
        activityTaskManager.registerTaskStackListener(taskListener)
        registered = true
    }

    override fun unregisterListener() {
        if (!registered) return
        activityTaskManager.unregisterTaskStackListener(taskListener)
        registered = false
    }

    inner class RootTaskListener : TaskStackListener() {
        override fun onTaskCreated(taskId: Int, componentName: ComponentName?) {
            super.onTaskCreated(taskId, componentName)
            componentName ?: return
            val rootTask = findRootTask(taskId) ?: return
            // Force resizeable, so the task follows the size and scale of its view.
            activityTaskManager.setTaskResizeable(taskId, ActivityInfo.RESIZE_MODE_FORCE_RESIZEABLE)
            (context as Activity).runOnUiThread {
                updateDisplayPackage(taskId, componentName, rootTask.displayId)
            }
        }

        override fun onTaskDescriptionChanged(taskInfo: ActivityManager.RunningTaskInfo?) {
            super.onTaskDescriptionChanged(taskInfo)
            taskInfo ?: return
            val componentName = taskInfo.topActivity ?: taskInfo.baseActivity
                ?: taskInfo.origActivity ?: taskInfo.realActivity ?: return
            val rootTask = findRootTask(taskInfo.taskId) ?: return
            if (!rootTask.visible) return
            (context as Activity).runOnUiThread {
                // The pending entry goes on the first visible change on its display, whether or
                // not the package matches, so each launch gets one chance to be focused.
                val packageName =
                    pendingPackageByDisplay.remove(taskInfo.displayId) ?: return@runOnUiThread
                if (packageName == componentName.packageName) {
                    activityTaskManager.setFocusedRootTask(rootTask.taskId)
                }
            }
        }

        override fun onTaskMovedToFront(taskInfo: ActivityManager.RunningTaskInfo?) {
            super.onTaskMovedToFront(taskInfo)
            taskInfo ?: return
            val componentName = taskInfo.topActivity ?: taskInfo.baseActivity
                ?: taskInfo.origActivity ?: taskInfo.realActivity ?: return
            (context as Activity).runOnUiThread {
                updateDisplayPackage(taskInfo.taskId, componentName, taskInfo.displayId)
            }
        }

        /**
         * The first other visible root task on the display takes it over; the display is cleared
         * only when no other root task, even a hidden one, is left on it.
         */
        override fun onTaskRemovalStarted(taskInfo: ActivityManager.RunningTaskInfo?) {
            super.onTaskRemovalStarted(taskInfo)
            taskInfo ?: return
            val displayId = taskInfo.displayId
            var found = false
            for (rootTask in activityTaskManager.allRootTaskInfos) {
                if (rootTask.displayId != displayId || holdsTask(rootTask, taskInfo.taskId)) continue
                found = true
                if (!rootTask.visible) continue
                val topActivity = rootTask.topActivity ?: continue
                (context as Activity).runOnUiThread {
                    updateDisplayPackage(rootTask.taskId, topActivity, displayId)
                }
                break
            }
            if (!found) {
                (context as Activity).runOnUiThread {
                    clearDisplay(displayId)
                }
            }
        }
    }

    private fun updateDisplayPackage(taskId: Int, topActivity: ComponentName, displayId: Int) {
        // Events that arrive after unregisterListener are dropped.
        if (!registered) return
        val displayView = findViewForDisplay(displayId) ?: return
        // A package maps to at most one display, and an unchanged entry notifies nobody.
        if (packageByDisplay[displayId] == topActivity.packageName) return
        removeDisplayOf(topActivity.packageName)
        packageByDisplay[displayId] = topActivity.packageName
        (displayView as? AbstractAppManager.LayoutListener)?.attachTask(taskId)
        notifyPackageChanged(displayView.viewId, topActivity.packageName, true)
    }

    private fun clearDisplay(displayId: Int) {
        if (!registered) return
        val displayView = findViewForDisplay(displayId) ?: return
        packageByDisplay.remove(displayId)
        // An empty package name with false tells listeners that the view now shows nothing.
        notifyPackageChanged(displayView.viewId, "", false)
    }

    override fun onDisplayRemoved(viewId: Int) {
        val displayView = findView(viewId) ?: return
        packageByDisplay.remove(displayView.displayId)
        super.onDisplayRemoved(viewId)
    }

    private fun removeDisplayOf(packageName: String) {
        val displayId = packageByDisplay.entries.firstOrNull { it.value == packageName }?.key
        if (displayId != null) {
            packageByDisplay.remove(displayId)
        }
    }

    /** A root task holds its own id and the ids of the tasks inside it. */
    private fun holdsTask(rootTask: ActivityTaskManager.RootTaskInfo, taskId: Int): Boolean =
        rootTask.taskId == taskId || rootTask.childTaskIds.contains(taskId)

    private fun findRootTask(taskId: Int): ActivityTaskManager.RootTaskInfo? =
        activityTaskManager.allRootTaskInfos.firstOrNull { holdsTask(it, taskId) }

    /** The first root task whose top activity belongs to the package. */
    private fun findRootTaskForPackage(packageName: String): ActivityTaskManager.RootTaskInfo? =
        activityTaskManager.allRootTaskInfos.firstOrNull { it.topActivity?.packageName == packageName }

    /** The first launcher activity of the package for the context's user, or null if it has none. */
    private fun getLaunchIntent(packageName: String): Intent? {
        val activities = launcherApps.getActivityList(packageName, context.user)
        if (activities.isNullOrEmpty()) return null
        return Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER)
            .setComponent(activities[0].componentName)
    }

    private fun launchPackageOnDisplay(displayId: Int, packageName: String) {
        check(displayId != Display.INVALID_DISPLAY) { "start app on invalid display" }
        check(packageName.trim().isNotEmpty()) { "packageName is empty" }

        // The default display is not tracked, so a package started there leaves the map.
        if (displayId == Display.DEFAULT_DISPLAY) {
            removeDisplayOf(packageName)
        }

        val rootTask = findRootTaskForPackage(packageName)
        if (rootTask != null && rootTask.displayId == displayId) {
            // Already on this display: focus it rather than start it again.
            if (!rootTask.visible) {
                activityTaskManager.setFocusedRootTask(rootTask.taskId)
            }
            (findViewForDisplay(displayId) as? AbstractAppManager.LayoutListener)?.attachTask(rootTask.taskId)
            return
        }

        // onTaskDescriptionChanged focuses the new task once it shows on the remote display.
        if (displayId != Display.DEFAULT_DISPLAY) {
            pendingPackageByDisplay[displayId] = packageName
        }
        val intent = getLaunchIntent(packageName) ?: return
        LaunchIntentConfigurer().configure(intent)
        val options = ActivityOptions.makeBasic().setLaunchDisplayId(displayId)
        options.setLaunchWindowingMode(WINDOWING_MODE_FULLSCREEN)
        // The PendingIntent carries the display and windowing options to the launch.
        val pendingIntent = PendingIntent.getActivity(
            context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        try {
            pendingIntent.send(null, 0, null, null, null, null, options.toBundle())
        } catch (e: PendingIntent.CanceledException) {
            throw RuntimeException(e)
        }
    }

    override fun startAppOnDisplay(displayId: Int, packageName: String) {
        try {
            launchPackageOnDisplay(displayId, packageName)
        } catch (e: Exception) {
            throw RuntimeException("startAppOnDisplay $displayId $packageName: $e")
        }
    }

    override fun startAppOnView(viewId: Int, packageName: String, scale: Double) {
        val displayView = findView(viewId) ?: return
        // The scale is set once the display can take the package, just before the launch.
        displayView.requestStart(packageName) { _: Int, displayId: Int, name: String ->
            displayView.scalingFactor = scale
            try {
                launchPackageOnDisplay(displayId, name)
            } catch (e: Exception) {
                throw RuntimeException("startAppOnView $viewId $displayId $name: $e")
            }
        }
    }

    /** True when the package's root task is visible on a display that has a view. */
    override fun isPackageShown(packageName: String): Boolean {
        val rootTask = findRootTaskForPackage(packageName) ?: return false
        return rootTask.visible && findViewForDisplay(rootTask.displayId) != null
    }
}
