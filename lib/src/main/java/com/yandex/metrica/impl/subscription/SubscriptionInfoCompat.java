package com.yandex.metrica.impl.subscription;

import android.annotation.TargetApi;
import android.telephony.SubscriptionInfo;

import com.yandex.metrica.DoNotInline;

/**
 * From API 29 on, MCC and MNC are read as strings (the int getters are deprecated there). A missing
 * or non-numeric code gives null.
 */
@TargetApi(29)
@DoNotInline
public final class SubscriptionInfoCompat {
    private SubscriptionInfoCompat() {
    }

    public static Integer getMcc(SubscriptionInfo info) {
        return parse(info.getMccString());
    }

    public static Integer getMnc(SubscriptionInfo info) {
        return parse(info.getMncString());
    }

    private static Integer parse(String code) {
        if (code == null) {
            return null;
        }
        try {
            return Integer.valueOf(code);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
