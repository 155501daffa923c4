/*
 * Checks BillingAnalytics against an AnalyticsManager whose sentEvents list keeps every event it
 * sent; last() reads the newest one. The first test covers the name prefix, when the currency
 * parameter appears and how custom parameters combine with the library's own. The second covers
 * the source kept from the purchase start and the unit of sent times.
 */
package com.syrenor.libs.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.syrenor.libs.analytics.AnalyticsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BillingAnalyticsTest {
    private final AnalyticsManager analytics = new AnalyticsManager();
    private final BillingAnalytics billingAnalytics = new BillingAnalytics(analytics);

    private AnalyticsManager.Event last() {
        return analytics.sentEvents.get(analytics.sentEvents.size() - 1);
    }

    @Test
    public void namesArePrefixedAndCurrencyIsSentOnlyOnceSet() {
        billingAnalytics.onPurchaseInitiated("gold", "shop", null);
        assertEquals("[Apollo_STORE_KIT] IAP_01_BuyProduct", last().name);
        // Before setCurrency the event has no currency key at all, rather than an empty value.
        assertFalse(last().params.containsKey("currency"));

        Map<String, String> custom = new HashMap<>();
        custom.put("currency", "XXX");
        custom.put("productId", "other");
        billingAnalytics.setCurrency("EUR");
        // The custom map's currency and productId lose to the library's own values, and the
        // caller's map itself is left unchanged.
        billingAnalytics.onPurchaseInitiated("gold", "shop", custom);
        assertEquals("EUR", last().params.get("currency"));
        assertEquals("gold", last().params.get("productId"));
        assertEquals("XXX", custom.get("currency"));
    }

    @Test
    public void sourceIsKeptForLaterEventsAndTimesAreSentInSeconds() {
        billingAnalytics.onPurchaseInitiated("gold", "shop", null);
        // 1234567 milliseconds are sent as "1234": the value is divided by 1000 and the remainder
        // dropped, not rounded up to 1235.
        billingAnalytics.onPurchaseSucceeded("gold", "order-1", 1234567, "purchased");
        assertEquals("1234", last().params.get("transaction_date"));

        // The source "shop" given to onPurchaseInitiated is kept and added to later events,
        // including a consume request for a different product.
        billingAnalytics.onPurchaseFlowCompleted("gold", "order-1", null);
        assertEquals("[Apollo_STORE_KIT] IAP_04_TransactionFinishedOK_gold", last().name);
        assertEquals("shop", last().params.get("source"));
        billingAnalytics.onConsumeRequested("gem");
        assertEquals("shop", last().params.get("source"));
    }
}
