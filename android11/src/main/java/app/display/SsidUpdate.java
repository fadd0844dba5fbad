package app.display;

import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiManager;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * SSID change run by runWithTetheringStopped. Only the SSID differs, and every other setting is
 * written back as read in setSsid.
 */
public final class SsidUpdate extends Lambda implements Function0 {
   public final SoftApConfiguration configuration;
   public final String ssid;
   public final HotspotManager hotspotManager;

   public final void update() {
      android.net.wifi.SoftApConfiguration.Builder builder = new android.net.wifi.SoftApConfiguration.Builder(this.configuration);
      builder.setSsid(this.ssid);
      WifiManager manager = HotspotManager.access$getWifiManager$p(this.hotspotManager);
      SoftApConfiguration updated = builder.build();
      manager.setSoftApConfiguration(updated);
   }

   public SsidUpdate(SoftApConfiguration configuration, String ssid, HotspotManager hotspotManager) {
      super(0);
      this.configuration = configuration;
      this.ssid = ssid;
      this.hotspotManager = hotspotManager;
   }

   @Override
   public Object invoke() {
      this.update();
      return Unit.INSTANCE;
   }
}
