// Stand-in for Google Play Billing Library 5 (com.android.billingclient.api), which no registry
// serves; BillingClient holds the Play Store side.
package com.android.billingclient.api;

/**
 * The older view of a catalogue product, used where product details are not supported.
 */
public class SkuDetails {
    final ProductDetails product;

    SkuDetails(ProductDetails product) {
        this.product = product;
    }

    public String getSku() {
        return product.getProductId();
    }

    public String getTitle() {
        return product.getTitle();
    }

    public String getPrice() {
        return product.price.getFormattedPrice();
    }

    public long getPriceAmountMicros() {
        return product.price.getPriceAmountMicros();
    }

    public String getPriceCurrencyCode() {
        return product.price.getPriceCurrencyCode();
    }
}
