/*
 * Static bridge that Unity calls to set up and drive a BillingManager, and that reports results
 * back to Unity as strings. An Init variant must run first. It rejects a second initialization,
 * sets the shared handler and debug flag through CreateBuilder, picks a store backend and stores
 * the built manager in instance, which the other methods and BillingActivity use. Purchase,
 * consume and update requests are posted to the main looper. Queries run on the caller's thread
 * and flatten their results into semicolon-separated strings. Asynchronous outcomes arrive on
 * UnityBillingListener, which sends them to one fixed Unity target object.
 */
package com.syrenor.libs.billing.unity;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.syrenor.libs.analytics.unity.AnalyticsWrapper;
import com.syrenor.libs.billing.BillingListener;
import com.syrenor.libs.billing.BillingManager;
import com.syrenor.libs.billing.ConsumeInfo;
import com.syrenor.libs.billing.CustomPlayerIdProvider;
import com.syrenor.libs.billing.PayloadBuilder;
import com.syrenor.libs.billing.ProductInfo;
import com.syrenor.libs.billing.PurchaseInfo;
import com.syrenor.libs.core.Logger;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

public class BillingWrapper {
    /**
     * Null until an Init variant succeeds and never cleared in this class, so Validate blocks
     * every later Init.
     */
    public static BillingManager instance;
    private static boolean debug;
    /**
     * Bound to the main looper and created in CreateBuilder, so the methods that post to it need a
     * prior Init.
     */
    private static Handler handler;
    /**
     * The payload builder returns this field each time the manager asks, so a map set by
     * SetCustomPayload before or after Init is what the next request sees; it is null until set.
     */
    private static Map<String, String> customPayload;

    /**
     * Sets debug and creates the handler as side effects and then applies the settings that every
     * store shares; each caller adds its store-specific parts and calls build.
     */
    private static BillingManager.Builder CreateBuilder(Activity activity, boolean debug) {
        BillingWrapper.debug = debug;
        BillingWrapper.handler = new Handler(Looper.getMainLooper());
        if (debug) {
            // Only turns logging on; a false debug leaves Logger's current state as it is.
            Logger.setEnabled(true);
        }

        return BillingManager.init(activity)
                .withAnalytics(AnalyticsWrapper.instance)
                .withListener(new UnityBillingListener())
                .withPayloadBuilder(new PayloadBuilder() {
                    @Override
                    public Map<String, String> onPayloadRequested() {
                        // Reads the static field at request time instead of capturing a value
                        // during init.
                        return BillingWrapper.customPayload;
                    }
                })
                .withDebug(debug);
    }

    /**
     * Returns false, with a warning, once instance is set; each Init then returns early and leaves
     * the first manager and handler untouched.
     */
    private static boolean Validate() {
        if (instance != null) {
            Logger.warn(BillingWrapper.class, "Already initialized");
            return false;
        }
        return true;
    }

    public static void Init(final Activity activity,
                            String publicKey,
                            String[] allProducts,
                            String[] subscribableProducts,
                            boolean debug) {
        if (!Validate()) return;

        Logger.log(activity, "Initializing Google Billing");
        // Arrays.asList throws on a null array, so both product arrays must be non-null here,
        // unlike the path that uses DecodeProductsArray, which maps null to an empty array.
        instance = CreateBuilder(activity, debug)
                .withGoogle(publicKey, Arrays.asList(subscribableProducts))
                .withProducts(Arrays.asList(allProducts))
                .build();
    }

    public static void InitAmazon(final Activity activity,
                                  String[] allProducts,
                                  String[] subscribableProducts,
                                  boolean debug) {
        if (!Validate()) return;

        Logger.log(activity, "Initializing Amazon Billing");
        instance = CreateBuilder(activity, debug)
                .withAmazon()
                .withProducts(Arrays.asList(allProducts))
                .build();
    }

    public static void InitWithXiaomi(final Activity activity,
                                      String appID,
                                      String appSecretKey,
                                      String[] consumables,
                                      String[] nonConsumables,
                                      boolean debug) {
        if (!Validate()) return;

        Logger.log(activity, "Initializing Xiaomi Billing");
        // Both lists are decoded before the builder runs, so a malformed entry throws before
        // instance is assigned and a later Init can still succeed.
        ProductInfo[] consumablesArray = DecodeProductsArray(consumables);
        ProductInfo[] nonConsumablesArray = DecodeProductsArray(nonConsumables);

        instance = CreateBuilder(activity, debug)
                .withXiaomi(appID, appSecretKey,
                        Arrays.asList(consumablesArray),
                        Arrays.asList(nonConsumablesArray))
                .build();
    }

