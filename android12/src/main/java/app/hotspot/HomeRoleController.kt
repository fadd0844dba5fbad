/*
 * Asks RoleManager to make this app the home-role holder and reports whether it holds that role; a
 * refused grant is only logged, from a callback on the main executor.
 */
package app.hotspot

import android.app.role.RoleManager
import android.content.Context
import android.util.Log
import platform.DefaultLauncher

class HomeRoleController(private val context: Context) : DefaultLauncher {
    companion object {
        fun logSetHomeFailure(result: Boolean) {
            if (!result) {
                Log.e("ActivitySupport", "failed to set default launcher")
            }
        }
    }

    override fun setDefaultLauncher(isDefault: Boolean) {
        if (isDefault) {
            val roleManager = context.getSystemService(Context.ROLE_SERVICE) as RoleManager
            // A request is made only when the role exists and this app lacks it; isDefault false
            // changes nothing, so the role is never given up here.
            if (roleManager.isRoleAvailable(RoleManager.ROLE_HOME) && !roleManager.isRoleHeld(RoleManager.ROLE_HOME)) {
                roleManager.addRoleHolderAsUser(
                    RoleManager.ROLE_HOME,
                    context.packageName,
                    0,
                    context.user,
                    context.mainExecutor
                ) { result ->
                    logSetHomeFailure(result)
                }
            }
        }
    }

    override fun isDefaultLauncher(): Boolean {
        val roleManager = context.getSystemService(Context.ROLE_SERVICE) as RoleManager
        // A device without the home role reports this app as the default.
        if (!roleManager.isRoleAvailable(RoleManager.ROLE_HOME)) return true
        return roleManager.isRoleHeld(RoleManager.ROLE_HOME)
    }
}
