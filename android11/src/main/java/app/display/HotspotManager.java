package app.display;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.TetheringManager;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiManager;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.util.Log;

import core.HotspotController;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Drives the Wi-Fi hotspot through the tethering service and reports readiness and hotspot state
 * to listeners. If the hotspot is up, a configuration change stops tethering and relies on the
 * access point reporting disabled to start it again.
 */
public final class HotspotManager implements HotspotController {
   public static final HotspotManager.Companion Companion = new HotspotManager.Companion(null);
   public final Context context;
   public Function1<? super Boolean, Unit> serviceStateListener;
   public final HotspotManager.ServiceStateListener phoneStateListener;
   public final HotspotManager.TetheringCallback startCallback;
   /**
    * Set only by runWithTetheringStopped. Cleared by disable, and when the receiver sees the
    * disabled state and restarts tethering.
    */
   public boolean restartPending;
   public Function1<? super Boolean, Unit> tetheringStateListener;
   public boolean use24GHz;
   public final HotspotManager.WifiApStateReceiver wifiApReceiver;
   public final WifiManager wifiManager;
   public final TelephonyManager telephonyManager;
   public final TetheringManager tetheringManager;

   public HotspotManager(Context context) {
      Intrinsics.checkNotNullParameter(context, "context");
      this.context = context;
      this.startCallback = new HotspotManager.TetheringCallback();
      this.phoneStateListener = new HotspotManager.ServiceStateListener();
      this.wifiApReceiver = new HotspotManager.WifiApStateReceiver(this.context);
      this.wifiManager = this.context.getSystemService(WifiManager.class);
      this.telephonyManager = this.context.getSystemService(TelephonyManager.class);
      this.tetheringManager = this.context.getSystemService(TetheringManager.class);
   }

   /**
    * Static accessors used by the nested callbacks and by PassphraseUpdate and SsidUpdate.
    */
   public static final Function1 access$getServiceStateListener$p(HotspotManager manager) {
      return manager.serviceStateListener;
   }

   public static final boolean access$getRestartPending$p(HotspotManager manager) {
      return manager.restartPending;
   }

   public static final HotspotManager.TetheringCallback access$getStartCallback$p(HotspotManager manager) {
      return manager.startCallback;
   }

   public static final TetheringManager access$getTetheringManager$p(HotspotManager manager) {
      return manager.tetheringManager;
   }

   public static final Function1 access$getTetheringStateListener$p(HotspotManager manager) {
      return manager.tetheringStateListener;
   }

   public static final WifiManager access$getWifiManager$p(HotspotManager manager) {
      return manager.wifiManager;
   }

   public static final boolean access$isReadyToStart(HotspotManager manager) {
      return manager.isReadyToStart();
   }

   public static final void access$configureChannel(HotspotManager manager) {
      manager.configureChannel();
   }

   public static final void access$setRestartPending$p(HotspotManager manager, boolean restartPending) {
      manager.restartPending = restartPending;
   }

   /**
    * Builds from the current configuration so only the channel changes and all other soft AP
    * settings are written back unchanged.
    */
   public final void configureChannel() {
      SoftApConfiguration current = this.wifiManager.getSoftApConfiguration();
      android.net.wifi.SoftApConfiguration.Builder builder = new android.net.wifi.SoftApConfiguration.Builder(current);
      // Channel 36 on the 5 GHz band when allowed, otherwise channel 1 on 2.4 GHz
      if (!this.use24GHz && this.is5GHzSupported()) {
         builder.setChannel(36, SoftApConfiguration.BAND_5GHZ);
      } else {
         builder.setChannel(1, SoftApConfiguration.BAND_2GHZ);
      }

      WifiManager manager = this.wifiManager;
      SoftApConfiguration configuration = builder.build();
      manager.setSoftApConfiguration(configuration);
   }

   public final boolean is5GHzSupported() {
      return this.wifiManager.is5GHzBandSupported();
   }

