/*
 * Drives the device's Wi-Fi hotspot through TetheringManager and the soft access point
 * configuration held by WifiManager. The SSID, passphrase and band setters write the new
 * configuration and then stop tethering through runWithTetheringStopped, which sets
 * tetheringWasActive. StateReceiver then sees the disabled broadcast and starts tethering again,
 * so start must be called first or that restart never happens. apStateListener is told on or off
 * by those broadcasts and by TetheringCallback. serviceStateListener is told whether tethering is
 * ready, meaning a SIM is present and tethering is supported, whenever telephony service state
 * changes.
 */
package app.mirror;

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
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

public final class HotspotManager implements HotspotController {

    /**
     * Companion declares no members, so this instance holds no state.
     */
    public static final Companion companion = new Companion(null);

    public final Context context;
    public final TetheringCallback tetheringCallback;
    public final ServiceStateCallback telephonyCallback;
    public final StateReceiver stateReceiver;
    public final WifiManager wifiManager;
    public final TelephonyManager telephonyManager;
    public final TetheringManager tetheringManager;

    /**
     * When true, applyChannelConfig picks 2.4 GHz even where 5 GHz is supported. The flag is read
     * only when a configuration is applied.
     */
    public boolean lowBand;
    /**
     * Told true when the access point is enabling or enabled, or tethering starts, and false
     * otherwise. It may be null, and every call site checks for that.
     */
    public Function1<? super Boolean, Unit> apStateListener;
    /**
     * Receives tethering readiness; setting it also registers or unregisters telephonyCallback.
     */
    public Function1<? super Boolean, Unit> serviceStateListener;
    /**
     * Whether tethering was running before a configuration change, so that
     * it is started again once the access point reports it is disabled.
     */
    public boolean tetheringWasActive;

    public HotspotManager(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
        this.tetheringCallback = new TetheringCallback();
        this.telephonyCallback = new ServiceStateCallback();
        this.stateReceiver = new StateReceiver(context);

        // System services are looked up once here and reused by every method.
        this.wifiManager = context.getSystemService(WifiManager.class);

        this.telephonyManager = context.getSystemService(TelephonyManager.class);

        this.tetheringManager = context.getSystemService(TetheringManager.class);
    }

    @Override
    public void start() {
        stateReceiver.register();
    }

    @Override
    public void stop() {
        stateReceiver.unregister();
    }

    public final boolean isSimPresent() {
        // Any SIM state other than absent counts as present, including unknown.
        return this.telephonyManager.getSimCardState() != TelephonyManager.SIM_STATE_ABSENT;
    }

    public final boolean is5GhzSupported() {
        return this.wifiManager.is5GHzBandSupported();
    }

    public final boolean isTetheringReady() {
        // Both conditions are re-read on each call and never cached.
        return isSimPresent() && isTetheringSupported();
    }

    public final boolean isTetheringSupported() {
        return this.tetheringManager.isTetheringSupported();
    }

    /**
     * Runs action, then records whether the hotspot was on and stops it, without waiting for the
     * stop to finish. An action that throws leaves the hotspot running. The state receiver restarts
     * it on the disabled broadcast, which applies the new configuration. A restart still pending
     * from an earlier change is kept.
     */
    public final void runWithTetheringStopped(Function0<Unit> action) {
        // Read before action runs, so the stop below depends on whether the hotspot was on at call
        // time.
        boolean active = isEnabled();
        action.invoke();
        tetheringWasActive = tetheringWasActive || active;
        if (active) {
            tetheringManager.stopTethering(TetheringManager.TETHERING_WIFI);
        }
    }

    /**
     * Builds from the current configuration, so only the channel changes. That is channel 36 on 5
     * GHz when supported and lowBand is not set, otherwise channel 1 on 2.4 GHz.
     */
    public final void applyChannelConfig() {
        SoftApConfiguration currentConfig = this.wifiManager.getSoftApConfiguration();
        SoftApConfiguration.Builder configBuilder = new SoftApConfiguration.Builder(currentConfig);

        if (lowBand || !is5GhzSupported()) {
            configBuilder.setChannel(1, SoftApConfiguration.BAND_2GHZ);
        } else {
            configBuilder.setChannel(36, SoftApConfiguration.BAND_5GHZ);
        }
        // The write takes effect without restarting tethering by itself. enable stops tethering
        // before calling this, and updateUse24GHz calls it through runWithTetheringStopped.
        this.wifiManager.setSoftApConfiguration(configBuilder.build());
    }

