/*
 * Drives the Amazon back end through BillingManager against PurchasingService's catalogue, where
 * purchases fail until setPurchasesPaid(true). Setup offers "gold" and "gem" but asks for "gem",
 * "nope" and "gold", so one requested id is unknown to the store. The tests check product order,
 * how each purchase result is reported, that only one purchase runs at a time, which receipts a
 * restore lists and how it reports a cancel, and the consume answer.
 */
package com.syrenor.libs.billing.amazon;

import static com.syrenor.libs.billing.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.amazon.device.iap.PurchasingService;
import com.syrenor.libs.analytics.AnalyticsManager;
import com.syrenor.libs.billing.BillingManager;
import com.syrenor.libs.billing.ProductInfo;
import com.syrenor.libs.billing.PurchaseInfo;
import com.syrenor.libs.billing.TestSupport.RecordingListener;
import com.syrenor.libs.billing.utils.BroadcastBillingListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AmazonBillingTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final AnalyticsManager analytics = new AnalyticsManager();
    private final RecordingListener listener = new RecordingListener();
    private BillingManager manager;

    @Before
    public void setUp() {
        PurchasingService.reset();
        PurchasingService.addProduct("gold", "Gold", "$1.00");
        PurchasingService.addProduct("gem", "Gem", "$2.00");
        manager = BillingManager.init(context).withAmazon().withProducts(Arrays.asList("gem", "nope", "gold"))
                .withAnalytics(analytics).withListener(listener).build();
    }

    /**
     * Starts a purchase and waits until the listener hears it end with the given result, such as
     * "SUCCESS".
     */
    private void buy(String sku, String result) {
        manager.requestPurchase(sku, activity);
        await(() -> listener.heard("purchase " + sku + " " + result));
    }

    @Test
    public void productsFollowTheGivenOrder() {
        manager.updateProductsList();
        await(() -> listener.heard("products true"));

        List<String> skus = new ArrayList<>();
        for (ProductInfo product : manager.getProductsList()) {
            skus.add(product.getSku());
        }
        // The list keeps the requested order, gem before gold, and leaves out "nope", which the
        // store does not offer.
        assertEquals(Arrays.asList("gem", "gold"), skus);
        assertEquals("Gold", manager.getProduct("gold").getName());
        assertEquals("$1.00", manager.getProduct("gold").getPrice());
    }

    @Test
    public void purchaseResults() {
        // Without setPurchasesPaid the store fails the purchase, and a failure does not mark the
        // user as paying.
        buy("gold", "FAILED");
        assertFalse(manager.isPayingUser());

        PurchasingService.setPurchasesPaid(true);
        buy("gold", "SUCCESS");
        // Success marks the user as paying and sends exactly one ACTION_PURCHASE_SUCCEEDED
        // broadcast carrying the sku.
        assertTrue(manager.isPayingUser());
        List<Intent> broadcasts = shadowOf(context).getBroadcastIntents();
        assertEquals(1, broadcasts.size());
        assertEquals(BroadcastBillingListener.ACTION_PURCHASE_SUCCEEDED, broadcasts.get(0).getAction());
        assertEquals("gold", broadcasts.get(0).getStringExtra(BroadcastBillingListener.EXTRA_PRODUCT_ID));

        // An id the store does not offer gives SKU_INVALID; buying gold again after owning it
        // gives PRODUCT_ALREADY_OWNED.
        buy("nope", "SKU_INVALID");
        buy("gold", "PRODUCT_ALREADY_OWNED");
    }

    @Test
    public void aRequestWhileOneIsInFlightFailsUnderItsOwnId() {
        manager.requestPurchase("gold", activity);
        // The first purchase is still open, so billing reports itself unavailable until it ends.
        assertFalse(manager.checkIfBillingIsAvailable());
        manager.requestPurchase("gem", activity, "shop", null);

        // The second request fails at once under its own id, gem, with an IAP_01_AlreadyProcessing
        // event; after the first recorded event, the start, this failure is the only one.
        assertEquals(Arrays.asList("purchase gem FAILED"), listener.events.subList(1, listener.events.size()));
        AnalyticsManager.Event busy = analytics.sentEvents.get(analytics.sentEvents.size() - 1);
        assertTrue(busy.name.endsWith("IAP_01_AlreadyProcessing"));
        assertEquals("gem", busy.params.get("productId"));
        // The first purchase still ends by itself, as FAILED since purchases are unpaid, and
        // billing becomes available again.
        await(() -> listener.heard("purchase gold FAILED"));
        assertTrue(manager.checkIfBillingIsAvailable());
    }

    @Test
    public void restoreListsActiveReceiptsAndReportsACancelOnce() {
        PurchasingService.setPurchasesPaid(true);
        buy("gold", "SUCCESS");
        buy("gem", "SUCCESS");
        PurchasingService.cancelPurchase("gold");
        PurchasingService.cancelPurchase("gem");
        // gold and gem were bought and both canceled; clearing drops those lines before gem is
        // bought again as the third receipt.
        listener.events.clear();
        buy("gem", "SUCCESS");

        manager.updatePurchasesList();
        await(() -> listener.heard("purchases true"));
        PurchaseInfo gem = manager.getPurchase("gem");
        // The restore lists only the receipt that is not canceled, so gem appears once under
        // receipt-3, fulfilled by then, and gold is absent.
        assertEquals(Arrays.asList(gem), manager.getPurchases());
        assertEquals("receipt-3", gem.getOrderId());
        assertTrue(PurchasingService.isFulfilled("receipt-3"));
        assertNull(manager.getPurchase("gold"));

        manager.updatePurchasesList();
        await(() -> listener.count("purchases true") == 2);
        // A second restore does not repeat gold's cancel, and gem's canceled first receipt is
        // never reported while a newer gem receipt is active.
        assertEquals(1, listener.count("cancel gold"));
        assertFalse(listener.heard("cancel gem"));
    }

    @Test
    public void consumeAnswersWithTheFixedOrderId() {
        manager.consumeProduct("gold");
        // Amazon gives no consume order id, so consume answers true at once with the fixed text
        // order_id_not_supported_amazon.
        assertTrue(listener.heard("consume gold order_id_not_supported_amazon true"));
    }
}
