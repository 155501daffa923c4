package com.syrenor.libs.billing.utils;

import android.content.Context;
import android.content.Intent;

import com.syrenor.libs.billing.BillingListener;
import com.syrenor.libs.billing.BillingManager;
import com.syrenor.libs.billing.ConsumeInfo;
import com.syrenor.libs.billing.PurchaseInfo;
import com.syrenor.libs.core.Logger;

/**
 * The listener every back end reports to. It hands each callback on unchanged, and when a
 * purchase succeeds it marks the user as paying and tells the rest of the app with a broadcast.
 */
public class BroadcastBillingListener implements BillingListener {

    /**
     * Action of the broadcast sent for each successful purchase.
     */
    public static final String ACTION_PURCHASE_SUCCEEDED = "com.syrenor.libs.billing.PURCHASE_SUCCEEDED";

    /**
     * Extra of that broadcast holding the purchased product id.
     */
    public static final String EXTRA_PRODUCT_ID = "productId";

    private final Context context;
    private final BillingListener listener;
    private BillingManager billingManager;

    public BroadcastBillingListener(Context context, BillingListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * The manager is built after the back end, so it is handed in last. Until then a successful
     * purchase is broadcast but not saved as paying.
     */
    public void setBillingManager(BillingManager billingManager) {
        this.billingManager = billingManager;
    }

    @Override
    public void onPurchaseFinished(PurchaseInfo purchaseInfo, PurchaseResult purchaseResult) {
        if (purchaseResult == PurchaseResult.SUCCESS) {
            if (billingManager != null) {
                billingManager.setPayingUser(true);
            }
            Logger.log(this, "Broadcasting purchase of %s", purchaseInfo.getSku());
            context.sendBroadcast(new Intent(ACTION_PURCHASE_SUCCEEDED)
                    .putExtra(EXTRA_PRODUCT_ID, purchaseInfo.getSku()));
        }
        listener.onPurchaseFinished(purchaseInfo, purchaseResult);
    }

    @Override
    public void onProductsUpdateFinished(boolean success) {
        listener.onProductsUpdateFinished(success);
    }

    @Override
    public void onPurchasesUpdateFinished(boolean success) {
        listener.onPurchasesUpdateFinished(success);
    }

    @Override
    public void onBillingStarted(boolean wasStarted) {
        listener.onBillingStarted(wasStarted);
    }

    @Override
    public void onConsumeFinished(ConsumeInfo consumeInfo, boolean consumed) {
        listener.onConsumeFinished(consumeInfo, consumed);
    }

    @Override
    public void onCancelProduct(String productId) {
        listener.onCancelProduct(productId);
    }

    @Override
    public void onRefundProduct(String productId) {
        listener.onRefundProduct(productId);
    }

    @Override
    public void onException(Exception exception) {
        listener.onException(exception);
    }

    @Override
    public void onSubscriptionExpirationUpdated(PurchaseInfo purchaseInfo) {
        listener.onSubscriptionExpirationUpdated(purchaseInfo);
    }
}
