/*
 * Wraps the Play Billing client behind the IBilling interface. It connects to the billing service,
 * loads product details for the configured IDs, launches purchase and subscription flows, tracks
 * owned purchases, and consumes or acknowledges them. Most work runs as Runnables on a
 * single-thread executor through executeServiceRequest, which reconnects first when the service is
 * down. Failed connections, product queries and purchase queries are rescheduled on a separate
 * scheduler, with waits that double up to a cap. Purchases from the purchase flow and from
 * inventory queries all pass through handlePurchasesUpdate, which verifies receipts for
 * whitelisted SKUs, keeps refund and cancel flags in shared preferences, and refills the
 * owned-purchase lists. Results reach the caller through a wrapped BillingListener and are
 * mirrored to BillingAnalytics.
 */
package com.syrenor.libs.billing.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.syrenor.libs.billing.BillingAnalytics;
import com.syrenor.libs.billing.BillingListener;
import com.syrenor.libs.billing.ConsumeInfo;
import com.syrenor.libs.billing.CustomPlayerIdProvider;
import com.syrenor.libs.billing.IBilling;
import com.syrenor.libs.billing.PayloadBuilder;
import com.syrenor.libs.billing.ProductInfo;
import com.syrenor.libs.billing.PurchaseInfo;
import com.syrenor.libs.billing.internal.ConsumeOperation;
import com.syrenor.libs.core.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Class that wraps Google In-app Billing v3.
 */
public class GoogleBillingV3 implements IBilling {

    /**
     * Name of the private shared-preferences file that holds the per-product "Refund" and "Cancel"
     * flags written by refund and cancel; those flags persist across restarts.
     */
    private static final String BILLING_PREFS = "com.syrenor.billing";

    /**
     * Google Play responses
     */
    private static final int CANCELED = 1;
    /**
     * Purchase-state values that handlePurchasesUpdate and purchaseUpdated compare against
     * PurchaseCompat.getPurchaseState. Together with CANCELED above, they select the switch branch
     * for each purchase.
     */
    private static final int PURCHASED = 0;
    private static final int REFUNDED = 2;
    /**
     * Order ID placed in ConsumeInfo when a consume fails before any purchase is found, so
     * listeners still receive a non-null order ID.
     */
    private static final String ORDER_ID_NOT_PROVIDED = "order_id_not_provided";
    /**
     * Purchase tokens already handed to consumeAsync. A second request for a token in this set is
     * reported as a failed consume and never reaches the billing client.
     */
    private Set<String> mTokensToBeConsumed = new HashSet<>();
    private final SharedPreferences sharedPreferences;

    /**
     * Wait up to 32 seconds before retrying billing service connection or update product list
     */
    private static final int MAX_BACKOFF_WAIT = 32;
    /**
     * Starting wait, in seconds, for each retry chain; every reset of the three counters below
     * returns them to this value.
     */
    private static final int DEFAULT_BACKOFF_WAIT = 1;
    /**
     * Seconds to wait before the next reconnect attempt. The wait doubles after each scheduled
     * attempt, capped at MAX_BACKOFF_WAIT, so repeated failures retry after 1, 2, 4, 8, 16, 32,
     * 32... seconds until a setup succeeds and resets it.
     */
    private int currentServiceConnectionBackoff = DEFAULT_BACKOFF_WAIT;
    /**
     * Same doubling wait, used for re-running the whole product-details query chain after its
     * INAPP query fails.
     */
    private int currentUpdateProductsBackoff = DEFAULT_BACKOFF_WAIT;
    /**
     * Same doubling wait, used for re-running queryPurchases after the in-app purchase query
     * fails.
     */
    private int currentQueryPurchasesBackoff = DEFAULT_BACKOFF_WAIT;

    /**
     * Set to null by onDestroy. Queued query runnables and startServiceConnection check for null,
     * so nothing reaches the client once it has been ended.
     */
    private BillingClient mBillingClient;
    /**
     * True between a successful setup and the next disconnect callback. executeServiceRequest
     * reads it to decide whether to reconnect before queuing a request.
     */
    private boolean mIsServiceConnected;
    /**
     * Product of the most recently launched flow. purchaseUpdated uses it to label non-OK results,
     * because those callbacks carry no purchase objects.
     */
    private String currentProductId = "";

    /**
     * Runs after each successful setup of a connection started with it. It reports the connection
     * state to the listener, then reloads products without notifying the external listener, and
     * queries owned purchases without sending refund, cancel or completion callbacks.
     */
    private Runnable setupListener = new Runnable() {
        @Override
        public void run() {
            billingListener.onBillingStarted(mIsServiceConnected);
            if (mIsServiceConnected) {
                updateProductsList(false);
                queryPurchases(new OnQueryPurchasesListener() {
                    @Override
                    public void onPurchasesUpdate(int resultCode, List<PurchaseCompat> purchases) {
                        handlePurchasesUpdate(resultCode, purchases, false);
                    }
                });
            }
        }
    };

    /**
     * Has a single thread, so service requests run one at a time in submission order. Any queries
     * that setupListener queues after a reconnect therefore run before the request that caused the
     * reconnect.
     */
    private ExecutorService mExecutor;
    /**
     * Runs only the delayed retries for the connection, product queries and purchase queries.
     */
    private ScheduledExecutorService scheduledExecutor;

    private boolean debug;
    /**
     * IDs sent in both the SUBS and the INAPP detail queries; each ID appears in both requests.
     */
    private List<String> productIds;
    /**
     * Rebuilt at the start of every product refresh: the SUBS response replaces the list, and the
     * INAPP response appends to it.
     */
    private List<ProductInfo> productsInfos;
    private final BillingAnalytics billingAnalytics;
    private BillingListener billingListener;
    /**
     * Verifies receipts for whitelisted SKUs and keeps the purchases it has already verified;
     * isValid checks against that list.
     */
    private final ReceiptVerifier validator;
    /**
     * SKUs that need receipt verification. When this is null no SKU is validatable, so isValid
     * accepts every purchase without verification.
     */
    private ArrayList<String> validatorSkuWhiteList;
    /**
     * Custom params given when a flow launches, keyed by product ID. Each entry is removed when
     * the flow-completed analytics event for that product is sent.
     */
    private Map<String, Map<String, String>> customParamsByProductId;
    /**
     * Owned purchases exposed through getPurchases and getPurchase. Replaced by an empty list on
     * each successful inventory query, then refilled by handlePurchasesUpdate.
     */
    private List<PurchaseInfo> purchasedProducts;
    /**
     * PurchaseCompat objects kept for consuming and for looking up purchase tokens; reset together
     * with purchasedProducts.
     */
    private List<PurchaseCompat> purchasedItems;
    /**
     * SkuDetails cached per product ID, used to launch flows when PRODUCT_DETAILS is unsupported.
     * Entries are overwritten on refresh but not cleared.
     */
    private Map<String, com.android.billingclient.api.SkuDetails> mSkuDetailsMap = new HashMap<>();
    /**
     * ProductDetails cached per product ID, used to launch flows when PRODUCT_DETAILS is
     * supported.
     */
    private Map<String, ProductDetails> mProductDetailsMap = new HashMap<>();
    /**
     * Besides going to the validator, it is passed to SubscriptionCache when deciding whether
     * subscription verification is due.
     */
    private PayloadBuilder payloadBuilder;
    /**
     * Currency of the last product added during a refresh; it is attached to each PurchaseCompat
     * created afterwards.
     */
    private String currencyCode;
    private String adId;

