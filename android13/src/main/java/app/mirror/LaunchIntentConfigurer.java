/*
 * Adds four launch flags to the caller's intent in place. The flags are ORed in, so any flags
 * already set stay.
 */
package app.mirror;

import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;

public final class LaunchIntentConfigurer {

    public void configure(Intent appIntent) {
        Intrinsics.checkNotNullParameter(appIntent, "appIntent");
        appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        appIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        appIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    }
}
