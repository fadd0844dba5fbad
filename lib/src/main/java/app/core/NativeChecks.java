/*
 * Static forwarders, each returning the boolean from a method on Natives.INSTANCE. The instance
 * field holds one shared object of this class.
 */
package app.core;

import com.aheaditec.talsec_security.security.Natives;

public final class NativeChecks {

    public static final NativeChecks instance = new NativeChecks();

    public static final boolean isRooted() {
        return Natives.INSTANCE.h();
    }

    public static final boolean isHooked() {
        return Natives.INSTANCE.k();
    }

    public static final boolean isEmulated() {
        return Natives.INSTANCE.l();
    }
}
