/*
 * Implements the billing interface for the Cafe Bazaar store, but only initBuyIntent does real
 * work, building an Intent aimed at the store app's in-app billing service. The constructor stores
 * none of its arguments. Every other interface method does nothing, or returns false or null.
 */
package com.syrenor.libs.billing.cafebazaar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.syrenor.libs.billing.BillingAnalytics;
import com.syrenor.libs.billing.BillingListener;
import com.syrenor.libs.billing.CustomPlayerIdProvider;
import com.syrenor.libs.billing.IBilling;
import com.syrenor.libs.billing.ProductInfo;
import com.syrenor.libs.billing.PurchaseInfo;
import com.syrenor.libs.billing.google.ReceiptVerifierServer;
import com.syrenor.libs.billing.internal.ConsumeOperation;

import java.util.List;
import java.util.Map;

public class CafeBazaarBilling implements IBilling {

    public CafeBazaarBilling(Context context, List<String> inAppSkus, String publicKey, BillingAnalytics billingAnalyticsSink, BillingListener billingListener, ReceiptVerifierServer receiptVerifierServer, List<String> validatorSkuWhiteList, String fiu, CustomPlayerIdProvider customPlayerIdProvider, boolean debugMode) {

    }

    /**
     * setPackage makes the Intent explicit, so only that one package can answer it. Android 5.0
     * and later reject implicit intents passed to bindService.
     */
    public Intent initBuyIntent() {
        Intent serviceIntent = new Intent("ir.cafebazaar.pardakht.InAppBillingService.BIND");
        serviceIntent.setPackage("com.farsitel.bazaar");
        return serviceIntent;
    }

    @Override
    public boolean checkIfBillingIsAvailable() {
        // Always false, so callers checking availability get "billing not available" from this
        // class.
        return false;
    }

    @Override
    public void updatePurchasesList() {

    }

    @Override
    public void updateProductsList() {

    }

    @Override
    public void requestPurchase(String sku, Activity activity) {

    }

    @Override
    public void requestPurchase(String sku, Activity activity, String gameLocation, Map<String, String> customTrackingParams) {

    }

    @Override
    public void requestSubscription(String sku, Activity activity) {

    }

    @Override
    public void requestSubscription(String sku, Activity activity, String gameLocation, Map<String, String> customTrackingParams, String[] oldSkus) {

    }

    @Override
    public void resetSubscriptionExpirations() {

    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void consumeProduct(ConsumeOperation operation) {

    }

    @Override
    public List<PurchaseInfo> getPurchases() {
        // These getters return null, not an empty list or object, so callers must check for null
        // before iterating or dereferencing.
        return null;
    }

    @Override
    public PurchaseInfo getPurchase(String sku) {
        return null;
    }

    @Override
    public List<ProductInfo> getProductsList() {
        return null;
    }

    @Override
    public ProductInfo getProduct(String sku) {
        return null;
    }

    @Override
    public void onDestroy() {

    }
}
