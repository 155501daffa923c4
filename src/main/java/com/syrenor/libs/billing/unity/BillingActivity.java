/*
 * Routes activity results to the billing manager and passes deep link URIs from the launching
 * intent and from later intents to DeepLinkSender. A result that arrives before
 * BillingWrapper.instance is set is only logged. If its request code matches the one checked here,
 * trackNullCheckHit also sends an analytics event, capped by a counter kept in private
 * preferences.
 */
package com.syrenor.libs.billing.unity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import com.syrenor.libs.analytics.unity.AnalyticsWrapper;
import com.syrenor.libs.core.Logger;
import com.unity3d.player.UnityPlayerActivity;

import java.util.HashMap;
import java.util.Map;

public class BillingActivity extends UnityPlayerActivity {
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.log(this, "onActivityResult; requestCode=%d, resultCode=%d, data=%s",
                requestCode,
                resultCode,
                data);
        // instance is set by one of BillingWrapper's Init methods, so results that arrive before
        // that have no manager to go to.
        if (BillingWrapper.instance != null) {
            BillingWrapper.instance.handleActivityResult(requestCode, resultCode, data);
        } else {
            Logger.warn(this, "Billing not initialized yet - ignoring activity result!");
            int RC_REQUEST = 5621;
            // Only results whose requestCode equals the local RC_REQUEST value are counted; other
            // early results are just logged.
            if (requestCode == RC_REQUEST) {
                trackNullCheckHit(resultCode);
            }
        }
    }

    private void trackNullCheckHit(int resultCode) {
        // Without analytics there is nothing to send, so the counter is not advanced either.
        if (AnalyticsWrapper.instance == null) return;
        try {
            String TMP_COUNTER_STORAGE = "_tmp_counter";
            SharedPreferences tmpCounterPrefs = getSharedPreferences(TMP_COUNTER_STORAGE, MODE_PRIVATE);
            String SPKEY_NULLCHECKCOUNTER = "nullCheckCounter";

            int nullCheckCounter = tmpCounterPrefs.getInt(SPKEY_NULLCHECKCOUNTER, 0);
            // Stored values 0 through 50 send an event, so at most 51 events go out per app data
            // store; after that the counter keeps growing but nothing is sent.
            if (nullCheckCounter <= 50) {
                Map<String, String> params = new HashMap<>();
                params.put("resultCode", String.valueOf(resultCode));
                AnalyticsWrapper.instance.sendEvent("IAP_00_TMP_NullCheckHit", params);
            }
            SharedPreferences.Editor prefsEditor = tmpCounterPrefs.edit();
            prefsEditor.putInt(SPKEY_NULLCHECKCOUNTER, nullCheckCounter + 1);
            // apply writes to disk asynchronously, but the new value is visible at once to the
            // next getInt in this process.
            prefsEditor.apply();
        } catch (Exception e) {
            Logger.warn(this, "Couldn't track null check hit");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri deepLink = getIntent().getData();
        if (deepLink != null) {
            DeepLinkSender.NotifyReceivedDeepLink(deepLink);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An intent delivered to an already running activity comes through this parameter, while
        // getIntent() still returns the original launch intent, so the link is read from intent.
        Uri deepLink = intent.getData();
        if (deepLink != null) {
            DeepLinkSender.NotifyReceivedDeepLink(deepLink);
        }
    }
}
