/*
 * Checks how SimSubscriptions.getActiveSubscriptions turns the SubscriptionManager's active
 * subscription list into SimSubscription values under Robolectric. Order is kept, the MCC and MNC
 * strings become Integers, the roaming constant becomes a boolean and the carrier name carries
 * over unchanged. A null list and a missing phone-state permission each give an empty list.
 */
package com.yandex.metrica.impl.subscription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.SubscriptionManager;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class SimSubscriptionsTest {
    private Context context;
    private ShadowSubscriptionManager subscriptions;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Shadowing the same service the code under test obtains lets each test choose what the
        // active subscription list holds and whether the permission is granted.
        subscriptions = shadowOf(context.getSystemService(SubscriptionManager.class));
    }

    @Test
    public void listsEachActiveSubscriptionInOrder() {
        subscriptions.setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setMcc("250").setMnc("01")
                        .setCarrierName("Carrier One").setDataRoaming(SubscriptionManager.DATA_ROAMING_ENABLE)
                        .buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(2).setMcc("262").setMnc("07")
                        .setCarrierName("Carrier Two").setDataRoaming(SubscriptionManager.DATA_ROAMING_DISABLE)
                        .buildSubscriptionInfo());

        List<SimSubscription> result = SimSubscriptions.getActiveSubscriptions(context);

        assertEquals(2, result.size());
        // The MNC "01" parses to 1 here and "07" to 7 below, so leading zeros are not kept in the
        // Integer.
        assertEquals(Integer.valueOf(250), result.get(0).getMcc());
        assertEquals(Integer.valueOf(1), result.get(0).getMnc());
        // DATA_ROAMING_ENABLE maps to true and DATA_ROAMING_DISABLE to false.
        assertTrue(result.get(0).isDataRoaming());
        assertEquals("Carrier One", result.get(0).getCarrierName());
        assertEquals(Integer.valueOf(262), result.get(1).getMcc());
        assertEquals(Integer.valueOf(7), result.get(1).getMnc());
        assertFalse(result.get(1).isDataRoaming());
        assertEquals("Carrier Two", result.get(1).getCarrierName());
    }

    @Test
    public void noSubscriptionGivesAnEmptyList() {
        // A null list from the manager must come back as an empty list, never as null.
        subscriptions.setActiveSubscriptionInfoList(null);

        assertTrue(SimSubscriptions.getActiveSubscriptions(context).isEmpty());
    }

    @Test
    public void withoutPhoneStatePermissionTheListIsEmpty() {
        subscriptions.setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setMcc("250").setMnc("01").buildSubscriptionInfo());
        // Even with a subscription set, lacking READ_PHONE_STATE must give an empty list rather
        // than the subscription or an exception.
        subscriptions.setReadPhoneStatePermission(false);

        assertTrue(SimSubscriptions.getActiveSubscriptions(context).isEmpty());
    }
}
