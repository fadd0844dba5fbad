package app.icons

import android.content.Intent

/**
 * True for an intent that opens an app's launcher activity: ACTION_MAIN in CATEGORY_LAUNCHER.
 */
fun isLaunchable(intent: Intent): Boolean =
    intent.action == Intent.ACTION_MAIN && intent.hasCategory(Intent.CATEGORY_LAUNCHER)
