// Stand-in for the device's activity manager service behind android.app.ActivityManager: the app reaches
// ActivityTasks through ActivityManager.getService(), and a force-stop removes the package's tasks.
package device;

import android.app.ActivityManager;
import android.app.IActivityManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

@Implements(ActivityManager.class)
public class ShadowActivityManagerService extends ShadowActivityManager {
    @Implementation
    protected static IActivityManager getService() {
        return ActivityTasks.get().service(IActivityManager.class);
    }

    @Implementation
    @Override
    protected void forceStopPackageAsUser(String packageName, int userId) {
        super.forceStopPackageAsUser(packageName, userId);
        ActivityTasks.get().forceStop(packageName);
    }
}
