/*
 * Collects the device's active SIM subscriptions into a list of SimSubscription values, each
 * holding MCC, MNC, a data-roaming flag and the carrier name. The raw list comes from a
 * system-service lookup, and when that lookup yields null an empty list is returned instead.
 */
package com.yandex.metrica.impl.subscription;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import com.yandex.metrica.DoNotInline;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

@TargetApi(23)
@DoNotInline
public final class SimSubscriptions {
    /**
     * Single shared instance; the private constructor prevents others, though the work is done by
     * the static method.
     */
    public static final SimSubscriptions INSTANCE = new SimSubscriptions();

    private SimSubscriptions() {
    }

    public static final List<SimSubscription> getActiveSubscriptions(Context context) {
        // Yields the raw active subscription list, or null when none can be obtained; its elements
        // are cast to SubscriptionInfo below.
        List activeSubscriptionInfoList = ServiceUtils.getSystemService(ServiceResolver.INSTANCE, context, "telephony_subscription_service", "getting active subcription info list", "SubscriptionManager");
        if (activeSubscriptionInfoList != null) {
            // This only sets initial capacity; the list grows as needed, so it never limits how
            // many subscriptions are returned.
            Collection result = new ArrayList(CollectionUtils.Sizes.sizeOrDefault(activeSubscriptionInfoList, 10));
            Iterator iterator = activeSubscriptionInfoList.iterator();
            while (iterator.hasNext()) {
                String carrierName;
                SubscriptionInfo info = (SubscriptionInfo) iterator.next();
                // From API 29 on, MCC and MNC are read through the compat helpers
                Integer mcc = ServiceUtils.isApiLevelAtLeast(Build.VERSION_CODES.Q) ? SubscriptionInfoCompat.getMcc(info) : Integer.valueOf(info.getMcc());
                Integer mnc = ServiceUtils.isApiLevelAtLeast(Build.VERSION_CODES.Q) ? SubscriptionInfoCompat.getMnc(info) : Integer.valueOf(info.getMnc());
                // Roaming is true only when the data-roaming setting equals DATA_ROAMING_ENABLE;
                // any other value gives false.
                boolean roaming = info.getDataRoaming() == SubscriptionManager.DATA_ROAMING_ENABLE;
                CharSequence charSequenceCarrierName = info.getCarrierName();
                // A missing carrier name stays null rather than becoming the text "null".
                if (charSequenceCarrierName != null) {
                    carrierName = charSequenceCarrierName.toString();
                } else {
                    carrierName = null;
                }
                result.add(new SimSubscription(mcc, mnc, roaming, carrierName));
            }
            return (List) result;
        }
        // Reached when the lookup returned null, so callers get an empty list and never null.
        return CollectionUtils.Lists.emptyList();
    }
}