    /**
     * Throws IllegalArgumentException when productIds, publicKey or billingListener is null;
     * publicKey is otherwise only checked here. Apart from those checks, it builds the executors,
     * caches and client, then starts connecting.
     */
    public GoogleBillingV3(Context context,
                           List<String> productIds,
                           String publicKey,
                           final BillingAnalytics billingAnalytics,
                           final BillingListener billingListener,
                           ReceiptVerifierServer receiptVerifierServer,
                           List<String> validatorSkuWhiteList,
                           String fiu,
                           String adId,
                           String deviceModel,
                           CustomPlayerIdProvider customPlayerIdProvider,
                           boolean debug) {
        Logger.log(this, "Creating Google billing");
        if (productIds == null) {
            throw new IllegalArgumentException("Products cannot be null!");
        }
        if (publicKey == null) {
            throw new IllegalArgumentException("CP cannot be null!");
        }
        if (billingListener == null) {
            throw new IllegalArgumentException("Listener cannot be null!");
        }
        mExecutor = Executors.newSingleThreadExecutor();
        scheduledExecutor = Executors.newScheduledThreadPool(1);
        this.debug = debug;
        this.productIds = productIds;
        productsInfos = new LinkedList<>();
        this.billingAnalytics = billingAnalytics;
        // The caller's listener is wrapped, and every listener callback in this class goes through
        // the wrapper.
        this.billingListener = new InternalGoogleBillingListener(billingListener);
        // Copied, so later changes to the caller's list do not change which SKUs need
        // verification; a null list stays null.
        this.validatorSkuWhiteList = validatorSkuWhiteList == null ? null : new ArrayList<>(validatorSkuWhiteList);
        customParamsByProductId = new HashMap<>();
        purchasedProducts = new LinkedList<>();
        purchasedItems = new LinkedList<>();
        sharedPreferences = context.getSharedPreferences(BILLING_PREFS, Context.MODE_PRIVATE);
        validator = new ReceiptVerifier(context, receiptVerifierServer, fiu, adId, deviceModel, customPlayerIdProvider, debug);
        // SubscriptionCache is set up before the connection starts, because handlePurchasesUpdate
        // and the verifier callbacks read it through getInstance.
        SubscriptionCache.Init(context, debug);
        // purchaseUpdated is a field initializer, so it is already non-null here; it receives the
        // outcome of every launched billing flow.
        mBillingClient = BillingClient.newBuilder(context).setListener(purchaseUpdated).enablePendingPurchases().build();
        // Connecting is asynchronous. The object returns immediately, and
        // checkIfBillingIsAvailable stays false until setup succeeds.
        startServiceConnection(setupListener);
    }

    @Override
    public boolean checkIfBillingIsAvailable() {
        // Reflects the latest setup or disconnect callback rather than a live query of the client.
        return mIsServiceConnected;
    }

    @Override
    public void requestPurchase(String productId, Activity activity) {
        // Delegates with a null location and null params; a null entry is then stored in
        // customParamsByProductId for the product.
        requestPurchase(productId, activity, null, null);
    }

