// Stand-in for Google Play Billing Library 5 (com.android.billingclient.api) and the Play Store
// behind it, which no registry serves. The store's catalogue and owned purchases live in this
// process; the static methods at the end are its console for the example and the tests. Every
// answer is posted to the main looper, never given inside the call that asked.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public class BillingClient {

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface BillingResponseCode {
        int FEATURE_NOT_SUPPORTED = -2;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
        String PRODUCT_DETAILS = "fff";
    }

    private static final String SUBSCRIPTION_KIND = "androidpublisher#subscriptionPurchase";

    private static final Map<String, ProductDetails> catalogue = new LinkedHashMap<>();
    /**
     * Owned purchases by purchase token; a subscription's fields hold "kind".
     */
    private static final Map<String, Map<String, Object>> owned = new LinkedHashMap<>();
    private static volatile boolean purchasesPaid;
    private static volatile boolean productDetailsSupported = true;
    private static int orderCount;

    private final String packageName;
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener purchasesUpdatedListener) {
        this.packageName = context.getPackageName();
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds without checks, whereas the real build throws IllegalArgumentException when no
         * PurchasesUpdatedListener was set or enablePendingPurchases was not called; here a
         * missing listener fails only later, when launchBillingFlow posts its outcome.
         */
        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    /**
     * The connection always succeeds, and ready is true before the callback runs; the real client
     * binds to the Play Store service, can report a failure code and may later call
     * onBillingServiceDisconnected, which this stub never calls.
     */
    public void startConnection(BillingClientStateListener listener) {
        ready = true;
        mainHandler.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK, "Connected")));
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    /**
     * Only subscriptions, and product details unless the console switched them off, answer OK;
     * every other feature is unsupported, whereas the real client asks the Play Store.
     */
    public BillingResult isFeatureSupported(String feature) {
        boolean supported = FeatureType.SUBSCRIPTIONS.equals(feature)
                || (FeatureType.PRODUCT_DETAILS.equals(feature) && productDetailsSupported);
        return result(supported ? BillingResponseCode.OK : BillingResponseCode.FEATURE_NOT_SUPPORTED, feature);
    }

    /**
     * No query here checks isReady, whereas the real client answers SERVICE_DISCONNECTED when not
     * connected, a code this stub does not define.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> found = new ArrayList<>();
        for (ProductDetails product : findProducts(params.skus, params.type)) {
            found.add(new SkuDetails(product));
        }
        mainHandler.post(() -> listener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), found));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products) {
            found.addAll(findProducts(Collections.singletonList(product.productId), product.productType));
        }
        mainHandler.post(() -> listener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), found));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> found = ownedPurchases(params.productType);
        mainHandler.post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), found));
    }

    /**
     * The flow ends unpaid (USER_CANCELED) unless {@link #setPurchasesPaid(boolean)} was called.
     * Its outcome also goes to the PurchasesUpdatedListener.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        List<Purchase> bought = new ArrayList<>();
        // The activity is ignored and no purchase screen opens, so the returned result is already
        // the purchase outcome; the real call returns only whether the flow launched and reports
        // the outcome through the listener.
        BillingResult result = buy(params, packageName, bought);
        mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(result, bought.isEmpty() ? null : bought));
        return result;
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        BillingResult result = consume(params.purchaseToken);
        mainHandler.post(() -> listener.onConsumeResponse(result, params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        BillingResult result = acknowledge(params.purchaseToken);
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(result));
    }

    private static BillingResult result(int responseCode, String debugMessage) {
        return new BillingResult(responseCode, debugMessage);
    }

    private static synchronized List<ProductDetails> findProducts(List<String> productIds, String type) {
        List<ProductDetails> found = new ArrayList<>();
        for (String productId : productIds) {
            ProductDetails product = catalogue.get(productId);
            if (product != null && product.getProductType().equals(type)) {
                found.add(product);
            }
        }
        return found;
    }

    private static synchronized List<Purchase> ownedPurchases(String type) {
        List<Purchase> found = new ArrayList<>();
        for (Map<String, Object> fields : owned.values()) {
            if (SkuType.SUBS.equals(type) == fields.containsKey("kind")) {
                found.add(new Purchase(fields));
            }
        }
        return found;
    }

    private static synchronized BillingResult buy(BillingFlowParams params, String packageName, List<Purchase> bought) {
        ProductDetails product = null;
        String offerToken = null;
        if (params.skuDetails != null) {
            product = params.skuDetails.product;
            offerToken = product.offerToken();
        } else if (params.productDetailsParamsList != null && !params.productDetailsParamsList.isEmpty()) {
            product = params.productDetailsParamsList.get(0).productDetails;
            offerToken = params.productDetailsParamsList.get(0).offerToken;
        }
        if (product == null || !catalogue.containsKey(product.getProductId())) {
            return result(BillingResponseCode.ITEM_UNAVAILABLE, "Unknown product");
        }
        if (!Objects.equals(product.offerToken(), offerToken)) {
            return result(BillingResponseCode.DEVELOPER_ERROR, "A subscription is bought through its offer token");
        }
        for (Map<String, Object> fields : owned.values()) {
            if (product.getProductId().equals(fields.get("productId"))) {
                return result(BillingResponseCode.ITEM_ALREADY_OWNED, "Already owned");
            }
        }
        String oldToken = null;
        if (params.subscriptionUpdateParams != null) {
            oldToken = params.subscriptionUpdateParams.oldPurchaseToken;
            Map<String, Object> old = owned.get(oldToken);
            if (old == null || !old.containsKey("kind")) {
                return result(BillingResponseCode.DEVELOPER_ERROR, "The old token is no owned subscription's");
            }
        }
        if (!purchasesPaid) {
            return result(BillingResponseCode.USER_CANCELED, "Not paid");
        }
        owned.remove(oldToken);
        String token = UUID.randomUUID().toString();
        Map<String, Object> fields = new HashMap<>();
        fields.put("orderId", "GPA.0000-" + (++orderCount));
        fields.put("packageName", packageName);
        fields.put("productId", product.getProductId());
        fields.put("purchaseTime", System.currentTimeMillis());
        fields.put("purchaseState", 0);
        fields.put("purchaseToken", token);
        fields.put("acknowledged", false);
        if (SkuType.SUBS.equals(product.getProductType())) {
            fields.put("kind", SUBSCRIPTION_KIND);
        }
        owned.put(token, fields);
        bought.add(new Purchase(fields));
        return result(BillingResponseCode.OK, "");
    }

    private static synchronized BillingResult consume(String purchaseToken) {
        Map<String, Object> fields = owned.get(purchaseToken);
        if (fields == null || fields.containsKey("kind")) {
            return result(BillingResponseCode.ITEM_NOT_OWNED, "No owned in-app purchase has this token");
        }
        owned.remove(purchaseToken);
        return result(BillingResponseCode.OK, "");
    }

    private static synchronized BillingResult acknowledge(String purchaseToken) {
        Map<String, Object> fields = owned.get(purchaseToken);
        if (fields == null) {
            return result(BillingResponseCode.ITEM_NOT_OWNED, "No owned purchase has this token");
        }
        fields.put("acknowledged", true);
        return result(BillingResponseCode.OK, "");
    }

    // The store console.

    public static synchronized void addProduct(String productId, String type, String title, String formattedPrice,
                                               long priceMicros, String currencyCode) {
        catalogue.put(productId, new ProductDetails(productId, type, title, formattedPrice, priceMicros, currencyCode));
    }

    /**
     * Lets purchase flows be paid. Only a test's own call may do this: by default every flow
     * ends unpaid.
     */
    public static void setPurchasesPaid(boolean paid) {
        purchasesPaid = paid;
    }

    /**
     * Sets the state of the owned purchases of a product: 0 purchased, 1 canceled, 2 refunded.
     */
    public static synchronized void setPurchaseState(String productId, int purchaseState) {
        for (Map<String, Object> fields : owned.values()) {
            if (productId.equals(fields.get("productId"))) {
                fields.put("purchaseState", purchaseState);
            }
        }
    }

    public static void setProductDetailsSupported(boolean supported) {
        productDetailsSupported = supported;
    }

    public static synchronized void reset() {
        catalogue.clear();
        owned.clear();
        purchasesPaid = false;
        productDetailsSupported = true;
        orderCount = 0;
    }
}
