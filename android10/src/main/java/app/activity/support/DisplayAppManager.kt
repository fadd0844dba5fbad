/*
 * Keeps track of which app package each display shows, based on system task stack events, and
 * launches packages onto chosen displays. An inner TaskStackListener, registered through
 * registerListener, reads stack data from IActivityManager and passes every display update to the
 * UI thread through runOnUiThread. On the UI thread, packageByDisplay is changed and views are
 * told through notifyPackageChanged. Launching goes through launchPackageOnDisplay, which either
 * sends a launcher intent with ActivityOptions for that display or focuses a stack already there.
 * Updates are ignored while the listener is not registered.
 */
package app.activity.support

import android.app.Activity
import android.app.ActivityManager
import android.app.ActivityOptions
import android.app.ActivityTaskManager
import android.app.IActivityManager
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
import app.display.IntentFlagger
import appmanager.AbstractAppManager

/**
 * The listener callbacks cast context to Activity, so this manager must be built with an Activity
 * context.
 */
class DisplayAppManager(context: Context) : AbstractAppManager(context) {
    private val taskListener = StackListener()
    private var registered = false
    private val activityManager: IActivityManager = ActivityManager.getService()
    private val activityTaskManager: IActivityTaskManager = ActivityTaskManager.getService()
    private val launcherApps: LauncherApps =  context.getSystemService(Context.LAUNCHER_APPS_SERVICE) as LauncherApps
    /**
     * Display id to the package last reported there; updateDisplayPackage removes a package from
     * other entries before adding it, so it keeps a package under one display.
     */
    private val packageByDisplay = HashMap<Int, String>()
    /**
     * Package asked for on a non-default display; it is removed again by the first visible
     * description change on that display.
     */
    private val pendingPackageByDisplay = HashMap<Int, String>()

    /**
     * The flag makes repeated calls register the listener only once.
     */
    override fun registerListener() {
        if (registered) {
            return
        }
        activityManager.registerTaskStackListener(taskListener)
        registered = true
    }

    override fun unregisterListener() {
        if (!registered) return
        activityManager.unregisterTaskStackListener(taskListener)
        registered = false
    }

    /**
     * Removes only the mapping; no view is notified here.
     */
    fun removeDisplayOf(packageName: String) {
        val displayIdOfPackage = findDisplayIdOfPackage(packageName)
        if (displayIdOfPackage != null) {
            packageByDisplay.remove(displayIdOfPackage)
        }
    }

    inner class StackListener : TaskStackListener() {
        /**
         * Sets the new task force-resizeable so it can be scaled, then records its package for the
         * display of its stack.
         */
        override fun onTaskCreated(taskId: Int, name: ComponentName?) {
            super.onTaskCreated(taskId, name)
            name ?: return

            // search for the startedStack that stores this taskStack
            val startedStack = findStackInfo(taskId) ?: return

            // important for resizing / scaling
            activityTaskManager.setTaskResizeable(
                taskId,
                ActivityInfo.RESIZE_MODE_FORCE_RESIZEABLE
            )

            // update the state of the started task
            (context as Activity).runOnUiThread {
                // Passes the task id, which updateDisplayPackage hands to attachTask.
                updateDisplayPackage(taskId, name, startedStack.displayId)
            }
        }

        override fun onTaskDescriptionChanged(task: ActivityManager.RunningTaskInfo?) {
            super.onTaskDescriptionChanged(task)
            task ?: return
            val taskId = task.taskId
            // Takes the first non-null of top, base, original and real activity; with none, the
            // event is dropped.
            val newActivity = task.topActivity
                ?: task.baseActivity
                ?: task.origActivity
                ?: task.realActivity
                ?: return

            // search for the startedStack that stores this taskStack
            val stackInfo = findStackInfo(taskId) ?: return
            // Only a visible stack can take focus for a pending launch.
            if (stackInfo.visible) {
                (context as Activity).runOnUiThread {
                    // The entry is removed before the compare, so an event from another package
                    // still uses it up: if "a" is pending on display 3 and "b" reports there, the
                    // entry is gone and nothing is focused.
                    val packageName =
                        pendingPackageByDisplay.remove(task.displayId) ?: return@runOnUiThread
                    if (packageName == newActivity.packageName) {
                        activityTaskManager.setFocusedStack(stackInfo.stackId)
                    }
                }
            }
        }

        override fun onTaskMovedToFront(task: ActivityManager.RunningTaskInfo?) {
            super.onTaskMovedToFront(task)
            task ?: return
            val topActivity = task.topActivity
                ?: task.baseActivity
                ?: task.origActivity
                ?: task.realActivity
                ?: return
            (context as Activity).runOnUiThread {
                updateDisplayPackage(task.taskId, topActivity, task.displayId)
            }
        }

        /**
         * Picks another stack on the same display to show in place of the one being removed.
         */
        override fun onTaskRemovalStarted(task: ActivityManager.RunningTaskInfo?) {
            super.onTaskRemovalStarted(task)
            task ?: return
            val displayId = task.displayId
            val stackId = task.stackId

            var found = false

            val stackList = activityManager.allStackInfos
            stackList@
            for (stack in stackList) {
                // Any other stack on the display sets found, even an invisible one, so the display
                // is then not cleared.
                if (stack.displayId == displayId && stack.stackId != stackId) {
                    found = true
                    if (stack.visible) {
                        // A stack with no top activity names no package to show.
                        val topActivity = stack.topActivity ?: continue@stackList
                        (context as Activity).runOnUiThread {
                            updateDisplayPackage(
                                stack.stackId,
                                topActivity,
                                displayId
                            )
                        }
                        // Only the first visible stack that has a top activity is used.
                        break@stackList
                    }
                }
            }

            // Runs only when the removed stack was the last stack on its display.
            if (!found) {
                (context as Activity).runOnUiThread {
                    clearDisplay(displayId)
                }
            }
        }
    }

