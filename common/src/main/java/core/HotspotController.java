package core;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The Wi-Fi hotspot of one Android release: start/stop register and drop the system listeners,
 * enable/disable switch tethering on and off.
 */
public interface HotspotController {
    void start();

    void stop();

    boolean isEnabled();

    void enable();

    void disable();

    String getSsid();

    void setSsid(String ssid);

    String getPassphrase();

    void setPassphrase(String passphrase);

    /** Stores the band choice only. */
    void setUse24GHz(boolean use24GHz);

    /** Stores the band choice and applies it to a running hotspot. */
    void updateUse24GHz(boolean use24GHz);

    /** Told whether the hotspot is on. */
    void setStateListener(Function1<? super Boolean, Unit> listener);

    /** Told whether a hotspot can be had: a SIM in service and tethering supported. */
    void setServiceStateListener(Function1<? super Boolean, Unit> listener);
}
