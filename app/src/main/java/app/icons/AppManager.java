/*
 * Serves the app list, package changes and install sessions to Dart, and installs or removes
 * packages. Lists come from queryLaunchableApps, which maps each launchable package of the current
 * user to its ApplicationInfo. buildAppMap turns one of these into a map with three icon
 * renderings, and buildLightAppMap builds one without icons. The constructor wires two event
 * channels to the inner package receiver and the session tracker, but neither gets system events
 * until register runs, and unregister must follow a matching register.
 */
package app.icons;

import android.app.ActivityManager;
import android.app.ActivityThread;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDeleteObserver2;
import android.content.pm.IPackageManager;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.VersionedPackage;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.os.RemoteException;
import android.os.UserHandle;
import android.util.Log;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class AppManager {

    public static final Companion companion = new Companion(null);

    public final Context context;
    public final IconRenderer defaultIconLoader;
    public final IconRenderer presetIconLoader;
    public final IconRenderer listIconLoader;
    public final PackageChangeReceiver changeReceiver;
    public final SessionTracker sessionTracker;

    public AppManager(Context context, BinaryMessenger binaryMessenger) {
        super();
        this.context = context;
        this.defaultIconLoader = new IconRenderer(context, IconPreset.DEFAULT);
        this.presetIconLoader = new IconRenderer(context, IconPreset.PRESET);
        this.listIconLoader = new IconRenderer(context, IconPreset.LIST);
        this.changeReceiver = new PackageChangeReceiver();
        this.sessionTracker = new SessionTracker(context, defaultIconLoader);

        new EventChannel(
            binaryMessenger,
            "com.example.car_launcher/Packages")
            .setStreamHandler(changeReceiver);

        new EventChannel(
            binaryMessenger,
            "com.example.car_launcher/InstallerSession")
            .setStreamHandler(sessionTracker);
    }

    /**
     * Resources and PackageInfo are looked up by package name. If the package vanished after
     * listing, NameNotFoundException is rethrown unchecked to the caller.
     */
    public final Map<String, Object> buildAppMap(ApplicationInfo info, int userId) {
        try {
            Resources resources = context.getPackageManager().getResourcesForApplication(info);
            PackageInfo packageInfo = context.getPackageManager()
                .getPackageInfo(info.packageName, 0);

            // The same icon resource id is rendered once per preset. canDelete is true for any app
            // not flagged as a system app, and lastUpdateTime is the value that
            // listAppsChangedSince compares.
            return MapsKt.mapOf(
                TuplesKt.to("userID", userId),
                TuplesKt.to("label", info.loadLabel(context.getPackageManager())),
                TuplesKt.to("packageName", info.packageName),
                TuplesKt.to("canDelete", !info.isSystemApp()),
                TuplesKt.to("icon", defaultIconLoader.renderResource(resources, info.iconRes)),
                TuplesKt.to("iconPreset", presetIconLoader.renderResource(resources, info.iconRes)),
                TuplesKt.to("iconList", listIconLoader.renderResource(resources, info.iconRes)),
                TuplesKt.to("lastUpdateTime", packageInfo.lastUpdateTime)
            );
        } catch (PackageManager.NameNotFoundException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Has the same keys as buildAppMap minus the three icon entries, with the time supplied by the
     * caller, so no resources are loaded.
     */
    public final Map<String, Object> buildLightAppMap(
        ApplicationInfo info,
        long lastUpdateTime,
        int userId
    ) {
        return MapsKt.mapOf(
            TuplesKt.to("userID", userId),
            TuplesKt.to("label", info.loadLabel(context.getPackageManager())),
            TuplesKt.to("packageName", info.packageName),
            TuplesKt.to("canDelete", !info.isSystemApp()),
            TuplesKt.to("lastUpdateTime", lastUpdateTime)
        );
    }

    public final void updateSessions(Map<Integer, String> sessions) {
        sessionTracker.emitSessions(sessions);
    }

    /**
     * Removal goes through the system-internal IPackageManager binder, and result is answered
     * later by the observer, not by this method. A RemoteException is rethrown unchecked.
     */
    public final void uninstallPackage(
        String packageName,
        MethodChannel.Result result
    ) {
        PackageDeleteObserver observer = new PackageDeleteObserver(result);

        IPackageManager manager = ActivityThread.getPackageManager();

        int userId = ActivityManager.getCurrentUser();

        try {
            // VERSION_CODE_HIGHEST matches whatever version is installed, and DELETE_ALL_USERS
            // widens removal beyond the user named by userId.
            manager.deletePackageVersioned(
                new VersionedPackage(packageName, PackageManager.VERSION_CODE_HIGHEST),
                    observer,
                    userId,
                    PackageManager.DELETE_ALL_USERS
                );
        } catch (RemoteException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Returns null when the package is not found for this user. A NameNotFoundException rethrown
     * from buildAppMap is caught here too, since the catch matches by type.
     */
    public final Map<String, Object> findAppInfo(String packageName) {
        UserHandle user = Process.myUserHandle();
        int userID = user.getIdentifier();

        LauncherApps launcherApps = context.getSystemService(LauncherApps.class);
        Map<String, Object> result = null;

        try {
            ApplicationInfo ai = launcherApps.getApplicationInfo(
                packageName,
                0,
                Process.myUserHandle()
            );

            result = buildAppMap(ai, userID);
        } catch (PackageManager.NameNotFoundException e) {}

        return result;
    }

    /**
     * Every entry renders three icons, in the order queryLaunchableApps returns them.
     */
    public final List<Map<String, Object>> listAppInfos() {
        UserHandle user = Process.myUserHandle();
        int userID = user.getIdentifier();

        Collection<ApplicationInfo> values = queryLaunchableApps().values();

        List<Map<String, Object>> arrayList = new ArrayList<>(
            CollectionsKt.collectionSizeOrDefault(
                values,
                10
            )
        );

        Iterator<ApplicationInfo> it = values.iterator();

        while (it.hasNext()) {
            ApplicationInfo ai = it.next();
            arrayList.add(buildAppMap(ai, userID));
        }
        return arrayList;
    }

    // Launchable apps of the current user, keyed by package name, without this app itself
    public final Map<String, ApplicationInfo> queryLaunchableApps() {
        UserHandle user = Process.myUserHandle();

        LauncherApps service = context.getSystemService(LauncherApps.class);
        // A null package name asks for the launcher activities of every package of this user.
        List<LauncherActivityInfo> activityList = service.getActivityList(null, user);

        Map<ComponentKey, ApplicationInfo> result = new HashMap<>();

        for (LauncherActivityInfo lai : activityList) {
            String packageName = lai.getComponentName().getPackageName();

            // The check uses the package's launch intent, not this activity, so all launcher
            // activities of one package pass or fail together.
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent == null || !LauncherIntentFilterKt.isLaunchable(intent)) {
                continue;
            }

            ComponentKey key = new ComponentKey(lai.getComponentName(), user);
            ApplicationInfo info = lai.getApplicationInfo();

            result.put(key, info);
        }

        // Drops this app's own package so the launcher never lists itself.
        Map<ComponentKey, ApplicationInfo> filtered = new LinkedHashMap<>();

        for (Map.Entry<ComponentKey, ApplicationInfo> entry : result.entrySet()) {
            String pkg = entry.getValue().packageName;
            if (!Intrinsics.areEqual(pkg, context.getPackageName())) {
                filtered.put(entry.getKey(), entry.getValue());
            }
        }

        int initialCapacity = MapsKt.mapCapacity(filtered.size());
        LinkedHashMap<String, ApplicationInfo> finalMap = new LinkedHashMap<>(initialCapacity);

        // Re-keying by package name collapses a package with several launcher activities into one
        // entry. The order comes from the HashMap above and is not sorted.
        for (Map.Entry<ComponentKey, ApplicationInfo> entry : filtered.entrySet()) {
            finalMap.put(entry.getValue().packageName, entry.getValue());
        }

        return finalMap;
    }

    /**
     * A failure while copying is logged, abandons the session and yields false. An IOException
     * from creating, opening or closing the session or the streams is rethrown unchecked.
     */
    public final boolean installPackage(
        String filename
    ) {
        try {
            PackageInstaller packageInstaller = context.getPackageManager()
                .getPackageInstaller();

            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL
            );

            params.installFlags |= PackageManager.INSTALL_REPLACE_EXISTING;
            params.installFlags |= PackageManager.INSTALL_DONT_KILL_APP;

            // On API 31 and later the session asks to proceed without user confirmation and with
            // the fast install scenario; older levels keep the defaults.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                params.setRequireUserAction(
                    PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED
                );
                params.setInstallScenario(PackageManager.INSTALL_SCENARIO_FAST);
            }

            int sessionId = packageInstaller.createSession(params);
            PackageInstaller.Session session = packageInstaller.openSession(sessionId);

            OutputStream outputStream = null;
            InputStream inputStream = null;

            File packedFile = new File(filename);
            try {
                // The stream is declared with offset 0 and the exact file length, and copyStream
                // checks that exactly that many bytes arrive.
                outputStream = session.openWrite("Package", 0, packedFile.length());
                inputStream = new FileInputStream(packedFile);
                copyStream(inputStream, outputStream, packedFile.length());
                session.fsync(outputStream);
            } catch (Exception e) {
                Log.e("AppManager", e.toString());
                // An abandoned session cannot be committed.
                session.abandon();
                return false;
            } finally {
                // The finally block also runs before the return false above, so both streams are
                // closed on every path before commit is reached.
                if (outputStream != null) {
                    outputStream.close();
                }

                if (inputStream != null) {
                    inputStream.close();
                }
            }

            // The outcome goes to the receiver's intent sender. The status and message are read
            // from the extras of the intent the receiver yields.
            InstallResultReceiver localReceiver = new InstallResultReceiver();
            session.commit(
                localReceiver.createIntentSender()
            );
            session.close();

            Bundle extras = localReceiver.getResult().getExtras();

            int status = extras.getInt(
                PackageInstaller.EXTRA_STATUS
            );

            // Any status other than STATUS_SUCCESS, including pending user action, counts as
            // failure and is logged with the system message.
            boolean isSuccess = status == PackageInstaller.STATUS_SUCCESS;

            // true is returned at once, and the posted restart ends this process 1000 ms later.
            if (isSuccess) {
                // Restart the launcher shortly after the update is installed
                context.getMainThreadHandler().postDelayed(
                    () -> restartApp(this),
                    1000
                );
                return true;
            }

            String message = extras.getString(
                PackageInstaller.EXTRA_STATUS_MESSAGE
            );

            Log.e(
                "AppManager",
                "Failed update: " + status + ' ' + message
            );

            return false;
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public final void register() {
        IntentFilter packageFilter = new IntentFilter();
        packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);

        // Package broadcasts carry a package: URI, so without this scheme the filter would match
        // none of them.
        packageFilter.addDataScheme("package");

        context.registerReceiver(changeReceiver, packageFilter);

        context.getPackageManager()
            .getPackageInstaller()
            .registerSessionCallback(sessionTracker);

        // Runs after the callback is registered, so sessions created from then on reach the
        // tracker through the callback.
        sessionTracker.syncExistingSessions();
    }

    /**
     * unregisterReceiver throws IllegalArgumentException if register did not run first.
     */
    public final void unregister() {
        context.unregisterReceiver(changeReceiver);

        context.getPackageManager()
            .getPackageInstaller()
            .unregisterSessionCallback(sessionTracker);
    }

    // Apps whose stored update time still matches are sent without icons
    public final List<Map<String, Object>> listAppsChangedSince(
        Map<String, Long> lastUpdateTimes
    ) {
        // Example: stored {a=100}, with a installed at 100 and b not stored, gives a light map for
        // a and a full map for b; if a had moved to 200, it would get a full map too. Stored names
        // that are no longer launchable are absent from the result.
        try {
            UserHandle user = Process.myUserHandle();
            int userID = user.getIdentifier();

            Map<String, ApplicationInfo> apps = queryLaunchableApps();
            List<Map<String, Object>> result = new ArrayList<>();

            for (Map.Entry<String, ApplicationInfo> entry : apps.entrySet()) {
                ApplicationInfo info = entry.getValue();

                Map<String, Object> appMap;

                if (lastUpdateTimes.containsKey(info.packageName)) {
                    Object storedValue = lastUpdateTimes.get(info.packageName);

                    // Read through Number: a small time may still arrive as an Integer.
                    long storedLastUpdateTime = ((Number) storedValue).longValue();

                    // A package removed between the query and this lookup throws
                    // NameNotFoundException, which is rethrown unchecked.
                    PackageInfo packageInfo = context.getPackageManager()
                        .getPackageInfo(info.packageName, 0);

                    // Any difference, earlier or later, triggers a full rebuild with icons.
                    if (storedLastUpdateTime == packageInfo.lastUpdateTime) {
                        appMap = buildLightAppMap(info, storedLastUpdateTime, userID);
                    } else {
                        appMap = buildAppMap(info, userID);
                    }

                } else {
                    appMap = buildAppMap(info, userID);
                }

                result.add(appMap);
            }

            return result;
        } catch (PackageManager.NameNotFoundException e) {
            throw sneakyThrow(e);
        }
    }

    // Copies the stream; a positive expected size must match the bytes written
    public final void copyStream(
        InputStream input,
        OutputStream output,
        long expected
    ) throws IOException {
        // Example: with expected 2500, reads of 1024, 1024 and 452 bytes bring total to 2500, and
        // the next pass stops. A negative expected copies to end of stream; expected 0 stops on
        // the first pass with nothing written.
        long total = 0;
        byte[] buffer = new byte[1024];

        while (true) {
            int length = input.read(buffer);
            if (length == -1 || expected >= 0 && total >= expected) {
                break;
            }
            output.write(buffer, 0, length);
            total += length;
        }

        // A stream that ends at 2000 with expected 2500 throws IllegalStateException.
        if (expected > 0 && expected != total) {
            throw new IllegalStateException("expected != total");
        }
    }

    public static final Map toInfoMap(AppManager appManager, ApplicationInfo it, int userID) {
        return appManager.buildAppMap(it, userID);
    }

    /**
     * Starts this app's own launch component in a fresh task, then exits the process with status
     * 0; the activity must be started first, since nothing runs after exit.
     */
    public static final void restartApp(AppManager manager) {
        Intent launchIntent = manager.context.getPackageManager()
            .getLaunchIntentForPackage(manager.context.getPackageName());

        ComponentName component = launchIntent.getComponent();

        Intent restartIntent = Intent.makeRestartActivityTask(component);

        manager.context.startActivity(restartIntent);
        Runtime.getRuntime().exit(0);
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so it never fails and the original exception
        // propagates. Callers write throw sneakyThrow(e) so the compiler sees that path end.
        throw (T) thrown;
    }

    public final class PackageChangeReceiver
        extends BroadcastReceiver
        implements EventChannel.StreamHandler {

        public EventChannel.EventSink eventSink;

        @Override
        public void onListen(Object arguments, EventChannel.EventSink eventSink) {
            this.eventSink = eventSink;
        }

        @Override
        public void onCancel(Object arguments) {
            this.eventSink = null;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            PackageChangeType action;

            if (Intrinsics.areEqual(intentAction, Intent.ACTION_PACKAGE_ADDED)) {
                action = PackageChangeType.ADDED;
            } else if (Intrinsics.areEqual(intentAction, Intent.ACTION_PACKAGE_REMOVED)) {
                action = PackageChangeType.REMOVED;
            } else {
                action = PackageChangeType.UNKNOWN;
            }

            if (action == PackageChangeType.UNKNOWN) {
                return;
            }

            boolean replacing = intent.getBooleanExtra(
                Intent.EXTRA_REPLACING,
                false
            );

            // An update arrives as a REMOVED and an ADDED broadcast, both with EXTRA_REPLACING.
            // The removal is dropped and the addition becomes UPDATED, giving one event per
            // update.
            if (replacing) {
                if (action == PackageChangeType.REMOVED) {
                    return;
                }
                action = PackageChangeType.UPDATED;
            }

            // For a package:com.x URI this yields com.x.
            String pkg = intent.getData().getEncodedSchemeSpecificPart();

            if (Intrinsics.areEqual(pkg, context.getPackageName())) {
                return;
            }

            // Example: an update sends action 2, the package name and appInfo, while a removal
            // sends action 1 with no appInfo. hashMapOf keeps the map mutable for the put below.
            Map<String, Object> payload = MapsKt.hashMapOf(
                TuplesKt.to("action", action.ordinal()),
                TuplesKt.to("packageName", pkg)
            );

            if (action != PackageChangeType.REMOVED) {
                try {
                    int userID = Process.myUserHandle().getIdentifier();
                    ApplicationInfo ai = context.getPackageManager()
                        .getApplicationInfo(pkg, 0);

                    // If the lookup fails, the event is still sent without appInfo.
                    payload.put("appInfo", AppManager.toInfoMap(AppManager.this, ai, userID));
                } catch (PackageManager.NameNotFoundException e) {}
            }

            if (this.eventSink != null) {
                this.eventSink.success(payload);
            }
        }
    }

    /**
     * Answers the pending Flutter result with true only for DELETE_SUCCEEDED. onUserActionRequired
     * ignores its intent, so only onPackageDeleted replies.
     */
    public final class PackageDeleteObserver extends IPackageDeleteObserver2.Stub {

        public final MethodChannel.Result result;

        @Override
        public void onUserActionRequired(Intent intent) {}

        @Override
        public void onPackageDeleted(String name, int returnCode, String msg) {
            result.success(returnCode == PackageManager.DELETE_SUCCEEDED);
        }

        public PackageDeleteObserver(MethodChannel.Result result) {
            super();
            this.result = result;
        }
    }

    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
