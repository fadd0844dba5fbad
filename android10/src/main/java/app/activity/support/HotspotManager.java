package app.activity.support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.util.Log;

import kotlin.Unit;

import core.HotspotController;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import kotlin.text.StringsKt;

/**
 * Controls the Wi-Fi hotspot through the platform tethering calls. Configuration changes follow
 * one sequence: stop the AP, change the configuration, then let TetherStateReceiver start
 * tethering again once the AP reports state 11 (disabled). wasEnabled is the only record that such
 * a restart is owed.
 */
public final class HotspotManager implements HotspotController {
    public static final Companion Companion = new Companion(null);
    public final Context context;
    public final ConnectivityManager connectivityManager;
    public Function1<? super Boolean, Unit> serviceStateListener;
    public Function1<? super Boolean, Unit> stateListener;
    public final TelephonyManager telephonyManager;
    public final TetherStateReceiver tetherStateReceiver;
    public final TetheringCallback tetheringCallback;
    public final ServiceStateListener phoneStateListener;
    public final WifiManager wifiManager;
    /**
     * Set when a stop was issued only to reconfigure. The receiver clears it as it restarts
     * tethering, and disable clears it.
     */
    public boolean wasEnabled;
    /**
     * Only applyApConfig reads this, so setUse24GHz takes effect at the next enable or
     * configuration change.
     */
    public boolean use24GHz;

    public HotspotManager(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
        this.tetheringCallback = new TetheringCallback();
        this.phoneStateListener = new ServiceStateListener();
        this.tetherStateReceiver = new TetherStateReceiver(context);
        this.wifiManager = context.getSystemService(WifiManager.class);
        this.telephonyManager = context.getSystemService(TelephonyManager.class);
        this.connectivityManager = context.getSystemService(ConnectivityManager.class);
    }

    /**
     * Every SIM card state except SIM_STATE_ABSENT counts as having a SIM.
     */
    public final boolean hasSim() {
        return this.telephonyManager.getSimCardState() != TelephonyManager.SIM_STATE_ABSENT;
    }

    public final boolean isTetheringSupportedByDevice() {
        return this.connectivityManager.isTetheringSupported();
    }

    /**
     * enable() does nothing when this is false, and the service state listener reports this value.
     */
    public final boolean isTetheringAvailable() {
        return hasSim() && isTetheringSupportedByDevice();
    }

    public final boolean canUse5GHz() {
        return this.wifiManager.isDualBandSupported() && this.wifiManager.getCountryCode() != null;
    }

    /**
     * Reads the stored AP configuration again and writes back only the channel and band.
     */
    public final void applyApConfig() {
        WifiConfiguration configuration = this.wifiManager.getWifiApConfiguration();
        // 2.4 GHz on channel 1, or 5 GHz on channel 36 when the device allows it
        if (this.use24GHz || !canUse5GHz()) {
            configuration.apChannel = 1;
            configuration.apBand = WifiConfiguration.AP_BAND_2GHZ;
        } else {
            configuration.apChannel = 36;
            configuration.apBand = WifiConfiguration.AP_BAND_5GHZ;
        }
        this.wifiManager.setWifiApConfiguration(configuration);
    }

    /**
     * The action runs right after stopTethering is requested, without waiting for the AP to go
     * down. TetherStateReceiver does the restart. When the AP was off, nothing is started
     * afterwards, unless a restart is still pending from an earlier change.
     */
    public final void runWithoutTethering(Function0<Unit> action) {
        boolean isEnabled = isEnabled();
        this.wasEnabled = this.wasEnabled || isEnabled;
        if (isEnabled) {
            this.connectivityManager.stopTethering(ConnectivityManager.TETHERING_WIFI);
        }
        action.invoke();
    }

    /**
     * An AP that is still enabling already counts as on.
     */
    @Override
    public boolean isEnabled() {
        int state = this.wifiManager.getWifiApState();
        return state == WifiManager.WIFI_AP_STATE_ENABLED || state == WifiManager.WIFI_AP_STATE_ENABLING;
    }

    @Override
    public void start() {
        this.tetherStateReceiver.register();
    }

    @Override
    public void stop() {
        this.tetherStateReceiver.unregister();
    }

    /**
     * Without a SIM or tethering support this returns silently and no listener is called. An AP
     * that is already on is stopped and later restarted by the receiver, so the new configuration
     * is used in both cases.
     */
    @Override
    public void enable() {
        if (!isTetheringAvailable()) {
            return;
        }
        boolean isEnabled = isEnabled();
        this.wasEnabled = isEnabled;
        if (isEnabled) {
            this.connectivityManager.stopTethering(ConnectivityManager.TETHERING_WIFI);
        }
        // Writing a global setting needs the WRITE_SECURE_SETTINGS permission. Without it this
        // throws before the AP is configured.
        Settings.Global.putInt(this.context.getContentResolver(), "soft_ap_timeout_enabled", 0);
        applyApConfig();
        // Tethering is started here only when nothing was stopped. Otherwise the disabled
        // broadcast triggers the start.
        if (!this.wasEnabled) {
            this.connectivityManager.startTethering(ConnectivityManager.TETHERING_WIFI, false, this.tetheringCallback, new Handler(Looper.getMainLooper()));
        }
    }

