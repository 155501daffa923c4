/*
 * Turns filled BillingManagerSettings into the IBilling object for the chosen store. Each helper
 * takes its constructor arguments from the settings and casts the untyped property values back to
 * their stored types. The Google path also starts a background lookup of the advertising id, so
 * the returned object may be used before that id is set.
 */
package com.syrenor.libs.billing;

import android.os.AsyncTask;

import com.syrenor.libs.analytics.AnalyticsInfoRetriever;
import com.syrenor.libs.billing.amazon.AmazonBilling;
import com.syrenor.libs.billing.cafebazaar.CafeBazaarBilling;
import com.syrenor.libs.billing.google.GoogleBillingV3;
import com.syrenor.libs.billing.google.ReceiptVerifierServer;
import com.syrenor.libs.core.DeviceInfoRetriever;

import java.util.List;

public class BillingManagerFactory {

    /**
     * BillingManagerSettings holds one of these as its type, and the type stays null until a
     * select method runs.
     */
    enum BillingManagerType {
        GOOGLE, AMAZON, XIAOMI, CAFEBAZAAR
    }

    public static IBilling createBillingManager(BillingManagerSettings settings) {
        // A null type would throw NullPointerException here, which is why Builder.build() checks
        // the type before calling.
        switch (settings.getType()) {
            case GOOGLE:
                return createGoogleBillingManager(settings);
            case AMAZON:
                return createAmazonBillingManager(settings);
            case CAFEBAZAAR:
                return createCafeBazaarBillingManager(settings);

        }
        // XIAOMI has no case and ends up here; BillingManager's methods check for a null billing
        // and then do nothing.
        return null;
    }

    private static IBilling createCafeBazaarBillingManager(BillingManagerSettings settings) {
        ReceiptVerifierServer receiptVerifierServer = (ReceiptVerifierServer) settings.getProperty(BillingManagerSettings.RECEIPT_VERIFIER);
        // An absent key gives null, and a value of another type under this key throws
        // ClassCastException here.
        List<String> skuWhiteList = (List<String>) settings.getProperty(BillingManagerSettings.SKU_VALIDATOR_WHITE_LIST);
        CustomPlayerIdProvider customPlayerIdProvider = (CustomPlayerIdProvider) settings.getProperty(BillingManagerSettings.CUSTOM_PLAYER_ID_PROVIDER);
        return new CafeBazaarBilling(settings.getContext(), settings.getProducts(), settings.getPublicKey(),
                settings.getBillingAnalytics(), settings.getBillingListener(), receiptVerifierServer,
                skuWhiteList, AnalyticsInfoRetriever.getFirstInstallId(settings.getContext()), customPlayerIdProvider, settings.isDebug());
    }

    private static IBilling createGoogleBillingManager(final BillingManagerSettings settings) {
        ReceiptVerifierServer receiptVerifierServer = (ReceiptVerifierServer) settings.getProperty(BillingManagerSettings.RECEIPT_VERIFIER);
        List<String> skuWhiteList = (List<String>) settings.getProperty(BillingManagerSettings.SKU_VALIDATOR_WHITE_LIST);
        CustomPlayerIdProvider customPlayerIdProvider = (CustomPlayerIdProvider) settings.getProperty(BillingManagerSettings.CUSTOM_PLAYER_ID_PROVIDER);
        final String deviceModel = DeviceInfoRetriever.getDeviceModel();
        final GoogleBillingV3 billing = new GoogleBillingV3(settings.getContext(), settings.getProducts(), settings.getPublicKey(),
                settings.getBillingAnalytics(), settings.getBillingListener(), receiptVerifierServer,
                skuWhiteList, AnalyticsInfoRetriever.getFirstInstallId(settings.getContext()), null, deviceModel, customPlayerIdProvider, settings.isDebug());
        // The lookup runs off the calling thread, and setAdId is called after this method has
        // already returned.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                String advertisingId = AnalyticsInfoRetriever.getAdvertisingId(settings.getContext());
                billing.setAdId(advertisingId);
            }
        });
        return billing;
    }


    /**
     * Amazon gets no public key, receipt verifier or whitelist, so those properties are not read.
     */
    private static IBilling createAmazonBillingManager(BillingManagerSettings settings) {
        return new AmazonBilling(settings.getContext(), settings.getProducts(), settings.getBillingAnalytics(), settings.getBillingListener());
    }
}
