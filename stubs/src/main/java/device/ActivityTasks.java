// Stand-in for the device's activity and task manager (IActivityManager, IActivityTaskManager): tasks on displays,
// task stack listeners, the activity controller, process observers and the current user.
package device;

import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.app.ActivityTaskManager;
import android.app.IActivityController;
import android.app.IProcessObserver;
import android.app.ITaskStackListener;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.UserInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * One task a started activity, on the display its launch options name (Android 10 and 11 report
 * each task as a stack of its own, 12 and 13 as a root task). The newest task on a display is the
 * visible one. What the device tells on its own (task created, moved to front, removed; a crash;
 * a process died) goes to the listeners on the main thread.
 */
public final class ActivityTasks implements InvocationHandler {
    public static final class Task {
        public final int id;
        public final int displayId;
        public final ComponentName activity;
        public boolean visible = true;
        public int resizeMode;

        Task(int id, int displayId, ComponentName activity) {
            this.id = id;
            this.displayId = displayId;
            this.activity = activity;
        }

        @Override
        public String toString() {
            return "task " + id + " " + activity.flattenToShortString() + " on display " + displayId + (visible ? "" : " (hidden)");
        }
    }

    private static ActivityTasks device;
    private final Object application = RuntimeEnvironment.getApplication();

    public final List<Task> tasks = new ArrayList<>();
    private final List<ITaskStackListener> listeners = new ArrayList<>();
    private final List<IProcessObserver> processObservers = new ArrayList<>();
    private final Map<String, Integer> pids = new HashMap<>();
    private IActivityController controller;
    private int nextId = 1;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Object activityManager = ReflectionHelpers.createNullProxy(android.app.IActivityManager.class);
    private final Object activityTaskManager = ReflectionHelpers.createDeepProxy(android.app.IActivityTaskManager.class);

    /** The device of the running application (each test starts a new one). */
    public static synchronized ActivityTasks get() {
        if (device == null || device.application != RuntimeEnvironment.getApplication()) device = new ActivityTasks();
        return device;
    }

