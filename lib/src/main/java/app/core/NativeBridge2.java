package app.core;

import com.aheaditec.talsec_security.security.Natives;

import kotlin.jvm.internal.Intrinsics;

public final class NativeBridge2 {
    public static final NativeBridge2 INSTANCE = new NativeBridge2();

    public static final byte[] callNative(String watcherToken, boolean changeStoreMode, String buildHash) {
        Intrinsics.checkNotNullParameter(watcherToken, StringDecoder.decode(""));
        return Natives.INSTANCE.c(watcherToken, changeStoreMode, buildHash);
    }
}