    @Override
    public void enable() {
        // Without a SIM or tethering support the call returns quietly, and no listener is told.
        if (!isTetheringReady()) {
            return;
        }
        // A running hotspot is stopped here without setting tetheringWasActive, so the receiver
        // does not start it again. The startTethering below brings it back.
        if (isEnabled()) {
            tetheringManager.stopTethering(TetheringManager.TETHERING_WIFI);
        }

        applyChannelConfig();

        // Re-read after applyChannelConfig, so this builder keeps the channel just written while
        // it turns auto shutdown off.
        SoftApConfiguration currentConfig = this.wifiManager.getSoftApConfiguration();
        SoftApConfiguration.Builder configBuilder = new SoftApConfiguration.Builder(currentConfig);
        configBuilder.setAutoShutdownEnabled(false);

        wifiManager.setSoftApConfiguration(configBuilder.build());
        // The result arrives on the main thread through tetheringCallback, which reports on or off
        // to apStateListener.
        this.tetheringManager.startTethering(TetheringManager.TETHERING_WIFI, this.context.getMainExecutor(), this.tetheringCallback);
    }

    @Override
    public void disable() {
        // A stop asked for here is not undone by a restart still pending from a configuration change.
        tetheringWasActive = false;
        // Already off: there is nothing to stop, and no listener is told.
        if (!isEnabled()) {
            return;
        }
        this.tetheringManager.stopTethering(TetheringManager.TETHERING_WIFI);
    }

    @Override
    public boolean isEnabled() {
        int state = this.wifiManager.getWifiApState();
        // Enabling counts as on, so a hotspot that is still starting is reported as on. enable
        // will stop and restart it, and disable will stop it.
        return state == WifiManager.WIFI_AP_STATE_ENABLED || state == WifiManager.WIFI_AP_STATE_ENABLING;
    }

    @Override
    public String getSsid() {
        String ssid = this.wifiManager.getSoftApConfiguration().getSsid();
        // A configuration with no SSID reads as a fixed default name; that default is not written
        // back.
        if (ssid == null) {
            ssid = "CarCarAP";
        }
        return ssid;
    }

    @Override
    public void setSsid(String value) {
        Intrinsics.checkNotNullParameter(value, "value");
        SoftApConfiguration currentConfig = this.wifiManager.getSoftApConfiguration();
        Intrinsics.checkNotNullExpressionValue(currentConfig, "mWifiManager.softApConfiguration");
        // An unchanged SSID returns early, so tethering is not restarted.
        if (Intrinsics.areEqual(currentConfig.getSsid(), value)) return;

        // Builds from the configuration snapshot read above and changes only the SSID.
        class SetSsidAction extends Lambda implements Function0 {
            final String ssid;
            final SoftApConfiguration configuration;
            final HotspotManager owner;

            SetSsidAction(SoftApConfiguration configuration, String ssid, HotspotManager owner) {
                super(0);
                this.configuration = configuration;
                this.ssid = ssid;
                this.owner = owner;
            }
            @Override
            public Object invoke() {
                perform();
                return Unit.INSTANCE;
            }

            public final void perform() {
                SoftApConfiguration.Builder configBuilder = new SoftApConfiguration.Builder(this.configuration);
                configBuilder.setSsid(this.ssid);
                this.owner.wifiManager.setSoftApConfiguration(configBuilder.build());
            }
        }
        runWithTetheringStopped(new SetSsidAction(currentConfig, value, this));
    }

    @Override
    public String getPassphrase() {
        // A missing passphrase, as on an open network, reads as an empty string.
        String presharedKey = this.wifiManager.getSoftApConfiguration().getPassphrase();
        if (presharedKey == null) {
            presharedKey = "";
        }
        return presharedKey;
    }

