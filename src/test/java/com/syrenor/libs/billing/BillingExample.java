package com.syrenor.libs.billing;

import static com.syrenor.libs.billing.TestSupport.await;

import android.content.Intent;
import android.net.Uri;

import com.android.billingclient.api.BillingClient;
import com.syrenor.libs.analytics.AnalyticsManager;
import com.syrenor.libs.analytics.unity.AnalyticsWrapper;
import com.syrenor.libs.billing.unity.BillingActivity;
import com.syrenor.libs.billing.unity.BillingWrapper;
import com.syrenor.libs.billing.unity.DeepLinkSender;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The example: plays the Unity game's part against the Play stand-in and prints every message
 * Unity would receive. The default test run leaves it out; run it with
 * {@code mvn -q test -Dtest=BillingExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingExample {

    private static void waitFor(String method) {
        await(() -> UnityPlayer.sentMessages.stream().anyMatch(message -> message.split(" ")[1].equals(method)));
    }

    @Test
    public void run() {
        AnalyticsWrapper.instance = new AnalyticsManager();
        BillingClient.addProduct("gold", BillingClient.SkuType.INAPP, "Gold", "€1.00", 1000000, "EUR");
        BillingClient.addProduct("vip", BillingClient.SkuType.SUBS, "VIP", "$4.99", 4990000, "USD");
        BillingActivity activity = Robolectric.buildActivity(BillingActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("mygame://reward?id=7"))).setup().get();

        BillingWrapper.Init(activity, "public-key", new String[] {"gold", "vip"}, new String[] {"vip"}, true);
        waitFor("onBillingStarted");
        // The start loads the products once by itself; let that finish before asking again.
        await(() -> BillingWrapper.GetProduct("gold") != null);
        BillingWrapper.UpdateProducts();
        waitFor("onProductsUpdateFinished");
        System.out.println("products: " + BillingWrapper.GetProductsList());
        BillingWrapper.BuyProduct(activity, "gold", "example", null);
        waitFor("onPurchaseFinished");
        BillingWrapper.UpdatePurchases();
        waitFor("onPurchasesUpdateFinished");
        BillingWrapper.Consume("gold");
        waitFor("onConsumeFinished");
        DeepLinkSender.DeepLinkReceiverIsAlive();
        waitFor("onDeepLinkReceived");
    }
}
