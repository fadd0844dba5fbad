/*
 * Launches apps onto specific displays and tracks which package each display shows. A
 * TaskStackListener registered on the activity manager turns task events into stack lookups. It
 * then posts the results to the UI thread, where onTopActivityChanged and onDisplayEmptied update
 * displayPackages and call notifyPackageChanged for the display's view. launchAppOnView either
 * reattaches a stack already on the target display or records a pending package and sends a
 * launcher intent aimed at that display. Both UI-side handlers do nothing until registerListener
 * has set listening.
 */
package app.display

import android.app.Activity
import android.app.ActivityManager
import android.app.ActivityOptions
import android.app.ActivityTaskManager
import android.app.PendingIntent
import android.app.TaskStackListener
import android.app.WindowConfiguration.WINDOWING_MODE_FULLSCREEN
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.LauncherApps
import android.os.RemoteException
import android.view.Display
import appmanager.AbstractAppManager

/**
 * The context must be an Activity, because every listener callback casts it to post work through
 * runOnUiThread.
 */
class DisplayAppManager(context: Context): AbstractAppManager(context) {
    inner class TaskListener:TaskStackListener() {
        override fun onTaskCreated(taskId: Int, componentName: ComponentName?) {
            super.onTaskCreated(taskId, componentName)

            if(componentName==null)
                return

            // findStackByTaskId matches either a stack id or a task inside the stack, and the
            // event is dropped when neither matches.
            val info = findStackByTaskId(taskId)?:return

            // force the new task to be resizeable
            activityTaskManager.setTaskResizeable(taskId,ActivityInfo.RESIZE_MODE_FORCE_RESIZEABLE)

            (context as Activity).runOnUiThread{
                // Posting keeps every read and write of displayPackages and the views on the UI
                // thread.
                onTopActivityChanged(info.stackId,componentName,info.displayId)
            }
        }

        // brings a pending launch to the front once its task shows up visible on the target display
        override fun onTaskDescriptionChanged(taskInfo: ActivityManager.RunningTaskInfo?) {
            super.onTaskDescriptionChanged(taskInfo)

            taskInfo?:return

            val taskId = taskInfo.taskId
            // Takes the first non-null of the top, base, original and real activity, and ignores
            // the event if all are null.
            val componentName = taskInfo.topActivity?:taskInfo.baseActivity?:taskInfo.origActivity?:taskInfo.realActivity?:return
            val info = findStackByTaskId(taskId)?:return

            if(!info.visible)
                return

            (context as Activity).runOnUiThread {
                // remove consumes the pending entry even when the package differs: with "a"
                // pending on display 3 and "b" reported there, the entry is cleared and focus is
                // not changed.
                val pendingPackage = pendingPackages.remove(taskInfo.displayId)?:return@runOnUiThread
                if(pendingPackage!=componentName.packageName)
                    return@runOnUiThread
                activityTaskManager.setFocusedStack(info.stackId)
            }
        }

        /** Called when a task is moved to the front, and is about to be shown to the user. */
        override fun onTaskMovedToFront(taskInfo: ActivityManager.RunningTaskInfo?) {
            super.onTaskMovedToFront(taskInfo)

            taskInfo?:return

            val componentName = taskInfo.topActivity?:taskInfo.baseActivity?:taskInfo.origActivity?:taskInfo.realActivity?:return

            (context as Activity).runOnUiThread{
                onTopActivityChanged(taskInfo.stackId,componentName,taskInfo.displayId)
            }
        }

        override fun onTaskRemovalStarted(taskInfo: ActivityManager.RunningTaskInfo?) {
            super.onTaskRemovalStarted(taskInfo)

            taskInfo?:return

            val displayId = taskInfo.displayId
            val stackId = taskInfo.stackId

            // found is set by any other stack on the display, visible or not, so the display
            // counts as emptied only when the removed stack was its last one.
            var found = false
            // if another app is visible on this display, report it as the top activity
            for(stack in activityManager.allStackInfos) {
                if(stack.displayId!=displayId)
                    continue
                // the stack being removed
                if(stack.stackId==stackId)
                    continue

                found = true
                if(!stack.visible)
                    continue
                // A stack with no top activity names no package to show.
                val topActivity = stack.topActivity?:continue

                (context as Activity).runOnUiThread{
                    onTopActivityChanged(stack.stackId,topActivity,displayId)
                }

                // Only the first visible stack with a top activity is reported.
                break
            }

            if(!found) {
                (context as Activity).runOnUiThread {
                    onDisplayEmptied(displayId)
                }
            }
        }
    }

