package com.syrenor.libs.billing.internal;

/**
 * A request to consume the purchase of one product.
 */
public class ConsumeOperation {
    private final String productId;

    public ConsumeOperation(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }
}
