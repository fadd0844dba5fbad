/*
 * Static pass-throughs to the native Natives singleton; the INSTANCE field is not used by these
 * methods.
 */
package app.core;

import com.aheaditec.talsec_security.security.Natives;

public final class NativeBridge {

    public static final NativeBridge INSTANCE = new NativeBridge();

    public static final boolean checkPackages(final String[] nativeList) {
        return Natives.INSTANCE.b(nativeList);
    }

    /**
     * Can return null, and RootDetector treats null as meaning there is nothing to check.
     */
    public static final String[] getNativeList() {
        return Natives.INSTANCE.i();
    }

    public static final boolean hasNativeThreat() {
        return Natives.INSTANCE.j();
    }

}