    @Override
    public void requestPurchase(String productId, Activity activity, String gameLocation, Map<String, String> customParams) {
        Logger.log(this, "Requesting purchase; productId=" + productId);
        PurchaseInfo purchaseInfo = new PurchaseInfo(productId, null, null);
        try {
            // The product must already be in productsInfos, so purchases fail until a product
            // refresh has loaded it. A null ID fails here before any lookup.
            if (productId == null || getProduct(productId) == null) {
                billingAnalytics.onPurchaseFailed_ProductNotFound(productId, gameLocation);
                billingListener.onPurchaseFinished(purchaseInfo, BillingListener.PurchaseResult.FAILED);
                return;
            }

            // Recorded before the launch so that purchaseUpdated can name the product when the
            // flow ends with a non-OK code.
            currentProductId = productId;

            // The feature check picks which cache and builder are used: ProductDetails objects, or
            // the older SkuDetails objects.
            if (areProductDetailsSupported()) {
                ProductDetails productDetails = mProductDetailsMap.get(productId);

                if (productDetails != null) {
                    ArrayList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();

                    BillingFlowParams.ProductDetailsParams productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetails)
                            .build();

                    productDetailsParamsList.add(productDetailsParams);

                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(productDetailsParamsList)
                            .build();

                    // The launch only opens the purchase UI; the outcome arrives later in
                    // purchaseUpdated.
                    mBillingClient.launchBillingFlow(activity, billingFlowParams);

                    // Params are stored after the launch. They are removed when
                    // handlePurchasesUpdate or the receipt-valid callback reports the completed
                    // flow.
                    customParamsByProductId.put(productId, customParams);
                    billingAnalytics.onPurchaseInitiated(productId, gameLocation, customParams);
                }
            } else {
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(mSkuDetailsMap.get(productId))
                        .build();

                mBillingClient.launchBillingFlow(activity, billingFlowParams);
                customParamsByProductId.put(productId, customParams);
                billingAnalytics.onPurchaseInitiated(productId, gameLocation, customParams);
            }
        } catch (Exception e) {
            // Any exception from the lookup, the builders or the launch becomes a FAILED result,
            // reported to analytics with error code 0 and the exception message.
            Logger.warn(this, e);
            billingListener.onPurchaseFinished(purchaseInfo, BillingListener.PurchaseResult.FAILED);
            billingAnalytics.onPurchaseFailed_GeneralIssue(productId, 0, e.getMessage());
        }
    }

    private void newPurchase(final Activity activity, final String skuId, final String skuType, final OnCallbackListener listener) {
        ArrayList<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(skuId)
                .setProductType(skuType)
                .build());

        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();

        mBillingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || productDetailsList == null) {
                            return;
                        }

                        for (int i = 0; i < productDetailsList.size(); i++) {
                            ProductDetails productDetails = productDetailsList.get(i);
                            String productId = productDetails.getProductId();

                            if (skuId.equals(productId)) {
                                ArrayList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();

                                if (skuType.equals(BillingClient.SkuType.SUBS)) {
                                    String offerToken = productDetails.getSubscriptionOfferDetails().get(0).getOfferToken();
                                    productDetailsParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder()
                                            .setProductDetails(productDetails)
                                            .setOfferToken(offerToken)
                                            .build());
                                } else {
                                    productDetailsParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder()
                                            .setProductDetails(productDetails)
                                            .build());
                                }

                                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                        .setProductDetailsParamsList(productDetailsParamsList)
                                        .build();

                                mBillingClient.launchBillingFlow(activity, billingFlowParams);
                                listener.onCallbackUpdate();
                            }
                        }
                    }
                });
    }

    /**
     * Returns the underlying PurchaseCompat by ID
     *
     * @param productId product to look up
     * @return PurchaseCompat or null if no purchase was found
     */
    private synchronized PurchaseCompat getGooglePurchase(String productId) {
        // Returns the first match by SKU, so with several purchases of one SKU the earliest in
        // purchasedItems wins.
        for (PurchaseCompat purchase : purchasedItems) {
            if (purchase.getSku().equals(productId)) {
                return purchase;
            }
        }
        return null;
    }

    /**
     * Returns the purchase token of the owned purchase of a product, or null if none is owned.
     */
    private String getPurchaseToken(String productId) {
        // Supplies the old subscription's token when replacing it; returns null when the product
        // is not in purchasedItems.
        PurchaseCompat purchase = getGooglePurchase(productId);
        return purchase != null ? purchase.getToken() : null;
    }

    /**
     * Queries the full inventory and refreshes the owned lists from it, then starts a consume for
     * each returned purchase using its SKU.
     */
    public void consumeAllPurchases() {
        queryPurchases(new OnQueryPurchasesListener() {
            @Override
            public void onPurchasesUpdate(int resultCode, List<PurchaseCompat> purchases) {
                for (final PurchaseCompat purchase : purchases) {
                    handlePurchasesUpdate(resultCode, purchases, false);
                    // Consuming goes by SKU, so startConsumeFlow acts on the first owned purchase
                    // of that SKU found in purchasedItems.
                    startConsumeFlow(purchase.mSku);
                }
            }
        });
    }

    @Override
    public void consumeProduct(ConsumeOperation consumeOperation) {
        final String productId = consumeOperation.getProductId();
        billingAnalytics.onConsumeRequested(productId);
        Logger.log(this, "Consuming product; productId=%s", productId);
        // A null or empty ID ends at once with a failed ConsumeInfo carrying
        // ORDER_ID_NOT_PROVIDED; analytics has already been told that a consume was requested.
        if (TextUtils.isEmpty(productId)) {
            Logger.warn(this, "Consuming product failed: empty product ID given");
            billingAnalytics.onConsumeFailed(productId, "Unknown or invalid purchase");
            ConsumeInfo consumeInfo = new ConsumeInfo(productId, ORDER_ID_NOT_PROVIDED);
            billingListener.onConsumeFinished(consumeInfo, false);
            return;
        }

        // The inventory is queried first so that purchasedItems holds the current purchase and
        // token before the lookup by ID.
        queryPurchases(new OnQueryPurchasesListener() {
            @Override
            public void onPurchasesUpdate(int resultCode, List<PurchaseCompat> purchases) {
                handlePurchasesUpdate(resultCode, purchases, false);
                startConsumeFlow(productId);
            }
        });
    }

    /**
     * Consumes the owned purchase for the ID. When none is owned, the failure is reported with the
     * placeholder order ID.
     */
    private void startConsumeFlow(String productId) {
        PurchaseCompat purchase = getGooglePurchase(productId);

        if (purchase != null) {
            consumeAsync(purchase);
        } else {
            billingAnalytics.onConsumeFailed(productId, "Unknown or invalid purchase");
            ConsumeInfo consumeInfo = new ConsumeInfo(productId, ORDER_ID_NOT_PROVIDED);
            billingListener.onConsumeFinished(consumeInfo, false);
        }
    }

    /**
     * Synchronized, so the check-then-add on mTokensToBeConsumed cannot interleave with other
     * synchronized calls on this object.
     */
    private synchronized void consumeAsync(final PurchaseCompat purchase) {
        final String purchaseToken = purchase.getToken();
        final String productId = purchase.getSku();
        final String orderId = purchase.getOrderId();

        // If we've already scheduled to consume this token - no action is needed
        if (mTokensToBeConsumed.contains(purchaseToken)) {
            Logger.log(this, "Token was already scheduled to be consumed - skipping...");
            ConsumeInfo consumeInfo = new ConsumeInfo(productId, orderId);
            billingListener.onConsumeFinished(consumeInfo, false);
            billingAnalytics.onConsumeFailed(productId, "Already scheduled to be consumed");
            return;
        }

        // Mark this token to be consumed
        mTokensToBeConsumed.add(purchaseToken);

        // Used only for non-subscription purchases. On OK the purchase leaves both owned lists
        // before the listener is told of success; any other code reports a failed consume.
        final ConsumeResponseListener onConsumeListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                int resultCode = billingResult.getResponseCode();
                Logger.log(this, "onConsumeResponse resultCode: " + getBillingResponseString(resultCode));

                if (resultCode == BillingClient.BillingResponseCode.OK) {
                    purchasedItems.remove(purchase);
                    removePurchaseInfo(purchase);
                    billingAnalytics.onConsumeSucceeded(productId);
                    ConsumeInfo consumeInfo = new ConsumeInfo(productId, orderId);
                    billingListener.onConsumeFinished(consumeInfo, true);
                } else {
                    billingAnalytics.onConsumeFailed(productId, "Unknown or invalid purchase");
                    ConsumeInfo consumeInfo = new ConsumeInfo(productId, orderId);
                    billingListener.onConsumeFinished(consumeInfo, false);
                }
            }
        };

        // Runs on the service executor, reconnecting first if the service is down.
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // Subscriptions are acknowledged instead of consumed, and a successful acknowledge
                // is reported to callers as a successful consume.
                if (purchase.isSubscription()) {
                    Purchase p = purchase.getPurchase();
                    if (!p.isAcknowledged()) {
                        AcknowledgePurchaseParams acknowledgePurchaseParams =
                                AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(p.getPurchaseToken())
                                        .build();
                        mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                final int responseCode = billingResult.getResponseCode();
                                // As with a consume, an OK acknowledge removes the purchase from
                                // both owned lists before the listener and analytics hear of
                                // success.
                                if (responseCode == BillingClient.BillingResponseCode.OK) {
                                    purchasedItems.remove(purchase);
                                    removePurchaseInfo(purchase);
                                    billingAnalytics.onConsumeSucceeded(productId);
                                    ConsumeInfo consumeInfo = new ConsumeInfo(productId, orderId);
                                    billingListener.onConsumeFinished(consumeInfo, true);
                                    Logger.log(this, "acknowledgePurchase " + productId + " OK");
                                } else {
                                    billingAnalytics.onConsumeFailed(productId, "Unknown or invalid purchase");
                                    ConsumeInfo consumeInfo = new ConsumeInfo(productId, orderId);
                                    billingListener.onConsumeFinished(consumeInfo, false);
                                    Logger.log(this, "acknowledgePurchase " + productId + " error:" + billingResult.getDebugMessage());
                                }
                            }
                        });
                    }
                } else {
                    // One-time products are consumed by token; the response arrives in
                    // onConsumeListener.
                    ConsumeParams consumeParams = ConsumeParams.newBuilder()
                            .setPurchaseToken(purchaseToken)
                            .build();
                    mBillingClient.consumeAsync(consumeParams, onConsumeListener);
                }
            }
        });
    }

    @Override
    public void requestSubscription(String productId, Activity activity) {
        // Delegates with no location, no params and no obsolete IDs, so no subscription
        // replacement is requested.
        requestSubscription(productId, activity, null, null, null);
    }

    @Override
    public void requestSubscription(String productId,
                                    Activity activity,
                                    String gameLocation,
                                    Map<String, String> customParams,
                                    String[] obsoleteSkuIds) {
        Logger.log(this, "Requesting subscription; productId=" + productId);
        PurchaseInfo purchaseInfo = new PurchaseInfo(productId, null, null);
        try {
            // Same gate as requestPurchase: the product must already be in productsInfos.
            if (productId == null || getProduct(productId) == null) {
                billingAnalytics.onPurchaseFailed_ProductNotFound(productId, gameLocation);
                billingListener.onPurchaseFinished(purchaseInfo, BillingListener.PurchaseResult.FAILED);
                return;
            }

            currentProductId = productId;

            if (areProductDetailsSupported()) {
                ProductDetails productDetails = mProductDetailsMap.get(productId);

                if (productDetails != null) {
                    ArrayList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();

                    // Uses the first subscription offer; its token is set on the product params
                    // for the flow.
                    String offerToken = productDetails.getSubscriptionOfferDetails().get(0).getOfferToken();

                    BillingFlowParams.ProductDetailsParams productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetails)
                            .setOfferToken(offerToken)
                            .build();

                    productDetailsParamsList.add(productDetailsParams);

                    BillingFlowParams.Builder billingBuilder = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(productDetailsParamsList);

                    // Uses only the first obsolete ID. Its owned purchase token is set as the old
                    // purchase token, so the new subscription replaces that one.
                    if (obsoleteSkuIds != null && obsoleteSkuIds.length > 0) {
                        billingBuilder.setSubscriptionUpdateParams(
                                BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                        .setOldSkuPurchaseToken(getPurchaseToken(obsoleteSkuIds[0]))
                                        .build()
                        );
                    }

                    BillingFlowParams billingFlowParams = billingBuilder.build();

                    mBillingClient.launchBillingFlow(activity, billingFlowParams);

                    customParamsByProductId.put(productId, customParams);
                    billingAnalytics.onPurchaseInitiated(productId, gameLocation, customParams);
                }
            } else {
                Logger.log(this, "Google billing launching purchase");

                // Older path: builds the flow from the cached SkuDetails and applies the same
                // replacement rule for obsolete IDs.
                BillingFlowParams.Builder billingBuilder = BillingFlowParams.newBuilder()
                        .setSkuDetails(mSkuDetailsMap.get(productId));

                if (obsoleteSkuIds != null && obsoleteSkuIds.length > 0) {
                    billingBuilder.setSubscriptionUpdateParams(
                            BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                    .setOldSkuPurchaseToken(getPurchaseToken(obsoleteSkuIds[0]))
                                    .build()
                    );
                }

                BillingFlowParams billingFlowParams = billingBuilder.build();
                mBillingClient.launchBillingFlow(activity, billingFlowParams);
                customParamsByProductId.put(productId, customParams);
                billingAnalytics.onPurchaseInitiated(productId, gameLocation, customParams);
            }
        } catch (Exception e) {
            Logger.warn(this, e);
            billingListener.onPurchaseFinished(purchaseInfo, BillingListener.PurchaseResult.FAILED);
            billingAnalytics.onPurchaseFailed_GeneralIssue(productId, 0, e.getMessage());
        }
    }

    @Override
    public void resetSubscriptionExpirations() {
        // Clears the validator's verified subscriptions and the cached expirations. In debug mode
        // a failure is rethrown wrapped in a RuntimeException; otherwise it is only logged.
        try {
            validator.removeAllSubscriptions();
            SubscriptionCache.getInstance().resetSubscriptionExpirations();
        } catch (Exception e) {
            if (debug) {
                throw new RuntimeException(e);
            }
            Logger.warn(this, e);
        }
    }

    @Override
    public void updateProductsList() {
        Logger.log(this, "Updating product list");
        // A refresh requested by the caller restarts its retry wait at one second and reports
        // completion to the external listener.
        currentUpdateProductsBackoff = DEFAULT_BACKOFF_WAIT;
        updateProductsList(true);
    }

    private void updateProductsList(final boolean shouldCallExternalListener) {
        // Both paths run two chained queries, SUBS then INAPP, with INAPP started inside the SUBS
        // callback, so in-app products are appended after the subscription ones.
        if (areProductDetailsSupported()) {
            queryProductDetailsAsync(
                    BillingClient.SkuType.SUBS,
                    productIds,
                    new ProductDetailsResponseListener() {
                        public void onProductDetailsResponse(BillingResult billingResult,
                                                             List<ProductDetails> productDetailsList) {
                            int resultCode = billingResult.getResponseCode();
                            // Reset on every SUBS response, OK or not, so a failed SUBS query
                            // leaves only in-app products in the list.
                            productsInfos = new LinkedList<>();
                            Logger.log(this, "onProductDetailsResponse(SUBS) resultCode: " + getBillingResponseString(resultCode));

                            if (resultCode == BillingClient.BillingResponseCode.OK) {
                                addProductInfosV5(productDetailsList);
                            }

                            queryProductDetailsAsync(
                                    BillingClient.SkuType.INAPP,
                                    productIds,
                                    new ProductDetailsResponseListener() {
                                        public void onProductDetailsResponse(BillingResult billingResult,
                                                                             List<ProductDetails> productDetailsList) {
                                            int resultCode = billingResult.getResponseCode();
                                            Logger.log(this, "onProductDetailsResponse(INAPP) resultCode: " + getBillingResponseString(resultCode));

                                            // Only the INAPP result decides the outcome. On OK the
                                            // backoff resets and the listener may be told; on any
                                            // other code the whole SUBS-then-INAPP chain is
                                            // retried.
                                            if (resultCode == BillingClient.BillingResponseCode.OK) {
                                                currentUpdateProductsBackoff = DEFAULT_BACKOFF_WAIT;
                                                addProductInfosV5(productDetailsList);
                                                if (shouldCallExternalListener) {
                                                    billingListener.onProductsUpdateFinished(true);
                                                }
                                            } else {
                                                retryUpdateProductsList(shouldCallExternalListener);
                                            }
                                        }
                                    }
                            );
                        }
                    }
            );
        } else {
            querySkuDetailsAsync(BillingClient.SkuType.SUBS, productIds,
                    new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult,
                                                         List<com.android.billingclient.api.SkuDetails> skuDetailsList) {
                            int resultCode = billingResult.getResponseCode();
                            // Reset on every SUBS response, just as in the ProductDetails path.
                            productsInfos = new LinkedList<>();
                            Logger.log(this, "onSkuDetailsResponse(SUBS) resultCode: " + getBillingResponseString(resultCode));
                            if (resultCode == BillingClient.BillingResponseCode.OK) {
                                addProductInfos(skuDetailsList);
                            }
                            querySkuDetailsAsync(BillingClient.SkuType.INAPP, productIds,
                                    new SkuDetailsResponseListener() {
                                        public void onSkuDetailsResponse(BillingResult billingResult,
                                                                         List<com.android.billingclient.api.SkuDetails> skuDetailsList) {
                                            int resultCode = billingResult.getResponseCode();
                                            Logger.log(this, "onSkuDetailsResponse(INAPP) resultCode: " + getBillingResponseString(resultCode));

                                            // Same rule as the ProductDetails path: the INAPP code
                                            // alone decides between finishing and retrying.
                                            if (resultCode == BillingClient.BillingResponseCode.OK) {
                                                currentUpdateProductsBackoff = DEFAULT_BACKOFF_WAIT;
                                                addProductInfos(skuDetailsList);
                                                if (shouldCallExternalListener) {
                                                    billingListener.onProductsUpdateFinished(true);
                                                }
                                            } else {
                                                retryUpdateProductsList(shouldCallExternalListener);
                                            }
                                        }
                                    }
                            );
                        }
                    }
            );
        }
    }

    /**
     * Re-runs the chain after the current wait, then doubles the wait with a cap of
     * MAX_BACKOFF_WAIT. Under repeated failure the waits are 1, 2, 4, 8, 16, 32, 32 seconds; the
     * listener gets no failure callback meanwhile.
     */
    private void retryUpdateProductsList(final boolean shouldCallExternalListener) {
        scheduledExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                updateProductsList(shouldCallExternalListener);
                currentUpdateProductsBackoff *= 2;
                currentUpdateProductsBackoff = Math.min(currentUpdateProductsBackoff, MAX_BACKOFF_WAIT);
            }
        }, currentUpdateProductsBackoff, TimeUnit.SECONDS);
    }

    /**
     * Turns each SkuDetails into a ProductInfo whose micros price is a decimal string, e.g. 990000
     * micros becomes "990000". Analytics receives the first currency seen, while currencyCode
     * tracks the latest one.
     */
    private void addProductInfos(List<com.android.billingclient.api.SkuDetails> productsAvailable) {
        for (final com.android.billingclient.api.SkuDetails product : productsAvailable) {
            ProductInfo productInfo = new ProductInfo(product.getSku(),
                    product.getPrice(),
                    Long.toString(product.getPriceAmountMicros()),
                    product.getTitle(),
                    product.getPriceCurrencyCode()
            );
            productsInfos.add(productInfo);
            if (!billingAnalytics.isCurrencySet()) {
                billingAnalytics.setCurrency(product.getPriceCurrencyCode());
            }
            currencyCode = product.getPriceCurrencyCode();
            mSkuDetailsMap.put(product.getSku(), product);
        }
        Logger.log(this, "Adding %d products, totalling %d products", productsAvailable.size(), productsInfos.size());
    }

    /**
     * For subscriptions the price comes from the first pricing phase of the first offer, and a
     * subscription missing any of those parts is left out of productsInfos. Every other type uses
     * the one-time purchase offer details.
     */
    private void addProductInfosV5(List<ProductDetails> productsAvailable) {
        for (final ProductDetails product : productsAvailable) {
            if (product.getProductType().equals(BillingClient.SkuType.SUBS)) {
                List<ProductDetails.SubscriptionOfferDetails> skuDetailList = product.getSubscriptionOfferDetails();
                if (skuDetailList != null && skuDetailList.size() > 0) {
                    ProductDetails.SubscriptionOfferDetails skuDetail = skuDetailList.get(0);
                    if (skuDetail != null) {
                        ProductDetails.PricingPhases pricingPhases = skuDetail.getPricingPhases();
                        if (pricingPhases != null) {
                            List<ProductDetails.PricingPhase> pricingPhaseList = pricingPhases.getPricingPhaseList();
                            if (pricingPhaseList != null && pricingPhaseList.size() > 0) {
                                ProductDetails.PricingPhase phase = pricingPhaseList.get(0);
                                if (phase != null) {
                                    ProductInfo productInfo = new ProductInfo(product.getProductId(),
                                            phase.getFormattedPrice(),
                                            Long.toString(phase.getPriceAmountMicros()),
                                            product.getTitle(),
                                            phase.getPriceCurrencyCode()
                                    );
                                    productsInfos.add(productInfo);
                                    if (!billingAnalytics.isCurrencySet()) {
                                        billingAnalytics.setCurrency(phase.getPriceCurrencyCode());
                                    }
                                    currencyCode = phase.getPriceCurrencyCode();
                                }
                            }
                        }
                    }
                }
            } else {
                ProductInfo productInfo = new ProductInfo(product.getProductId(),
                        product.getOneTimePurchaseOfferDetails().getFormattedPrice(),
                        Long.toString(product.getOneTimePurchaseOfferDetails().getPriceAmountMicros()),
                        product.getTitle(),
                        product.getOneTimePurchaseOfferDetails().getPriceCurrencyCode()
                );
                productsInfos.add(productInfo);
                if (!billingAnalytics.isCurrencySet()) {
                    billingAnalytics.setCurrency(product.getOneTimePurchaseOfferDetails().getPriceCurrencyCode());
                }
                currencyCode = product.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
            }
            // Cached for every product, including subscriptions left out above; requestPurchase
            // and requestSubscription reject products missing from productsInfos before they read
            // this map.
            mProductDetailsMap.put(product.getProductId(), product);
        }
        Logger.log(this, "Adding V5 %d products, totalling %d products", productsAvailable.size(), productsInfos.size());
    }

    @Override
    public void updatePurchasesList() {
        Logger.log(this, "Updating purchases");
        billingAnalytics.onRestorePurchasesRequested();
        currentQueryPurchasesBackoff = DEFAULT_BACKOFF_WAIT;
        queryPurchases(defaultQueryListener);
    }

    @Override
    public List<ProductInfo> getProductsList() {
        // Returns the list field itself; a later refresh swaps in a new list rather than changing
        // the one returned here.
        return productsInfos;
    }

    @Override
    public ProductInfo getProduct(String productId) {
        Logger.log(this, "Retrieving product; productId=" + productId);
        // Linear search by SKU; returns null when no loaded product matches.
        for (ProductInfo pInfo : productsInfos) {
            if (pInfo.getSku().equals(productId)) {
                return pInfo;
            }
        }
        return null;
    }

    @Override
    public List<PurchaseInfo> getPurchases() {
        // Returns the list field itself; a successful inventory query replaces the field with a
        // new list.
        return purchasedProducts;
    }

    @Override
    public PurchaseInfo getPurchase(String productId) {
        Logger.log(this, "Getting purchase with id: " + productId);
        // Linear search by SKU that logs each entry checked; returns null when nothing owned
        // matches.
        for (PurchaseInfo pInfo : purchasedProducts) {
            Logger.log(this, "PurchaseCompat id: " + pInfo.getSku());
            if (pInfo.getSku().equals(productId)) {
                return pInfo;
            }
        }
        return null;
    }

    // helper method to execute a service request
    private void executeServiceRequest(final Runnable runnable) {
        // When connected, the request is queued directly. Otherwise a new connection starts with
        // its backoff reset to one second, and once setup succeeds setupListener runs before the
        // request is queued.
        if (mIsServiceConnected) {
            mExecutor.execute(runnable);
        } else {
            // reconnect and then execute the request
            currentServiceConnectionBackoff = DEFAULT_BACKOFF_WAIT;
            startServiceConnection(new Runnable() {
                @Override
                public void run() {
                    // This runs on the executor thread, and setupListener queues its product and
                    // purchase queries first, so they execute before runnable.
                    setupListener.run();
                    mExecutor.execute(runnable);
                }
            });
        }
    }

    @Override
    public synchronized void onDestroy() {
        // Stops the verifier, ends the connection only when the client reports ready, and releases
        // SubscriptionCache.
        validator.stopVerifier();
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            // With the client null, startServiceConnection does nothing, which ends any pending
            // reconnect retries, and queued queries return early.
            mBillingClient = null;
        }
        SubscriptionCache.destroy();
    }

    private void startServiceConnection(final Runnable executeOnSuccess) {
        // Does nothing once onDestroy has cleared the client, so retry chains stop there.
        if (mBillingClient != null) {
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    int resultCode = billingResult.getResponseCode();
                    Logger.log(this, "onBillingSetupFinished resultCode: " + getBillingResponseString(resultCode));
                    if (resultCode == BillingClient.BillingResponseCode.OK) {
                        // On OK: marks the service connected, resets the backoff and queues the
                        // success action on the service executor.
                        mIsServiceConnected = true;
                        currentServiceConnectionBackoff = DEFAULT_BACKOFF_WAIT;
                        if (executeOnSuccess != null) {
                            mExecutor.execute(executeOnSuccess);
                        }
                    } else {
                        retryServiceConnection(executeOnSuccess);
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // After a disconnect the same success action is retried. A connection first
                    // started with setupListener therefore reloads products and purchases after
                    // each reconnect.
                    mIsServiceConnected = false;
                    retryServiceConnection(executeOnSuccess);
                }
            });
        }
    }

    /**
     * Schedules another connection attempt after the current wait, then doubles the wait up to
     * MAX_BACKOFF_WAIT; a successful setup resets it to one second.
     */
    private void retryServiceConnection(final Runnable executeOnSuccess) {
        scheduledExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                startServiceConnection(executeOnSuccess);
                currentServiceConnectionBackoff *= 2;
                currentServiceConnectionBackoff = Math.min(currentServiceConnectionBackoff, MAX_BACKOFF_WAIT);
            }
        }, currentServiceConnectionBackoff, TimeUnit.SECONDS);
    }

    /**
     * Queues a SkuDetails query for one item type covering all given IDs and passes the client's
     * response unchanged to the listener.
     */
    private void querySkuDetailsAsync(@BillingClient.SkuType final String itemType,
                                      final List<String> skuList, final SkuDetailsResponseListener listener) {
        executeServiceRequest(new Runnable() {
            public void run() {
                synchronized (this) {
                    // Returns without calling the listener once the client is destroyed, so the
                    // caller's query chain simply stops.
                    if (mBillingClient == null) {
                        return;
                    }
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(skuList).setType(itemType);
                    mBillingClient.querySkuDetailsAsync(params.build(),
                            new SkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(BillingResult billingResult,
                                                                 List<com.android.billingclient.api.SkuDetails> skuDetailsList) {
                                    listener.onSkuDetailsResponse(billingResult, skuDetailsList);
                                }
                            });
                }
            }
        });
    }

    /**
     * Builds one product entry per ID, all of the same type, and passes the client's response
     * unchanged to the listener.
     */
    private void queryProductDetailsAsync(@BillingClient.SkuType final String skuType,
                                          final List<String> skuList,
                                          final ProductDetailsResponseListener listener) {
        executeServiceRequest(new Runnable() {
            public void run() {
                synchronized (this) {
                    if (mBillingClient == null) {
                        return;
                    }
                    ArrayList<QueryProductDetailsParams.Product> productList = new ArrayList<>();
                    for (String item : skuList) {
                        productList.add(QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(item)
                                .setProductType(skuType)
                                .build());
                    }
                    QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                            .setProductList(productList)
                            .build();

                    mBillingClient.queryProductDetailsAsync(
                            queryProductDetailsParams,
                            new ProductDetailsResponseListener() {
                                public void onProductDetailsResponse(BillingResult billingResult,
                                                                     List<ProductDetails> productDetailsList) {
                                    listener.onProductDetailsResponse(billingResult, productDetailsList);
                                }
                            });
                }
            }
        });
    }

    /**
     * A synchronous feature check; any non-OK code counts as unsupported and is logged as a
     * warning.
     */
    private boolean areSubscriptionsSupported() {
        int resultCode = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)
                .getResponseCode();
        Logger.log(this, "areSubscriptionsSupported resultCode: " + getBillingResponseString(resultCode));
        if (resultCode != BillingClient.BillingResponseCode.OK) {
            Logger.warn(this, "areSubscriptionsSupported() got an error response: " + resultCode);
        }
        return resultCode == BillingClient.BillingResponseCode.OK;
    }

    /**
     * Checked on each purchase request and product refresh, choosing between the ProductDetails
     * and the SkuDetails APIs.
     */
    private boolean areProductDetailsSupported() {
        int resultCode = mBillingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS)
                .getResponseCode();
        Logger.log(this, "areProductDetailsSupported resultCode: " + getBillingResponseString(resultCode));
        if (resultCode != BillingClient.BillingResponseCode.OK) {
            Logger.warn(this, "areProductDetailsSupported() got an error response: " + resultCode);
        }
        return resultCode == BillingClient.BillingResponseCode.OK;
    }

    /**
     * Queues an inventory query. The listener is called with OK and the combined purchase list
     * after a successful query, and is not called while failures are being retried.
     */
    public void queryPurchases(final OnQueryPurchasesListener listener) {
        executeServiceRequest(createQueryPurchasesRunnable(listener));
    }

    private Runnable createQueryPurchasesRunnable(final OnQueryPurchasesListener listener) {
        return new Runnable() {
            @Override
            public void run() {
                // Locks the billing object while the query starts. onDestroy uses the same lock,
                // so the client cannot be ended and nulled between the null check and the call.
                synchronized (GoogleBillingV3.this) {
                    if (mBillingClient == null) {
                        return;
                    }
                    final QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                            .setProductType(BillingClient.SkuType.INAPP)
                            .build();
                    mBillingClient.queryPurchasesAsync(params, new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult billingResult,
                                                             List<Purchase> purchases) {
                            {
                                final long getPurchasesStarted = System.currentTimeMillis();
                                List<PurchaseCompat> r = new LinkedList<>();
                                Logger.log(this, "Querying purchases elapsed time: "
                                        + (System.currentTimeMillis() - getPurchasesStarted) + "ms");
                                // If we didn't get anything, quit with a warning and retry later
                                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                    Logger.warn(GoogleBillingV3.this,
                                            "Billing client was null or result code ("
                                                    + getBillingResponseString(billingResult.getResponseCode())
                                                    + ") was bad - quitting");
                                    billingAnalytics.onRestorePurchasesFailed(0, "No result retrieved");
                                    retryQueryPurchases(listener);
                                    return;
                                }

                                // If we got here, we may proceed reconstructing the inventory
                                currentQueryPurchasesBackoff = DEFAULT_BACKOFF_WAIT;
                                // Both owned lists are emptied here, before the listener runs, and
                                // stay empty until a listener passes the results to
                                // handlePurchasesUpdate.
                                purchasedItems = new LinkedList<>();
                                purchasedProducts = new LinkedList<>();

                                for (Purchase purchase : purchases) {
                                    // In-app purchases go first in r, and subscription purchases
                                    // are appended after them.
                                    r.add(new PurchaseCompat(BillingClient.SkuType.INAPP, purchase, currencyCode));
                                }

                                // When subscriptions are supported, the SUBS query runs next and
                                // the listener fires from its callback; otherwise only in-app
                                // purchases are reported.
                                if (areSubscriptionsSupported()) {
                                    final QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                                            .setProductType(BillingClient.SkuType.SUBS)
                                            .build();
                                    mBillingClient.queryPurchasesAsync(params, new PurchasesResponseListener() {
                                        @Override
                                        public void onQueryPurchasesResponse(BillingResult billingResult,
                                                                             List<Purchase> purchases) {
                                            final long getSubscriptionsStarted = System.currentTimeMillis();
                                            Logger.log(this, "Querying purchases_subs elapsed time: "
                                                    + (System.currentTimeMillis() - getSubscriptionsStarted) + "ms");

                                            {
                                                // TODO: Handle possible async implications
                                                for (Purchase purchase : purchases) {
                                                    r.add(new PurchaseCompat(BillingClient.SkuType.SUBS, purchase, currencyCode));
                                                }
                                                Logger.warn(GoogleBillingV3.this, "Query inventory was successful.");
                                                listener.onPurchasesUpdate(BillingClient.BillingResponseCode.OK, r);
                                            }
                                        }
                                    });
                                } else {
                                    Logger.warn(GoogleBillingV3.this, "Query inventory was successful.");
                                    listener.onPurchasesUpdate(BillingClient.BillingResponseCode.OK, r);
                                }
                            }
                        }
                    });
                }
            }
        };
    }

    /**
     * Re-runs the query after the current wait, then doubles the wait up to MAX_BACKOFF_WAIT; a
     * successful query resets it.
     */
    private void retryQueryPurchases(final OnQueryPurchasesListener listener) {
        scheduledExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                queryPurchases(listener);
                currentQueryPurchasesBackoff *= 2;
                currentQueryPurchasesBackoff = Math.min(MAX_BACKOFF_WAIT, currentQueryPurchasesBackoff);
            }
        }, currentQueryPurchasesBackoff, TimeUnit.SECONDS);
    }

    /**
     * Used by updatePurchasesList. It is the only listener here that passes true, so only a
     * refresh requested by the caller notifies the external listener.
     */
    private OnQueryPurchasesListener defaultQueryListener = new OnQueryPurchasesListener() {
        @Override
        public void onPurchasesUpdate(int resultCode, List<PurchaseCompat> purchases) {
            handlePurchasesUpdate(resultCode, purchases, true);
        }
    };

    /**
     * Processes a batch of purchases: attaches cached subscription expiry times, applies the
     * purchase state to the owned lists and the refund and cancel flags, and records
     * non-whitelisted purchases directly. With shouldCallExternalListener false, refund, cancel
     * and completion callbacks are suppressed, but analytics events still fire.
     */
    private void handlePurchasesUpdate(int resultCode, List<PurchaseCompat> purchases, boolean shouldCallExternalListener) {
        Logger.log(this, "handlePurchasesUpdate resultCode: " + getBillingResponseString(resultCode));
        if (resultCode == BillingClient.BillingResponseCode.OK) {
            billingAnalytics.onRestorePurchasesSucceeded();
            List<String> newPurchases = new ArrayList<>();
            for (final PurchaseCompat p : purchases) {
                // Subscriptions take their expiry from SubscriptionCache before validation, so the
                // PurchaseInfo objects built later carry the cached value.
                if (p != null && p.isSubscription()) {
                    long cachedExpiry =
                            SubscriptionCache.getInstance().getCachedSubscriptionExpirationTime(p.getSku());
                    p.setSubscriptionExpireTime(cachedExpiry);
                }
                if (p != null) {
                    String productId = p.getSku();

                    // Check for refunded and canceled items.
                    switch (p.getPurchaseState()) {
                        // Valid purchases are recorded now. Whitelisted purchases not yet verified
                        // are sent for asynchronous verification, and its callback records them.
                        case PURCHASED:
                            if (isValid(p)) {
                                handlePurchaseInfo(p, productId);
                            }
                            break;
                        case CANCELED:
                            // isCanceled defaults to true for a product with no stored flag, so
                            // this branch runs only after handlePurchaseInfo has stored false for
                            // it. Setting both flags to true stops it from running again until a
                            // valid purchase clears them.
                            if (!isCanceled(productId)) {
                                if (shouldCallExternalListener) {
                                    billingListener.onCancelProduct(productId);
                                }
                                refund(productId, true);
                                cancel(productId, true);
                            }
                            break;
                        case REFUNDED:
                            // Same guard as CANCELED, keyed on the refund flag: it runs once after
                            // a valid purchase cleared the flags, then stores true for both.
                            if (!isRefunded(productId)) {
                                if (shouldCallExternalListener) {
                                    billingListener.onRefundProduct(productId);
                                }
                                refund(productId, true);
                                cancel(productId, true);
                            }
                            break;
                        default:
                            break;
                    }

                    // Non-whitelisted purchases are reported as completed flows and added to
                    // purchasedProducts whatever their state, which uses up their stored custom
                    // params. Whitelisted ones are reported from the verifier callback instead.
                    if (!isValidatable(p)) {
                        billingAnalytics.onPurchaseFlowCompleted(
                                p.getSku(), p.getOrderId(), customParamsByProductId.remove(productId));
                        addPurchaseInfo(new PurchaseInfo(productId, p.getOrderId(), p.getToken()));
                    }
                }
            }
            if (shouldCallExternalListener) {
                billingListener.onPurchasesUpdateFinished(true);
            }
        } else {
            // A non-OK result changes no owned lists or flags; it only reports the failure.
            billingAnalytics.onRestorePurchasesFailed(resultCode, "failed");
            if (shouldCallExternalListener) {
                billingListener.onPurchasesUpdateFinished(false);
            }
        }
    }

    /**
     * Records the purchase in both owned lists and stores false for both refund and cancel flags,
     * which lets a later CANCELED or REFUNDED state trigger its branch.
     */
    private void handlePurchaseInfo(PurchaseCompat purchase, String productId) {
        addPurchaseInfo(new PurchaseInfo(productId,
                purchase.mOrderId,
                purchase.mToken,
                purchase.isSubscription(),
                purchase.getSubscriptionExpireTime()));
        addPurchaseItems(purchase);
        refund(productId, false);
        cancel(productId, false);
    }

    private synchronized void addPurchaseItems(PurchaseCompat purchase) {
        // Duplicates are skipped by PurchaseCompat equality, so repeated inventory queries do not
        // grow the list.
        if (!purchasedItems.contains(purchase)) {
            purchasedItems.add(purchase);
        }
    }

    private void refund(String productId, boolean refund) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The key is the product ID plus "Refund", e.g. "gems100Refund". apply updates the
        // in-memory value at once and writes to disk in the background.
        editor.putBoolean(productId + "Refund", refund);
        editor.apply();
    }

    private void cancel(String productId, boolean cancel) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The key is the product ID plus "Cancel"; it is written the same way as the refund flag.
        editor.putBoolean(productId + "Cancel", cancel);
        editor.apply();
    }

    private boolean isCanceled(String productId) {
        // Defaults to true when nothing is stored, so a product seen for the first time counts as
        // already canceled.
        return sharedPreferences.getBoolean(productId + "Cancel", true);
    }

    private boolean isRefunded(String productId) {
        // Defaults to true when nothing is stored, so a product seen for the first time counts as
        // already refunded.
        return sharedPreferences.getBoolean(productId + "Refund", true);
    }

    /**
     * Non-whitelisted purchases are valid at once. For whitelisted ones, a subscription first gets
     * a throttled expiry check; then the purchase is valid only if the validator already holds a
     * verified purchase with the same ID.
     */
    private boolean isValid(PurchaseCompat purchase) {
        if (isValidatable(purchase)) {
            if (purchase.isSubscription()) {
                updateSubscriptionExpiration(purchase);
            }

            for (PurchaseCompat p : validator.getVerifiedPurchases()) {
                if (p.getId().equals(purchase.getId())) {
                    return true;
                }
            }
            // Starts asynchronous verification and answers false now. The verifier callback later
            // adds the purchase and reports SUCCESS or RECEIPT_INVALID.
            validatePurchase(purchase);
            return false;
        } else {
            return true;
        }
    }

    private boolean isValidatable(PurchaseCompat purchase) {
        // False when the whitelist is null or does not contain the purchase's SKU.
        return validatorSkuWhiteList != null && validatorSkuWhiteList.contains(purchase.getSku());
    }

    private void validatePurchase(PurchaseCompat purchase) {
        // Each callback reports to both the listener and analytics. Only a valid receipt adds the
        // purchase to the owned lists.
        validator.verifyReceipt(purchase, new ReceiptVerifier.ReceiptValidatorListener() {
            @Override
            public void onValidReceipt(PurchaseCompat purchase) {
                PurchaseInfo pi = new PurchaseInfo(purchase.getSku(),
                        purchase.getOrderId(),
                        purchase.getToken(),
                        purchase.isSubscription(),
                        purchase.getSubscriptionExpireTime());
                addPurchaseInfo(pi);
                addPurchaseItems(purchase);
                billingListener.onPurchaseFinished(pi, BillingListener.PurchaseResult.SUCCESS);
                billingAnalytics.onReceiptValidationSucceeded(purchase.getSku(), purchase.getOrderId());
                Map<String, String> customParams = customParamsByProductId.remove(purchase.getSku());
                billingAnalytics.onPurchaseFlowCompleted(purchase.getSku(), purchase.getOrderId(), customParams);
                if (purchase.isSubscription()) {
                    long cachedExpirationTime = SubscriptionCache.getInstance().getCachedSubscriptionExpirationTime(purchase.getSku());
                    long expiryTime = purchase.getSubscriptionExpireTime();
                    if (expiryTime > cachedExpirationTime) {
                        SubscriptionCache.getInstance().cacheSubscriptionExpirationTime(purchase.getSku(), expiryTime);
                        billingListener.onSubscriptionExpirationUpdated(pi);
                    }
                }
            }

            @Override
            public void onInvalidReceipt(PurchaseCompat purchase) {
                PurchaseInfo pi = new PurchaseInfo(purchase.getSku(),
                        purchase.getOrderId(),
                        purchase.getToken(),
                        purchase.isSubscription(),
                        purchase.getSubscriptionExpireTime());
                billingListener.onPurchaseFinished(pi, BillingListener.PurchaseResult.RECEIPT_INVALID);
                billingAnalytics.onReceiptValidationDenied(purchase.getSku(), purchase.getOrderId());
            }

            @Override
            public void onException(Exception e) {
                // Verification errors go to the listener as exceptions, with no purchase result.
                billingListener.onException(e);
                billingAnalytics.onReceiptValidationFailed(e.getMessage());
            }
        });
    }

    private void addPurchaseInfo(PurchaseInfo pi) {
        // Duplicates are skipped by PurchaseInfo equality.
        if (!purchasedProducts.contains(pi)) {
            purchasedProducts.add(pi);
        }
    }

    private void removePurchaseInfo(PurchaseCompat purchase) {
        // Builds a three-field PurchaseInfo and removes an equal entry from purchasedProducts, if
        // one is present.
        PurchaseInfo pi = new PurchaseInfo(purchase.getSku(),
                purchase.getOrderId(),
                purchase.getToken());
        purchasedProducts.remove(pi);
    }

    /**
     * Re-verifies a subscription at most once per verification period. A later expiry updates the
     * cache, records the purchase and notifies the listener. A valid or an invalid receipt also
     * stamps the verification time, so the next check waits a full period.
     */
    private void updateSubscriptionExpiration(final PurchaseCompat purchase) {
        if (!shouldVerifySubscription(purchase.getSku(), purchase.getSubscriptionExpireTime())) {
            return;
        }
        validator.verifyReceipt(purchase, new ReceiptVerifier.ReceiptValidatorListener() {
            @Override
            public void onValidReceipt(PurchaseCompat purchase) {
                PurchaseInfo pi = new PurchaseInfo(purchase.getSku(),
                        purchase.getOrderId(),
                        purchase.getToken(),
                        purchase.isSubscription(),
                        purchase.getSubscriptionExpireTime());

                if (purchase.isSubscription()) {
                    long cachedExpirationTime = SubscriptionCache.getInstance().getCachedSubscriptionExpirationTime(purchase.getSku());
                    long expiryTime = purchase.getSubscriptionExpireTime();
                    if (expiryTime > cachedExpirationTime) {
                        SubscriptionCache.getInstance().cacheSubscriptionExpirationTime(purchase.getSku(), expiryTime);
                        addPurchaseInfo(pi);
                        billingListener.onSubscriptionExpirationUpdated(pi);
                    }
                    SubscriptionCache.getInstance().updateLastSubscriptionVerificationTimestamp(purchase.getSku());
                }
            }

            @Override
            public void onInvalidReceipt(PurchaseCompat purchase) {
                // TODO: How to handle?
                if (purchase.isSubscription()) {
                    SubscriptionCache.getInstance().updateLastSubscriptionVerificationTimestamp(purchase.getSku());
                }
            }

            @Override
            public void onException(Exception e) {
                billingListener.onException(e);
                billingAnalytics.onReceiptValidationFailed(e.getMessage());
            }
        });
    }

    private boolean shouldVerifySubscription(String sku, long expiryTime) {
        try {
            // When resetSubscriptionCacheIfNecessary returns true, verification runs at once.
            if (SubscriptionCache.getInstance().resetSubscriptionCacheIfNecessary(payloadBuilder)) {
                return true;
            }
            long lastVerificationTimestamp = SubscriptionCache.getInstance().getSubscriptionCache().optLong(sku);
            // A stored timestamp of zero counts as never verified, so verification runs.
            if (lastVerificationTimestamp == 0L) {
                return true;
            }
            long now = System.currentTimeMillis();
            long timeSinceLastVerification = now - lastVerificationTimestamp;
            boolean isOverdueForVerification = false;
            // With expiry 3 days away the period is 4 hours, so a check 5 hours after the last one
            // verifies and one 3 hours after does not. With expiry 1 day away the period drops to
            // 1 hour.
            long verificationPeriod = (expiryTime - now > TimeUnit.DAYS.toMillis(2))
                    ? TimeUnit.HOURS.toMillis(4) //if expiration is more than 2 days away - check every 4 hrs
                    : TimeUnit.HOURS.toMillis(1); //if expiration is at most 2 days away - check every hour

            // now is more than 4 or 1 hr away from the last verification
            if (timeSinceLastVerification > verificationPeriod) {
                isOverdueForVerification = true;
            }

            return isOverdueForVerification;
        } catch (Exception e) {
            Logger.warn(this, e);
            // Any failure while reading the cache forces verification rather than skipping it.
            return true;
        }
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {

    }

    public void setPayloadBuilder(PayloadBuilder payloadBuilder) {
        this.validator.setPayloadBuilder(payloadBuilder);
        // Kept here as well, because shouldVerifySubscription passes it to SubscriptionCache.
        this.payloadBuilder = payloadBuilder;
    }

    public void setCustomPlayerIdProvider(CustomPlayerIdProvider customPlayerIdProvider) {
        this.validator.setCustomPlayerIdProvider(customPlayerIdProvider);
    }

    public void setAdId(String adId) {
        this.adId = adId;
        // Stored locally and forwarded to the validator.
        this.validator.setAdId(adId);
    }

    /*
    purchases updated callback.
     */
    private final PurchasesUpdatedListener purchaseUpdated = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult,
                                       List<Purchase> purchases) {
            // Receives every billing-flow outcome. OK results run through handlePurchasesUpdate
            // without external callbacks and then report SUCCESS; other codes map to a
            // PurchaseResult for currentProductId.
            int resultCode = billingResult.getResponseCode();
            List<PurchaseCompat> internalPurchases = new LinkedList<>();
            // Built from currentProductId for the non-OK branches, which receive no purchase
            // objects.
            PurchaseInfo purchaseInfo = new PurchaseInfo(currentProductId, null, null);
            Logger.log(this, "onPurchasesUpdated resultCode: " + getBillingResponseString(resultCode));
            switch (resultCode) {
                case BillingClient.BillingResponseCode.OK:
                    if (purchases != null) {
                        for (Purchase purchase : purchases) {
                            internalPurchases.add(new PurchaseCompat(purchase, currencyCode));
                            // Analytics receives the first product ID of each purchase, along with
                            // its order ID and purchase time.
                            billingAnalytics.onPurchaseSucceeded(purchase.getProducts().get(0),
                                    purchase.getOrderId(), purchase.getPurchaseTime(), "purchased");
                        }
                    }
                    // Suppresses refund, cancel and completion callbacks; SUCCESS is reported
                    // below or by the verifier.
                    handlePurchasesUpdate(resultCode, internalPurchases, false);
                    for (PurchaseCompat p : internalPurchases) {
                        // Only non-whitelisted items in the PURCHASED state report SUCCESS here;
                        // whitelisted ones report from the receipt-verification callback.
                        if (!isValidatable(p) && p.getPurchaseState() == PURCHASED) {
                            billingListener.onPurchaseFinished(new PurchaseInfo(p.getSku(), p.getOrderId(), p.getToken(),
                                    p.isSubscription(), p.getSubscriptionExpireTime()), BillingListener.PurchaseResult.SUCCESS);
                        }
                    }
                    break;
                case BillingClient.BillingResponseCode.USER_CANCELED:
                    Logger.log(this, "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
                    // Only the user-cancel case reports a failure to analytics; the other non-OK
                    // cases go to the listener alone.
                    billingAnalytics.onPurchaseFailed_UserCanceled(currentProductId);
                    billingListener.onPurchaseFinished(purchaseInfo, BillingListener.PurchaseResult.USER_CANCELED);
                    break;
                case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                    Logger.log(this, "onPurchasesUpdated() got unknown resultCode: " + resultCode);
                    billingListener.onPurchaseFinished(purchaseInfo, BillingListener.PurchaseResult.SKU_INVALID);
                    break;
                case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                    billingListener.onPurchaseFinished(purchaseInfo, BillingListener.PurchaseResult.PRODUCT_ALREADY_OWNED);
                    break;
                default:
                    billingListener.onPurchaseFinished(purchaseInfo, BillingListener.PurchaseResult.FAILED);
                    break;
            }
        }
    };

    /**
     * Maps a response code to a label used only in log lines; any code not listed gets the default
     * label.
     */
    private String getBillingResponseString(int resultCode) {
        String resultStr = "";
        switch (resultCode) {
            case 3:
                resultStr = "BillingResponse.BILLING_UNAVAILABLE";
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                resultStr = "BillingResponse.DEVELOPER_ERROR";
                break;
            case 6:
                resultStr = "BillingResponse.ERROR";
                break;
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                resultStr = "BillingResponse.FEATURE_NOT_SUPPORTED";
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                resultStr = "BillingResponse.ITEM_ALREADY_OWNED";
                break;
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                resultStr = "BillingResponse.ITEM_NOT_OWNED";
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                resultStr = "BillingResponse.ITEM_UNAVAILABLE";
                break;
            case BillingClient.BillingResponseCode.OK:
                resultStr = "BillingResponse.OK";
                break;
            case -1:
                resultStr = "BillingResponse.SERVICE_DISCONNECTED";
                break;
            case 2:
                resultStr = "BillingResponse.SERVICE_TIMEOUT";
                break;
            case 12:
                resultStr = "BillingResponse.SERVICE_UNAVAILABLE";
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                resultStr = "BillingResponse.USER_CANCELED";
                break;
            default:
                resultStr = "BillingResponse.UNKOWN";
        }
        return resultStr;
    }

    interface OnCallbackListener {
        void onCallbackUpdate();
    }

    /**
     * Receives the combined in-app and subscription purchases; queryPurchases calls it only with
     * OK.
     */
    interface OnQueryPurchasesListener {
        void onPurchasesUpdate(int resultCode, List<PurchaseCompat> purchases);
    }
}
