package com.syrenor.libs.billing;

import android.text.TextUtils;

import com.syrenor.libs.analytics.AnalyticsManager;
import com.syrenor.libs.core.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Wrapper class for the {@link AnalyticsManager}
 *
 */
public class BillingAnalytics {

    /**
     * Prefix prepended to every billing analytics event name
     */
    private static final String PREFIX = "[Apollo_STORE_KIT] ";

    /**
     * The currency code to be ued in the analytics services
     */
    private String currency;

    /**
     * The source of the purchase request
     */
    private String source;

    /**
     * The parent analytics manager object
     */
    private AnalyticsManager analyticsManager;

    /**
     * Create the Wrapper for the {@link AnalyticsManager} class</br>
     *
     * <p>
     * To include the currency code in the analytics events make sure to call</br>
     * {@link #setCurrency(String)} before initiating a purchase, e.g. before</br>
     * <ul>
     * <li>{@link #onPurchaseInitiated(String, String, Map)}</li>
     * <li>{@link #onPurchaseSucceeded(String, String, long, String)}</li>
     * <li>{@link #onReceiptValidationDenied(String, String)}</li>
     * <li>{@link #onReceiptValidationFailed(String)}</li>
     * <li>{@link #onReceiptValidationSucceeded(String, String)}</li>
     * </ul>
     * </p>
     *
     * @param analyticsManager the implementation of the {@link AnalyticsManager}
     */
    public BillingAnalytics(AnalyticsManager analyticsManager) {
        // Fails fast so every event method can call sendEvent without a null check.
        if (analyticsManager == null) {
            throw new IllegalArgumentException("Analytics Manager cannot be null");
        }

        this.analyticsManager = analyticsManager;
    }

    /**
     * Check if the currency was already set
     *
     * @return true if set
     */
    public boolean isCurrencySet() {
        // Null and empty are both treated as unset, so events sent then carry no "currency" key at
        // all.
        return !TextUtils.isEmpty(currency);
    }

    /**
     * Set the currency code in every event will be sent</br>
     * Calling this method multiple times will override the old value</br>
     *
     * @param currency String
     */
    public void setCurrency(String currency) {
        Logger.log(this, "Setting currency code to: " + currency);
        // No validation: passing null here clears the currency for later events.
        this.currency = currency;
    }

    /**
     * Builds a new map on every call, so the caller's customParams map is never modified and each
     * event can add its own keys. Custom params go in first, so a "currency" key in them is
     * replaced by the value from setCurrency when that is set.
     */
    protected Map<String, String> createParams(Map<String, String> customParams) {
        Map<String, String> params = new HashMap<>();

        // A null or empty customParams simply yields a map holding at most the currency.
        if (customParams != null && !customParams.isEmpty()) {
            params.putAll(customParams);
        }

        if (isCurrencySet()) {
            params.put("currency", currency);
        }

        return params;
    }

    /**
     * The Analytics event called when the purchase process is about to begin <br />
     * <strong>Make sure to call this method before actual purchase is triggered</strong>
     *
     * @param productId    the requesting product id value
     * @param source       the source that initiated the purchase
     * @param customParams custom analytics params to be included in this event
     */
    public void onPurchaseInitiated(String productId, String source, Map<String, String> customParams) {
        // Stored for later events in the same flow (flow completed, consume). It stays at the last
        // initiated source until the next call here, and is null before the first one.
        this.source = source;

        Map<String, String> params = createParams(customParams);
        // Put after createParams, so these keys replace any "productId" or "source" passed in
        // customParams.
        params.put("productId", productId);
        params.put("source", source);

        // Every event name starts with PREFIX, so all billing events share one name prefix.
        analyticsManager.sendEvent(PREFIX + "IAP_01_BuyProduct", params);
    }

    /**
     * The Analytics event called when the purchase process came through to be completed
     *
     * @param productId            the requesting product id value
     * @param transactionId        transaction id of the purchase
     * @param transactionTimestamp purchase timestamp in milliseconds
     * @param transactionState     state of the purchase
     */
    public void onPurchaseSucceeded(String productId, String transactionId, long transactionTimestamp, String transactionState) {
        Map<String, String> params = createParams(null);
        params.put("productId", productId);
        params.put("transaction_id", transactionId);
        // Integer division drops the milliseconds, e.g. 1234567 ms is sent as "1234".
        params.put("transaction_date", String.valueOf(transactionTimestamp / 1000)); // seconds
        params.put("transaction_state", transactionState);
        analyticsManager.sendEvent(PREFIX + "IAP_02_PaymentOK", params);
    }

    /**
     * The Analytics event called when the user has a product already processing
     *
     * @param productId the requested SKU (product id)
     * @param source    the source for the initial request
     */
    public void onPurchaseFailed_AlreadyProcessing(String productId, String source) {
        Map<String, String> params = createParams(null);
        params.put("productId", productId);
        params.put("source", source);

        analyticsManager.sendEvent(PREFIX + "IAP_01_AlreadyProcessing", params);
    }

    /**
     * The Analytics event called when the requested product id was not loaded
     *
     * @param productId the requested SKU (product id)
     * @param source    the source for the initial request
     */
    public void onPurchaseFailed_ProductNotFound(String productId, String source) {
        Map<String, String> params = createParams(null);
        params.put("productId", productId);
        params.put("source", source);

        analyticsManager.sendEvent(PREFIX + "IAP_01_ProductNotLoaded", params);
    }

