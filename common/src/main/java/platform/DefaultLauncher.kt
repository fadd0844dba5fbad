/*
 * Lets callers read and set whether the app is the default launcher.
 */
package platform

interface DefaultLauncher {
    fun isDefaultLauncher(): Boolean

    fun setDefaultLauncher(isDefault: Boolean)
}
