/*
 * Three static entry points check that their context and path array are not null through Kotlin's
 * Intrinsics, which throws for a null argument. They then forward both arguments to the matching
 * method on Natives.INSTANCE and return its result unchanged.
 */
package app.core;

import android.content.Context;
import android.util.Pair;

import com.aheaditec.talsec_security.security.Natives;

import java.security.cert.X509Certificate;

import kotlin.jvm.internal.Intrinsics;

/**
 * Bridge to the native helpers in {@link Natives}.
 */
public final class NativeAppChecks {
    /**
     * The shared instance holds no state; all three methods are static and do not use it.
     */
    public static final NativeAppChecks INSTANCE = new NativeAppChecks();

    public static final Pair<String, X509Certificate> getPair(Context context, String[] paths) {
        Intrinsics.checkNotNullParameter(context, StringDecoder.decode("02E0212DBDBF4B"));
        Intrinsics.checkNotNullParameter(paths, StringDecoder.xorDecode(StringDecoder.hex2bytes("00FF3F11B9B45721A3")));
        // The Pair and its certificate come straight from the native call; no check is made on
        // them here.
        return Natives.INSTANCE.a(context, paths);
    }

    public static final String getDigest(Context context, String[] paths) {
        Intrinsics.checkNotNullParameter(context, StringDecoder.decode("02E0212DBDBF4B"));
        Intrinsics.checkNotNullParameter(paths, StringDecoder.xorDecode(StringDecoder.hex2bytes("00E32336AFA25B14BBBAEF8095104B")));
        return Natives.INSTANCE.d(context, paths);
    }

    public static final String getSignature(Context context, String[] paths) {
        Intrinsics.checkNotNullParameter(context, StringDecoder.decode("02E0212DBDBF4B"));
        Intrinsics.checkNotNullParameter(paths, StringDecoder.xorDecode(StringDecoder.hex2bytes("00E32336AFA25B17A4B2D3848B")));
        return Natives.INSTANCE.e(context, paths);
    }
}
