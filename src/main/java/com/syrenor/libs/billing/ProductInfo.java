package com.syrenor.libs.billing;

/**
 * A product of the store's catalogue, as the back ends read it.
 */
public class ProductInfo {
    private final String sku;
    private final String price;
    private final String priceValue;
    private final String name;
    private final String currencyCode;

    /**
     * @param sku          the product id
     * @param price        the price formatted for display
     * @param priceValue   the price in micros, or null when the store gives none
     * @param name         the product's title
     * @param currencyCode the ISO 4217 currency code, or "" when the store gives none
     */
    public ProductInfo(String sku, String price, String priceValue, String name, String currencyCode) {
        this.sku = sku;
        this.price = price;
        this.priceValue = priceValue;
        this.name = name;
        this.currencyCode = currencyCode;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public String getName() {
        return name;
    }
}
