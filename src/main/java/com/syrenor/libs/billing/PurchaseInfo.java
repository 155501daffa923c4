package com.syrenor.libs.billing;

import java.util.Objects;

/**
 * A purchase as the back ends report it. Two purchases are equal when their sku, order id and
 * token are, so a copy made with the short constructor finds the full one in a list.
 */
public class PurchaseInfo {
    private final String sku;
    private final String orderId;
    private final String token;
    private final boolean subscription;
    private final long subscriptionExpireTime;

    public PurchaseInfo(String sku, String orderId, String token) {
        this(sku, orderId, token, false, 0);
    }

    public PurchaseInfo(String sku, String orderId, String token, boolean isSubscription, long subscriptionExpireTime) {
        this.sku = sku;
        this.orderId = orderId;
        this.token = token;
        this.subscription = isSubscription;
        this.subscriptionExpireTime = subscriptionExpireTime;
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getToken() {
        return token;
    }

    public boolean isSubscription() {
        return subscription;
    }

    /**
     * @return the expiry in milliseconds, or 0 when it is unknown or this is no subscription
     */
    public long getSubscriptionExpireTime() {
        return subscriptionExpireTime;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof PurchaseInfo)) {
            return false;
        }
        PurchaseInfo purchase = (PurchaseInfo) other;
        return Objects.equals(sku, purchase.sku) && Objects.equals(orderId, purchase.orderId)
                && Objects.equals(token, purchase.token);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sku, orderId, token);
    }
}
