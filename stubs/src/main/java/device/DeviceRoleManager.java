// Stand-in for the device's role manager: the home role exists, and a request for it is granted.
package device;

import android.app.role.RoleManager;
import android.os.UserHandle;

import java.util.concurrent.Executor;
import java.util.function.Consumer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowRoleManager;

/**
 * A head unit has the home role (RoleManager.ROLE_HOME), and a newly installed launcher does not hold it;
 * addRoleHolderAsUser makes the package its holder for that user and answers true on the given executor.
 * The holders are Robolectric's, kept per user.
 */
@Implements(value = RoleManager.class, minSdk = 29)
public class DeviceRoleManager extends ShadowRoleManager {
    @Implementation
    @Override
    protected boolean isRoleAvailable(String roleName) {
        return RoleManager.ROLE_HOME.equals(roleName) || super.isRoleAvailable(roleName);
    }

    @Implementation
    protected void addRoleHolderAsUser(String roleName, String packageName, int flags, UserHandle user,
                                       Executor executor, Consumer<Boolean> callback) {
        addRoleHolder(roleName, packageName, user);
        executor.execute(() -> callback.accept(true));
    }
}
