/*
 * Asks RoleManager for the home role for this app and reports whether the app holds it.
 * setDefaultLauncher acts only on true, only when the role exists and is not already held. The
 * result comes back asynchronously on the main executor, and only failures are logged.
 */
package app.mirror

import android.app.role.RoleManager
import android.content.Context
import android.util.Log
import platform.DefaultLauncher

class LauncherRole(private val context: Context):DefaultLauncher {

    /**
     * Sets our app as the default launcher
     */
    override fun setDefaultLauncher(isDefault: Boolean) {
        // Passing false does nothing; the role is never given up here.
        if (isDefault) {
            val roleManager = context.getSystemService(Context.ROLE_SERVICE) as RoleManager
            if (roleManager.isRoleAvailable(RoleManager.ROLE_HOME)) {
                if (!roleManager.isRoleHeld(RoleManager.ROLE_HOME)) {
                    // Requested with flags 0 for the context's own user.
                    roleManager.addRoleHolderAsUser(
                        RoleManager.ROLE_HOME, context.packageName, 0,
                        context.user, context.mainExecutor
                    ) { success:Boolean ->
                        logLauncherFailure(success = success)
                    }
                }
            }
        }
    }

    override fun isDefaultLauncher(): Boolean {
        val roleManager = context.getSystemService(Context.ROLE_SERVICE) as RoleManager
        if (roleManager.isRoleAvailable(RoleManager.ROLE_HOME)) {
            return roleManager.isRoleHeld(RoleManager.ROLE_HOME)
        }
        // Reports true when the device has no home role.
        return true
    }

    private fun logLauncherFailure(success: Boolean) {
        if (!success) {
            Log.e("ActivitySupport", "failed to set default launcher")
        }
    }
}
