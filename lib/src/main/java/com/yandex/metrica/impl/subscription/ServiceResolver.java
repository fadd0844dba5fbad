package com.yandex.metrica.impl.subscription;

import android.annotation.SuppressLint;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import java.util.List;

import kotlin.jvm.functions.Function1;

/**
 * Reads the active subscription list from the SubscriptionManager. Without READ_PHONE_STATE the
 * system throws SecurityException, which ServiceUtils.getSystemService catches.
 */
public final class ServiceResolver implements Function1<SubscriptionManager, List<SubscriptionInfo>> {
    public static final ServiceResolver INSTANCE = new ServiceResolver();

    private ServiceResolver() {
    }

    @SuppressLint("MissingPermission")
    @Override
    public List<SubscriptionInfo> invoke(SubscriptionManager subscriptionManager) {
        return subscriptionManager.getActiveSubscriptionInfoList();
    }
}
