package app.hotspot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.TetheringManager;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiManager;
import android.telephony.ServiceState;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.util.Log;

import core.HotspotController;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Drives the Wi-Fi hotspot through TetheringManager and SoftApConfiguration. Any setting change on
 * a running hotspot stops tethering, and WifiStateReceiver starts it again once the access point
 * reports disabled.
 */
public final class HotspotManager implements HotspotController {
    public static final Companion companion = new Companion(null);

    public final TetheringCallback startCallback;
    public final Context appContext;
    public final TelephonyManager telephonyManager;
    public final TetheringManager tetheringManager;
    public final WifiManager wifiManager;

    /**
     * Set only by runWithTetheringStopped and cleared by disable and by the receiver when it
     * restarts tethering.
     * If it stayed set, every later disabled state would restart the hotspot.
     */
    public boolean restartPending;
    /**
     * True forces channel 1 on 2.4 GHz. 5 GHz is also skipped when the radio does not support it.
     */
    public boolean lowBand;
    public final ServiceStateCallback telephonyCallback;
    public Function1<? super Boolean, Unit> serviceStateListener;
    public Function1<? super Boolean, Unit> tetheringListener;
    public final WifiStateReceiver receiver;

    /**
     * Only stores the flag. It takes effect at the next applyChannel, so a following updateUse24GHz
     * with the same value returns early and does not reconfigure.
     */
    @Override
    public void setUse24GHz(boolean enabled) {
        this.lowBand = enabled;
    }

    /**
     * An open network has a null passphrase, reported here as "" to match setPassphrase's
     * comparison.
     */
    @Override
    public String getPassphrase() {
        String passphrase = this.wifiManager.getSoftApConfiguration().getPassphrase();
        if (passphrase == null) {
            return "";
        }
        return passphrase;
    }

    /**
     * Falls back to a fixed default name when no SSID is configured.
     */
    @Override
    public String getSsid() {
        String ssid = this.wifiManager.getSoftApConfiguration().getSsid();
        if (ssid == null) {
            return "CarCarAP";
        }
        return ssid;
    }

    /**
     * Enabling counts as active, so a start still in progress is also stopped.
     */
    @Override
    public void disable() {
        // A stop asked for here is not undone by a restart still pending from a configuration change.
        this.restartPending = false;
        if (isEnabled()) {
            this.tetheringManager.stopTethering(TetheringManager.TETHERING_WIFI);
        }
    }

    @Override
    public void setSsid(String value) {
        Intrinsics.checkNotNullParameter(value, "value");
        // Captured before tethering stops. The builder copies it, so only the SSID changes.
        final SoftApConfiguration cfg = this.wifiManager.getSoftApConfiguration();
        Intrinsics.checkNotNullExpressionValue(cfg, "mWifiManager.softApConfiguration");
        // No change means no tethering restart.
        if (Intrinsics.areEqual(cfg.getSsid(), value)) {
            return;
        }

        runWithTetheringStopped(new Function0<Unit>() {
            public final void updateSsid() {
                SoftApConfiguration.Builder builder = new SoftApConfiguration.Builder(cfg);
                builder.setSsid(value);
                HotspotManager.this.wifiManager.setSoftApConfiguration(builder.build());
            }

            @Override
            public Unit invoke() {
                updateSsid();
                return Unit.INSTANCE;
            }
        });
    }

    /**
     * A non-null listener registers for service-state changes and is told the current availability
     * at once. Null unregisters.
     */
    @Override
    public void setServiceStateListener(Function1<? super Boolean, Unit> stateListener) {
        this.serviceStateListener = stateListener;
        if (stateListener != null) {
            this.telephonyManager.registerTelephonyCallback(this.appContext.getMainExecutor(), this.telephonyCallback);
            Function1<? super Boolean, Unit> booleanListener = this.serviceStateListener;
            Intrinsics.checkNotNull(booleanListener);
            booleanListener.invoke(Boolean.valueOf(isAvailable()));
            return;
        }
        this.telephonyManager.unregisterTelephonyCallback(this.telephonyCallback);
    }

    /**
     * Unlike setUse24GHz, this restarts a running hotspot so the new channel applies.
     */
    @Override
    public void updateUse24GHz(boolean enabled) {
        if (this.lowBand == enabled) {
            return;
        }
        this.lowBand = enabled;
        runWithTetheringStopped(new Function0<Unit>() {
            public final void reconfigure() {
                HotspotManager.this.applyChannel();
            }

            @Override
            public Unit invoke() {
                reconfigure();
                return Unit.INSTANCE;
            }
        });
    }

    /**
     * The listener gets the current state immediately, before any broadcast arrives.
     */
    @Override
    public void setStateListener(Function1<? super Boolean, Unit> listener) {
        this.tetheringListener = listener;
        if (listener != null) {
            listener.invoke(Boolean.valueOf(isEnabled()));
        }
    }

