// Stand-in for the device's activity task manager service: ActivityTaskManager.getService() is ActivityTasks.
package device;

import android.app.ActivityTaskManager;
import android.app.IActivityTaskManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = ActivityTaskManager.class, isInAndroidSdk = false)
public class ShadowActivityTaskManagerService {
    @Implementation
    protected static IActivityTaskManager getService() {
        return ActivityTasks.get().service(IActivityTaskManager.class);
    }
}
