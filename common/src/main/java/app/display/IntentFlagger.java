/*
 * Adds four launch flags to a caller's intent in place: new task, reset task if needed, no
 * animation and reorder to front.
 */
package app.display;

import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;

public final class IntentFlagger {
    public void applyLaunchFlags(Intent appIntent) {
        Intrinsics.checkNotNullParameter(appIntent, "appIntent");
        appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        appIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        appIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    }
}
