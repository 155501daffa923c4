// Stand-in for Google Play Billing Library 5 (com.android.billingclient.api), which no registry
// serves; BillingClient holds the Play Store side.
package com.android.billingclient.api;

import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A snapshot of an owned purchase. Its JSON holds orderId, packageName, productId, purchaseTime,
 * purchaseState, purchaseToken, acknowledged and, for a subscription, kind.
 */
public class Purchase {
    private final Map<String, Object> fields;
    private final String originalJson;

    Purchase(Map<String, Object> fields) {
        this.fields = new HashMap<>(fields);
        this.originalJson = new JSONObject(fields).toString();
    }

    public String getOriginalJson() {
        return originalJson;
    }

    /**
     * The stand-in store has no signing key, so purchases carry no signature.
     */
    public String getSignature() {
        return "";
    }

    public List<String> getProducts() {
        return Collections.singletonList((String) fields.get("productId"));
    }

    public String getOrderId() {
        return (String) fields.get("orderId");
    }

    public long getPurchaseTime() {
        return (Long) fields.get("purchaseTime");
    }

    public String getPurchaseToken() {
        return (String) fields.get("purchaseToken");
    }

    public boolean isAcknowledged() {
        return Boolean.TRUE.equals(fields.get("acknowledged"));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Purchase && originalJson.equals(((Purchase) other).originalJson);
    }

    @Override
    public int hashCode() {
        return originalJson.hashCode();
    }
}