    val launcherApps: LauncherApps

    init {
        launcherApps =context.getSystemService(Context.LAUNCHER_APPS_SERVICE) as LauncherApps
    }

    /**
     * Makes register and unregister idempotent and gates the UI-thread handlers.
     */
    var listening = false
    val taskListener = TaskListener()

    val activityManager = ActivityManager.getService()
    val activityTaskManager = ActivityTaskManager.getService()

    // map of display ids to packages
    val displayPackages = HashMap<Int,String>()

    // map of displays ids to apps currently being started. will be brought to front when launch event happens.
    val pendingPackages = HashMap<Int,String>()

    /**
     * Sending through a PendingIntent with the options bundle applies the launch display and
     * windowing mode. Request code 0 with FLAG_UPDATE_CURRENT lets filter-equal intents share one
     * PendingIntent.
     */
    fun launchIntent(intent : Intent, options:ActivityOptions) {
        val pending = PendingIntent.getActivity(context,0,intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        try {
            pending.send(null,0,null,null,null,null,options.toBundle())
        }
        catch (e: PendingIntent.CanceledException) {
            throw RuntimeException(e)
        }
    }

    fun launchAppOnView(viewId: Int, displayId:Int, packageName: String) {
        if(displayId==Display.INVALID_DISPLAY) {
            throw IllegalStateException("start app on invalid display")
        }

        if(packageName.trim().isEmpty())
            throw IllegalStateException("packageName is empty")

        // A launch on the default display clears any virtual display's claim to the package.
        if(displayId==Display.DEFAULT_DISPLAY)
            removePackageFromDisplays(packageName)

        val existing =findStackByPackage(packageName)
        // A stack already on the target display is refocused if hidden and reattached to the view,
        // with no new launch; a stack on another display falls through to a fresh launch.
        if(existing!=null && existing.displayId==displayId) {
            if(!(existing.visible))
                activityTaskManager.setFocusedStack(existing.stackId)

            val displayView = findViewForDisplay(displayId)?:return

            if(displayView is AbstractAppManager.LayoutListener)
                displayView.attachTask(existing.stackId)

            return
        }

        // The pending entry is consumed in onTaskDescriptionChanged once the task is visible on
        // this display; it stays set if no launch intent is found below.
        if(displayId!=Display.DEFAULT_DISPLAY)
            pendingPackages.put(displayId,packageName)

        val launchIntent = getLaunchIntent(packageName)?:return

        IntentFlagger().applyLaunchFlags(launchIntent)

        val options = ActivityOptions.makeBasic()
        options.launchDisplayId = displayId
        options.setLaunchWindowingMode(WINDOWING_MODE_FULLSCREEN)
        launchIntent(launchIntent, options)
    }

    /**
     * The display id is read from the view before super handles the removal.
     */
    override fun onDisplayRemoved(viewId:Int) {
        val displayView = findView(viewId)?:return
        displayPackages.remove(displayView.displayId)
        super.onDisplayRemoved(viewId)
    }

    /**
     * Unregisters whether or not listening is set.
     */
    @Throws(RemoteException::class)
    fun finalize() {
        activityManager.unregisterTaskStackListener(taskListener)
    }

    /**
     * Only the first stack whose top activity matches is checked; it must be visible and have a
     * view for its display.
     */
    override fun isPackageShown(packageName:String) : Boolean {
        val info = findStackByPackage(packageName)?:return false

        if(!info.visible)
            return false

        val displayView = findViewForDisplay(info.displayId)?:return false

        return true
    }

    override fun registerListener() {
        if(listening)
            return

        activityManager.registerTaskStackListener(taskListener)
        listening = true
    }

    /**
     * With no view for the display, -1 is passed as the view id; any failure is rethrown with the
     * display and package in the message.
     */
    override fun startAppOnDisplay(displayId:Int, packageName:String) {
        try {
            val displayView = findViewForDisplay(displayId)
            launchAppOnView(displayView?.viewId ?: -1, displayId, packageName)
        }
        catch (e:Exception) {
            throw RuntimeException("startAppOnDisplay $displayId $packageName: $e")
        }
    }

    /**
     * The launch waits until the view's requestStart calls back with its view and display ids, and
     * the scale is applied before launching.
     */
    override fun startAppOnView(viewId:Int, packageName:String, scale: Double) {
        val displayView = findView(viewId)?:return
        displayView.requestStart(packageName) { viewId, displayId, packageName ->
            displayView.setScalingFactor(scale)
            try {
                launchAppOnView(viewId, displayId, packageName)
            } catch (e: Exception) {
                throw RuntimeException("startAppOnView $viewId $displayId $packageName: $e")
            }
        }
    }

    override fun unregisterListener() {
        if(!listening)
            return

        activityManager.unregisterTaskStackListener(taskListener)
        listening = false
    }

    /**
     * Removes only the first display found; onTopActivityChanged calls this before each put, so
     * through that path a package sits under one display.
     */
    fun removePackageFromDisplays(packageName:String) {
        val oldDisplay = findDisplayForPackage(packageName)
        if(oldDisplay!=null)
            displayPackages.remove(oldDisplay)
    }

    /**
     * Reports an empty package name with false to the display's view.
     */
    fun onDisplayEmptied(displayId: Int) {
        if(!listening)
            return

        val displayView = findViewForDisplay(displayId)?:return
        displayPackages.remove(displayId)
        notifyPackageChanged(displayView.viewId, "", false)
    }

    /**
     * Linear scan in HashMap order, returning the first matching display.
     */
    fun findDisplayForPackage(packageName:String) : Int? {
        for((key,value) in displayPackages) {
            if(value==packageName)
                return key
        }

        return null
    }

    /**
     * A stack whose own id equals the task id is returned before its task list is searched.
     */
    fun findStackByTaskId(taskId:Int):ActivityManager.StackInfo? {
        for(stack in activityManager.allStackInfos) {
            if(stack.stackId==taskId)
                return stack

            var found = false
            for(mtaskId in stack.taskIds) {
                if(mtaskId==taskId) {
                    found = true
                    break
                }

            }

            if(!found)
                continue

            return stack
        }

        return null
    }

    // find the first stack with a matching package
    fun findStackByPackage(packageName: String) : ActivityManager.StackInfo? {
        // Only the top activity is compared, so a package lower in a stack is not found.
        for(stack in activityManager.allStackInfos) {
            if(stack.topActivity?.packageName==packageName)
                return stack
        }

        return null
    }

    /**
     * Uses the first launcher activity of the package for the current user, and returns null when
     * there is none.
     */
    fun getLaunchIntent(packageName:String) : Intent? {
        val launchIntent = launcherApps.getActivityList(packageName, context.user)
        if(launchIntent==null || launchIntent.isEmpty())
            return null

        return Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER)
            .setComponent(launchIntent[0].getComponentName())
    }

    /**
     * Example: p mapped to display 2 and now reported on display 3 removes 2's entry, maps 3 to p,
     * attaches the stack and notifies display 3's view. A repeat report of the same package on the
     * same display returns early.
     */
    fun onTopActivityChanged(stackId: Int, componentName: ComponentName, displayId: Int) {
        if(!listening)
            return

        val displayView = findViewForDisplay(displayId)?:return

        if(displayPackages.get(displayId)==componentName.packageName)
            return

        removePackageFromDisplays(componentName.packageName)

        displayPackages.put(displayId,componentName.packageName)

        if(displayView is AbstractAppManager.LayoutListener)
            displayView.attachTask(stackId)
        notifyPackageChanged(displayView.viewId, componentName.packageName, true)
    }

    companion object
}