    @Override
    public void disable() {
        // A stop asked for here is not undone by a restart still pending from a configuration change.
        this.wasEnabled = false;
        if (isEnabled()) {
            this.connectivityManager.stopTethering(ConnectivityManager.TETHERING_WIFI);
        }
    }

    @Override
    public String getSsid() {
        // Falls back to the same default name that setSsid writes, both when there is no
        // configuration and when the SSID is null.
        WifiConfiguration configuration = this.wifiManager.getWifiApConfiguration();
        String value = configuration == null ? null : configuration.SSID;
        if (value == null) {
            value = "CarCarAP";
        }
        return value;
    }

    @Override
    public void setSsid(final String ssid) {
        Intrinsics.checkNotNullParameter(ssid, "value");
        WifiConfiguration configuration = this.wifiManager.getWifiApConfiguration();
        // An unchanged SSID does not restart the hotspot.
        if (Intrinsics.areEqual(configuration.SSID, ssid)) {
            return;
        }
        final class SetSsidAction extends Lambda implements Function0 {
            SetSsidAction() {
                super(0);
            }

            @Override // kotlin.jvm.functions.Function0
            public Object invoke() {
                doInvoke();
                return Unit.INSTANCE;
            }

            public final void doInvoke() {
                // The configuration is read again here, after the stop was requested, rather than
                // reusing the copy read for the comparison.
                WifiConfiguration config = wifiManager.getWifiApConfiguration();
                config.SSID = StringsKt.isBlank(ssid) ? "CarCarAP" : ssid;
                wifiManager.setWifiApConfiguration(config);
            }
        }
        runWithoutTethering(new SetSsidAction());
    }

    @Override
    public String getPassphrase() {
        WifiConfiguration configuration = this.wifiManager.getWifiApConfiguration();
        String value = configuration == null ? null : configuration.preSharedKey;
        // Never null. A missing key reads as "".
        return value != null ? value : "";
    }

