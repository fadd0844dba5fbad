/*
 * Watches the activity manager for app crashes and not-responding reports. registerListeners
 * installs a process observer and an activity controller, and unregisterListeners removes both. On
 * a crash, the controller finds the root task whose activity package equals the crashed process
 * name. If that task is visible, it passes the name and the task's display id to crashCallback.
 * Not-responding reports are tracked per pid in lastResponseTimes, which the observer prunes
 * whenever foreground activities change or a process dies.
 */
package app.mirror;

import android.app.ActivityManager;
import android.app.ActivityTaskManager;
import android.app.IActivityController;
import android.app.IActivityManager;
import android.app.IProcessObserver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

public final class CrashWatcher {
    public final Context context;
    public final Function2<? super String, ? super Integer, Unit> crashCallback;

    /**
     * Maps a pid to the uptime in milliseconds of its first not-responding report. Every access is
     * synchronized on the map itself, because observer and controller callbacks arrive on binder
     * threads.
     */
    public final HashMap<Integer, Long> lastResponseTimes;
    /**
     * Obtained once in the constructor and used for every query and registration.
     */
    public final IActivityManager mActivityManagerService;
    public final ActivityControllerCallback activityController;
    public final ProcessObserver processObserver;

    public CrashWatcher(Context context, Function2<? super String, ? super Integer, Unit> crashCallback) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(crashCallback, "crashCallback");
        this.context = context;
        this.crashCallback = crashCallback;
        this.lastResponseTimes = new HashMap<>();
        this.mActivityManagerService = ActivityManager.getService();
        this.processObserver = new ProcessObserver();
        this.activityController = new ActivityControllerCallback();
    }

    public final class ProcessObserver extends IProcessObserver.Stub {

        @Override
        public void onForegroundActivitiesChanged(int pid, int uid, boolean foregroundActivities) throws RemoteException {
            // A foreground activity change only triggers a prune; pid and uid are not read.
            pruneStaleEntries();
        }

        /**
         * Service changes are ignored.
         */
        @Override
        public void onForegroundServicesChanged(int pid, int uid, int serviceTypes) {

        }

        @Override
        public void onProcessDied(int pid, int uid) throws RemoteException {
            // The dead pid is dropped first, so a later not-responding report for a reused pid
            // starts over and gets 1.
            synchronized (lastResponseTimes) {
                lastResponseTimes.remove(pid);
            }
            pruneStaleEntries();
        }
    }

    public final ActivityTaskManager.RootTaskInfo findTaskForPackage(String packageName) throws RemoteException {
        // A fresh list of all root tasks is fetched on each call.
        List<ActivityTaskManager.RootTaskInfo> taskInfos = this.mActivityManagerService.getAllRootTaskInfos();
        Intrinsics.checkNotNullExpressionValue(taskInfos, "mActivityManagerService.allRootTaskInfos");
        Iterator<ActivityTaskManager.RootTaskInfo> iterator = taskInfos.iterator();
        while (iterator.hasNext()) {
            ActivityTaskManager.RootTaskInfo info = iterator.next();
            String taskPackageName;
            // The first non-null of the top, base, original and real activity names the task's
            // package.
            ComponentName tempComponentName = info.topActivity;
            if (tempComponentName == null) {
                tempComponentName = info.baseActivity;
                if (tempComponentName == null) {
                    tempComponentName = info.origActivity;
                    if (tempComponentName == null) {
                        tempComponentName = info.realActivity;
                    }
                }
            }
            if (tempComponentName != null) {
                taskPackageName = tempComponentName.getPackageName();
            } else {
                taskPackageName = null;
            }
            // areEqual is null-safe, so a task with no activity name matches only a null argument.
            // The first match wins, and null is returned when none match.
            if (Intrinsics.areEqual(taskPackageName, packageName))
                return info;
        }
        return null;
    }

    public final class ActivityControllerCallback extends IActivityController.Stub {

        /**
         * These callbacks give fixed answers and read no state.
         */
        @Override
        public boolean activityResuming(String pkg) {
            return true;
        }

        @Override
        public boolean activityStarting(Intent intent, String callingPackage) {
            return true;
        }

        @Override
        public boolean appCrashed(String processName, int pid, String shortMsg, String longMsg, long timeMillis, String stackTrace) throws RemoteException {
            // A null process name skips the lookup, and true is returned either way.
            if (processName != null) {
                ActivityTaskManager.RootTaskInfo taskInfo = findTaskForPackage(processName);
                if (taskInfo != null && taskInfo.visible) {
                    getCrashCallback().invoke(processName, taskInfo.displayId);
                }
            }
            return true;
        }

        @Override
        public int appEarlyNotResponding(String pkg, int pid, String annotation) {
            return 0;
        }

        @Override
        public int appNotResponding(String pkg, int pid, String annotation) {
            synchronized (lastResponseTimes) {
                // Example: the first report for pid 1234 stores the current uptime and returns 1.
                // The next report removes the entry and returns 0, and a third returns 1 again.
                Long responseTime = lastResponseTimes.get(pid);
                if (responseTime == null) {
                    lastResponseTimes.put(pid, SystemClock.uptimeMillis());
                    return 1;
                } else {
                    lastResponseTimes.remove(pid);
                }
            }

            return 0;
        }

        @Override
        public int systemNotResponding(String msg) {
            return -1;
        }
    }

    public final Function2<? super String, ? super Integer, Unit> getCrashCallback() {
        return this.crashCallback;
    }

    // Drops the tracked not-responding entries that are ten minutes old or whose process is gone.
    public final void pruneStaleEntries() throws RemoteException {
        synchronized (lastResponseTimes) {
            Iterator<Map.Entry<Integer, Long>> entries = lastResponseTimes.entrySet().iterator();
            prune:
            while (entries.hasNext()) {
                Map.Entry<Integer, Long> entry = entries.next();
                long responseTime = entry.getValue();
                // Ten minutes is 600000 ms. Example: an entry is stored at uptime 1000000. At
                // 1500000 its age of 500000 is under the limit, so it survives only if its pid is
                // still running. At 1700000 it is removed without that check.
                if (SystemClock.uptimeMillis() - responseTime < 10 * 60 * 1000) {
                    // The running process list is queried again for each recent entry, while the
                    // lock is held.
                    Iterator<ActivityManager.RunningAppProcessInfo> processes = mActivityManagerService.getRunningAppProcesses().iterator();
                    while (processes.hasNext()) {
                        int runningPid = processes.next().pid;
                        // A recent entry whose process still runs is kept.
                        if (runningPid == entry.getKey()) continue prune;
                    }
                }
                // Reached when the entry is too old or the inner loop found no running process
                // with its pid.
                entries.remove();
            }
        }
    }

    /**
     * The observer is registered first, so if that call throws, the controller is never installed.
     * Failures, including RemoteException, propagate unchanged through rethrow.
     */
    public final void registerListeners() {
        try {
            mActivityManagerService.registerProcessObserver(processObserver);
            mActivityManagerService.setActivityController(activityController, false);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    public final void unregisterListeners() {
        try {
            mActivityManagerService.unregisterProcessObserver(processObserver);
            // Passing null clears the controller set by registerListeners.
            mActivityManagerService.setActivityController(null, false);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    // Rethrows the original exception unchanged, checked or not.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is erased, so the cast does nothing at runtime and the compiler accepts a checked
        // Throwable without a throws clause. The RuntimeException return type lets callers write
        // throw rethrow(...).
        throw (T) thrown;
    }
}