    /**
     * Skips when the display already shows this package; otherwise it moves the package here.
     * Example: with "p" on display 2 and an event for "p" on display 5, entry 2 is dropped and 5
     * maps to "p".
     */
    private fun updateDisplayPackage(
        taskId: Int,
        topActivity: ComponentName,
        displayId: Int
    ) {
        if (!registered) {
            return
        }
        val displayView = findViewForDisplay(displayId) ?: return
        if (packageByDisplay[displayId] == topActivity.packageName) {
            return
        }
        removeDisplayOf(topActivity.packageName)
        packageByDisplay[displayId] = topActivity.packageName

        (displayView as? AbstractAppManager.LayoutListener)?.attachTask(taskId)
        notifyPackageChanged(
            displayView.viewId,
            topActivity.packageName,
            true
        )
    }

    /**
     * Reports an empty package with false so the view shows nothing.
     */
    private fun clearDisplay(displayId: Int) {
        if (!registered) {
            return
        }
        val displayView = findViewForDisplay(displayId) ?: return
        packageByDisplay.remove(displayId)

        notifyPackageChanged(
            displayView.viewId,
            "",
            false
        )
    }

    /**
     * Reads the display id from the view and drops its mapping before the base class handles the
     * removal.
     */
    override fun onDisplayRemoved(viewId: Int) {
        val displayView = findView(viewId) ?: return
        packageByDisplay.remove(displayView.displayId)
        super.onDisplayRemoved(viewId)
    }

    /**
     * Linear scan that returns the first display mapped to the package.
     */
    private fun findDisplayIdOfPackage(pkg: String): Int? {
        for ((displayId, value) in packageByDisplay) {
            if (value == pkg) {
                return displayId
            }
        }
        return null
    }

    /**
     * Matches the id as a stack id or as a task id, so both kinds of id work; the first matching
     * stack wins.
     */
    private fun findStackInfo(id: Int): ActivityManager.StackInfo? {
        for (stack in activityManager.allStackInfos) {
            if (stack.stackId == id) {
                return stack
            }
            for (taskId in stack.taskIds) {
                if (taskId == id) {
                    return stack
                }
            }
        }
        return null
    }

    /**
     * Returns the first stack whose top activity belongs to the package, visible or not.
     */
    private fun findStackInfoForPackage(packageName: String): ActivityManager.StackInfo? {
        for (stack in activityManager.allStackInfos) {
            val componentName = stack.topActivity ?: continue
            if (componentName.packageName == packageName) {
                return stack
            }
        }
        return null
    }

