// Stand-in for Google Play Billing Library 5 (com.android.billingclient.api), which no registry
// serves; BillingClient holds the Play Store side.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

/**
 * A catalogue product: a subscription has one offer with one pricing phase, an in-app product a
 * one-time offer.
 */
public class ProductDetails {
    private final String productId;
    private final String productType;
    private final String title;
    final Price price;
    private final SubscriptionOfferDetails offer;
    private final OneTimePurchaseOfferDetails oneTimeOffer;

    ProductDetails(String productId, String productType, String title, String formattedPrice, long priceMicros,
                   String currencyCode) {
        this.productId = productId;
        this.productType = productType;
        this.title = title;
        this.price = new Price(formattedPrice, priceMicros, currencyCode);
        boolean subscription = BillingClient.SkuType.SUBS.equals(productType);
        offer = subscription ? new SubscriptionOfferDetails("offer:" + productId, new PricingPhase(price)) : null;
        oneTimeOffer = subscription ? null : new OneTimePurchaseOfferDetails(price);
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    public String getTitle() {
        return title;
    }

    /**
     * @return the offers of a subscription, or null for an in-app product
     */
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return offer == null ? null : Collections.singletonList(offer);
    }

    /**
     * @return the offer of an in-app product, or null for a subscription
     */
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTimeOffer;
    }

    /**
     * The token a purchase flow must name to buy this subscription, null for an in-app product.
     */
    String offerToken() {
        return offer == null ? null : offer.getOfferToken();
    }

    static class Price {
        private final String formattedPrice;
        private final long priceAmountMicros;
        private final String priceCurrencyCode;

        Price(String formattedPrice, long priceAmountMicros, String priceCurrencyCode) {
            this.formattedPrice = formattedPrice;
            this.priceAmountMicros = priceAmountMicros;
            this.priceCurrencyCode = priceCurrencyCode;
        }

        Price(Price price) {
            this(price.formattedPrice, price.priceAmountMicros, price.priceCurrencyCode);
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }
    }

    public static class PricingPhase extends Price {
        PricingPhase(Price price) {
            super(price);
        }
    }

    public static class OneTimePurchaseOfferDetails extends Price {
        OneTimePurchaseOfferDetails(Price price) {
            super(price);
        }
    }

    public static class PricingPhases {
        private final List<PricingPhase> pricingPhaseList;

        PricingPhases(List<PricingPhase> pricingPhaseList) {
            this.pricingPhaseList = pricingPhaseList;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return pricingPhaseList;
        }
    }

    public static class SubscriptionOfferDetails {
        private final String offerToken;
        private final PricingPhases pricingPhases;

        SubscriptionOfferDetails(String offerToken, PricingPhase phase) {
            this.offerToken = offerToken;
            this.pricingPhases = new PricingPhases(Collections.singletonList(phase));
        }

        public String getOfferToken() {
            return offerToken;
        }

        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }
    }
}
