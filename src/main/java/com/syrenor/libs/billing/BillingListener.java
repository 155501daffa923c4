package com.syrenor.libs.billing;

/**
 * Callbacks of the billing module. Register one with
 * {@link BillingManager.Builder#withListener(BillingListener)} or
 * {@link BillingManager#addListener(BillingListener)}.
 */
public interface BillingListener {

    /**
     * The outcome of a purchase or subscription request.
     */
    enum PurchaseResult {
        SUCCESS, FAILED, USER_CANCELED, SKU_INVALID, PRODUCT_ALREADY_OWNED, RECEIPT_INVALID
    }

    void onProductsUpdateFinished(boolean success);

    void onPurchasesUpdateFinished(boolean success);

    void onBillingStarted(boolean wasStarted);

    void onPurchaseFinished(PurchaseInfo purchaseInfo, PurchaseResult purchaseResult);

    void onConsumeFinished(ConsumeInfo consumeInfo, boolean consumed);

    void onCancelProduct(String productId);

    void onRefundProduct(String productId);

    void onException(Exception exception);

    void onSubscriptionExpirationUpdated(PurchaseInfo purchaseInfo);
}
