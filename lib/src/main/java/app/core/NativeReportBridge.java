/*
 * Hands a report JSON string, a store-mode flag and an app key to native code and returns its
 * bytes unchanged.
 */
package app.core;

import com.aheaditec.talsec_security.security.Natives;

import kotlin.jvm.internal.Intrinsics;

public final class NativeReportBridge {
    public static final NativeReportBridge INSTANCE = new NativeReportBridge();

    public static final byte[] sendReport(String reportJson, boolean changeStoreMode, String appKey) {
        // A null report fails here, before native code runs.
        Intrinsics.checkNotNullParameter(reportJson, StringDecoder.decode(""));
        return Natives.INSTANCE.c(reportJson, changeStoreMode, appKey);
    }
}