   /**
    * Ready only when a SIM is present and tethering is supported. Both are queried fresh on every
    * call.
    */
   public final boolean isReadyToStart() {
      boolean ready;
      if (this.isSimPresent() && this.isTetheringSupported()) {
         ready = true;
      } else {
         ready = false;
      }

      return ready;
   }

   public final boolean isSimPresent() {
      boolean present;
      // Any SIM card state other than SIM_STATE_ABSENT counts as present.
      if (this.telephonyManager.getSimCardState() != TelephonyManager.SIM_STATE_ABSENT) {
         present = true;
      } else {
         present = false;
      }

      return present;
   }

   public final boolean isTetheringSupported() {
      return this.tetheringManager.isTetheringSupported();
   }

   /**
    * Runs the action, then stops tethering if the hotspot is enabled or enabling, without waiting
    * for the stop to finish. An action that throws leaves the hotspot running. The receiver starts
    * tethering again on the disabled state. If the hotspot was off, only the action runs and
    * nothing is started.
    */
   public final void runWithTetheringStopped(Function0<Unit> action) {
      boolean enabled;
      if (this.isEnabled()) {
         enabled = true;
      } else {
         enabled = false;
      }

      action.invoke();
      // Remember to restart tethering once the access point reports it is disabled; a restart
      // still pending from an earlier change is kept.
      this.restartPending = this.restartPending || enabled;
      if (enabled) {
         this.tetheringManager.stopTethering(TetheringManager.TETHERING_WIFI);
      }
   }

   @Override
   public boolean isEnabled() {
      boolean enabled;
      checkState: {
         int state = this.wifiManager.getWifiApState();
         if (state != WifiManager.WIFI_AP_STATE_ENABLED) {
            enabled = false;
            if (state != WifiManager.WIFI_AP_STATE_ENABLING) {
               break checkState;
            }
         }

         enabled = true;
      }

      return enabled;
   }

   @Override
   public void setPassphrase(String value) {
      Intrinsics.checkNotNullParameter(value, "value");
      SoftApConfiguration configuration = this.wifiManager.getSoftApConfiguration();
      Intrinsics.checkNotNullExpressionValue(configuration, "mWifiManager.softApConfiguration");
      String current = configuration.getPassphrase();
      // A null passphrase compares equal to "", so passing "" then changes nothing.
      if (current == null) {
         current = "";
      }

      if (!Intrinsics.areEqual(current, value)) {
         this.runWithTetheringStopped(new PassphraseUpdate(configuration, value, this));
      }

   }

   @Override
   public void setSsid(String value) {
      Intrinsics.checkNotNullParameter(value, "value");
      SoftApConfiguration configuration = this.wifiManager.getSoftApConfiguration();
      Intrinsics.checkNotNullExpressionValue(configuration, "mWifiManager.softApConfiguration");
      String current = configuration.getSsid();
      // A null current SSID never equals the non-null value, so it always triggers an update.
      if (!Intrinsics.areEqual(current, value)) {
         this.runWithTetheringStopped(new SsidUpdate(configuration, value, this));
      }

   }

   @Override
   public String getPassphrase() {
      String passphrase = this.wifiManager.getSoftApConfiguration().getPassphrase();
      if (passphrase == null) {
         passphrase = "";
      }

      return passphrase;
   }

   @Override
   public String getSsid() {
      String ssid = this.wifiManager.getSoftApConfiguration().getSsid();
      String result;
      // With no SSID configured, a fixed default name is returned but not written to the
      // configuration.
      if (ssid == null) {
         result = "CarCarAP";
      } else {
         result = ssid;
      }

      return result;
   }

   @Override
   public void setServiceStateListener(Function1<? super Boolean, Unit> listener) {
      this.serviceStateListener = listener;
      if (listener != null) {
         this.telephonyManager.listen(this.phoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE);
         Function1<? super Boolean, Unit> current = this.serviceStateListener;
         Intrinsics.checkNotNull(current);
         boolean ready = this.isReadyToStart();
         boolean value;
         if (ready) {
            value = true;
         } else {
            value = false;
         }

         current.invoke(value);
      } else {
         this.telephonyManager.listen(this.phoneStateListener, PhoneStateListener.LISTEN_NONE);
      }

   }