    @Override
    public boolean isEnabled() {
        int wifiApState = this.wifiManager.getWifiApState();
        return wifiApState == WifiManager.WIFI_AP_STATE_ENABLED || wifiApState == WifiManager.WIFI_AP_STATE_ENABLING;
    }

    /**
     * Returns silently without a SIM or tethering support. restartPending is not set here, so the
     * stop below does not cause a second start from the receiver.
     */
    @Override
    public void enable() {
        if (!isAvailable()) {
            return;
        }
        if (isEnabled()) {
            this.tetheringManager.stopTethering(TetheringManager.TETHERING_WIFI);
        }
        // The channel and auto-shutdown settings are written before startTethering so the new AP
        // uses them.
        applyChannel();
        SoftApConfiguration cfg = this.wifiManager.getSoftApConfiguration();
        SoftApConfiguration.Builder builder = new SoftApConfiguration.Builder(cfg);
        // Keeps the AP up even with no clients connected.
        builder.setAutoShutdownEnabled(false);
        this.wifiManager.setSoftApConfiguration(builder.build());
        this.tetheringManager.startTethering(TetheringManager.TETHERING_WIFI, this.appContext.getMainExecutor(), this.startCallback);
    }

    @Override
    public void setPassphrase(String value) {
        Intrinsics.checkNotNullParameter(value, "value");
        final SoftApConfiguration cfg = this.wifiManager.getSoftApConfiguration();
        Intrinsics.checkNotNullExpressionValue(cfg, "mWifiManager.softApConfiguration");
        // A null stored passphrase compares as "", so a blank value on an open network is a no-op.
        String passphrase = cfg.getPassphrase();
        if (passphrase == null) {
            passphrase = "";
        }
        if (Intrinsics.areEqual(passphrase, value)) {
            return;
        }

        runWithTetheringStopped(new Function0<Unit>() {
            public final void updatePassphrase() {
                SoftApConfiguration.Builder builder = new SoftApConfiguration.Builder(cfg);
                // a blank passphrase makes an open network, otherwise WPA2-PSK
                builder.setPassphrase(StringsKt.isBlank(value) ? null : value, StringsKt.isBlank(value) ? SoftApConfiguration.SECURITY_TYPE_OPEN : SoftApConfiguration.SECURITY_TYPE_WPA2_PSK);
                HotspotManager.this.wifiManager.setSoftApConfiguration(builder.build());
            }

            @Override
            public Unit invoke() {
                updatePassphrase();
                return Unit.INSTANCE;
            }
        });
    }

    public HotspotManager(final Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.appContext = context;
        this.startCallback = new TetheringCallback();
        this.telephonyCallback = new ServiceStateCallback();
        this.receiver = new WifiStateReceiver(context);
        this.wifiManager = context.getSystemService(WifiManager.class);
        this.telephonyManager = context.getSystemService(TelephonyManager.class);
        this.tetheringManager = context.getSystemService(TetheringManager.class);
    }

    @Override
    public void start() {
        this.receiver.register();
    }

    @Override
    public void stop() {
        this.receiver.unregister();
    }

    /**
     * The action runs right before stop is requested, so one that throws leaves the AP running.
     * The restart happens later, in the receiver, on state 11. A restart still pending from an
     * earlier change is kept.
     */
    public final void runWithTetheringStopped(Function0<Unit> action) {
        boolean active = isEnabled();
        action.invoke();
        this.restartPending = this.restartPending || active;
        if (active) {
            this.tetheringManager.stopTethering(TetheringManager.TETHERING_WIFI);
        }
    }

    /**
     * Any state other than absent counts, including unknown.
     */
    public final boolean hasSimCard() {
        return this.telephonyManager.getSimCardState() != TelephonyManager.SIM_STATE_ABSENT;
    }

    public final boolean is5GhzSupported() {
        return this.wifiManager.is5GHzBandSupported();
    }

    public final boolean isAvailable() {
        return hasSimCard() && isTetheringSupported();
    }

    public final boolean isTetheringSupported() {
        return this.tetheringManager.isTetheringSupported();
    }

    /**
     * Reads, edits and writes the full configuration, leaving SSID and passphrase unchanged.
     */
    public final void applyChannel() {
        SoftApConfiguration cfg = this.wifiManager.getSoftApConfiguration();
        SoftApConfiguration.Builder builder = new SoftApConfiguration.Builder(cfg);
        if (this.lowBand || !is5GhzSupported()) {
            builder.setChannel(1, SoftApConfiguration.BAND_2GHZ);
        } else {
            builder.setChannel(36, SoftApConfiguration.BAND_5GHZ);
        }
        this.wifiManager.setSoftApConfiguration(builder.build());
    }

    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    /**
     * Maps both broadcasts to the same logic. Disabled (11) restarts tethering if a restart is
     * pending, otherwise it reports false. Enabled or enabling reports true. Every other state
     * reports false.
     */
    public final class WifiStateReceiver extends BroadcastReceiver {
        public boolean registered;
        public final Context context;

