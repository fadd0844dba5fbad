// Stand-in for HMS Core's HuaweiApiAvailability (not served by any registry reached here): tells whether Huawei Mobile Services can be used.
package com.huawei.hms.api;

import android.content.Context;

/**
 * No Huawei Mobile Services stand behind this stand-in, so every device answers 1 (services
 * missing), never 0 (success).
 */
public class HuaweiApiAvailability {
    private static final HuaweiApiAvailability INSTANCE = new HuaweiApiAvailability();

    public static HuaweiApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isHuaweiMobileServicesAvailable(Context context) {
        return 1;
    }
}
