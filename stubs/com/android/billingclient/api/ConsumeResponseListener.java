// Stand-in for Google Play Billing Library 5 (com.android.billingclient.api), which no registry
// serves; BillingClient holds the Play Store side.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