   @Override
   public void setStateListener(Function1<? super Boolean, Unit> listener) {
      this.tetheringStateListener = listener;
      if (listener != null) {
         boolean enabled = this.isEnabled();
         listener.invoke(enabled);
      }

   }

   @Override
   public void setUse24GHz(boolean use24GHz) {
      this.use24GHz = use24GHz;
   }

   @Override
   public void updateUse24GHz(boolean use24GHz) {
      // No-op when the band choice is unchanged. Otherwise the channel is rewritten, with a stop
      // and restart if the hotspot is up.
      if (this.use24GHz != use24GHz) {
         this.use24GHz = use24GHz;
         final HotspotManager manager = this;
         final class ChannelUpdate extends Lambda implements Function0 {
            public ChannelUpdate() {
               super(0);
            }

            @Override
            public Object invoke() {
               this.update();
               return Unit.INSTANCE;
            }

            public final void update() {
               HotspotManager.access$configureChannel(manager);
            }
         }
         this.runWithTetheringStopped(new ChannelUpdate());
      }

   }

   @Override
   public void start() {
      this.wifiApReceiver.register();
   }

   @Override
   public void enable() {
      if (this.isReadyToStart()) {
         if (this.isEnabled()) {
            // restartPending is not set here, so the receiver reports this stop instead of
            // restarting. The start below brings the hotspot back.
            this.tetheringManager.stopTethering(TetheringManager.TETHERING_WIFI);
         }

         // The channel is written first. The builder below rereads the configuration so the
         // channel survives the second write.
         this.configureChannel();
         android.net.wifi.SoftApConfiguration.Builder builder = new android.net.wifi.SoftApConfiguration.Builder(this.wifiManager.getSoftApConfiguration());
         // Keeps the access point up even with no clients connected.
         builder.setAutoShutdownEnabled(false);
         WifiManager manager = this.wifiManager;
         SoftApConfiguration configuration = builder.build();
         manager.setSoftApConfiguration(configuration);
         // The result arrives on the main thread through startCallback.
         this.tetheringManager.startTethering(TetheringManager.TETHERING_WIFI, this.context.getMainExecutor(), this.startCallback);
      }

   }

   @Override
   public void stop() {
      this.wifiApReceiver.unregister();
   }

   @Override
   public void disable() {
      // A stop asked for here is not undone by a restart still pending from a configuration change.
      this.restartPending = false;
      if (this.isEnabled()) {
         this.tetheringManager.stopTethering(TetheringManager.TETHERING_WIFI);
      }

   }

   /**
    * Handles both access point and tethering state broadcasts.
    */
   public final class WifiApStateReceiver extends BroadcastReceiver {
      public boolean started;
      public final Context context;

      public WifiApStateReceiver(Context context) {
         Intrinsics.checkNotNullParameter(context, "context");
         this.context = context;
      }

      public final void register() {
         if (!this.started) {
            IntentFilter filter = new IntentFilter("android.net.conn.TETHER_STATE_CHANGED");
            filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
            this.context.registerReceiver(this, filter);
            this.started = true;
         }

      }

      public final void unregister() {
         if (this.started) {
            this.context.unregisterReceiver(this);
            this.started = false;
         }

      }