    @Override
    public void setPassphrase(String value) {
        Intrinsics.checkNotNullParameter(value, "value");
        SoftApConfiguration currentConfig = this.wifiManager.getSoftApConfiguration();
        Intrinsics.checkNotNullExpressionValue(currentConfig, "mWifiManager.softApConfiguration");
        String presharedKey = currentConfig.getPassphrase();
        if (presharedKey == null) {
            presharedKey = "";
        }
        // The stored value is compared with null mapped to empty, so setting "" on an open hotspot
        // does nothing.
        if (Intrinsics.areEqual(presharedKey, value)) return;

        class SetPassphraseAction extends Lambda implements Function0 {
            final String passphrase;
            final SoftApConfiguration configuration;
            final HotspotManager owner;

            SetPassphraseAction(SoftApConfiguration configuration, String passphrase, HotspotManager owner) {
                super(0);
                this.configuration = configuration;
                this.passphrase = passphrase;
                this.owner = owner;
            }
            @Override
            public Object invoke() {
                perform();
                return Unit.INSTANCE;
            }

            public final void perform() {
                String securedPassphrase = passphrase;
                SoftApConfiguration.Builder configBuilder = new SoftApConfiguration.Builder(configuration);
                int securityType = SoftApConfiguration.SECURITY_TYPE_OPEN;
                // Example: an empty or all-space passphrase yields an open network with a null
                // passphrase. Any other text yields WPA2-PSK with the text exactly as given,
                // untrimmed.
                if (StringsKt.isBlank(passphrase)) {
                    securedPassphrase = null;
                } else {
                    securityType = SoftApConfiguration.SECURITY_TYPE_WPA2_PSK;
                }
                configBuilder.setPassphrase(securedPassphrase, securityType);

                owner.wifiManager.setSoftApConfiguration(configBuilder.build());
            }
        }
        runWithTetheringStopped(new SetPassphraseAction(currentConfig, value, this));
    }

    @Override
    public void setServiceStateListener(Function1<? super Boolean, Unit> listener) {
        this.serviceStateListener = listener;
        // Registering pushes the current readiness at once, so the listener does not wait for a
        // telephony change. Passing null unregisters the callback.
        if (this.serviceStateListener != null) {
            telephonyManager.registerTelephonyCallback(context.getMainExecutor(), telephonyCallback);
            Function1<? super Boolean, Unit> currentListener = this.serviceStateListener;
            Intrinsics.checkNotNull(currentListener);
            currentListener.invoke(isTetheringReady());
        } else {
            telephonyManager.unregisterTelephonyCallback(telephonyCallback);
        }
    }

    @Override
    public void updateUse24GHz(boolean value) {
        // The same value returns early, so nothing is reconfigured or restarted.
        if (lowBand == value) {
            return;
        }
        lowBand = value;

        // Declared inside an instance method, so perform calls applyChannelConfig on the enclosing
        // manager. That call reads lowBand after the assignment above.
        class ReconfigureChannelAction extends Lambda implements Function0 {
            ReconfigureChannelAction() {
                super(0);
            }
            @Override
            public Object invoke() {
                perform();
                return Unit.INSTANCE;
            }

            public final void perform() {
                HotspotManager.this.applyChannelConfig();
            }
        }
        runWithTetheringStopped(new ReconfigureChannelAction());
    }

    @Override
    public void setStateListener(Function1<? super Boolean, Unit> listener) {
        apStateListener = listener;
        if (apStateListener != null) {
            // The current state is pushed at once; later changes come from the receiver and the
            // tethering callback.
            apStateListener.invoke(isEnabled());
        }
    }

