/*
 * Bridges a chooser flow back to Flutter. A pending MethodChannel result is stored with
 * setCallback and answered with null by whichever comes first: the registered broadcast or the
 * activity result with the chooser request code. Both paths take the callback and clear the field
 * before replying, so the second path finds null and does nothing. register and unregister bracket
 * the time broadcasts are expected.
 */
package app.icons;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import kotlin.jvm.internal.DefaultConstructorMarker;

import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry.ActivityResultListener;

/**
 * Calls the stored callback with null when its broadcast arrives or when the activity result with
 * the chooser request code returns, whichever comes first: the callback is called once. With no
 * callback set, nothing is called.
 */
public final class ChosenComponentReceiver extends android.content.BroadcastReceiver implements ActivityResultListener {
    @org.jetbrains.annotations.NotNull()
    public static final app.icons.ChosenComponentReceiver.Companion Companion = new Companion(null);
    @org.jetbrains.annotations.Nullable()
    public MethodChannel.Result callback;
    @org.jetbrains.annotations.NotNull()
    public final android.content.Context context;
    
    public ChosenComponentReceiver(@org.jetbrains.annotations.NotNull()
    android.content.Context context) {
        super();
        this.context = context;
    }
    
    public final void register() {
        // Listens for broadcasts whose action is exactly this string; unregister must follow,
        // since Android rejects unregistering a receiver that is not registered.
        context.registerReceiver(this, new IntentFilter("android.intent.extra.CHOSEN_COMPONENT"));
    }
    
    public final void setCallback(@org.jetbrains.annotations.NotNull()
    MethodChannel.Result callback) {
        // Replaces any earlier pending result without answering it.
        this.callback = callback;
    }
    
    @java.lang.Override()
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled;
        // Request code used when launching the chooser
        if (requestCode == 17062003) {
            MethodChannel.Result callback = this.callback;
            if (callback != null) {
                // Cleared before success so a late broadcast cannot reply a second time, since a
                // Flutter result accepts only one reply.
                this.callback = null;
                callback.success(null);
            }
            // Reported as handled even when no callback is pending, so the result stops here.
            handled = true;
        } else {
            handled = false;
        }
        return handled;
    }
    
    public final void unregister() {
        context.unregisterReceiver(this);
    }
    
    @java.lang.Override()
    public void onReceive(@org.jetbrains.annotations.Nullable()
    android.content.Context context, @org.jetbrains.annotations.Nullable()
    android.content.Intent intent) {
        MethodChannel.Result callback = this.callback;
        if (callback != null) {
            this.callback = null;
            callback.success(null);
        }
    }
    
    /**
     * Empty holder with no members; the marker constructor just delegates to the no-argument one.
     */
    public static final class Companion {
        
        public Companion() {
            super();
        }
        
        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
