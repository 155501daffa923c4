package com.syrenor.libs.billing.google;

import static com.syrenor.libs.billing.TestSupport.await;
import static com.syrenor.libs.billing.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.android.billingclient.api.BillingClient;
import com.amazon.device.iap.PurchasingService;
import com.sun.net.httpserver.HttpServer;
import com.syrenor.libs.analytics.AnalyticsInfoRetriever;
import com.syrenor.libs.analytics.AnalyticsManager;
import com.syrenor.libs.billing.BillingAnalytics;
import com.syrenor.libs.billing.BillingManager;
import com.syrenor.libs.billing.ProductInfo;
import com.syrenor.libs.billing.PurchaseInfo;
import com.syrenor.libs.billing.TestSupport.RecordingListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class GoogleBillingTest {
    private static final List<String> PRODUCTS = Arrays.asList("gold", "gem", "vip", "vip_gold");
    private static final String PREFIX = "[Apollo_STORE_KIT] ";

    private final Context context = RuntimeEnvironment.getApplication();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final AnalyticsManager analytics = new AnalyticsManager();
    private RecordingListener listener;
    private BillingManager manager;

    /** Answers of the local receipt server, as "code body", and the requests it got. */
    private final Queue<String> answers = new ConcurrentLinkedQueue<>();
    /**
     * Request bodies in arrival order; a CopyOnWriteArrayList because the server's handler thread
     * adds while the test thread reads.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;

    @Before
    public void setUp() {
        // Amazon's store is emptied as well, since one test also builds an Amazon manager.
        PurchasingService.reset();
    }

    @After
    public void tearDown() {
        if (server != null) {
            // stop(0) closes the server at once without waiting for open exchanges.
            server.stop(0);
        }
    }

    /**
     * Fills the store, builds a Google manager and waits until its products are loaded.
     */
    private BillingManager start(boolean productDetails, BillingManager.Builder builder) {
        // Resets the store and offers four products in three currencies, with prices in micros,
        // such as 1000000 for €1.00.
        BillingClient.reset();
        BillingClient.addProduct("gold", BillingClient.SkuType.INAPP, "Gold", "€1.00", 1000000, "EUR");
        BillingClient.addProduct("gem", BillingClient.SkuType.INAPP, "Gem", "€2.00", 2000000, "EUR");
        BillingClient.addProduct("vip", BillingClient.SkuType.SUBS, "VIP", "$5.00", 5000000, "USD");
        BillingClient.addProduct("vip_gold", BillingClient.SkuType.SUBS, "VIP Gold", "£9.00", 9000000, "GBP");
        // Chooses whether the store supports ProductDetails; the tests expect the same products
        // and prices either way.
        BillingClient.setProductDetailsSupported(productDetails);
        // Cleared so subscription expiries cached by an earlier test do not carry over.
        SubscriptionCache.instance = null;
        // A new listener for each start, so a second start in a loop cannot see the previous run's
        // events.
        listener = new RecordingListener();
        manager = builder.withProducts(PRODUCTS).withAnalytics(analytics).withListener(listener).build();
        // The start loads the products once by itself; a second load must not overlap it.
        await(() -> listener.heard("started true") && manager.getProduct("gold") != null);
        manager.updateProductsList();
        await(() -> listener.heard("products true"));
        return manager;
    }

    private BillingManager start(boolean productDetails) {
        return start(productDetails, BillingManager.init(context).withGoogle("key", null));
    }

    /**
     * A manager whose receipts go through ApolloReceiptVerifierServer to a server on 127.0.0.1.
     */
    private BillingManager.Builder withLocalReceiptServer() throws Exception {
        // Port 0 lets the system choose a free port, read back below to form the base address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Each request uses up the next queued answer, "code body", split at the first space
            // only, so the JSON body keeps its spaces.
            String[] answer = answers.remove().split(" ", 2);
            byte[] body = answer[1].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(Integer.parseInt(answer[0]), body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String local = "http://127.0.0.1:" + server.getAddress().getPort();
        // Only the scheme, host and port of the verifier's URL are replaced; its path and the
        // request still go through ApolloReceiptVerifierServer.
        return ((BillingManager.InternalBuilder) BillingManager.init(context))
                .withReceiptVerifierServer((url, request) ->
                        new ApolloReceiptVerifierServer().verify(local + URI.create(url).getPath(), request))
                .withGoogle("key", Collections.singletonList("gold"));
    }

    private List<String> eventNames() {
        List<String> names = new ArrayList<>();
        for (AnalyticsManager.Event event : analytics.sentEvents) {
            // Names without the common prefix, such as "IAP_01_BuyProduct".
            names.add(event.name.replace(PREFIX, ""));
        }
        return names;
    }

    /**
     * Parameters of the first event with that name; a missing event fails the test.
     */
    private Map<String, String> params(String name) {
        for (AnalyticsManager.Event event : analytics.sentEvents) {
            if (event.name.equals(PREFIX + name)) {
                return event.params;
            }
        }
        throw new AssertionError("No event " + name);
    }

    private void buy(String productId) {
        manager.requestPurchase(productId, activity);
        // Waits for the purchase to appear in the manager rather than for the listener's callback.
        await(() -> manager.getPurchase(productId) != null);
    }

    @Test
    public void productsComeThroughProductDetailsAndSkuDetails() {
        // Runs the same checks once with ProductDetails support and once without.
        for (boolean productDetails : new boolean[] {true, false}) {
            start(productDetails);

            ProductInfo gold = manager.getProduct("gold");
            assertEquals("€1.00", gold.getPrice());
            assertEquals("Gold", gold.getName());
            assertEquals("£9.00", manager.getProduct("vip_gold").getPrice());
            // All four requested ids are offered, so all four come back.
            assertEquals(4, manager.getProductsList().size());
            manager.updatePurchasesList();
            // The restore event is already sent when updatePurchasesList returns, since params
            // would throw otherwise; in both runs its currency is USD, vip's currency, though gold
            // is priced in EUR.
            assertEquals("USD", params("IAP_02_RestoreRequested").get("currency"));
            // Clearing keeps the second run's lookup from finding the first run's restore event.
            analytics.sentEvents.clear();
        }
    }

    @Test
    public void purchaseResultsAndEvents() {
        start(true);
        // Purchases are not yet paid, so the store ends the flow as a cancel: USER_CANCELED plus
        // an IAP_01_CancelProduct event.
        manager.requestPurchase("gold", activity);
        await(() -> listener.heard("purchase gold USER_CANCELED"));
        assertTrue(eventNames().contains("IAP_01_CancelProduct"));
        // An id that was never loaded gives FAILED and an IAP_01_ProductNotLoaded event.
        manager.requestPurchase("nope", activity);
        await(() -> listener.heard("purchase nope FAILED"));
        assertTrue(eventNames().contains("IAP_01_ProductNotLoaded"));

        BillingClient.setPurchasesPaid(true);
        analytics.sentEvents.clear();
        manager.requestPurchase("gold", activity, "shop", Collections.singletonMap("level", "3"));
        // Waits on the last event instead of the callback; by then the purchase is recorded and
        // the events run BuyProduct, PaymentOK, TransactionFinishedOK.
        await(() -> eventNames().contains("IAP_04_TransactionFinishedOK_gold"));
        assertNotNull(manager.getPurchase("gold"));
        List<String> names = eventNames();
        assertTrue(names.indexOf("IAP_01_BuyProduct") < names.indexOf("IAP_02_PaymentOK"));
        assertTrue(names.indexOf("IAP_02_PaymentOK") < names.indexOf("IAP_04_TransactionFinishedOK_gold"));
        // The custom parameter "level" and the location "shop" given to requestPurchase both reach
        // the final event.
        assertEquals("3", params("IAP_04_TransactionFinishedOK_gold").get("level"));
        assertEquals("shop", params("IAP_04_TransactionFinishedOK_gold").get("source"));
        await(() -> listener.heard("purchase gold SUCCESS"));
        assertTrue(manager.isPayingUser());
        manager.updatePurchasesList();
        await(() -> listener.heard("purchases true"));
        // A restore that finds the same purchase must not report its success a second time.
        assertEquals(1, listener.count("purchase gold SUCCESS"));

        manager.requestPurchase("gold", activity);
        // Buying an owned one-time product again gives PRODUCT_ALREADY_OWNED.
        await(() -> listener.heard("purchase gold PRODUCT_ALREADY_OWNED"));
    }

    @Test
    public void subscriptionIsBoughtWithItsOfferAndReplaced() {
        for (boolean productDetails : new boolean[] {true, false}) {
            start(productDetails);
            BillingClient.setPurchasesPaid(true);
            manager.requestSubscription("vip", activity);
            await(() -> manager.getPurchase("vip") != null);
            assertTrue(manager.getPurchase("vip").isSubscription());

            // vip_gold replaces vip, so after a restore only vip_gold is owned, in both runs.
            manager.requestSubscription("vip_gold", activity, "shop", null, new String[] {"vip"});
            await(() -> manager.getPurchase("vip_gold") != null);
            manager.updatePurchasesList();
            await(() -> listener.heard("purchases true"));
            assertNull(manager.getPurchase("vip"));
            assertNotNull(manager.getPurchase("vip_gold"));
        }
    }

    @Test
    public void restoreReportsCanceledAndRefundedOnce() {
        start(true);
        BillingClient.setPurchasesPaid(true);
        buy("gold");
        buy("gem");
        // The test expects state 1 to be reported as a cancel and state 2 as a refund.
        BillingClient.setPurchaseState("gold", 1);
        BillingClient.setPurchaseState("gem", 2);

        manager.updatePurchasesList();
        await(() -> listener.heard("purchases true"));
        // A second restore must report neither change again, and each product gets only its own
        // kind of report.
        manager.updatePurchasesList();
        await(() -> listener.count("purchases true") == 2);
        assertEquals(1, listener.count("cancel gold"));
        assertEquals(1, listener.count("refund gem"));
        assertFalse(listener.heard("cancel gem") || listener.heard("refund gold"));
    }

    @Test
    public void consumeDropsOwnedPurchasesAndFailsForOthers() {
        start(true);
        BillingClient.setPurchasesPaid(true);
        buy("gold");
        buy("gem");
        manager.requestSubscription("vip", activity);
        await(() -> manager.getPurchase("vip") != null);

        PurchaseInfo gold = manager.getPurchase("gold");
        // Consuming reports the consumed purchase's own order id and removes it from getPurchases.
        manager.consumeProduct("gold");
        await(() -> listener.heard("consume gold " + gold.getOrderId() + " true"));
        assertFalse(manager.getPurchases().contains(gold));
        String vipOrder = manager.getPurchase("vip").getOrderId();
        // A subscription can be consumed as well and reports its own order id.
        manager.consumeProduct("vip");
        await(() -> listener.heard("consume vip " + vipOrder + " true"));
        // An unknown id and an empty id both report false with order_id_not_provided in place of
        // an order id.
        manager.consumeProduct("nope");
        manager.consumeProduct("");
        await(() -> listener.heard("consume nope order_id_not_provided false")
                && listener.heard("consume  order_id_not_provided false"));

        RecordingListener allListener = new RecordingListener();
        // A second back end built directly on the same store sees gem, the only purchase left;
        // consumeAllPurchases consumes it, and a restore on the manager then finds neither gem nor
        // gold.
        GoogleBillingV3 billing = new GoogleBillingV3(context, PRODUCTS, "key", new BillingAnalytics(analytics),
                allListener, null, null, "fiu", null, "model", null, false);
        await(() -> allListener.heard("started true"));
        String gemOrder = manager.getPurchase("gem").getOrderId();
        billing.consumeAllPurchases();
        await(() -> allListener.heard("consume gem " + gemOrder + " true"));
        manager.updatePurchasesList();
        await(() -> listener.heard("purchases true"));
        assertNull(manager.getPurchase("gem"));
        assertNull(manager.getPurchase("gold"));
    }

    @Test
    public void receiptRequestCarriesThePurchaseAndABadSignatureOr4xxIsInvalid() throws Exception {
        // One answer is queued: a 200 with a timestamp and a signature that the check rejects.
        answers.add("200 {\"timestamp\":\"1\",\"signature\":\"c2lnbmF0dXJl\"}");
        start(true, withLocalReceiptServer()
                .withPayloadBuilder(() -> Collections.singletonMap("level", "7"))
                .withCustomPlayerId(() -> "player-1"));
        BillingClient.setPurchasesPaid(true);
        manager.requestPurchase("gold", activity);
        await(() -> listener.heard("purchase gold RECEIPT_INVALID"));

        // The first request's JSON carries the sku, a token, the fiu and device model, the payload
        // map and the player id.
        JSONObject request = new JSONObject(requests.get(0));
        assertEquals("gold", request.getString("sku"));
        assertFalse(request.getString("token").isEmpty());
        assertEquals(AnalyticsInfoRetriever.getFirstInstallId(context), request.getString("fiu"));
        assertEquals(Build.MODEL, request.getString("deviceModel"));
        assertEquals("7", request.getJSONObject("payload").getString("level"));
        assertEquals("player-1", request.getString("player_id"));
        assertTrue(eventNames().contains("IAP_03_ReceiptNotValidated"));
        // An invalid receipt leaves no recorded purchase.
        assertNull(manager.getPurchase("gold"));
        // 2.5 seconds pass with no second request, so the bad signature was not retried.
        settle(2500);
        assertEquals("a bad signature is final, not retried", 1, requests.size());

        // A restore finds the purchase again and sends it once more; a 400 answer is also reported
        // as RECEIPT_INVALID.
        answers.add("400 {}");
        manager.updatePurchasesList();
        await(() -> listener.count("purchase gold RECEIPT_INVALID") == 2);
        assertEquals(2, requests.size());
    }

    @Test
    public void serverErrorsAndUnsignedAnswersAreTriedAgain() throws Exception {
        // The 500 and the 200 without a signature give no final answer and are retried; the third
        // answer, 400, ends it with a single RECEIPT_INVALID.
        answers.addAll(Arrays.asList("500 {}", "200 {\"timestamp\":\"1\"}", "400 {}"));
        start(true, withLocalReceiptServer());
        BillingClient.setPurchasesPaid(true);
        manager.requestPurchase("gold", activity);

        await(() -> listener.heard("purchase gold RECEIPT_INVALID"));
        assertEquals(3, requests.size());
        assertEquals(1, listener.count("purchase gold RECEIPT_INVALID"));
    }

    @Test
    public void aRequestInterruptedByOnDestroyIsNotTriedAgain() {
        start(true, ((BillingManager.InternalBuilder) BillingManager.init(context))
                .withReceiptVerifierServer((url, request) -> {
                    requests.add(request.toString());
                    // The server call blocks for 10 seconds and returns null, so onDestroy happens
                    // while it is still running.
                    Thread.sleep(10000);
                    return null;
                })
                .withGoogle("key", Collections.singletonList("gold")));
        BillingClient.setPurchasesPaid(true);
        manager.requestPurchase("gold", activity);
        await(() -> requests.size() == 1);
        manager.onDestroy();
        // Any retry would show up as a second request within this wait.
        settle(2500);
        assertEquals(1, requests.size());
    }

    @Test
    public void payloadAndPlayerIdSetLaterReachTheReceiptRequest() throws Exception {
        answers.add("400 {}");
        start(true, withLocalReceiptServer());
        // Setting these after build still reaches the next receipt request.
        manager.setPayloadBuilder(() -> Collections.singletonMap("level", "9"));
        manager.setCustomPlayerIdProvider(() -> "player-2");
        BillingClient.setPurchasesPaid(true);
        manager.requestPurchase("gold", activity);
        await(() -> listener.heard("purchase gold RECEIPT_INVALID"));
        JSONObject request = new JSONObject(requests.get(0));
        assertEquals("9", request.getJSONObject("payload").getString("level"));
        assertEquals("player-2", request.getString("player_id"));

        BillingManager amazon = BillingManager.init(context).withAmazon().withProducts(PRODUCTS)
                .withAnalytics(analytics).withListener(listener).build();
        // The Amazon manager rejects both setters with UnsupportedOperationException, even for
        // null.
        assertThrows(UnsupportedOperationException.class, () -> amazon.setPayloadBuilder(null));
        assertThrows(UnsupportedOperationException.class, () -> amazon.setCustomPlayerIdProvider(null));
    }

    @Test
    public void resetDropsCachedExpiriesAndVerifiedSubscriptions() throws Exception {
        start(true);
        // Caches an expiry of 5000 for vip so the reset has something to clear.
        SubscriptionCache.getInstance().cacheSubscriptionExpirationTime("vip", 5000);
        // What earlier verified receipts would have left in the verifier's store.
        String subscription = new PurchaseCompat("subs", "{\"productId\":\"vip\",\"purchaseToken\":\"t1\"}", "", "USD").toString();
        String oneTime = new PurchaseCompat("inapp", "{\"productId\":\"gold\",\"purchaseToken\":\"t2\"}", "", "EUR").toString();
        // Stores both purchases' strings as a JSON array under "vr" in the "gbrvpp" preferences,
        // where the verifier reads them.
        context.getSharedPreferences("gbrvpp", Context.MODE_PRIVATE).edit()
                .putString("vr", new JSONArray().put(subscription).put(oneTime).toString()).commit();

        // The reset zeroes vip's cached expiry and drops the verified subscription while keeping
        // the one-time gold purchase, as a new ReceiptVerifier reads back from preferences.
        manager.resetSubscriptionExpirations();
        assertEquals(0, SubscriptionCache.getInstance().getCachedSubscriptionExpirationTime("vip"));
        List<PurchaseCompat> verified = new ReceiptVerifier(context, null, null, null, null, null, false)
                .getVerifiedPurchases();
        assertEquals(1, verified.size());
        assertEquals("gold", verified.get(0).getSku());
    }
}
