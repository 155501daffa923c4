/*
 * Holds one store purchase as fields parsed from the store's purchase JSON, plus its signature,
 * item type and currency code. It can be built from a billing-library Purchase, which also keeps
 * that Purchase, or from a raw JSON string and signature. toString and buildFromString turn it
 * into, and back from, a small JSON envelope. Identity in hashCode and equals depends on the
 * wrapped Purchase.
 */
package com.syrenor.libs.billing.google;

import android.util.Log;

import com.android.billingclient.api.Purchase;

import org.json.JSONException;
import org.json.JSONObject;

class PurchaseCompat {

    /**
     * If the JSON fails to parse, the stack trace is printed, mParsedJson stays null, and the next
     * optString call throws NullPointerException out of the constructor. Missing fields become "",
     * 0 or 0L, the optString, optLong and optInt defaults.
     */
    public PurchaseCompat(String itemType, String jsonPurchaseInfo,
                          String signature, String currencyCode) {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        try {
            mParsedJson = new JSONObject(mOriginalJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mOrderId = mParsedJson.optString("orderId");
        mPackageName = mParsedJson.optString("packageName");
        mSku = mParsedJson.optString("productId");
        mPurchaseTime = mParsedJson.optLong("purchaseTime");
        mPurchaseState = mParsedJson.optInt("purchaseState");
        mDeveloperPayload = mParsedJson.optString("developerPayload");
        // Uses "token" if present, otherwise "purchaseToken", otherwise "".
        mToken = mParsedJson.optString("token", mParsedJson.optString("purchaseToken"));

        // Starts at 0. Only setSubscriptionExpireTime changes it, and only for subscriptions.
        mSubscriptionExpireTime = 0;
        this.currencyCode = currencyCode;
    }

    public PurchaseCompat(String itemType, Purchase purchase, String currencyCode) {
        this(itemType, purchase.getOriginalJson(), purchase.getSignature(), currencyCode);
        this.gPurchaseV3 = purchase;
    }

    /**
     * The "" item type passed to this() is replaced here. A "kind" equal to the subscription
     * constant gives "subs"; any other value, or a missing one, gives "inapp".
     */
    public PurchaseCompat(Purchase purchase, String currencyCode) {
        this("", purchase.getOriginalJson(), purchase.getSignature(), currencyCode);
        this.gPurchaseV3 = purchase;

        mItemType = mParsedJson.optString("kind").equals(STRINGFIED_SUBSCRIPTION_KIND) ? "subs" : "inapp";
    }

    /**
     * Keys of the envelope written by toString and read by buildFromString. toString does not
     * write the currency code, so a round trip gives currencyCode "".
     */
    final private static String STRINGFIED_ITEM_TYPE = "itemType";
    final private static String STRINGFIED_ORIGINAL_JSON = "originalJson";
    final private static String STRINGFIED_SIGNATURE = "signature";
    final private static String STRINGFIED_CURRENCY_CODE = "currencyCode";
    final private static String STRINGFIED_SUBSCRIPTION_KIND = "androidpublisher#subscriptionPurchase";

    String mItemType;
    String mPackageName;
    String mSku;
    String mToken;
    String mOriginalJson;
    String mSignature;
    String mOrderId;
    String mDeveloperPayload;
    long mPurchaseTime;
    int mPurchaseState;
    private JSONObject mParsedJson;
    private Purchase gPurchaseV3;
    long mSubscriptionExpireTime;
    String currencyCode;

    /**
     * Converts a string object to a purchasecompat object and returns it
     * @param stringifiedEvent: the stringified object
     * @return the purchaseCompat object, or null if it could not be parsed
     * @throws JSONException
     */
    public static PurchaseCompat buildFromString(String stringifiedEvent) throws JSONException {
        PurchaseCompat purchase;
        try {
            JSONObject jsonObject = new JSONObject(stringifiedEvent);
            String itemType = jsonObject.getString(STRINGFIED_ITEM_TYPE);
            String originalJson = jsonObject.getString(STRINGFIED_ORIGINAL_JSON);
            String signature = jsonObject.getString(STRINGFIED_SIGNATURE);
            String currencyCode = jsonObject.optString(STRINGFIED_CURRENCY_CODE);

            purchase = new PurchaseCompat(itemType, originalJson, signature, currencyCode);
        } catch (Exception ex) {
            Log.e("ApolloStoreKit", ex.toString());
            purchase = null;
        }
        return purchase;
    }

    public Purchase getPurchase() {
        return gPurchaseV3;
    }

    public String getItemType() {
        return mItemType;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getSku() {
        return mSku;
    }

    public long getPurchaseTime() {
        return mPurchaseTime;
    }

    public int getPurchaseState() {
        return mPurchaseState;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getToken() {
        return mToken;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    /**
     * Example: orderId "A1" and token "t9" give "A1/t9". Missing values appear as empty strings,
     * such as "/t9".
     */
    public String getId() {
        return mOrderId + "/" + mToken;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    /**
     * Returns true whether this purchase is a subscription purchase, and false otherwise.
     * @return  Boolean
     */
    public boolean isSubscription() {
        // Throws NullPointerException if the item type was passed as null.
        return mItemType.equals("subs");
    }

    /**
     * Calls on non-subscription purchases are ignored, so their expiry stays 0.
     */
    public void setSubscriptionExpireTime(long subscriptionExpireTime) {
        if (isSubscription()) {
            mSubscriptionExpireTime = subscriptionExpireTime;
        }
    }

    public long getSubscriptionExpireTime() {
        return mSubscriptionExpireTime;
    }

    @Override
    public String toString() {
        // Returns "" if building the JSON fails.
        String stringifiedRetValue = "";

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.accumulate(STRINGFIED_ORIGINAL_JSON, mOriginalJson);
            jsonObject.accumulate(STRINGFIED_SIGNATURE, mSignature);
            jsonObject.accumulate(STRINGFIED_ITEM_TYPE, mItemType);
            stringifiedRetValue = jsonObject.toString();
        } catch (JSONException ex) {

        }
        return stringifiedRetValue;
    }

    @Override
    public int hashCode() {
        // gPurchaseV3 is set only by the two Purchase-based constructors. Objects from
        // buildFromString or the string constructor have it null, so this throws
        // NullPointerException.
        return gPurchaseV3.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        // Two objects of the same class count as equal whenever their hash codes match. No fields
        // are compared.
        return other != null && this.getClass() == other.getClass()?(other.hashCode()==hashCode()):false;
    }
}