    public static void InitWithCafeBazaar(final Activity activity,
                                          String key,
                                          String[] allProducts,
                                          String[] subscribableProducts,
                                          boolean debug) {
        if (!Validate()) return;

        Logger.log(activity, "Initializing Cafebazaar Billing");

        instance = CreateBuilder(activity, debug)
                .withCafeBazaar(key, Arrays.asList(subscribableProducts))
                .withProducts(Arrays.asList(allProducts))
                .build();
    }

    /**
     * Like the other query and setter methods here, this uses instance directly, so it needs a
     * prior Init; it runs on the caller's thread.
     */
    public static boolean IsAvailable() {
        return instance.checkIfBillingIsAvailable();
    }

    public static boolean IsPayingUser() {
       return instance.isPayingUser();
    }

    /**
     * Only stores the map, so it may be called before Init.
     */
    public static void SetCustomPayload(Map<String, String> customPayload) {
        BillingWrapper.customPayload = customPayload;
    }

    public static void SetCustomPlayerId(final String customPlayerId) {
        // The anonymous provider captures the final parameter and returns that same string every
        // time it is asked.
        instance.setCustomPlayerIdProvider(new CustomPlayerIdProvider() {
            @Override
            public String onCustomPlayerIdRequested() {
                return customPlayerId;
            }
        });
    }

    public static void MarkPayingUser() {
        instance.setPayingUser(true);
    }