        @Override
        public void onReceive(Context context, Intent intent) {
            Function1 booleanListener;
            Boolean bool;
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(intent, "intent");
            String action = intent.getAction();
            if (Intrinsics.areEqual(action, "android.net.wifi.WIFI_AP_STATE_CHANGED")) {
                // A missing extra reads as 0 and falls to the default branch, reporting false.
                switch (intent.getIntExtra("wifi_state", 0)) {
                    case WifiManager.WIFI_AP_STATE_DISABLED:
                        // A pending restart takes priority, so the listener is not told false
                        // between stop and start.
                        if (HotspotManager.this.restartPending) {
                            HotspotManager.this.restartPending = false;
                            HotspotManager.this.tetheringManager.startTethering(TetheringManager.TETHERING_WIFI, context.getMainExecutor(), HotspotManager.this.startCallback);
                            return;
                        } else {
                            Function1 booleanListener2 = HotspotManager.this.tetheringListener;
                            if (booleanListener2 == null) {
                                return;
                            }
                            booleanListener2.invoke(false);
                            return;
                        }
                    case WifiManager.WIFI_AP_STATE_ENABLING:
                    case WifiManager.WIFI_AP_STATE_ENABLED:
                        booleanListener = HotspotManager.this.tetheringListener;
                        if (booleanListener == null) {
                            return;
                        }
                        bool = true;
                        booleanListener.invoke(bool);
                        return;
                    default:
                        booleanListener = HotspotManager.this.tetheringListener;
                        if (booleanListener == null) {
                            return;
                        }
                        bool = false;
                        booleanListener.invoke(bool);
                        return;
                }
            } else if (Intrinsics.areEqual(action, "android.net.conn.TETHER_STATE_CHANGED")) {
                // This broadcast is answered from the AP state queried now.
                switch (HotspotManager.this.wifiManager.getWifiApState()) {
                    case WifiManager.WIFI_AP_STATE_DISABLED:
                        if (HotspotManager.this.restartPending) {
                            HotspotManager.this.restartPending = false;
                            HotspotManager.this.tetheringManager.startTethering(TetheringManager.TETHERING_WIFI, context.getMainExecutor(), HotspotManager.this.startCallback);
                            return;
                        } else {
                            Function1 booleanListener4 = HotspotManager.this.tetheringListener;
                            if (booleanListener4 == null) {
                                return;
                            }
                            booleanListener4.invoke(false);
                            return;
                        }
                    case WifiManager.WIFI_AP_STATE_ENABLING:
                    case WifiManager.WIFI_AP_STATE_ENABLED:
                        booleanListener = HotspotManager.this.tetheringListener;
                        if (booleanListener == null) {
                            return;
                        }
                        bool = true;
                        booleanListener.invoke(bool);
                        return;
                    default:
                        booleanListener = HotspotManager.this.tetheringListener;
                        if (booleanListener == null) {
                            return;
                        }
                        bool = false;
                        booleanListener.invoke(bool);
                        return;
                }
            }
        }

        public WifiStateReceiver(Context context) {
            Intrinsics.checkNotNullParameter(context, "context");
            this.context = context;
        }

        /**
         * The flag makes repeated start and stop calls do nothing.
         */
        public final void register() {
            if (!this.registered) {
                IntentFilter intentFilter = new IntentFilter("android.net.conn.TETHER_STATE_CHANGED");
                intentFilter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
                this.context.registerReceiver(this, intentFilter);
                this.registered = true;
            }
        }

        public final void unregister() {
            if (this.registered) {
                this.context.unregisterReceiver(this);
                this.registered = false;
            }
        }
    }

    /**
     * Recomputes availability on every service change. The ServiceState argument itself is not
     * used.
     */
    public final class ServiceStateCallback extends TelephonyCallback implements TelephonyCallback.ServiceStateListener {
        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            Function1 booleanListener = HotspotManager.this.serviceStateListener;
            if (booleanListener != null) {
                booleanListener.invoke(Boolean.valueOf(HotspotManager.this.isAvailable()));
            }
        }
    }

    public final class TetheringCallback implements TetheringManager.StartTetheringCallback {
        @Override
        public void onTetheringStarted() {
            TetheringManager.StartTetheringCallback.super.onTetheringStarted();
            Function1 booleanListener = HotspotManager.this.tetheringListener;
            if (booleanListener != null) {
                booleanListener.invoke(true);
            }
        }

        @Override
        public void onTetheringFailed(int error) {
            TetheringManager.StartTetheringCallback.super.onTetheringFailed(error);
            Log.e("HotspotManager", "Tethering failed: " + error);
            Function1 booleanListener = HotspotManager.this.tetheringListener;
            if (booleanListener != null) {
                booleanListener.invoke(false);
            }
        }
    }
}
