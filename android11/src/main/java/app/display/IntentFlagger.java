package app.display;

import android.content.Intent;

import m7.k_2;

public final class IntentFlagger {
    /**
     * Flags are OR-ed into the intent, so applying them twice leaves it unchanged.
     */
    public void applyLaunchFlags(Intent appIntent) {
        k_2.e(appIntent, "appIntent");
        appIntent.addFlags(268435456);
        appIntent.addFlags(2097152);
        appIntent.addFlags(65536);
        appIntent.addFlags(131072);
    }
}