    public static void BuyProduct(final Activity activity, final String productId, final String gameLocation,
                                  final Map<String, String> gameParams) {
        Logger.log(activity, "BuyProduct");
        // Posted so that the store call runs on the Android main thread; the Runnable reads
        // instance when it runs, not when it is posted.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Logger.log(activity, "requestPurchase");
                instance.requestPurchase(productId, activity, gameLocation, gameParams);
            }
        });
    }

    public static void BuySubscription(final Activity activity, final String productId, final String gameLocation,
                                       final Map<String, String> gameParams,
                                       final String[] previousProductSkus) {
        Logger.log(activity, "BuySubscription");
        handler.post(new Runnable() {
            @Override
            public void run() {
                instance.requestSubscription(productId, activity, gameLocation, gameParams, previousProductSkus);
            }
        });
    }

    public static void BuySubscription(final Activity activity, final String productId, final String gameLocation,
                                       final Map<String, String> gameParams) {
        // Passes null for previousProductSkus, meaning no earlier subscription SKUs are supplied.
        BuySubscription(activity, productId, gameLocation, gameParams, null);
    }

    public static void Consume(final String productId) {
        // Nothing is returned to the caller; the outcome arrives later through the listener's
        // onConsumeFinished.
        handler.post(new Runnable() {
            @Override
            public void run() {
                instance.consumeProduct(productId);
            }
        });
    }

    /**
     * Gives "name;sku;price" (for example "Gems;gems_100;0.99"), or null when the manager knows no
     * product with that id.
     */
    public static String GetProduct(String productId) {
        ProductInfo product = instance.getProduct(productId);
        if (product == null) return null;
        else return product.getName() + ";" + product.getSku() + ";" + product.getPrice();
    }

    /**
     * Joins each product's GetProduct string with "|", for example "A;a;1|B;b;2"; an empty product
     * list gives an empty string, not null.
     */
    public static String GetProductsList() {
        StringBuilder result = new StringBuilder();
        Iterator<ProductInfo> iterator = instance.getProductsList().iterator();
        while (iterator.hasNext()) {
            ProductInfo product = iterator.next();
            result.append(GetProduct(product.getSku()));
            // The separator goes only between items, so the result has no trailing "|".
            if (iterator.hasNext()) result.append("|");
        }
        return result.toString();
    }

    /**
     * Gives "sku;orderId;token", or null when the manager has no purchase for that id.
     */
    public static String GetPurchase(String productId) {
        PurchaseInfo purchaseInfo = instance.getPurchase(productId);
        if (purchaseInfo == null) return null;
        else
            return purchaseInfo.getSku() + ";" + purchaseInfo.getOrderId() + ";" + purchaseInfo.getToken();
    }

    public static void UpdateProducts() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                instance.updateProductsList();
            }
        });
    }

    public static void UpdatePurchases() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                instance.updatePurchasesList();
            }
        });
    }

    public static void ResetSubscriptionExpirations() {
        instance.resetSubscriptionExpirations();
    }

    /**
     * Expects at least three ";"-separated fields; extra fields are ignored. String.split drops
     * trailing empty strings, so "a;b;" yields two fields and throws.
     */
    private static ProductInfo DecodeProductString(String productStr) {
        String[] fields = productStr.split(";");
        if (fields.length < 3) {
            // ExceptionInInitializerError is an Error, not an Exception, so catch (Exception)
            // blocks do not stop it from leaving InitWithXiaomi.
            throw new ExceptionInInitializerError("Wrong product string for xiaomi");
        }
        // Fields are reordered: for "X;Y;Z" this builds ProductInfo("Y", "Z", "", "X", "").
        return new ProductInfo(fields[1], fields[2], "", fields[0], "");
    }

    private static ProductInfo[] DecodeProductsArray(String[] list) {
        // A null list becomes an empty array, so the matching product list passed to the builder
        // is empty rather than a failure.
        if (list == null) return new ProductInfo[0];
        ProductInfo[] res = new ProductInfo[list.length];
        for (int i = 0; i < list.length; i++) {
            res[i] = DecodeProductString(list[i]);
        }
        return res;
    }

    /**
     * Turns each billing callback into a UnityPlayer.UnitySendMessage call on one target object,
     * with the callback name as the method name and a string argument, because that call carries
     * only strings.
     */
    private static class UnityBillingListener implements BillingListener {
        /**
         * Name of the Unity GameObject that receives every message sent by this listener.
         */
        public static final String TARGET_CLASS = "ApolloBillingManagerBinding";

        @Override
        public void onBillingStarted(boolean isAvailable) {
            Logger.log(this, "onBillingStarted; success=%b", isAvailable);
            // The argument is "true" or "false".
            UnityPlayer.UnitySendMessage(TARGET_CLASS, "onBillingStarted", Boolean.toString(isAvailable));
        }

        @Override
        public void onProductsUpdateFinished(boolean success) {
            Logger.log(this, "onProductsUpdateFinished; success=%b", success);
            UnityPlayer.UnitySendMessage(TARGET_CLASS, "onProductsUpdateFinished", Boolean.toString(success));
        }

        @Override
        public void onPurchasesUpdateFinished(boolean success) {
            Logger.log(this, "onPurchasesUpdateFinished; success=%b", success);
            UnityPlayer.UnitySendMessage(TARGET_CLASS, "onPurchasesUpdateFinished", Boolean.toString(success));
        }

        @Override
        public void onPurchaseFinished(PurchaseInfo purchaseInfo, PurchaseResult result) {
            Logger.log(this, "onPurchaseFinished; purchaseInfo=%s, result=%s", purchaseInfo, result);
            // Sends six fields in this order:
            // sku;orderId;token;isSubscription;expireTime;resultName, for example
            // "s1;o1;t1;true;1700;OK".
            UnityPlayer.UnitySendMessage(TARGET_CLASS, "onPurchaseFinished", purchaseInfo.getSku() + ";" + purchaseInfo.getOrderId() + ";" + purchaseInfo.getToken() + ";" + purchaseInfo.isSubscription() + ";" + purchaseInfo.getSubscriptionExpireTime() + ";" + result.name());
        }

        @Override
        public void onConsumeFinished(ConsumeInfo consumeInfo, boolean success) {
            Logger.log(this, "onConsumeFinished; productId=%s, orderId=%s success=%b",
                    consumeInfo.getProductId(),
                    consumeInfo.getOrderId(),
                    success);
            // Sends productId;orderId;success, with success as "true" or "false".
            UnityPlayer.UnitySendMessage(TARGET_CLASS, "onConsumeFinished", consumeInfo.getProductId() + ";" + consumeInfo.getOrderId() + ";" + success);
        }

        @Override
        public void onCancelProduct(String productId) {
            Logger.log(this, "onCancelProduct; productId=%s", productId);
            UnityPlayer.UnitySendMessage(TARGET_CLASS, "onCancelProduct", productId);
        }

        @Override
        public void onRefundProduct(String productId) {
            Logger.log(this, "onRefundProduct; productId=%s", productId);
            UnityPlayer.UnitySendMessage(TARGET_CLASS, "onRefundProduct", productId);
        }

        @Override
        public void onSubscriptionExpirationUpdated(PurchaseInfo purchaseInfo) {
            Logger.log(this, "onSubscriptionExpirationUpdated", purchaseInfo.getSku(), purchaseInfo.getSubscriptionExpireTime());
            // Sends sku;orderId;token;expireTime, the same first three fields as a purchase but
            // without the subscription flag and result.
            UnityPlayer.UnitySendMessage(TARGET_CLASS, "onSubscriptionExpirationUpdated", purchaseInfo.getSku() + ";" + purchaseInfo.getOrderId() + ";" + purchaseInfo.getToken() + ";" + purchaseInfo.getSubscriptionExpireTime());
        }

        @Override
        public void onException(Exception ex) {
            // Exceptions are only logged; Unity receives no message for them.
            Logger.warn(this, "onException", ex);
        }
    }
}
