/*
 * Declares the operations each store back end offers to BillingManager: loading products and
 * purchases, starting purchase and subscription flows, consuming, resetting cached expiries and
 * teardown. Calls that start work return nothing, and their outcome comes back through
 * BillingListener. The getters return what the back end has loaded so far.
 */
package com.syrenor.libs.billing;

import android.app.Activity;
import android.content.Intent;

import com.syrenor.libs.billing.internal.ConsumeOperation;

import java.util.List;
import java.util.Map;

/**
 * A store back end behind {@link BillingManager}. Results arrive through the
 * {@link BillingListener} the back end was created with.
 */
public interface IBilling {

    boolean checkIfBillingIsAvailable();

    void updatePurchasesList();

    void updateProductsList();

    void requestPurchase(String productId, Activity activity);

    void requestPurchase(String productId, Activity activity, String gameLocation, Map<String, String> customParams);

    void requestSubscription(String productId, Activity activity);

    /**
     * oldSkusToBeReplaced names subscriptions the new one replaces; the Google tests expect the
     * replaced one to be gone from the purchases after a refresh.
     */
    void requestSubscription(String productId, Activity activity, String gameLocation, Map<String, String> customParams,
                             String[] oldSkusToBeReplaced);

    void resetSubscriptionExpirations();

    void handleActivityResult(int requestCode, int resultCode, Intent data);

    void consumeProduct(ConsumeOperation consumeOperation);

    List<PurchaseInfo> getPurchases();

    PurchaseInfo getPurchase(String productId);

    List<ProductInfo> getProductsList();

    ProductInfo getProduct(String productId);

    void onDestroy();
}