    /**
     * The Analytics event called when the USER has canceled the purchase flow
     *
     * @param productId the requested SKU (product id)
     */
    public void onPurchaseFailed_UserCanceled(String productId) {
        Map<String, String> params = createParams(null);
        params.put("productId", productId);

        analyticsManager.sendEvent(PREFIX + "IAP_01_CancelProduct", params);
    }

    /**
     * The Analytics event called when there was a error during purchase attempt </br>
     *
     * @param productId    the requested SKU (product id)
     * @param errorCode    the error code
     * @param errorMessage the error message
     */
    public void onPurchaseFailed_GeneralIssue(String productId, int errorCode, String errorMessage) {
        Map<String, String> params = createParams(null);
        params.put("productId", productId);
        params.put("errorCode", String.valueOf(errorCode));
        params.put("error", errorMessage);

        analyticsManager.sendEvent(PREFIX + "IAP_02_PaymentFailed", params);
    }

    /**
     * The Analytics event called when the restore method is initiated
     */
    public void onRestorePurchasesRequested() {
        Map<String, String> params = createParams(null);
        analyticsManager.sendEvent(PREFIX + "IAP_02_RestoreRequested", params);
    }


    /**
     * The Analytics event called when the restore of purchases succeeds
     */
    public void onRestorePurchasesSucceeded() {
        Map<String, String> params = createParams(null);
        analyticsManager.sendEvent(PREFIX + "IAP_02_RestoreCompleted", params);
    }

    /**
     * The Analytics event called when the restore of purchases failed
     *
     * @param errorCode    the error code
     * @param errorMessage the error emitted
     */
    public void onRestorePurchasesFailed(int errorCode, String errorMessage) {
        Map<String, String> params = createParams(null);
        params.put("errorCode", String.valueOf(errorCode));
        params.put("error", errorMessage);

        analyticsManager.sendEvent(PREFIX + "IAP_02_RestoreFailed", params);
    }

    /**
     * The Analytics event called when the receipt was validated
     *
     * @param productId     the requested SKU (product id)
     * @param transactionId the requested transaction id
     */
    public void onReceiptValidationSucceeded(String productId, String transactionId) {
        Map<String, String> params = createParams(null);
        params.put("productId", productId);
        params.put("transaction_id", transactionId);

        // The product id is part of the event name, so each product reports under its own event; a
        // null id becomes the text "null" in the name.
        analyticsManager.sendEvent(PREFIX + "IAP_03_ReceiptValidated_" + productId, params);
    }

    /**
     * The Analytics event called when the receipt validation was denied
     *
     * @param productId     the requested SKU (product id)
     * @param transactionId the requested transaction id
     */
    public void onReceiptValidationDenied(String productId, String transactionId) {
        Map<String, String> params = createParams(null);
        params.put("productId", productId);
        params.put("transaction_id", transactionId);

        analyticsManager.sendEvent(PREFIX + "IAP_03_ReceiptNotValidated", params);
    }

    /**
     * The Analytics event called when the receipt validation failed
     *
     * @param errorMessage the error emitted
     */
    public void onReceiptValidationFailed(String errorMessage) {
        Map<String, String> params = createParams(null);
        params.put("error", errorMessage);

        analyticsManager.sendEvent(PREFIX + "IAP_03_FailedToValidate", params);
    }

    /**
     * The Analytics event called when the purchase flow came to its end</br>
     * and the transaction can be now consumed
     *
     * @param productId     the requested SKU (product id)
     * @param transactionId the requested transaction id
     * @param customParams  params to add to this event, may be null
     */
    public void onPurchaseFlowCompleted(String productId, String transactionId, Map<String, String> customParams) {
        // Keys set after this call replace the same keys from customParams.
        Map<String, String> params = createParams(customParams);
        params.put("productId", productId);
        params.put("transaction_id", transactionId);
        // Source is only added when a purchase was initiated with a non-empty source. The consume
        // events below put it unconditionally, so there it may be null.
        if (!TextUtils.isEmpty(source)) {
            params.put("source", source);
        }

        // Like the receipt-validated event, the name carries the product id.
        analyticsManager.sendEvent(PREFIX + "IAP_04_TransactionFinishedOK_" + productId, params);
    }

    /**
     * The Analytics event called when the consume method was called</br>
     * and will potentially trigger the consumption of that product
     *
     * @param productId the requested SKU (product id)
     */
    public void onConsumeRequested(String productId) {
        Map<String, String> params = createParams(null);
        params.put("productId", productId);
        // Reuses the source from the last onPurchaseInitiated call, whichever product that was
        // for.
        params.put("source", source);

        analyticsManager.sendEvent(PREFIX + "IAP_05_ConsumeRequested", params);
    }

    /**
     * The Analytics event called when the consume method was called</br>
     * and was consumed succeeded
     *
     * @param productId the requested SKU (product id)
     */
    public void onConsumeSucceeded(String productId) {
        Map<String, String> params = createParams(null);
        params.put("productId", productId);
        params.put("source", source);

        analyticsManager.sendEvent(PREFIX + "IAP_05_ConsumeSucceeded", params);
    }

    /**
     * The Analytics event called when the consume method was called</br>
     * and failed to consume the requested product id purchase
     *
     * @param productId the requested SKU (product id)
     * @param error     the error emitted
     */
    public void onConsumeFailed(String productId, String error) {
        Map<String, String> params = createParams(null);
        params.put("productId", productId);
        params.put("source", source);
        params.put("error", error);

        analyticsManager.sendEvent(PREFIX + "IAP_05_ConsumeFailed", params);
    }
}
