/*
 * Watches crashes and not-responding reports from the system activity manager. Crashes of apps
 * whose stack is visible go to crashCallback with the package name and the stack's display id.
 * startMonitoring installs two binder stubs, the ActivityWatchdog controller and the
 * PidProcessObserver, and stopMonitoring removes them. The watchdog records the first
 * not-responding report per pid in pidTimestamps. The observer drops entries when processes die
 * and prunes stale ones when foreground activities change. Both stubs lock the map itself, since
 * their callbacks can run on different binder threads.
 */
package app.display;

import android.app.ActivityManager;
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
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ActivityMonitor {
    public final ActivityWatchdog activityController;
    public final IActivityManager activityManager;
    public final Context context;
    /**
     * Called as (packageName, displayId) from appCrashed.
     */
    public final Function2<String, Integer, Unit> crashCallback;
    public final PidProcessObserver processObserver;
    /**
     * Maps pid to the SystemClock.uptimeMillis time of its first not-responding report; every read
     * or write of it holds this map's own lock.
     */
    public final HashMap<Integer, Long> pidTimestamps = new HashMap<>();

    public ActivityMonitor(Context context, Function2<? super String, ? super Integer, Unit> crashCallback) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(crashCallback, "crashCallback");
        this.context = context;
        // Narrows the wildcard type for storage; generics are erased, so no check happens at
        // runtime.
        this.crashCallback = (Function2<String, Integer, Unit>) crashCallback;
        // Returns the system activity manager binder; every later call on it is remote and may
        // throw RemoteException.
        this.activityManager = ActivityManager.getService();
        this.processObserver = new PidProcessObserver();
        this.activityController = new ActivityWatchdog();
    }

    public final Function2<String, Integer, Unit> getCrashCallback() {
        return this.crashCallback;
    }

    /**
     * Registers the observer before installing the controller. A RemoteException from either call
     * leaves this method unchecked through rethrowUnchecked; if the second call fails, the
     * observer stays registered.
     */
    public final void startMonitoring() {
        try {
            this.activityManager.registerProcessObserver(this.processObserver);
            this.activityManager.setActivityController(this.activityController, false);
        } catch (RemoteException e) {
            throw rethrowUnchecked(e);
        }
    }

    /**
     * Reverses startMonitoring, passing null so that no controller replaces the watchdog.
     */
    public final void stopMonitoring() {
        try {
            this.activityManager.unregisterProcessObserver(this.processObserver);
            this.activityManager.setActivityController(null, false);
        } catch (RemoteException e) {
            throw rethrowUnchecked(e);
        }
    }

    public final void prunePidTimestamps() throws RemoteException {
        synchronized (this.pidTimestamps) {
            // Iterates over a copy so entries can be removed from pidTimestamps inside the loop
            // without a ConcurrentModificationException; the label lets the inner loop skip
            // straight to the next entry.
            prune:
            for (Map.Entry<Integer, Long> entry : new HashMap<>(this.pidTimestamps).entrySet()) {
                int pid = entry.getKey().intValue();
                long firstReportTime = entry.getValue().longValue();
                HashMap<Integer, Long> hashMap;
                // 600000 ms is ten minutes: an entry first reported at uptime 1000 is dropped from
                // uptime 601000 on, whatever its process state.
                if (SystemClock.uptimeMillis() - firstReportTime < 600000) {
                    // The process list is fetched again for every recent entry, while the lock is
                    // held.
                    Iterable<ActivityManager.RunningAppProcessInfo> runningAppProcesses = this.activityManager.getRunningAppProcesses();
                    Intrinsics.checkNotNullExpressionValue(runningAppProcesses, "mActivityManagerService.runningAppProcesses");
                    Iterator<ActivityManager.RunningAppProcessInfo> iterator = runningAppProcesses.iterator();
                    while (iterator.hasNext()) {
                        int runningPid = iterator.next().pid;
                        // A recent entry whose process still runs is kept.
                        if (runningPid == pid) continue prune;
                    }
                    hashMap = this.pidTimestamps;
                } else {
                    hashMap = this.pidTimestamps;
                }
                // Reached for entries ten minutes old or more, and for recent ones whose pid
                // matches no running process.
                hashMap.remove(pid);
            }
        }
    }

    /**
     * Returns the first stack, in getAllStackInfos order, whose top activity belongs to
     * packageName, or null when none does. Stacks without a top activity yield a null package and
     * match only a null name.
     */
    public final ActivityManager.StackInfo findStackByPackage(String packageName) throws RemoteException {
        Iterable<ActivityManager.StackInfo> allStackInfos = this.activityManager.getAllStackInfos();
        Intrinsics.checkNotNullExpressionValue(allStackInfos, "mActivityManagerService.allStackInfos");
        for (ActivityManager.StackInfo stackInfo : allStackInfos) {
            ComponentName componentName = stackInfo.topActivity;
            if (Intrinsics.areEqual(componentName != null ? componentName.getPackageName() : null, packageName)) {
                return stackInfo;
            }
        }
        return null;
    }

    // Lets a checked exception propagate without being declared.
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Installed as the system activity controller by startMonitoring; its callbacks arrive on
     * binder threads.
     */
    public final class ActivityWatchdog extends IActivityController.Stub {
        @Override
        public boolean activityResuming(String pkg) {
            return true;
        }

        @Override
        public boolean activityStarting(Intent intent, String pkg) {
            return true;
        }

        @Override
        public int systemNotResponding(String msg) {
            return -1;
        }

        public ActivityWatchdog() {
        }

        @Override
        public int appEarlyNotResponding(String packageName, int pid, String annotation) {
            return 0;
        }

        // The first report for a pid is remembered and answered with 1; a repeated report clears it and answers 0.
        @Override
        public int appNotResponding(String packageName, int pid, String annotation) {
            // The lock makes the check and the put or remove one step, so they do not interleave
            // with pruning or with removal on process death.
            synchronized (ActivityMonitor.this.pidTimestamps) {
                if (ActivityMonitor.this.pidTimestamps.get(Integer.valueOf(pid)) == null) {
                    ActivityMonitor.this.pidTimestamps.put(Integer.valueOf(pid), SystemClock.uptimeMillis());
                    return 1;
                }
                ActivityMonitor.this.pidTimestamps.remove(Integer.valueOf(pid));
                return 0;
            }
        }

        /**
         * Looks up the crashing package's stack and reports it only when that stack is visible; a
         * null package or no matching stack reports nothing. The lookup's RemoteException is
         * declared here, not caught.
         */
        @Override
        public boolean appCrashed(String packageName, int pid, String shortMsg, String longMsg, long timeMillis, String stackTrace) throws RemoteException {
            if (packageName != null) {
                ActivityManager.StackInfo stack = ActivityMonitor.this.findStackByPackage(packageName);
                if (stack != null && stack.visible) {
                    ActivityMonitor.this.getCrashCallback().invoke(packageName, stack.displayId);
                }
            }
            // Returns true whether or not the callback ran.
            return true;
        }
    }

    /**
     * Registered by startMonitoring; keeps pidTimestamps in step with process life.
     */
    public final class PidProcessObserver extends IProcessObserver.Stub {
        @Override
        public void onForegroundServicesChanged(int pid, int appUid, int foregroundServiceType) {
        }

        /**
         * A foreground change serves only as a trigger to prune; the arguments are ignored.
         */
        @Override
        public void onForegroundActivitiesChanged(int pid, int uid, boolean foregroundActivities) throws RemoteException {
            ActivityMonitor.this.prunePidTimestamps();
        }

        @Override
        public void onProcessDied(int pid, int appUid) throws RemoteException {
            // Removes the dead pid at once, then prunes the other entries under a fresh lock.
            synchronized (ActivityMonitor.this.pidTimestamps) {
                ActivityMonitor.this.pidTimestamps.remove(Integer.valueOf(pid));
            }
            ActivityMonitor.this.prunePidTimestamps();
        }

        public PidProcessObserver() {
        }
    }
}
