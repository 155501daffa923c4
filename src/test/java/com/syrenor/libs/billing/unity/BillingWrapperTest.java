/*
 * Robolectric tests that drive the static BillingWrapper calls and DeepLinkSender against
 * in-process Google and Amazon stores. They check the results only through the strings recorded in
 * UnityPlayer.sentMessages and the events kept by an AnalyticsManager. All of this is static
 * state, so setUp clears it before each test and the tests run in any order.
 */
package com.syrenor.libs.billing.unity;

import static com.syrenor.libs.billing.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.android.billingclient.api.BillingClient;
import com.amazon.device.iap.PurchasingService;
import com.syrenor.libs.analytics.AnalyticsManager;
import com.syrenor.libs.analytics.unity.AnalyticsWrapper;
import com.syrenor.libs.billing.BillingManager;
import com.syrenor.libs.billing.google.SubscriptionCache;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BillingWrapperTest {
    /**
     * "vip" is both a product and a subscription, and every Init below gets both arrays.
     */
    private static final String[] PRODUCTS = {"gold", "vip"};
    private static final String[] SUBSCRIPTIONS = {"vip"};
    /**
     * Each expected message is one of these prefixes followed by its payload; the trailing space
     * separates the two.
     */
    private static final String BINDING = "ApolloBillingManagerBinding ";
    private static final String DEEP_LINK = "ApolloDeepLinkListener onDeepLinkReceived ";

    /**
     * setUp installs this as AnalyticsWrapper.instance, so nullCheckHits can read the events the
     * code under test sends.
     */
    private final AnalyticsManager analytics = new AnalyticsManager();
    private BillingActivity activity;

    @Before
    public void setUp() {
        // A leftover instance would make the next Init a no-op, since the first Init wins (see
        // firstInitWinsAndEachStoreReportsAvailability).
        BillingWrapper.instance = null;
        DeepLinkSender.bufferedDeepLink = "";
        DeepLinkSender.deepLinkListenerIsInitialized = false;
        UnityPlayer.sentMessages.clear();
        AnalyticsWrapper.instance = analytics;
        SubscriptionCache.instance = null;
        BillingClient.reset();
        BillingClient.addProduct("gold", BillingClient.SkuType.INAPP, "Gold", "€1.00", 1000000, "EUR");
        BillingClient.addProduct("vip", BillingClient.SkuType.SUBS, "VIP", "$5.00", 5000000, "USD");
        PurchasingService.reset();
        // The Amazon catalogue holds only "gold", so buying "vip" there ends in SKU_INVALID.
        PurchasingService.addProduct("gold", "Gold", "$1.00");
        // The activity is built only after both catalogues are filled.
        activity = Robolectric.buildActivity(BillingActivity.class).setup().get();
    }

    /**
     * Polls until this exact string has been sent; a message with any other payload never matches.
     */
    private void awaitMessage(String message) {
        await(() -> UnityPlayer.sentMessages.contains(message));
    }

    private void initGoogle() {
        BillingWrapper.Init(activity, "key", PRODUCTS, SUBSCRIPTIONS, false);
        // The start loads the products once by itself; a second load must not overlap it.
        await(() -> BillingWrapper.IsAvailable() && BillingWrapper.GetProduct("gold") != null);
        // This explicit reload must still end with a finished-true message after the automatic
        // load.
        BillingWrapper.UpdateProducts();
        awaitMessage(BINDING + "onProductsUpdateFinished true");
    }

    /**
     * Counts only the null-check events whose resultCode is "7"; events with other names or codes
     * add nothing.
     */
    private int nullCheckHits() {
        int hits = 0;
        for (AnalyticsManager.Event event : analytics.sentEvents) {
            hits += event.name.equals("IAP_00_TMP_NullCheckHit") && event.params.get("resultCode").equals("7") ? 1 : 0;
        }
        return hits;
    }

    @Test
    public void firstInitWinsAndEachStoreReportsAvailability() {
        BillingWrapper.Init(activity, "key", PRODUCTS, SUBSCRIPTIONS, false);
        BillingManager google = BillingWrapper.instance;
        awaitMessage(BINDING + "onBillingStarted true");
        assertTrue(BillingWrapper.IsAvailable());
        // Later Inits from other stores keep the Google instance in place.
        BillingWrapper.InitAmazon(activity, PRODUCTS, SUBSCRIPTIONS, false);
        BillingWrapper.InitWithCafeBazaar(activity, "key", PRODUCTS, SUBSCRIPTIONS, false);
        assertSame(google, BillingWrapper.instance);

        // Clearing the instance lets the next store take over: Amazon reports available at once,
        // Cafe Bazaar does not.
        BillingWrapper.instance = null;
        BillingWrapper.InitAmazon(activity, PRODUCTS, SUBSCRIPTIONS, false);
        assertTrue(BillingWrapper.IsAvailable());
        BillingWrapper.instance = null;
        BillingWrapper.InitWithCafeBazaar(activity, "key", PRODUCTS, SUBSCRIPTIONS, false);
        assertFalse(BillingWrapper.IsAvailable());
    }

    @Test
    public void xiaomiProductStringsAreDecoded() {
        BillingWrapper.InitWithXiaomi(activity, "app", "secret", new String[] {"Gold;gold;$1.00"}, null, false);
        assertFalse(BillingWrapper.IsAvailable());

        BillingWrapper.instance = null;
        // A product string with an empty price throws, and the instance stays null.
        assertThrows(ExceptionInInitializerError.class, () -> BillingWrapper.InitWithXiaomi(activity, "app",
                "secret", new String[] {"Gold;gold;"}, null, false));
        assertNull(BillingWrapper.instance);
    }

    @Test
    public void productsAreSentAsNameSkuPrice() {
        initGoogle();
        assertEquals("Gold;gold;€1.00", BillingWrapper.GetProduct("gold"));
        assertNull(BillingWrapper.GetProduct("nope"));
        // Entries are "name;sku;price" joined by "|", with "vip" listed before "gold".
        assertEquals("VIP;vip;$5.00|Gold;gold;€1.00", BillingWrapper.GetProductsList());
    }

    @Test
    public void buyAndSubscribeReportSixFields() {
        BillingWrapper.InitAmazon(activity, PRODUCTS, SUBSCRIPTIONS, false);
        PurchasingService.setPurchasesPaid(true);
        BillingWrapper.BuyProduct(activity, "gold", "shop", null);
        // Six ";"-separated fields, with the sku first and the status last; Amazon's SUCCESSFUL
        // arrives as SUCCESS and INVALID_SKU as SKU_INVALID.
        awaitMessage(BINDING + "onPurchaseFinished gold;null;null;false;0;SUCCESS");
        BillingWrapper.BuySubscription(activity, "vip", "shop", null);
        awaitMessage(BINDING + "onPurchaseFinished vip;null;null;false;0;SKU_INVALID");

        BillingWrapper.instance = null;
        initGoogle();
        // On Google, the overload with an extra empty array reports USER_CANCELED.
        BillingWrapper.BuySubscription(activity, "vip", "shop", null, new String[0]);
        awaitMessage(BINDING + "onPurchaseFinished vip;null;null;false;0;USER_CANCELED");
    }

    @Test
    public void consumeIsSentAsSkuOrderSuccess() {
        BillingWrapper.InitAmazon(activity, PRODUCTS, SUBSCRIPTIONS, false);
        BillingWrapper.Consume("gold");
        awaitMessage(BINDING + "onConsumeFinished gold;order_id_not_supported_amazon;true");
    }

    @Test
    public void restoredPurchaseIsSentAsSkuOrderToken() {
        BillingWrapper.InitAmazon(activity, PRODUCTS, SUBSCRIPTIONS, false);
        PurchasingService.setPurchasesPaid(true);
        BillingWrapper.BuyProduct(activity, "gold", "shop", null);
        awaitMessage(BINDING + "onPurchaseFinished gold;null;null;false;0;SUCCESS");

        BillingWrapper.UpdatePurchases();
        awaitMessage(BINDING + "onPurchasesUpdateFinished true");
        // "receipt-1" because reset() restarts the receipt numbering, and this is the first paid
        // purchase.
        assertEquals("gold;receipt-1;null", BillingWrapper.GetPurchase("gold"));
        assertNull(BillingWrapper.GetPurchase("vip"));
    }

    @Test
    public void payingUserSurvivesANewInitAndPlayerIdNeedsGoogle() {
        BillingWrapper.InitAmazon(activity, PRODUCTS, SUBSCRIPTIONS, false);
        assertFalse(BillingWrapper.IsPayingUser());
        // The paying-user mark outlives the instance, so a fresh InitAmazon still reports it.
        BillingWrapper.MarkPayingUser();
        BillingWrapper.instance = null;
        BillingWrapper.InitAmazon(activity, PRODUCTS, SUBSCRIPTIONS, false);
        assertTrue(BillingWrapper.IsPayingUser());
        // Setting a custom player id throws on an Amazon instance.
        assertThrows(UnsupportedOperationException.class, () -> BillingWrapper.SetCustomPlayerId("player-1"));
    }

    @Test
    public void activityResultBeforeInitIsCountedForItsRequestCodeOnly() {
        // 52 results with request code 5621 before any Init yield 51 counted hits, and request
        // code 1 adds none.
        for (int i = 0; i < 52; i++) {
            activity.onActivityResult(5621, 7, null);
        }
        activity.onActivityResult(1, 7, null);
        assertEquals(51, nullCheckHits());

        BillingWrapper.InitAmazon(activity, PRODUCTS, SUBSCRIPTIONS, false);
        // Clearing this counter after Init, with the count still at 51, shows that results
        // arriving after Init are not counted.
        activity.getSharedPreferences("_tmp_counter", 0).edit().clear().commit();
        activity.onActivityResult(5621, 7, null);
        assertEquals(51, nullCheckHits());
    }

    @Test
    public void deepLinksOfLaunchAndNewIntentsReachTheSender() {
        // The launch intent's link is held until the receiver reports alive; the later newIntent
        // link is sent straight away, after it.
        ActivityController<BillingActivity> controller = Robolectric.buildActivity(BillingActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("game://start"))).setup();
        DeepLinkSender.DeepLinkReceiverIsAlive();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("game://shop")));
        assertEquals(Arrays.asList(DEEP_LINK + "game://start", DEEP_LINK + "game://shop"), UnityPlayer.sentMessages);
    }

    @Test
    public void bufferedDeepLinkIsSentOnceTheReceiverIsAlive() {
        DeepLinkSender.NotifyReceivedDeepLink(Uri.parse("game://a"));
        assertTrue(UnityPlayer.sentMessages.isEmpty());
        DeepLinkSender.DeepLinkReceiverIsAlive();
        DeepLinkSender.DeepLinkReceiverIsAlive();
        DeepLinkSender.NotifyReceivedDeepLink(Uri.parse("game://b"));
        assertEquals(Arrays.asList(DEEP_LINK + "game://a", DEEP_LINK + "game://b"), UnityPlayer.sentMessages);
    }
}
