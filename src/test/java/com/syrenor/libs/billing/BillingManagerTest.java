/*
 * Exercises BillingManager's builder and shared behaviour, mostly with the Amazon back end, whose
 * start is already reported when build returns, and twice with Google. Before each test both
 * stores are emptied and offer only "gold", and the subscription cache is cleared. The tests cover
 * the builder's required parts, that build starts billing and sets the singleton, adding and
 * removing listeners, the paying-user flag kept across rebuilds and sent as an analytics header,
 * and teardown calls that must not throw.
 */
package com.syrenor.libs.billing;

import static com.syrenor.libs.billing.TestSupport.await;
import static com.syrenor.libs.billing.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.amazon.device.iap.PurchasingService;
import com.syrenor.libs.analytics.AnalyticsManager;
import com.syrenor.libs.billing.TestSupport.RecordingListener;
import com.syrenor.libs.billing.google.SubscriptionCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {
    private static final List<String> PRODUCTS = Arrays.asList("gold");

    private final Context context = RuntimeEnvironment.getApplication();
    private final AnalyticsManager analytics = new AnalyticsManager();
    private final RecordingListener listener = new RecordingListener();

    @Before
    public void setUp() {
        BillingClient.reset();
        PurchasingService.reset();
        // SubscriptionCache is held in a static field; nulling it keeps expiries cached by one
        // test out of the next.
        SubscriptionCache.instance = null;
        BillingClient.addProduct("gold", BillingClient.SkuType.INAPP, "Gold", "€1.00", 1000000, "EUR");
        PurchasingService.addProduct("gold", "Gold", "$1.00");
    }

    /**
     * A complete Amazon builder; tests either add to it or build it as it is.
     */
    private BillingManager.Builder amazon() {
        return BillingManager.init(context).withAmazon().withProducts(PRODUCTS).withAnalytics(analytics)
                .withListener(listener);
    }

    @Test
    public void googleBuildStartsBilling() {
        BillingManager manager = BillingManager.init(context).withGoogle("key", null).withProducts(PRODUCTS)
                .withAnalytics(analytics).withListener(listener).build();

        // Google reports its start later, so the test waits for it before checking the singleton
        // and availability.
        await(() -> listener.heard("started true"));
        assertSame(manager, BillingManager.getInstance());
        assertTrue(manager.checkIfBillingIsAvailable());
    }

    @Test
    public void buildNeedsListenerAnalyticsAndOneProvider() {
        // Without a listener, or without analytics, build throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> BillingManager.init(context).withAmazon()
                .withProducts(PRODUCTS).withAnalytics(analytics).build());
        assertThrows(IllegalStateException.class, () -> BillingManager.init(context).withAmazon()
                .withProducts(PRODUCTS).withListener(listener).build());
        IllegalStateException noProvider = assertThrows(IllegalStateException.class,
                () -> BillingManager.init(context).withAnalytics(analytics).withListener(listener).build());
        // With neither back end chosen, the message starts with "No billing provider specified".
        assertTrue(noProvider.getMessage().startsWith("No billing provider specified"));
        // Choosing Google after Amazon fails at once, in withGoogle, rather than later in build.
        assertThrows(IllegalStateException.class, () -> amazon().withGoogle("key", null));
    }

    @Test
    public void everyAddedListenerHearsAndARemovedOneNoLonger() {
        RecordingListener second = new RecordingListener();
        // withListener can be called more than once, and every listener added hears the start.
        BillingManager manager = amazon().withListener(second).build();
        assertTrue(listener.heard("started true") && second.heard("started true"));

        // removeListener answers true only while the listener is registered, so a second removal
        // gives false.
        assertTrue(manager.removeListener(second));
        assertFalse(manager.removeListener(second));
        RecordingListener third = new RecordingListener();
        manager.addListener(third);
        manager.updateProductsList();

        await(() -> listener.heard("products true") && third.heard("products true"));
        // settle gives a late callback to the removed listener time to arrive before asserting
        // that it never came.
        settle(300);
        assertFalse(second.heard("products true"));
    }

    @Test
    public void payingUserIsKeptAndSentAsHeader() {
        amazon().withPayingUser(true).build();
        // The flag set by the first build survives a rebuild that does not set it, so it outlives
        // the manager; an explicit false then overrides it.
        BillingManager rebuilt = amazon().build();
        assertTrue(rebuilt.isPayingUser());
        assertFalse(amazon().withPayingUser(false).build().isPayingUser());

        // getInstance returns the last manager built, here the one built with false.
        BillingManager manager = BillingManager.getInstance();
        manager.setPayingUser(true);
        // Each event carries an is_paying_user header holding the flag at send time, as "true" or
        // "false".
        analytics.sendEvent("first", null);
        manager.setPayingUser(false);
        analytics.sendEvent("second", null);

        int last = analytics.sentEvents.size() - 1;
        assertEquals("true", analytics.sentEvents.get(last - 1).headers.get("is_paying_user"));
        assertEquals("false", analytics.sentEvents.get(last).headers.get("is_paying_user"));
    }

    @Test
    public void teardownNeverThrows() {
        BillingManager manager = BillingManager.init(context).withGoogle("key", null).withProducts(PRODUCTS)
                .withAnalytics(analytics).withListener(listener).build();
        await(() -> listener.heard("started true"));

        // None of these may throw: a result for a request code no one made, a second onDestroy,
        // and a reset after destroy.
        manager.handleActivityResult(1, 0, null);
        manager.onDestroy();
        manager.onDestroy();
        manager.resetSubscriptionExpirations();
    }
}
