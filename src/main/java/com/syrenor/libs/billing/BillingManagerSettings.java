/*
 * Holds the configuration that BillingManager.Builder collects and the factory reads: the store
 * type, a context, analytics, the listener and a map of named untyped properties. Builder methods
 * fill it, build() sets the listener just before the factory reads it.
 */
package com.syrenor.libs.billing;

import android.content.Context;

import java.util.HashMap;
import java.util.List;

class BillingManagerSettings {
    /**
     * Stays null until a select method runs, and the Builder treats a non-null value as a store
     * already chosen and rejects a second one.
     */
    private BillingManagerFactory.BillingManagerType type;
    /**
     * Values are stored as Object under the keys below, and readers cast them back. Putting the
     * same key again replaces the earlier value.
     */
    private HashMap<String, Object> properties;
    private Context context;
    private BillingAnalytics billingAnalytics;
    private BillingListener billingListener;
    public static final String PUBLIC_KEY = "publicKey";
    public static final String PRODUCTS_KEY = "productsKey";
    public static final String RECEIPT_VERIFIER = "receiptVerifier";
    public static final String SKU_VALIDATOR_WHITE_LIST = "skuWhiteList";
    public static final String CUSTOM_PLAYER_ID_PROVIDER = "customPlayerIdProvider";

    public static final String XIAOMI_CONSUMABLES = "xiaomiConsumables";
    public static final String XIAOMI_NON_CONSUMABLES = "xiaomiNonConsumables";
    public static final String APP_ID = "appId";
    private boolean debug;

    /**
     * The Builder passes a null type, so a store must be chosen later.
     */
    public BillingManagerSettings(BillingManagerFactory.BillingManagerType type, Context context) {
        this.type = type;
        this.context = context;
        this.debug = false;
        this.properties = new HashMap<>();
    }

    public void putProperty(String key, Object object) {
        properties.put(key, object);
    }

    /**
     * Returns null for an absent key, which withGoogle uses to keep an earlier receipt verifier.
     */
    public Object getProperty(String key) {
        return properties.get(key);
    }

    public BillingManagerFactory.BillingManagerType getType() {
        return type;
    }

    public Context getContext() {
        return context;
    }

    public String getPublicKey() {
        return (String) properties.get(PUBLIC_KEY);
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public boolean isDebug() {
        return debug;
    }

    /**
     * Unchecked cast. Returns null if withProducts was never called.
     */
    public List<String> getProducts() {
        return (List<String>) properties.get(PRODUCTS_KEY);
    }

    public void setBillingAnalytics(BillingAnalytics billingAnalytics) {
        this.billingAnalytics = billingAnalytics;
    }

    public void setBillingListener(BillingListener billingListener) {
        this.billingListener = billingListener;
    }

    public BillingAnalytics getBillingAnalytics() {
        return billingAnalytics;
    }

    public BillingListener getBillingListener() {
        return billingListener;
    }

    /**
     * Overwrites the type without checking, since the guard lives in the Builder.
     */
    public void selectGoogle() {
        this.type = BillingManagerFactory.BillingManagerType.GOOGLE;
    }

    public void selectAmazon() {
        this.type = BillingManagerFactory.BillingManagerType.AMAZON;

    }

    public void selectXiaomi() {
        this.type = BillingManagerFactory.BillingManagerType.XIAOMI;
    }

    public void selectCafeBazaar() {
        this.type = BillingManagerFactory.BillingManagerType.CAFEBAZAAR;
    }
}
