// Stand-in for the device's package manager service (IPackageManager, as ActivityThread.getPackageManager() hands it out) in its delete, which Robolectric's lacks.
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDeleteObserver2;
import android.content.pm.IPackageManager;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.VersionedPackage;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityThread;
import org.robolectric.shadows.ShadowLauncherApps;
import org.robolectric.util.ReflectionHelpers;

/**
 * deletePackageVersioned removes an installed package from the emulated device (its package, its
 * components and its launcher entries), sends ACTION_PACKAGE_REMOVED for it and answers the
 * observer with DELETE_SUCCEEDED; a package that is not installed gets
 * DELETE_FAILED_INTERNAL_ERROR. Every other call goes to Robolectric's package manager.
 */
@Implements(value = ActivityThread.class, isInAndroidSdk = false)
public class DevicePackageManager extends ShadowActivityThread {
    @Implementation
    public static IPackageManager getPackageManager() {
        Object robolectric = ShadowActivityThread.getPackageManager();
        return (IPackageManager) Proxy.newProxyInstance(IPackageManager.class.getClassLoader(),
                new Class<?>[] {IPackageManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("deletePackageVersioned")) {
                        delete(((VersionedPackage) args[0]).getPackageName(), (IPackageDeleteObserver2) args[1]);
                        return null;
                    }
                    try {
                        return method.invoke(robolectric, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }

    private static void delete(String packageName, IPackageDeleteObserver2 observer) {
        Context context = RuntimeEnvironment.getApplication();
        boolean installed;
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        if (installed) {
            shadowOf(context.getPackageManager()).deletePackage(packageName);
            // Robolectric's LauncherApps keeps its own lists of the same packages, with no call to remove one.
            Map<?, Map<String, ApplicationInfo>> applications =
                    ReflectionHelpers.getStaticField(ShadowLauncherApps.class, "applicationInfoList");
            for (Map<String, ApplicationInfo> byName : applications.values()) byName.remove(packageName);
            Collection<LauncherActivityInfo> activities = ReflectionHelpers.callInstanceMethod(
                    ReflectionHelpers.getStaticField(ShadowLauncherApps.class, "activityList"), "values");
            activities.removeIf(activity -> packageName.equals(activity.getComponentName().getPackageName()));
            context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.fromParts("package", packageName, null)));
        }
        int returnCode = installed ? PackageManager.DELETE_SUCCEEDED : PackageManager.DELETE_FAILED_INTERNAL_ERROR;
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                observer.onPackageDeleted(packageName, returnCode, null);
            } catch (RemoteException e) {
                throw new RuntimeException(e);
            }
        });
    }
}
