/*
 * Adapts the Amazon in-app purchasing service to the IBilling interface. Requests go to
 * PurchasingService, and the results arrive later in the inner listener. That listener refreshes
 * the cached product and purchase lists and passes each outcome to BillingListener and
 * BillingAnalytics. A single busy flag lets only one store request run at a time: each request
 * sets it, the matching response callback clears it, and a call that overlaps is answered at once
 * with a failure. SharedPreferences keep a cancel flag for each SKU, so a revoked purchase is
 * reported through onCancelProduct only once.
 */
package com.syrenor.libs.billing.amazon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.syrenor.libs.billing.BillingAnalytics;
import com.syrenor.libs.billing.BillingListener;
import com.syrenor.libs.billing.BillingListener.PurchaseResult;
import com.syrenor.libs.billing.ConsumeInfo;
import com.syrenor.libs.billing.IBilling;
import com.syrenor.libs.billing.ProductInfo;
import com.syrenor.libs.billing.PurchaseInfo;
import com.syrenor.libs.billing.internal.ConsumeOperation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class AmazonBilling implements IBilling {

    private static final String BILLING_PREFERENCES = "com.syrenor.billing";
    /**
     * Set by the product-data, purchase-updates and purchase requests, and cleared by their
     * response callbacks; while it is true, new requests of these kinds are refused.
     */
    private boolean operationInProgress = false;
    /**
     * The SKU of the purchase in flight; onPurchaseResponse reports under this id rather than the
     * receipt's SKU.
     */
    private String currentProductId = "";
    private static final String ORDER_ID_NOT_SUPPORTED = "order_id_not_supported_amazon";

    private AmazonPurchasingListener purchasingListener;
    private BillingListener billingListener;
    private List<String> productIds;
    private List<PurchaseInfo> productsPurchased = new ArrayList<>();
    private List<ProductInfo> productsInfoList;
    private SharedPreferences sharedPreferences;
    /**
     * Caller's custom parameters, keyed by SKU, kept from requestPurchase until a successful
     * purchase removes them for the flow-completed analytics event.
     */
    private Map<String, Map<String, String>> customParamsByProductId;
    private final BillingAnalytics billingAnalytics;

    /**
     * Registers the inner listener with PurchasingService and reports billing as started without
     * querying the store first; billingAnalytics is not checked for null, yet later calls use it
     * directly.
     */
    public AmazonBilling(final Context context, final List<String> products,
                         BillingAnalytics billingAnalytics, final BillingListener billingListener) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null!");
        }
        if (products == null) {
            throw new IllegalArgumentException("Products cannot be null!");
        }
        if (billingListener == null) {
            throw new IllegalArgumentException("Listener cannot be null!");
        }
        this.billingAnalytics = billingAnalytics;
        this.billingListener = billingListener;
        this.productIds = products;
        purchasingListener = new AmazonPurchasingListener();
        sharedPreferences = context.getSharedPreferences(BILLING_PREFERENCES, Context.MODE_PRIVATE);
        customParamsByProductId = new HashMap<>();
        PurchasingService.registerListener(context, purchasingListener);
        billingListener.onBillingStarted(true);
    }

    @Override
    public void updatePurchasesList() {
        // When another request is pending, no store call is made; the listener gets a false result
        // straight away.
        if(!operationInProgress) {
            operationInProgress = true;
            // Passing true asks the store for the full receipt history, not only the changes since
            // the last call, so the rebuilt purchase list is complete.
            PurchasingService.getPurchaseUpdates(true);
        } else if(billingListener != null) {
            billingListener.onPurchasesUpdateFinished(false);
        }
    }

    @Override
    public boolean checkIfBillingIsAvailable() {
        // Here "available" only means that no store request is currently pending.
        return !operationInProgress;
    }

    @Override
    public void requestPurchase(final String productId, final Activity activity) {
        requestPurchase(productId, activity, /*gameLocation*/null, null);
    }

    @Override
    public void requestPurchase(final String productId, final Activity activity, final String gameLocation, final Map<String, String> customParams) {
        boolean processingCanContinue = true;
        if (operationInProgress) {
            processingCanContinue = false;
            billingAnalytics.onPurchaseFailed_AlreadyProcessing(productId, gameLocation);
        }
        if (processingCanContinue) {
            operationInProgress = true;
            currentProductId = productId;
            PurchasingService.purchase(productId);
            // The map is copied, so later changes by the caller do not reach the stored
            // parameters; a null map is stored as null.
            customParamsByProductId.put(productId, customParams != null ? new HashMap<>(customParams) : null);
            billingAnalytics.onPurchaseInitiated(productId, gameLocation, customParams);
        } else {
            // The failure carries the productId just requested; the purchase in flight goes on.
            PurchaseInfo purchaseInfo = new PurchaseInfo(productId, null, null);
            billingListener.onPurchaseFinished(purchaseInfo, PurchaseResult.FAILED);
        }
    }

    @Override
    public void requestSubscription(String productId, Activity activity) {
        // Subscriptions go through the same purchase flow; the activity is not used by Amazon
        // purchasing.
        requestPurchase(productId, activity, null, null);
    }

    @Override
    public void requestSubscription(String productId, Activity activity, String gameLocation, Map<String, String> customParams,
            String[] oldSkusToBeReplaced) {
        // oldSkusToBeReplaced is ignored because this path makes a plain purchase request.
        requestPurchase(productId, activity, gameLocation, customParams);
    }

    @Override
    public void updateProductsList() {
        if(!operationInProgress){
            operationInProgress = true;
            // The ids are wrapped in a set because getProductData takes a set of SKUs.
            PurchasingService.getProductData(new HashSet<>(productIds));
        } else if(billingListener != null) {
            billingListener.onProductsUpdateFinished(false);
        }
    }

    @Override
    public void resetSubscriptionExpirations() {
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public ProductInfo getProduct(String productId) {
        // Stays null until the first product-data response that carries data; productId must be
        // non-null, because it is the receiver of equals.
        if (productsInfoList == null) {
            return null;
        }
        for (int i = 0; i < productsInfoList.size(); i++) {
            ProductInfo productInfo = productsInfoList.get(i);
            if (productInfo != null && productId.equals(productInfo.getSku())) {
                return productInfo;
            }
        }
        return null;
    }

    @Override
    public PurchaseInfo getPurchase(String productIdToReturn) {
        return findPurchase(productsPurchased, productIdToReturn);
    }

    /**
     * Linear scan that returns the first purchase whose SKU matches, or null when none does.
     */
    private static PurchaseInfo findPurchase(List<PurchaseInfo> purchases, String sku) {
        for (PurchaseInfo purchase : purchases) {
            if (purchase.getSku().equals(sku)) {
                return purchase;
            }
        }
        return null;
    }

    @Override
    public List<ProductInfo> getProductsList() {
        // Returns the cached list itself, which is null before the first product data arrives.
        return productsInfoList;
    }
    
    @Override
    public List<PurchaseInfo> getPurchases() {
        // Returns the live reference; each successful purchase-updates response replaces it with a
        // new list rather than changing it in place.
        return productsPurchased;
    }

    @Override
    public void consumeProduct(ConsumeOperation consumeOperation) {
        // No store call is made: consumption is reported as successful at once, with the fixed
        // ORDER_ID_NOT_SUPPORTED value as the order id.
        String productId = consumeOperation.getProductId();
        ConsumeInfo consumeInfo = new ConsumeInfo(productId, ORDER_ID_NOT_SUPPORTED);
        billingListener.onConsumeFinished(consumeInfo, true);
    }

    @Override
    public void onDestroy() {
    }

    private class AmazonPurchasingListener implements PurchasingListener {

        /**
         * Working lists for a single purchase-updates response; both are created when the response
         * starts and set back to null when it finishes.
         */
        private ArrayList<PurchaseInfo> productsPurchasedAux = null;
        private ArrayList<String> productsRevoked = null;

        @Override
        public void onUserDataResponse(UserDataResponse response) {

        }

        @Override
        public void onProductDataResponse(final ProductDataResponse response) {
            // The flag is cleared before anything else, so a new request is accepted even if the
            // steps below throw.
            operationInProgress = false;
            final ProductDataResponse.RequestStatus status = response.getRequestStatus();
            if (status == ProductDataResponse.RequestStatus.SUCCESSFUL) {
                billingAnalytics.onRestorePurchasesSucceeded();
            } else {
                billingAnalytics.onRestorePurchasesFailed(status.ordinal(), status.name());
            }
            final Map<String, Product> productData = response.getProductData();
            if (productData != null) {
                // The list is rebuilt in the order of productIds and skips ids the store did not
                // return; for ids [a, b, c] with data for a and c, the result is [a, c].
                productsInfoList = new ArrayList<>();
                for (int i = 0; i < productIds.size(); i++) {
                    String sku = productIds.get(i);
                    final Product product = productData.get(sku);
                    if (product != null) {
                        ProductInfo productInfo = new ProductInfo(sku, product.getPrice(),
                            /*priceValue*/null, product.getTitle(), "");
                        productsInfoList.add(productInfo);
                    }
                }
            }
            // Any status other than FAILED counts as success here, so NOT_SUPPORTED still reports
            // true.
            billingListener.onProductsUpdateFinished(!status.equals(ProductDataResponse.RequestStatus.FAILED));
        }

        @Override
        public void onPurchaseResponse(PurchaseResponse response) {
            // The PurchaseInfo carries only the requested SKU; the receipt id is passed to
            // analytics, not to the listener.
            final PurchaseInfo purchaseInfo = new PurchaseInfo(currentProductId, null, null);
            operationInProgress = false;

            if (billingListener == null) return;

            // A missing response or status is reported as a failure, with code 0, and nothing else
            // is done.
            if (response == null || response.getRequestStatus() == null) {
                billingListener.onPurchaseFinished(purchaseInfo, PurchaseResult.FAILED);
                billingAnalytics.onPurchaseFailed_GeneralIssue(currentProductId, 0, "?");
                return;
            }
            final Receipt receipt = response.getReceipt();
            switch (response.getRequestStatus()) {
                case SUCCESSFUL:
                    billingListener.onPurchaseFinished(purchaseInfo, PurchaseResult.SUCCESS);
                    billingAnalytics.onPurchaseSucceeded(
                        currentProductId, receipt.getReceiptId(), receipt.getPurchaseDate().getTime(), "?");
                    billingAnalytics.onPurchaseFlowCompleted(
                        currentProductId, receipt.getReceiptId(), customParamsByProductId.remove(currentProductId));
                    // The SKU is stored as not canceled, so a later canceled receipt for it leads
                    // to an onCancelProduct call; the store is told of fulfillment only in
                    // onPurchaseUpdatesResponse.
                    cancel(currentProductId, false);
                    break;
                // Each remaining status maps to a PurchaseResult plus its own numeric code and
                // message for analytics; NOT_SUPPORTED and FAILED share the FAILED result.
                case ALREADY_PURCHASED:
                    billingListener.onPurchaseFinished(purchaseInfo, PurchaseResult.PRODUCT_ALREADY_OWNED);
                    billingAnalytics.onPurchaseFailed_GeneralIssue(currentProductId, 1, "Already purchased");
                    break;
                case INVALID_SKU:
                    billingListener.onPurchaseFinished(purchaseInfo, PurchaseResult.SKU_INVALID);
                    billingAnalytics.onPurchaseFailed_GeneralIssue(currentProductId, 4, "Invalid SKU");
                    break;
                case FAILED:
                    billingListener.onPurchaseFinished(purchaseInfo, PurchaseResult.FAILED);
                    billingAnalytics.onPurchaseFailed_GeneralIssue(currentProductId, 2, "Failed");
                    break;
                case NOT_SUPPORTED:
                    billingListener.onPurchaseFinished(purchaseInfo, PurchaseResult.FAILED);
                    billingAnalytics.onPurchaseFailed_GeneralIssue(currentProductId, 3, "Not supported");
                    break;
            }
        }

        @Override
        public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
            operationInProgress = false;

            if (billingListener == null) return;

            if (response.getRequestStatus() == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
                if (productsPurchasedAux == null) {
                    productsPurchasedAux = new ArrayList<>();
                    productsRevoked = new ArrayList<>();
                }

                final List<Receipt> receipts = response.getReceipts();
                for (Receipt receipt : receipts) {
                    String sku = receipt.getSku();
                    // Canceled receipts are only collected here; whether to report them is decided
                    // after every active receipt is known.
                    if (receipt.isCanceled()) {
                        productsRevoked.add(sku);
                    } else {
                        productsPurchasedAux.add(new PurchaseInfo(sku, receipt.getReceiptId(), null));
                        // An active receipt resets the SKU's cancel flag to false and is reported
                        // as fulfilled, so the store stops sending it as pending.
                        cancel(sku, false);
                        PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                    }
                }

                for (String sku : productsRevoked) {
                    // A revocation is reported only when no active receipt exists for the same SKU
                    // and its stored flag is false; because isCanceled defaults to true, a SKU
                    // never marked as purchased is not reported. Example: "gem" was bought (flag
                    // false) and now has only a canceled receipt, so the listener is called and
                    // the flag becomes true, which prevents a second report on the next update.
                    if (findPurchase(productsPurchasedAux, sku) == null) {
                        if (!isCanceled(sku)) {
                            billingListener.onCancelProduct(sku);
                            cancel(sku, true);
                        }
                    }
                }

                // The cached list is replaced only after the whole response has been processed, so
                // readers never see a half-built list.
                productsPurchased = productsPurchasedAux;
                billingListener.onPurchasesUpdateFinished(true);
                productsPurchasedAux = null;
            } else {
                // On failure the previous purchase list is kept unchanged.
                productsPurchasedAux = null;
                billingListener.onPurchasesUpdateFinished(false);
            }
        }
    }

    private boolean isCanceled(String productId) {
        // The key is the SKU with "Cancel" appended; a SKU that was never stored reads as
        // canceled.
        return sharedPreferences.getBoolean(productId + "Cancel", /*defaultValue*/true);
    }

    private void cancel(String productId, boolean value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(productId + "Cancel", value);
        // apply writes asynchronously, but later reads through the same SharedPreferences instance
        // already see the new value.
        editor.apply();
    }
}