    /** The service as the app reaches it: IActivityManager or IActivityTaskManager. */
    <T> T service(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, this));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        switch (method.getName()) {
            case "getCurrentUser":
                // Always user 0 as primary admin; a real device reports whichever user is in the
                // foreground.
                return new UserInfo(0, "Owner", UserInfo.FLAG_PRIMARY | UserInfo.FLAG_ADMIN);
            case "registerTaskStackListener":
                listeners.add((ITaskStackListener) args[0]);
                return null;
            case "unregisterTaskStackListener":
                listeners.remove(args[0]);
                return null;
            case "registerProcessObserver":
                processObservers.add((IProcessObserver) args[0]);
                return null;
            case "unregisterProcessObserver":
                processObservers.remove(args[0]);
                return null;
            case "setActivityController":
                controller = (IActivityController) args[0];
                return null;
            case "startActivity":
                return startActivity(args);
            case "getAllStackInfos":
                return stackInfos();
            case "getAllRootTaskInfos":
                return rootTaskInfos();
            case "setTaskResizeable":
                Task task = find((int) args[0]);
                if (task != null) task.resizeMode = (int) args[1];
                return null;
            case "setFocusedStack":
            case "setFocusedRootTask":
                Task focused = find((int) args[0]);
                if (focused != null) moveToFront(focused);
                return null;
            default:
                // Other calls go to proxies that carry nothing out (the IActivityManager one
                // returns null, zero or false), where a real device would perform them.
                Object fallback = method.getDeclaringClass().getName().endsWith("IActivityManager") ? activityManager : activityTaskManager;
                return method.invoke(fallback, args);
        }
    }

    /** An activity with a component becomes a new task on its launch display (0 when none is named). */
    private int startActivity(Object[] args) {
        Intent intent = null;
        Bundle options = null;
        for (Object arg : args) {
            if (arg instanceof Intent) intent = (Intent) arg;
            if (arg instanceof Bundle) options = (Bundle) arg;
        }
        // An intent without an explicit component starts nothing yet reports START_SUCCESS; a real
        // device resolves it or returns an error code.
        if (intent == null || intent.getComponent() == null) return ActivityManager.START_SUCCESS;
        int displayId = options == null ? 0 : Math.max(0, ActivityOptions.fromBundle(options).getLaunchDisplayId());
        Task task = new Task(nextId++, displayId, intent.getComponent());
        // Pids are invented as 10000 plus the number of packages already seen, e.g. 10000 for the
        // first, and stand for no real process.
        pids.putIfAbsent(task.activity.getPackageName(), 10000 + pids.size());
        tasks.add(task);
        tell(listener -> listener.onTaskCreated(task.id, task.activity));
        moveToFront(task);
        return ActivityManager.START_SUCCESS;
    }

    private void moveToFront(Task task) {
        for (Task other : tasks) {
            if (other.displayId == task.displayId) other.visible = other == task;
        }
        tell(listener -> listener.onTaskMovedToFront(runningTaskInfo(task)));
    }

    /** force-stop: the package's tasks go. */
    public void forceStop(String packageName) {
        for (Task task : new ArrayList<>(tasks)) {
            if (!task.activity.getPackageName().equals(packageName)) continue;
            tasks.remove(task);
            // The newest task left on that display shows again.
            Task next = null;
            for (Task other : tasks) if (other.displayId == task.displayId) next = other;
            if (next != null) next.visible = true;
            tell(listener -> listener.onTaskRemovalStarted(runningTaskInfo(task)));
        }
    }

    /** The package's app crashes: the activity controller hears it, its tasks go and its process dies. */
    public void crash(String packageName) throws RemoteException {
        Integer pid = pids.remove(packageName);
        int id = pid == null ? 0 : pid;
        if (controller != null) {
            controller.appCrashed(packageName, id, "crash", packageName + " crashed", System.currentTimeMillis(), "");
        }
        forceStop(packageName);
        // The pid is passed as both pid and uid, and is 0 for a package never started; a real
        // device passes the process's own uid.
        for (IProcessObserver observer : new ArrayList<>(processObservers)) observer.onProcessDied(id, id);
    }

    private Task find(int id) {
        for (Task task : tasks) if (task.id == id) return task;
        return null;
    }

    private interface Call {
        void on(ITaskStackListener listener) throws RemoteException;
    }

    private void tell(Call call) {
        for (ITaskStackListener listener : new ArrayList<>(listeners)) {
            handler.post(() -> {
                try {
                    call.on(listener);
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                }
            });
        }
    }

    private ActivityManager.RunningTaskInfo runningTaskInfo(Task task) {
        ActivityManager.RunningTaskInfo info = new ActivityManager.RunningTaskInfo();
        info.taskId = task.id;
        info.displayId = task.displayId;
        info.topActivity = task.activity;
        info.baseActivity = task.activity;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) ReflectionHelpers.setField(info, "stackId", task.id);
        return info;
    }

    private List<Object> stackInfos() {
        List<Object> infos = new ArrayList<>();
        for (Task task : tasks) {
            Object info = ReflectionHelpers.callConstructor(ReflectionHelpers.loadClass(getClass().getClassLoader(), "android.app.ActivityManager$StackInfo"));
            ReflectionHelpers.setField(info, "stackId", task.id);
            ReflectionHelpers.setField(info, "taskIds", new int[] {task.id});
            ReflectionHelpers.setField(info, "displayId", task.displayId);
            ReflectionHelpers.setField(info, "visible", task.visible);
            ReflectionHelpers.setField(info, "topActivity", task.activity);
            infos.add(info);
        }
        return infos;
    }

    private List<ActivityTaskManager.RootTaskInfo> rootTaskInfos() {
        List<ActivityTaskManager.RootTaskInfo> infos = new ArrayList<>();
        for (Task task : tasks) {
            ActivityTaskManager.RootTaskInfo info = new ActivityTaskManager.RootTaskInfo();
            info.taskId = task.id;
            info.childTaskIds = new int[] {task.id};
            info.displayId = task.displayId;
            info.visible = task.visible;
            info.topActivity = task.activity;
            infos.add(info);
        }
        return infos;
    }
}
