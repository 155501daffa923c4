// Stand-in for the Amazon Appstore IAP SDK (com.amazon.device.iap), which no registry serves;
// PurchasingService holds the store side.
package com.amazon.device.iap.model;

public class Product {
    private final String title;
    private final String price;

    public Product(String title, String price) {
        this.title = title;
        this.price = price;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }
}