    /**
     * Builds a MAIN/LAUNCHER intent for the first launcher activity of the package for this user,
     * or null if it has none.
     */
    private fun getLaunchIntent(packageName: String): Intent? {
        val activities = launcherApps.getActivityList(
            packageName,
            context.user
        )
        if (activities != null && activities.isNotEmpty()) {
            return Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(activities[0].componentName)
        }
        return null
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent slot for matching intents;
     * the options bundle carries the target display and windowing mode.
     */
    private fun sendLaunchIntent(intent: Intent, options: ActivityOptions) {
        val pi = PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        try {
            pi.send(
                null,
                0,
                null,
                null,
                null,
                null,
                options.toBundle()
            )
        } catch (e: PendingIntent.CanceledException) {
            // Wraps a cancelled send in an unchecked exception.
            throw RuntimeException(e)
        }
    }

    private fun launchPackageOnDisplay(viewId: Int, displayId: Int, packageName: String) {
        // Both checks throw IllegalStateException, which the start methods wrap again.
        check(displayId != Display.INVALID_DISPLAY) { "start app on invalid display" }
        check(packageName.trim().isNotEmpty()) { "packageName is empty" }

        // if package is being relaunched on default display, we need to clean up the list of displays.
        if (displayId == Display.DEFAULT_DISPLAY) {
            removeDisplayOf(packageName)
        }

        val stack = findStackInfoForPackage(packageName)
        // Launches fresh when the package has no stack or its stack is on another display.
        if (stack == null || stack.displayId != displayId) {
            // create a new app window on the remote screen
            if (displayId != Display.DEFAULT_DISPLAY) {
                // remembered only when the package should be shown on a remote screen
                pendingPackageByDisplay[displayId] = packageName
            }
            val intent = getLaunchIntent(packageName) ?: return
            // IntentFlagger sets the launch flags on the intent before it is sent.
            IntentFlagger().applyLaunchFlags(intent)
            ActivityOptions.makeBasic().apply {
                launchDisplayId = displayId
                launchWindowingMode = WINDOWING_MODE_FULLSCREEN
            }.also { options ->
                sendLaunchIntent(intent, options)
            }
        } else {
            // already on this display: focus on it to make it visible
            if (!stack.visible) {
                // Focus is asked for only when the stack is hidden.
                activityTaskManager.setFocusedStack(stack.stackId)
            }
            // Without a view for the display, nothing is attached.
            val displayView = findViewForDisplay(displayId) ?: return
            (displayView as? AbstractAppManager.LayoutListener)?.attachTask(stack.stackId)
        }
    }

    /**
     * Starts an App on a wanted Display
     */
    override fun startAppOnDisplay(displayId: Int, packageName: String) {
        // Any failure is thrown again as a RuntimeException whose message holds the display id,
        // the package name and the cause.
        try {
            val displayView = findViewForDisplay(displayId)
            // -1 stands for "no view" when the display has no registered view.
            launchPackageOnDisplay(displayView?.viewId ?: -1, displayId, packageName)
        } catch (e: Exception) {
            throw RuntimeException("startAppOnDisplay $displayId $packageName: $e")
        }
    }

    /**
     * requestStart hands back the view, display and package; the scale is set on the view before
     * the launch.
     */
    override fun startAppOnView(viewId: Int, packageName: String, scale: Double) {
        val displayView = findView(viewId) ?: return
        // Does nothing when the view id is unknown.
        displayView.requestStart(packageName) {
                viewId: Int, displayId: Int, packageName: String ->
                displayView.scalingFactor = scale
                try {
                    launchPackageOnDisplay(viewId, displayId, packageName)
                } catch (e: Exception) {
                    throw RuntimeException("startAppOnView $viewId $displayId $packageName: $e")
                }
        }
    }

    /**
     * Checks if an App is currently visible
     */
    override fun isPackageShown(packageName: String): Boolean {
        // Shown means a visible stack for the package on a display that has a registered view.
        val stack = findStackInfoForPackage(packageName) ?: return false
        if (!stack.visible) {
            return false // not visible
        }
        val displayView = findViewForDisplay(stack.displayId) ?: return false
        return displayView != null // displayId is registered
    }

    /**
     * Unregisters without checking the registered flag.
     */
    fun finalize() {
        // This method is called when the instance is garbage collected
        activityManager.unregisterTaskStackListener(taskListener)
    }

    companion object
}
