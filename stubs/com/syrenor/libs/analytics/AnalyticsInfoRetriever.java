// Stand-in for the maker's analytics library (com.syrenor.libs.analytics), which no registry serves.
package com.syrenor.libs.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class AnalyticsInfoRetriever {
    private static final String PREFS_NAME = "analytics_info";
    private static final String KEY_FIRST_INSTALL_ID = "fiu";

    /**
     * A random id made on the first call and kept in the app's preferences.
     */
    public static synchronized String getFirstInstallId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_FIRST_INSTALL_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_FIRST_INSTALL_ID, id).apply();
        }
        return id;
    }

    /**
     * The advertising id comes from an ad service, which is not here: always null.
     */
    public static String getAdvertisingId(Context context) {
        return null;
    }
}
