package com.syrenor.libs.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.syrenor.libs.analytics.AnalyticsHeaderModifier;
import com.syrenor.libs.analytics.AnalyticsManager;
import com.syrenor.libs.billing.google.ApolloReceiptVerifierServer;
import com.syrenor.libs.billing.google.GoogleBillingV3;
import com.syrenor.libs.billing.google.ReceiptVerifierServer;
import com.syrenor.libs.billing.internal.ConsumeOperation;
import com.syrenor.libs.billing.utils.BroadcastBillingListener;
import com.syrenor.libs.core.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class is the main entry of the billing module. Always use this class to communicate with
 * the billing API.
 * To begin using this class, always:
 * <ol>
 * <li>Create a {@link com.syrenor.libs.billing.BillingManager.Builder} instance following the init
 * pattern below.</li>
 * <li>Then just use this class as you would any singleton.</li>
 * </ol>
 * To create this class, follow the instructions of the {@link com.syrenor.libs.billing.BillingManager.Builder},
 * don't try to instantiate it directly.
 * <pre>
 * {@code BillingManager billingManager = BillingManager.init(context)
 *                      .withGoogle(publicKey, skuWhiteList)
 *                      .withAnalytics(analyticsManager)
 *                      .withPayingUser(true)
 *                      .withListener(listener)
 *                      .build();}
 * Now you can call these methods
 * {@code BillingManager billingManager = BillingManager.getInstance();}
 * </pre>
 * You can have multiple listeners registered. Once you are no longer interested in receiving
 * callbacks you can remove the listener using the method {@link #removeListener(BillingListener)}.
 *
 * @see BillingManager
 * @see BillingManager.Builder
 */
public class BillingManager {

    /**
     * File and key that keep the paying-user flag across app restarts. Renaming either one loses
     * flags already saved on devices.
     */
    static final String PREFS_NAME = "bm";
    static final String PREF_PAYING_USER = "pu";
    private final SharedPreferences sharedPrefs;
    private final IBilling billing;
    private boolean payingUser;
    private ListenersWrapper listenersWrapper;

    /**
     * A null payingUser means the builder never called withPayingUser, so the saved flag is
     * restored, or false if none was saved. A non-null value is written over the saved one.
     */
    private BillingManager(final Context context, final IBilling billing, final Boolean payingUser, ListenersWrapper listenersWrapper) {
        this.billing = billing;
        sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.listenersWrapper = listenersWrapper;
        if (payingUser == null) {
            this.payingUser = sharedPrefs.getBoolean(PREF_PAYING_USER, false);
        } else {
            setPayingUser(payingUser);
        }
        // Each build replaces the singleton. This happens before the builder has applied the
        // payload builder, the analytics header and the broadcast back-reference.
        instance = this;
    }

    /**
     * Add a listener and will get callbacks for billing interactions.
     *
     * @param listener a listener which you will get callbacks with the billing interaction.
     */
    public void addListener(final BillingListener listener) {
        // A null listener is logged and ignored. Adding the same listener twice keeps one entry,
        // because the wrapper stores listeners in a set.
        listenersWrapper.add(listener);
    }

    /**
     * Removes a listener. If the listener is null or has not been added before, it will just
     * do nothing, this means, no exceptions or errors.
     *
     * @param listener a listener to remove
     * @return true if the listener was removed
     */
    public boolean removeListener(final BillingListener listener) {
        return listenersWrapper.remove(listener);
    }

    /**
     * Check if billing is available.
     *
     * @return true if billing is available and supported or false if not
     */
    public boolean checkIfBillingIsAvailable() {
        // Every call below checks billing for null. The factory returns null for types it has no
        // case for, and then calls do nothing or return false, an empty list or null.
        if (billing != null) {
            return billing.checkIfBillingIsAvailable();
        } else {
            return false;
        }
    }

    /**
     * Start a purchase for the product.
     *
     * @param productId the product id for this purchase
     * @param activity  the activity
     */
    public void requestPurchase(String productId, Activity activity) {
        if (billing != null) {
            billing.requestPurchase(productId, activity);
        }
    }

    /**
     * Start a purchase for the product.
     *
     * @param productId                the product id for this purchase
     * @param activity                 the activity
     * @param pointOfPurchase          the point of purchase string
     * @param purchaseExtraTrackingMap load any kind of key, value we might need to include into
     *                                 the purchase tracking
     */
    public void requestPurchase(String productId, Activity activity, String pointOfPurchase,
                                Map<String, String> purchaseExtraTrackingMap) {
        if (billing != null) {
            billing.requestPurchase(productId, activity, pointOfPurchase, purchaseExtraTrackingMap);
        }
    }

    /**
     * Consumes a purchase of the given product.
     *
     * @param productId the product id
     */
    public void consumeProduct(String productId) {
        if (billing != null) {
            final ConsumeOperation operation = new ConsumeOperation(productId);
            billing.consumeProduct(operation);
        }
    }

    /**
     * Start a subscription flow for this subscription product id.
     *
     * @param productId the product id for this subscription
     * @param activity  the activity context
     */
    public void requestSubscription(String productId, Activity activity) {
        if (billing != null) {
            billing.requestSubscription(productId, activity);
        }
    }

    /**
     * Start a subscription flow for this subscription product id, replacing the given
     * subscriptions.
     *
     * @param productIdToAdd            the product id for this subscription
     * @param activity                  the activity context
     * @param pointOfPurchase           the point of purchase
     * @param purchaseExtraTrackingMap  extra info to be sent in the tracking
     * @param subscriptionIdsToDowngrade the ids of the subscriptions to be replaced
     */
    public void requestSubscription(String productIdToAdd, Activity activity, String pointOfPurchase,
                                    Map<String, String> purchaseExtraTrackingMap, String[] subscriptionIdsToDowngrade) {
        if (billing != null) {
            billing.requestSubscription(productIdToAdd, activity, pointOfPurchase, purchaseExtraTrackingMap, subscriptionIdsToDowngrade);
        }
    }

    /**
     * Request a subscription
     *
     * @param productId                the subscription product id
     * @param activity                 the activity
     * @param pointOfPurchase          the point of purchase
     * @param purchaseExtraTrackingMap load any kind of key, value we might need to include into
     *                                 the purchase tracking
     */
    public void requestSubscription(String productId, Activity activity, String pointOfPurchase,
                                    Map<String, String> purchaseExtraTrackingMap) {
        // A null downgrade list starts a plain subscription that replaces nothing.
        requestSubscription(productId, activity, pointOfPurchase, purchaseExtraTrackingMap, null);
    }

    /**
     * Resets the subscription expirations in the billing implementation.
     */
    public void resetSubscriptionExpirations() {
        Logger.log(this, "Checking null");
        if (billing != null) {
            Logger.log(this, "Calling reset subscription NOT NULL");
            billing.resetSubscriptionExpirations();
        }
    }


    /**
     * Queries the product details for the products you registered before.
     */
    public void updateProductsList() {
        if (billing != null) {
            billing.updateProductsList();
        }
    }

    /**
     * Queries the purchases of the user.
     */
    public void updatePurchasesList() {
        if (billing != null) {
            billing.updatePurchasesList();
        }
    }

    /**
     * Returns the product list information or an empty list if billing is not set up.
     *
     * @return a product info list
     */
    public List<ProductInfo> getProductsList() {
        if (billing != null) {
            return billing.getProductsList();
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Returns the purchases list or an empty list if billing is not set up.
     *
     * @return the purchases list
     */
    public List<PurchaseInfo> getPurchases() {
        if (billing != null) {
            return billing.getPurchases();
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * This gets a product or null if there is no such product
     * The product list can be updated calling {@link #updateProductsList()}
     *
     * @param productId the product id
     * @return a product information or null
     */
    public ProductInfo getProduct(String productId) {
        if (billing != null) {
            return billing.getProduct(productId);
        } else {
            return null;
        }
    }

    /**
     * Forwards the activity result to the billing module.
     *
     * @param requestCode the request code
     * @param resultCode  the result code
     * @param data        the response intent delegated from the marketplace
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (billing != null) {
            billing.handleActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Call this method in the activity destroy, this will inform the billing internal
     * module to clean up and release resources.
     */
    public void onDestroy() {
        if (billing != null) {
            // Exceptions from the provider's cleanup are swallowed, so teardown in the activity
            // never fails because of billing.
            try {
                billing.onDestroy();
            } catch (Exception e) {
                // ignored
            }
        }
    }

    /**
     * This method will return a purchase for the productId passed in
     *
     * @param productId the product id
     * @return a purchase for the product
     */
    public PurchaseInfo getPurchase(String productId) {
        if (billing != null) {
            return billing.getPurchase(productId);
        } else {
            return null;
        }
    }

    /**
     * Sets the payload builder, only supported for Google billing.
     *
     * @param payloadBuilder the payload builder
     * @throws UnsupportedOperationException if the billing provider is not Google
     */
    public void setPayloadBuilder(PayloadBuilder payloadBuilder) {
        // This also throws when billing is null, since instanceof is false for null.
        if (!(billing instanceof GoogleBillingV3)) {
            throw new UnsupportedOperationException("The custom payload feature only works with " +
                    "Google");
        }
        ((GoogleBillingV3) billing).setPayloadBuilder(payloadBuilder);
    }

    /**
     * Only supported for Google billing. It throws UnsupportedOperationException for any other
     * provider or when billing is null. Builder.withCustomPlayerId instead passes the provider in
     * at creation.
     */
    public void setCustomPlayerIdProvider(CustomPlayerIdProvider customPlayerIdProvider) {
        if (!(billing instanceof GoogleBillingV3)) {
            throw new UnsupportedOperationException("The custom player id feature only works with " +
                    "Google");
        }
        ((GoogleBillingV3) billing).setCustomPlayerIdProvider(customPlayerIdProvider);
    }

    /**
     * Check if the user is paying, this flag is saved and will be retrieved next time the
     * app opens
     *
     * @return true if the user is paying or false if not
     */
    public boolean isPayingUser() {
        return payingUser;
    }

    /**
     * Set the flag to indicate if the user is paying or not
     *
     * @param payingUser true if user is paying or false if not
     */
    public void setPayingUser(boolean payingUser) {
        // The field is updated first and apply() writes asynchronously, so isPayingUser returns
        // the new value at once, even before the write reaches disk.
        this.payingUser = payingUser;
        sharedPrefs.edit()
                .putBoolean(PREF_PAYING_USER, payingUser)
                .apply();
    }


    /**
     * Written only by the constructor and read by getInstance. It stays null until the first
     * build().
     */
    private static BillingManager instance;

    /**
     * This is the runtime type returned by init(). Its call order relative to withGoogle or
     * withCafeBazaar does not matter: those install the default verifier only when none is set,
     * and this method overwrites whatever is there.
     */
    public static class InternalBuilder extends Builder {
        public InternalBuilder(Context context) {
            super(context);
        }

        public InternalBuilder withReceiptVerifierServer(ReceiptVerifierServer receiptVerifier) {
            billingManagerSettings.putProperty(BillingManagerSettings.RECEIPT_VERIFIER, receiptVerifier);
            return this;
        }
    }

    /**
     * Builder class for instantiating the billing manager instance.
     *
     * @see BillingManager
     */
    public static class Builder {
        private final Context context;
        BillingManagerSettings billingManagerSettings;
        private ListenersWrapper listenersWrapper;
        private PayloadBuilder payloadBuilder;
        private AnalyticsManager analyticsManager;
        /**
         * Boxed so that "never set" (null) can be told apart from false. The constructor then
         * restores the saved flag instead of overwriting it.
         */
        private Boolean payingUser;

        public Builder(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("Context cannot be null");
            }
            this.context = context;
            // The type starts as null, so the first provider call passes
            // checkManagerAlreadySelected.
            this.billingManagerSettings = new BillingManagerSettings(null, context);
        }

        public Builder withAnalytics(final AnalyticsManager analyticsManager) {
            this.analyticsManager = analyticsManager;
            this.billingManagerSettings.setBillingAnalytics(new BillingAnalytics(analyticsManager));
            return this;
        }

        /**
         * Nulls are skipped and the wrapper is created on the first non-null listener. build()
         * therefore fails unless at least one non-null listener was given.
         */
        public Builder withListener(final BillingListener billingListener) {
            if (billingListener != null) {
                if (listenersWrapper == null) {
                    this.listenersWrapper = new ListenersWrapper();
                }
                listenersWrapper.add(billingListener);
            }
            return this;
        }

        /**
         * This is optional. Without it the factory receives null from getProducts().
         */
        public Builder withProducts(List<String> products) {
            billingManagerSettings.putProperty(BillingManagerSettings.PRODUCTS_KEY, products);
            return this;
        }


        public Builder withGoogle(String publicKey, List<String> validatorSkuWhiteList) {
            checkManagerAlreadySelected();
            this.billingManagerSettings.selectGoogle();
            this.billingManagerSettings.putProperty(BillingManagerSettings.PUBLIC_KEY, publicKey);
            this.billingManagerSettings.putProperty(BillingManagerSettings.SKU_VALIDATOR_WHITE_LIST, validatorSkuWhiteList);
            // A verifier set earlier through InternalBuilder is kept. The default is installed
            // only when none is present.
            if (this.billingManagerSettings.getProperty(BillingManagerSettings.RECEIPT_VERIFIER) == null) {
                this.billingManagerSettings.putProperty(BillingManagerSettings.RECEIPT_VERIFIER, new ApolloReceiptVerifierServer());
            }
            return this;
        }

        public Builder withCafeBazaar(String publicKey, List<String> validatorSkuWhiteList) {
            checkManagerAlreadySelected();
            this.billingManagerSettings.selectCafeBazaar();
            this.billingManagerSettings.putProperty(BillingManagerSettings.PUBLIC_KEY, publicKey);
            this.billingManagerSettings.putProperty(BillingManagerSettings.SKU_VALIDATOR_WHITE_LIST, validatorSkuWhiteList);
            if (this.billingManagerSettings.getProperty(BillingManagerSettings.RECEIPT_VERIFIER) == null) {
                this.billingManagerSettings.putProperty(BillingManagerSettings.RECEIPT_VERIFIER, new ApolloReceiptVerifierServer());
            }
            return this;
        }

        public Builder withAmazon() {
            checkManagerAlreadySelected();
            this.billingManagerSettings.selectAmazon();
            return this;
        }

        public Builder withXiaomi(String appId, String publicKey, List<ProductInfo> xiaomiConsumables,
                                  List<ProductInfo> xiaomiNonConsumables) {
            checkManagerAlreadySelected();
            this.billingManagerSettings.selectXiaomi();
            this.billingManagerSettings.putProperty(BillingManagerSettings.APP_ID, appId);
            this.billingManagerSettings.putProperty(BillingManagerSettings.PUBLIC_KEY, publicKey);
            this.billingManagerSettings.putProperty(BillingManagerSettings.XIAOMI_CONSUMABLES, xiaomiConsumables);
            this.billingManagerSettings.putProperty(BillingManagerSettings.XIAOMI_NON_CONSUMABLES, xiaomiNonConsumables);
            return this;
        }

        /**
         * A second provider call throws, for example withGoogle(...).withAmazon().
         */
        private void checkManagerAlreadySelected() {
            if (this.billingManagerSettings.getType() != null) {
                throw new IllegalStateException("Cannot use multiple billing providers");
            }
        }

        public Builder withPayingUser(boolean isPaying) {
            this.payingUser = isPaying;
            return this;
        }

        public Builder withDebug(boolean debug) {
            this.billingManagerSettings.setDebug(debug);
            return this;
        }


        public Builder withPayloadBuilder(PayloadBuilder payloadBuilder) {
            this.payloadBuilder = payloadBuilder;
            return this;
        }

        public Builder withCustomPlayerId(CustomPlayerIdProvider customPlayerIdProvider) {
            this.billingManagerSettings.putProperty(BillingManagerSettings.CUSTOM_PLAYER_ID_PROVIDER, customPlayerIdProvider);
            return this;
        }

        /**
         * Requires withAnalytics and withListener with a non-null listener. Building again
         * replaces the instance returned by getInstance().
         */
        public BillingManager build() {
            if (listenersWrapper == null) {
                throw new IllegalStateException("BillingListener required. Please call withListener().");
            }
            if (analyticsManager == null) {
                throw new IllegalStateException("AnalyticsManager required. Please call withAnalytics().");
            }
            if (billingManagerSettings.getType() == null) {
                throw new IllegalStateException("No billing provider specified. You need to call either withGoogle() or withAmazon().");
            } else {
                // The listener must be on the settings before the factory runs, because providers
                // read getBillingListener() when they are constructed.
                final BroadcastBillingListener broadcastBillingListener = new BroadcastBillingListener(context, listenersWrapper);
                billingManagerSettings.setBillingListener(broadcastBillingListener);
                final IBilling billing = BillingManagerFactory.createBillingManager(billingManagerSettings);
                final BillingManager billingManager = new BillingManager(context, billing, payingUser, listenersWrapper);
                // Limited to Google because setPayloadBuilder throws for any other provider. With
                // another provider, the payload builder is dropped without notice.
                if (payloadBuilder != null && billingManagerSettings.getType().equals(BillingManagerFactory.BillingManagerType.GOOGLE)) {
                    billingManager.setPayloadBuilder(payloadBuilder);
                }
                analyticsManager.addHeaderModifier(new AnalyticsHeaderModifier() {
                    @Override
                    public void editHeader(Map<String, String> headersMap) {
                        // The flag is read each time a header is built, so headers follow later
                        // setPayingUser calls. The value is "true" or "false".
                        headersMap.put("is_paying_user", String.valueOf(billingManager.isPayingUser()));
                    }
                });
                // The back-reference is wired last: billing needs this listener and the manager
                // needs billing, so the listener cannot receive the manager any earlier.
                broadcastBillingListener.setBillingManager(billingManager);
                return billingManager;
            }

        }
    }

    /**
     * Fans each callback out to every registered listener. Because it is backed by a HashSet,
     * delivery order is unspecified. A listener that adds or removes listeners inside a callback
     * makes the loop throw ConcurrentModificationException.
     */
    private static class ListenersWrapper implements BillingListener {
        private final Set<BillingListener> listeners = new HashSet<>();

        private void add(final BillingListener listener) {
            if (listener == null) {
                Logger.log(this, "Tried to add a null listener");
            } else {
                this.listeners.add(listener);
            }
        }

        private boolean remove(final BillingListener listener) {
            // A null or unknown listener returns false and leaves the set unchanged.
            if (listener != null && listeners.contains(listener)) {
                listeners.remove(listener);
                return true;
            } else {
                return false;
            }
        }

        @Override
        public void onProductsUpdateFinished(boolean success) {
            for (BillingListener listener : listeners) {
                listener.onProductsUpdateFinished(success);
            }
        }

        @Override
        public void onPurchasesUpdateFinished(boolean success) {
            for (BillingListener listener : listeners) {
                listener.onPurchasesUpdateFinished(success);
            }
        }

        @Override
        public void onBillingStarted(boolean wasStarted) {
            for (BillingListener listener : listeners) {
                listener.onBillingStarted(wasStarted);
            }
        }

        @Override
        public void onPurchaseFinished(final PurchaseInfo purchaseInfo,
                                       BillingListener.PurchaseResult purchaseResult) {
            for (BillingListener listener : listeners) {
                listener.onPurchaseFinished(purchaseInfo, purchaseResult);
            }
        }

        @Override
        public void onConsumeFinished(final ConsumeInfo consumeInfo, final boolean consumed) {
            for (BillingListener listener : listeners) {
                listener.onConsumeFinished(consumeInfo, consumed);
            }
        }

        @Override
        public void onCancelProduct(String productId) {
            for (BillingListener listener : listeners) {
                listener.onCancelProduct(productId);
            }
        }

        @Override
        public void onRefundProduct(String productId) {
            for (BillingListener listener : listeners) {
                listener.onRefundProduct(productId);
            }
        }

        @Override
        public void onException(final Exception exception) {
            for (BillingListener listener : listeners) {
                listener.onException(exception);
            }
        }

        @Override
        public void onSubscriptionExpirationUpdated(final PurchaseInfo purchaseInfo) {
            for (BillingListener listener : listeners) {
                listener.onSubscriptionExpirationUpdated(purchaseInfo);
            }
        }
    }

    /**
     * Gets the existing instance of BillingManager or throws an {@link IllegalStateException}
     * if it was not initialized.
     *
     * @return an instance of BillingManager
     * @throws IllegalStateException if the BillingManager was not initialized.
     */
    public static BillingManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("You must init the support manager module before " +
                    "calling this method. Start by calling BillingManager.init(context).");
        } else {
            return instance;
        }
    }

    /**
     * This method will initialize the billing module returning the builder for that instance.
     * Building again replaces the instance returned by {@link #getInstance()}, so you should
     * only initialize one.
     *
     * @param context the context you can pass an application context
     * @return an instance of the configuration builder
     */
    public static synchronized Builder init(final Context context) {
        // A repeat call is only logged. The new builder's build() still replaces the existing
        // instance.
        if (instance != null) {
            Logger.log(null, "BillingManager.init is being called" + " " +
                    "more than once.");
        }
        // Returned as InternalBuilder so callers can cast it to reach withReceiptVerifierServer.
        return new InternalBuilder(context);
    }

}
