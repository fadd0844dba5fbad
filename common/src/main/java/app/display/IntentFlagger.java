package app.display;

import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;

public final class IntentFlagger {
    /**
     * Flags are OR-ed into the intent, so applying them twice leaves it unchanged.
     */
    public void applyLaunchFlags(Intent appIntent) {
        Intrinsics.checkNotNullParameter(appIntent, "appIntent");
        appIntent.addFlags(268435456);
        appIntent.addFlags(2097152);
        appIntent.addFlags(65536);
        appIntent.addFlags(131072);
    }
}
