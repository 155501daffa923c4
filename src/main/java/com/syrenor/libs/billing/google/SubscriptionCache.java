/*
 * A process-wide singleton that keeps per-SKU subscription data in its own SharedPreferences file.
 * It stores a JSON object of expiration times, a JSON object of last-verification times, and an
 * int hash of the last custom payload. Init must run before getInstance, and destroy clears the
 * instance so the next Init builds a fresh one. When the payload hash changes, the
 * last-verification map is cleared, so every SKU then has no recorded verification time.
 */
package com.syrenor.libs.billing.google;

import android.content.Context;
import android.content.SharedPreferences;

import com.syrenor.libs.billing.PayloadBuilder;
import com.syrenor.libs.core.Logger;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionCache {

	// Field variables
	public static SubscriptionCache instance;

	final private boolean debug;
	private SharedPreferences sharedPreferences;

	// Private constants
	private static final String BILLING_SUBS_CACHE_PREFS = "com.syrenor.billing.subscache";
	private static final String SHARED_PREFS_KEY_SUBS_EXPIRATION_TIMES = "gbset";
	private static final String SHARED_PREFS_KEY_SUBS_LAST_VERIFICATION_TIMESTAMP = "gbslvt";
	private static final String SHARED_PREFS_KEY_SUBS_PAYLOAD = "gbsp";

	// Private constructor
	private SubscriptionCache(SharedPreferences sharedPreferences, boolean debug) {
		this.sharedPreferences = sharedPreferences;
		this.debug = debug;
	}
	// Public functions
	public static SubscriptionCache Init(Context context, boolean debug) {
		// Later Init calls return the existing instance and ignore their context and debug
		// arguments.
		if(instance != null) {
			return instance;
		} else {
			instance = new SubscriptionCache(context.getSharedPreferences(BILLING_SUBS_CACHE_PREFS, Context.MODE_PRIVATE), debug);
			return instance;
		}
	}

	public static SubscriptionCache getInstance() {
		if (instance == null) {
			// Throws IllegalArgumentException when Init has not been called or destroy cleared the
			// instance.
			throw new IllegalArgumentException("Must call init first!");
		} else {
			return instance;
		}
	}

	/**
	 * Non-positive timestamps are ignored. Otherwise the SKU's entry is added or overwritten and
	 * written synchronously with commit. Errors throw in debug builds and are logged otherwise.
	 */
	protected void cacheSubscriptionExpirationTime(String sku, long timestamp)
	{
		if(timestamp > 0)
		{
			try
			{
				String subsExpJsonString = sharedPreferences.getString(SHARED_PREFS_KEY_SUBS_EXPIRATION_TIMES, "{}");
				JSONObject expJson = new JSONObject(subsExpJsonString);
				expJson.put(sku, timestamp);
				SharedPreferences.Editor edit = sharedPreferences.edit().putString(SHARED_PREFS_KEY_SUBS_EXPIRATION_TIMES, expJson.toString());
				edit.commit();
			}
			catch (Exception ex)
			{
				if(debug) throw new RuntimeException(ex);
				Logger.warn(this, ex);
			}
		}
	}

	protected long getCachedSubscriptionExpirationTime(String sku)
	{
		try
		{
			String subsExpJsonString = sharedPreferences.getString(SHARED_PREFS_KEY_SUBS_EXPIRATION_TIMES, "{}");
			JSONObject expJson = new JSONObject(subsExpJsonString);
			// Returns 0 for an absent SKU, and also for an unreadable store through the catch
			// below.
			return expJson.optLong(sku, 0);
		}
		catch (Exception ex)
		{
			Logger.warn(this, ex);
		}

		return 0;
	}


	/**
	 * Stores the current time in milliseconds under the SKU, overwriting any earlier value. Errors
	 * are only logged.
	 */
	protected void updateLastSubscriptionVerificationTimestamp(String sku) {

		try {

			JSONObject json = getSubscriptionCache();
			json.put(sku, System.currentTimeMillis());

			SharedPreferences.Editor edit = sharedPreferences.edit().putString(SHARED_PREFS_KEY_SUBS_LAST_VERIFICATION_TIMESTAMP, json.toString());
			edit.apply();


		} catch (Exception ex) {
			Logger.warn(this, ex);
		}
	}

	protected JSONObject getSubscriptionCache() throws JSONException {

		String jsonSubsString = sharedPreferences.getString(SHARED_PREFS_KEY_SUBS_LAST_VERIFICATION_TIMESTAMP, "{}");

		return new JSONObject(jsonSubsString);
	}
	/**
	 * Compares the hash of the payload map's toString with the stored int. A null builder or null
	 * map returns false and changes nothing. For example, the first call has no stored hash, so it
	 * resets and stores the hash. A later call whose map gives the same string returns false.
	 */
	protected boolean resetSubscriptionCacheIfNecessary(PayloadBuilder payloadBuilder) {

		if (payloadBuilder == null) return false;
		Map<String, String> parameter = payloadBuilder.onPayloadRequested();

		if(parameter == null) return false;
		int hash = parameter.toString().hashCode();

		boolean hasCacheKey = sharedPreferences.contains(SHARED_PREFS_KEY_SUBS_PAYLOAD);
		boolean reset = !hasCacheKey || sharedPreferences.getInt(SHARED_PREFS_KEY_SUBS_PAYLOAD, 0) != hash;

		if (reset)
		{
			// Only the last-verification map is cleared; expiration times are kept.
			sharedPreferences.edit().putString(SHARED_PREFS_KEY_SUBS_LAST_VERIFICATION_TIMESTAMP, "{}").apply();
			sharedPreferences.edit().putInt(SHARED_PREFS_KEY_SUBS_PAYLOAD, hash).apply();
		}
		return reset;
	}

	protected void resetSubscriptionExpirations() {
		// Written synchronously with commit, unlike the apply calls above.
		sharedPreferences.edit().putString(SHARED_PREFS_KEY_SUBS_EXPIRATION_TIMES, "{}").commit();
	}


	protected static void destroy() {
		instance = null;
	}
}