      @Override
      public void onReceive(Context context, Intent intent) {
         Intrinsics.checkNotNullParameter(context, "context");
         Intrinsics.checkNotNullParameter(intent, "intent");
         String action = intent.getAction();
         if (Intrinsics.areEqual(action, "android.net.wifi.WIFI_AP_STATE_CHANGED")) {
            // A missing extra reads as 0 and is reported as not enabled.
            int state = intent.getIntExtra("wifi_state", 0);
            // disabled: restart tethering if a configuration change stopped it
            if (state == WifiManager.WIFI_AP_STATE_DISABLED) {
               // Clear the flag before restarting so a later disabled broadcast does not start
               // tethering again.
               if (HotspotManager.this.restartPending) {
                  HotspotManager.this.restartPending = false;
                  HotspotManager.this.tetheringManager.startTethering(TetheringManager.TETHERING_WIFI, context.getMainExecutor(), HotspotManager.this.startCallback);
               } else {
                  Function1<? super Boolean, Unit> listener = HotspotManager.this.tetheringStateListener;
                  if (listener != null) {
                     listener.invoke(false);
                     return;
                  }
               }

               return;
            }

            Function1<? super Boolean, Unit> listener = HotspotManager.this.tetheringStateListener;
            if (listener != null) {
               boolean enabled;
               if (state == WifiManager.WIFI_AP_STATE_ENABLED) {
                  enabled = true;
               } else if (state == WifiManager.WIFI_AP_STATE_ENABLING) {
                  enabled = true;
               } else {
                  enabled = false;
               }

               listener.invoke(enabled);
            }

            return;
         }

         if (Intrinsics.areEqual(action, "android.net.conn.TETHER_STATE_CHANGED")) {
            // The access point state is read from WifiManager, not from this intent.
            int state = HotspotManager.this.wifiManager.getWifiApState();
            // Same restart-or-report handling as the access point branch. Whichever broadcast sees
            // the disabled state first consumes restartPending.
            if (state == WifiManager.WIFI_AP_STATE_DISABLED) {
               if (HotspotManager.this.restartPending) {
                  HotspotManager.this.restartPending = false;
                  HotspotManager.this.tetheringManager.startTethering(TetheringManager.TETHERING_WIFI, context.getMainExecutor(), HotspotManager.this.startCallback);
               } else {
                  Function1<? super Boolean, Unit> listener = HotspotManager.this.tetheringStateListener;
                  if (listener != null) {
                     listener.invoke(false);
                  }
               }
               return;
            }

            Function1<? super Boolean, Unit> listener = HotspotManager.this.tetheringStateListener;
            if (listener != null) {
               boolean enabled;
               if (state == WifiManager.WIFI_AP_STATE_ENABLED) {
                  enabled = true;
               } else {
                  enabled = false;
               }

               if (enabled) {
                  enabled = true;
               } else if (state == WifiManager.WIFI_AP_STATE_ENABLING) {
                  enabled = true;
               } else {
                  enabled = false;
               }

               listener.invoke(enabled);
            }

         }
      }
   }

   /**
    * Pushes the current readiness to the listener on every service state change.
    */
   public final class ServiceStateListener extends PhoneStateListener {
      @Override
      public void onServiceStateChanged(ServiceState serviceState) {
         super.onServiceStateChanged(serviceState);
         Function1<? super Boolean, Unit> listener = HotspotManager.this.serviceStateListener;
         if (listener != null) {
            boolean ready = HotspotManager.access$isReadyToStart(HotspotManager.this);
            boolean value;
            if (ready) {
               value = true;
            } else {
               value = false;
            }

            listener.invoke(value);
         }

      }
   }

   /**
    * Reports start results to the tethering state listener. Failures are logged with the platform
    * error code and reported as false.
    */
   public final class TetheringCallback implements TetheringManager.StartTetheringCallback {
      @Override
      public void onTetheringFailed(int error) {
         TetheringManager.StartTetheringCallback.super.onTetheringFailed(error);
         String message = "Tethering failed: " + error;
         Log.e("HotspotManager", message);
         Function1<? super Boolean, Unit> listener = HotspotManager.this.tetheringStateListener;
         if (listener != null) {
            boolean started = false;
            listener.invoke(started);
         }

      }

      @Override
      public void onTetheringStarted() {
         TetheringManager.StartTetheringCallback.super.onTetheringStarted();
         Function1<? super Boolean, Unit> listener = HotspotManager.this.tetheringStateListener;
         if (listener != null) {
            boolean started = true;
            listener.invoke(started);
         }

      }
   }

   public static final class Companion {
      public Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }
   }
}
