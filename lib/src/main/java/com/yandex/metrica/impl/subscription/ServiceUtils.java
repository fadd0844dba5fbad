package com.yandex.metrica.impl.subscription;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import kotlin.jvm.functions.Function1;

public final class ServiceUtils {
    private static final String TAG = "ServiceUtils";

    private ServiceUtils() {
    }

    /**
     * Looks up the system service serviceName and applies resolver to it. Returns null when the
     * service is missing or resolver throws; whileWhat and serviceDescription only name the step in
     * the log.
     */
    @SuppressWarnings("unchecked")
    public static <S, T> T getSystemService(Function1<? super S, ? extends T> resolver, Context context, String serviceName, String whileWhat, String serviceDescription) {
        try {
            S service = (S) context.getSystemService(serviceName);
            if (service == null) {
                Log.w(TAG, serviceDescription + " is not available");
                return null;
            }
            return resolver.invoke(service);
        } catch (Throwable e) {
            Log.w(TAG, "Exception while " + whileWhat + " from " + serviceDescription, e);
            return null;
        }
    }

    public static boolean isApiLevelAtLeast(int apiLevel) {
        return Build.VERSION.SDK_INT >= apiLevel;
    }
}