    /**
     * Only stores the flag. The channel follows on the next enable or reconfiguration.
     */
    @Override
    public void setUse24GHz(boolean value) {
        lowBand = value;
    }

    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public final class StateReceiver extends BroadcastReceiver {
        public final Context context;
        /**
         * Guards register and unregister, so repeated calls do nothing after the first.
         */
        public boolean registered;

        public StateReceiver(Context context) {
            Intrinsics.checkNotNullParameter(context, "context");
            this.context = context;
        }

        public final void register() {
            if (!this.registered) {
                // Both the tether state and access point state broadcasts are handled, and either
                // can trigger the restart.
                IntentFilter filter = new IntentFilter("android.net.conn.TETHER_STATE_CHANGED");
                filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
                context.registerReceiver(this, filter);
                this.registered = true;
            }
        }

        public final void unregister() {
            if (this.registered) {
                this.context.unregisterReceiver(this);
                this.registered = false;
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(intent, "intent");
            if (Intrinsics.areEqual(intent.getAction(), "android.net.wifi.WIFI_AP_STATE_CHANGED")) {
                // A missing extra reads as 0, which matches none of the named states, so it falls
                // to default and reports off.
                switch (intent.getIntExtra("wifi_state", 0)) {
                    case WifiManager.WIFI_AP_STATE_ENABLED:
                    case WifiManager.WIFI_AP_STATE_ENABLING:
                        if (apStateListener != null) {
                            apStateListener.invoke(true);
                        }
                        return;
                    case WifiManager.WIFI_AP_STATE_DISABLED:
                        // The flag is cleared before starting, so when both broadcasts report
                        // disabled, only the first restarts tethering. The listener is not told
                        // off for this planned stop.
                        if (tetheringWasActive) {
                            tetheringWasActive = false;
                            tetheringManager.startTethering(TetheringManager.TETHERING_WIFI, context.getMainExecutor(), tetheringCallback);
                        } else if (apStateListener != null) {
                            apStateListener.invoke(false);
                        }
                        return;
                    // Any other state, such as disabling or failed, reports off.
                    default:
                        if (apStateListener != null) {
                            apStateListener.invoke(false);
                        }
                }
            } else if (Intrinsics.areEqual(intent.getAction(), "android.net.conn.TETHER_STATE_CHANGED")) {
                // This branch reads the live access point state from WifiManager rather than an
                // intent extra; its cases mirror the branch above.
                switch (wifiManager.getWifiApState()) {
                        case WifiManager.WIFI_AP_STATE_ENABLED:
                        case WifiManager.WIFI_AP_STATE_ENABLING:
                            if (apStateListener != null) {
                                apStateListener.invoke(true);
                            }
                            return;
                        case WifiManager.WIFI_AP_STATE_DISABLED:
                            if (tetheringWasActive) {
                                tetheringWasActive = false;
                                tetheringManager.startTethering(TetheringManager.TETHERING_WIFI, context.getMainExecutor(), tetheringCallback);
                            } else if (apStateListener != null) {
                                apStateListener.invoke(false);
                            }
                            return;
                        default:
                            if (apStateListener != null) {
                                apStateListener.invoke(false);
                            }
                }
            }
        }
    }

    public final class ServiceStateCallback extends TelephonyCallback implements TelephonyCallback.ServiceStateListener {
        public ServiceStateCallback() {
        }

        @Override
        public void onServiceStateChanged(ServiceState state) {

            // The ServiceState argument is not read; readiness is recomputed from SIM state and
            // tethering support.
            if (serviceStateListener != null) {
                serviceStateListener.invoke(isTetheringReady());
            }
        }
    }

    public final class TetheringCallback implements TetheringManager.StartTetheringCallback {
        public TetheringCallback() {
        }

        @Override
        public void onTetheringFailed(int result) {
            TetheringManager.StartTetheringCallback.super.onTetheringFailed(result);
            // The failure code is logged under the HotspotManager tag, and the listener is told
            // off.
            Log.e("HotspotManager", "Tethering failed: " + result);
            if (apStateListener != null) {
                apStateListener.invoke(false);
            }
        }

        @Override
        public void onTetheringStarted() {
            TetheringManager.StartTetheringCallback.super.onTetheringStarted();
            if (apStateListener != null) {
                apStateListener.invoke(true);
            }
        }
    }

}