    @Override
    public void setPassphrase(final String passphrase) {
        Intrinsics.checkNotNullParameter(passphrase, "value");
        WifiConfiguration configuration = this.wifiManager.getWifiApConfiguration();
        String currentKey = configuration.preSharedKey;
        // A null key compares as "", so setting "" on a configuration without a key changes
        // nothing.
        if (Intrinsics.areEqual(currentKey != null ? currentKey : "", passphrase)) {
            return;
        }
        final class SetPassphraseAction extends Lambda implements Function0 {
            SetPassphraseAction() {
                super(0);
            }

            @Override // kotlin.jvm.functions.Function0
            public Object invoke() {
                doInvoke();
                return Unit.INSTANCE;
            }

            public final void doInvoke() {
                WifiConfiguration config = wifiManager.getWifiApConfiguration();
                // Cleared first so that exactly one key management bit is set afterwards.
                config.allowedKeyManagement.clear();
                String value = passphrase;
                // open network without a passphrase, WPA2-PSK otherwise
                if (StringsKt.isBlank(value)) {
                    config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                    value = "";
                } else {
                    config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA2_PSK);
                }
                config.preSharedKey = value;
                wifiManager.setWifiApConfiguration(config);
            }
        }
        runWithoutTethering(new SetPassphraseAction());
    }

    @Override
    public void setUse24GHz(boolean use24GHz) {
        this.use24GHz = use24GHz;
    }

    @Override
    public void updateUse24GHz(boolean use24GHz) {
        // An unchanged band does not restart the hotspot.
        if (this.use24GHz == use24GHz) {
            return;
        }
        this.use24GHz = use24GHz;
        final class ApplyConfigAction extends Lambda implements Function0 {
            ApplyConfigAction() {
                super(0);
            }

            @Override // kotlin.jvm.functions.Function0
            public Object invoke() {
                doInvoke();
                return Unit.INSTANCE;
            }

            public final void doInvoke() {
                applyApConfig();
            }
        }
        runWithoutTethering(new ApplyConfigAction());
    }

    @Override
    public void setStateListener(Function1<? super Boolean, Unit> listener) {
        this.stateListener = listener;
        if (listener == null) {
            return;
        }
        // The new listener gets the current state at once instead of waiting for the next
        // broadcast.
        listener.invoke(Boolean.valueOf(isEnabled()));
    }

    @Override
    public void setServiceStateListener(Function1<? super Boolean, Unit> listener) {
        this.serviceStateListener = listener;
        if (listener == null) {
            // LISTEN_NONE stops all telephony callbacks to phoneStateListener.
            this.telephonyManager.listen(this.phoneStateListener, PhoneStateListener.LISTEN_NONE);
            return;
        }
        // Service state changes arrive in onServiceStateChanged.
        this.telephonyManager.listen(this.phoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE);
        Function1<? super Boolean, Unit> booleanListener = this.serviceStateListener;
        Intrinsics.checkNotNull(booleanListener);
        booleanListener.invoke(Boolean.valueOf(isTetheringAvailable()));
    }

    public static final class Companion {
        public Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    /**
     * Turns every service state change into a tethering availability report. The service state
     * itself is not passed on.
     */
    public final class ServiceStateListener extends PhoneStateListener {
        @Override // android.telephony.PhoneStateListener
        public void onServiceStateChanged(ServiceState serviceState) {
            super.onServiceStateChanged(serviceState);
            Function1<? super Boolean, Unit> listener = serviceStateListener;
            if (listener == null) {
                return;
            }
            listener.invoke(Boolean.valueOf(isTetheringAvailable()));
        }
    }

    public final class TetherStateReceiver extends BroadcastReceiver {
        public final Context context;
        public boolean registered;

        public TetherStateReceiver(Context context) {
            Intrinsics.checkNotNullParameter(context, "context");
            this.context = context;
        }

        /**
         * The registered flag makes register and unregister idempotent. unregisterReceiver throws
         * for a receiver that is not registered.
         */
        public final void register() {
            if (this.registered) {
                return;
            }
            IntentFilter filter = new IntentFilter("android.net.conn.TETHER_STATE_CHANGED");
            filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
            this.context.registerReceiver(this, filter);
            this.registered = true;
        }

        public final void unregister() {
            if (!this.registered) {
                return;
            }
            this.context.unregisterReceiver(this);
            this.registered = false;
        }

        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(intent, "intent");
            String action = intent.getAction();
            boolean enabled = false;
            if (Intrinsics.areEqual(action, "android.net.wifi.WIFI_AP_STATE_CHANGED")) {
                int state = intent.getIntExtra("wifi_state", 0);
                Function1<? super Boolean, Unit> listener;
                // Enabled and enabling report on. Any other state except disabled reports off.
                if (state != WifiManager.WIFI_AP_STATE_DISABLED) {
                    enabled = state == WifiManager.WIFI_AP_STATE_ENABLED || state == WifiManager.WIFI_AP_STATE_ENABLING;
                    listener = stateListener;
                    if (listener == null) {
                        return;
                    }
                } else if (wasEnabled) {
                    // the AP was stopped only to apply a new configuration, so start it again
                    wasEnabled = false;
                    // wasEnabled was cleared first, so a repeated disabled broadcast reaches the
                    // listener instead of starting tethering again. This brief stop is never
                    // reported.
                    connectivityManager.startTethering(ConnectivityManager.TETHERING_WIFI, false, tetheringCallback, new Handler(Looper.getMainLooper()));
                    return;
                } else {
                    listener = stateListener;
                    if (listener == null) {
                        return;
                    }
                }
                listener.invoke(Boolean.valueOf(enabled));
            } else if (Intrinsics.areEqual(action, "android.net.conn.TETHER_STATE_CHANGED")) {
                // The tether broadcast carries no AP state, so the current one is read from
                // WifiManager and handled like the AP branch.
                int state = wifiManager.getWifiApState();
                Function1<? super Boolean, Unit> listener;
                if (state != WifiManager.WIFI_AP_STATE_DISABLED) {
                    enabled = state == WifiManager.WIFI_AP_STATE_ENABLED || state == WifiManager.WIFI_AP_STATE_ENABLING;
                    listener = stateListener;
                    if (listener == null) {
                        return;
                    }
                } else if (wasEnabled) {
                    wasEnabled = false;
                    connectivityManager.startTethering(ConnectivityManager.TETHERING_WIFI, false, tetheringCallback, new Handler(Looper.getMainLooper()));
                    return;
                } else {
                    listener = stateListener;
                    if (listener == null) {
                        return;
                    }
                }
                listener.invoke(Boolean.valueOf(enabled));
            }
        }
    }

    /**
     * Callbacks run on the main looper, because that is the Handler passed to startTethering.
     */
    public final class TetheringCallback extends ConnectivityManager.OnStartTetheringCallback {
        @Override // android.net.ConnectivityManager.OnStartTetheringCallback
        public void onTetheringStarted() {
            super.onTetheringStarted();
            Function1<? super Boolean, Unit> listener = stateListener;
            if (listener == null) {
                return;
            }
            listener.invoke(Boolean.TRUE);
        }

        @Override // android.net.ConnectivityManager.OnStartTetheringCallback
        public void onTetheringFailed() {
            super.onTetheringFailed();
            // A failed start is logged and reported to the listener as off.
            Log.e("HotspotManager", "Tethering failed");
            Function1<? super Boolean, Unit> listener = stateListener;
            if (listener == null) {
                return;
            }
            listener.invoke(Boolean.FALSE);
        }
    }
}
