package app.display;

import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiManager;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import kotlin.text.StringsKt;

/**
 * Passphrase change run by runWithTetheringStopped. It writes back the configuration read in
 * setPassphrase, so settings changed in between are overwritten.
 */
public final class PassphraseUpdate extends Lambda implements Function0 {
   public final SoftApConfiguration configuration;
   public final String passphrase;
   public final HotspotManager hotspotManager;

   public final void update() {
      android.net.wifi.SoftApConfiguration.Builder builder = new android.net.wifi.SoftApConfiguration.Builder(this.configuration);
      boolean hasPassphrase;
      // Security type 0 is an open network, 1 is WPA2-PSK
      int securityType;
      // When this check on the passphrase holds, the network is made open with a null passphrase.
      // Otherwise the value is set with WPA2-PSK.
      if (StringsKt.isBlank(this.passphrase)) {
         hasPassphrase = false;
         securityType = SoftApConfiguration.SECURITY_TYPE_OPEN;
      } else {
         hasPassphrase = true;
         securityType = SoftApConfiguration.SECURITY_TYPE_WPA2_PSK;
      }

      WifiManager manager = HotspotManager.access$getWifiManager$p(this.hotspotManager);
      builder.setPassphrase(hasPassphrase ? this.passphrase : null, securityType);
      SoftApConfiguration updated = builder.build();
      manager.setSoftApConfiguration(updated);
   }

   public PassphraseUpdate(SoftApConfiguration configuration, String passphrase, HotspotManager hotspotManager) {
      super(0);
      this.configuration = configuration;
      this.passphrase = passphrase;
      this.hotspotManager = hotspotManager;
   }

   @Override
   public Object invoke() {
      this.update();
      return Unit.INSTANCE;
   }
}
