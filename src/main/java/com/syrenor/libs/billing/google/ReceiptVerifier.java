/*
 * Runs server-side validation of Google purchases and keeps two JSON string arrays in private
 * SharedPreferences: purchases still waiting for a final answer, and verified ones. verifyReceipt
 * first records the purchase as pending. It then builds one ValidateReceiptTask per server
 * address, all sharing one SyncData, registers them in activeTasks and runs them on the AsyncTask
 * thread pool. The first task to get a SUCCESS or FAILURE answer ends the attempt, updates both
 * stores, notifies the listener and cancels the other tasks. When every server fails or asks to
 * keep trying, a timer starts a new attempt with a doubled delay. This object's monitor guards
 * activeTasks and both stores, and each SyncData's monitor guards the counters of one attempt.
 */
package com.syrenor.libs.billing.google;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.syrenor.libs.billing.CustomPlayerIdProvider;
import com.syrenor.libs.billing.PayloadBuilder;
import com.syrenor.libs.core.Logger;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ReceiptVerifier
{
	/**
	 * Pending and verified purchases are each stored under their own key as a JSON array of
	 * PurchaseCompat.toString() strings.
	 */
	private static final String SHARED_PREFS_UNVERIFIED_KEY = "pr";
	private static final String SHARED_PREFS_VERIFIED_KEY = "vr";
	private static final String SHARED_PREFS_NAME = "gbrvpp";
	private static final String SERVER_ADDRESS_SUFFIX = "/v4/google_receipt";

	/**
	 * Base64 public key given to Security.generatePublicKey to check the server's signature on
	 * SUCCESS responses.
	 */
	private static final String SECURITY_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAwxIMrbHQAX1xUV6Aq72FazhAS6PeLRMxaemE9bOo/fwSLGDsH1ZNXm0YYWyJPWrLk/lstCdp7MzoJM78oLeoLxjZujbfSTZHYTyQGudu3CgKzVsKOGSSkxhqr0G9y3hyojoJenInnafUE/eHQOlKaC2ZnpWaQN81Q28r8AO0vomW1UkES79vLhXQFshm+gW2WGtaGT27Izip4oLSAJTVBSvF208StC7GYTTK5mT0ydlHVBCIKtSj7t53JgBQBInDeiKlglr7b7hUXK/FyYwMAKdSlg6pzMQWiR3nvUtLqmVvh3Har0W0ZtM0AOrq4wSq6SENixqUdqPqb+Wo3jWYLwIDAQAB";

	/**
	 * Maps each purchase that has an attempt in flight to that attempt's tasks. Its keys decide
	 * whether verifyReceipt starts new work and whether a scheduled retry still runs. Lookups
	 * depend on PurchaseCompat's equals and hashCode.
	 */
	private final Map<PurchaseCompat, ValidateReceiptTask[]> activeTasks = new HashMap<PurchaseCompat, ValidateReceiptTask[]>();
	private final SharedPreferences sharedPrefs;
	private final ReceiptVerifierServer server;
	/**
	 * One task per address in each attempt, so the length is also the number of failures that
	 * triggers a retry.
	 */
	private final String[] serversAddresses;
	private PayloadBuilder payloadBuilder;
	private String fiu;
	private String adId;
	private String deviceModel;
	private CustomPlayerIdProvider customPlayerIdProvider; 
	private final boolean debug;


	/**
	 * debug picks the server list and also makes JSON and payload errors throw RuntimeException
	 * instead of being logged.
	 */
	ReceiptVerifier(Context context, ReceiptVerifierServer server, String fiu, String adId, String deviceModel, CustomPlayerIdProvider customPlayerIdProvider, boolean debug)
	{
		this.server = server;
		this.sharedPrefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		// Starts as EMPTY so verifyReceipt can call onPayloadRequested without a null check.
		payloadBuilder = PayloadBuilder.EMPTY;
		this.debug = debug;
		this.fiu = fiu;
		this.adId = adId;
		this.deviceModel = deviceModel;
		setCustomPlayerIdProvider(customPlayerIdProvider);
		
		if (debug)
		{
			this.serversAddresses = new String[] {
					"https://receipts-stag.example" 
			};
		}
		else
		{
			this.serversAddresses = new String[] {
					"https://receipts-prod.example" 
			};
		}
	}

	public String getAdId() {
		return adId;
	}

	public void setAdId(String adId) {
		this.adId = adId;
	}

	/**
	 * Restarts validation for every pending purchase. Purchases that already have active tasks are
	 * skipped inside verifyReceipt. A corrupt store is reported to the listener and then thrown in
	 * debug builds or logged otherwise.
	 */
	synchronized void retryUnverifiedPurchases(ReceiptValidatorListener listener)
	{
		try
		{
			JSONArray purchasesJson = new JSONArray(sharedPrefs.getString(SHARED_PREFS_UNVERIFIED_KEY, "[]"));
			for (int i = 0; i < purchasesJson.length(); i++)
			{
				verifyReceipt(PurchaseCompat.buildFromString(purchasesJson.getString(i)), listener);
			}
		}
		catch (JSONException ex)
		{
			if (listener != null)
				listener.onException(ex);
			
			if (debug)
				throw new RuntimeException(ex);
			else
				Logger.warn(this, ex);
		}
	}

	/**
	 * Decodes the verified store. If parsing fails in a non-debug build, it returns the entries
	 * read before the failure.
	 */
	synchronized List<PurchaseCompat> getVerifiedPurchases()
	{
		List<PurchaseCompat> list = new ArrayList<PurchaseCompat>();
		try
		{
			JSONArray purchasesJson = new JSONArray(sharedPrefs.getString(SHARED_PREFS_VERIFIED_KEY, "[]"));
			for (int i = 0; i < purchasesJson.length(); i++)
			{
				list.add(PurchaseCompat.buildFromString(purchasesJson.getString(i)));
			}
		}
		catch (JSONException ex)
		{
			if (debug)
				throw new RuntimeException(ex);
			else
				Logger.warn(this, ex);
		}

		return list;
	}
	/**
	 * Decodes the pending store the same way, but catches any Exception, including failures from
	 * buildFromString.
	 */
	synchronized List<PurchaseCompat> getUnverifiedPurchases()
	{
		List<PurchaseCompat> list = new ArrayList<PurchaseCompat>();
		try
		{
			JSONArray purchasesJson = new JSONArray(sharedPrefs.getString(SHARED_PREFS_UNVERIFIED_KEY, "[]"));
			for (int i = 0; i < purchasesJson.length(); i++)
			{
				list.add(PurchaseCompat.buildFromString(purchasesJson.getString(i)));
			}
		}
		catch (Exception ex)
		{
			if (debug)
				throw new RuntimeException(ex);
			else
				Logger.warn(this, ex);
		}

		return list;
	}



	/**
	 * Purchases keep their pending entries, so retryUnverifiedPurchases can pick them up later.
	 * Emptying activeTasks also makes any scheduled retry timer skip its purchase.
	 */
	synchronized void stopVerifier()
	{
		// iterate over a copy, stopping removes entries from activeTasks
		for (PurchaseCompat purchase : new ArrayList<PurchaseCompat>(activeTasks.keySet()))
		{
			stopTasksForPurchase(purchase);
		}
	}

	/**
	 * The first attempt passes 1 second, so after doubling in handleError the first retry waits 2
	 * seconds.
	 */
	synchronized void verifyReceipt(PurchaseCompat purchase, ReceiptValidatorListener listener)
	{
		if (!activeTasks.containsKey(purchase))
		{
			verifyReceipt(purchase, listener, 1);
		}
	}

	/**
	 * Needs the ReceiptVerifier monitor held: both the public overload and the retry timer call it
	 * while holding that lock.
	 */
	private void verifyReceipt(PurchaseCompat purchase, ReceiptValidatorListener listener, int secondsToRetry)
	{
		Logger.log(this, "Verifying purchase: %s", purchase);

		// The purchase is saved as pending before any network work, so a crash or a stop leaves it
		// to be retried.
		addUnverifiedPurchase(purchase);

		// One SyncData per attempt, shared by that attempt's tasks only.
		SyncData sync = new SyncData();
		sync.secondsToRetry = secondsToRetry;
		ValidateReceiptTask []tasks = new ValidateReceiptTask[serversAddresses.length];

		JSONObject customPayload = null;
		try
		{
			// The payload is built once per attempt. A null or empty map leaves customPayload
			// null, so no "payload" field is sent.
			Map<String, String> payload = payloadBuilder.onPayloadRequested();
			if (payload != null && !payload.isEmpty())
			{
				customPayload = new JSONObject(payload);
			}
		}
		catch (Exception ex)
		{
			if (debug)
				throw new RuntimeException(ex);
			else
				Logger.warn(this, ex);
		}

		int i = 0;
		for (String serverAddress : serversAddresses)
		{
			serverAddress += SERVER_ADDRESS_SUFFIX;
			// The player id is requested separately for each server's task.
			String customPlayerId = customPlayerIdProvider.onCustomPlayerIdRequested();
			tasks[i++] = new ValidateReceiptTask(serverAddress, purchase, sync, fiu, adId, deviceModel, customPlayerId, listener, customPayload);
		}

		startTasksForPurchase(purchase, tasks);
	}

	private synchronized void startTasksForPurchase(PurchaseCompat purchase, ValidateReceiptTask[] tasks)
	{
		// Registered before the tasks run. A task that answers early needs this same monitor to
		// remove the entry, and the caller holds it until every task has been started.
		activeTasks.put(purchase, tasks);
		for (ValidateReceiptTask task : tasks)
		{
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	private synchronized void stopTasksForPurchase(PurchaseCompat purchase)
	{
		// Removing the entry first makes the purchase inactive. Tasks check isCancelled under the
		// sync lock before reporting, so cancelled ones stay silent.
		ValidateReceiptTask []tasks = activeTasks.remove(purchase);
		if (tasks != null)
		{
			for (ValidateReceiptTask task : tasks)
			{
				task.cancel(true);
			}
		}
	}

	/**
	 * Deduplicates by exact string equality and writes only when it appends. apply() saves
	 * asynchronously.
	 */
	private synchronized void addUnverifiedPurchase(PurchaseCompat purchase)
	{
		try
		{
			JSONArray purchasesJson = new JSONArray(sharedPrefs.getString(SHARED_PREFS_UNVERIFIED_KEY, "[]"));

			String purchaseString = purchase.toString();
			boolean add = true;
			for (int i = 0; i < purchasesJson.length(); i++) 
			{
				if (purchasesJson.getString(i).equals(purchaseString))
				{
					add = false;
					break;
				}
			}

			if (add)
			{
				purchasesJson.put(purchaseString);
				sharedPrefs.edit().putString(SHARED_PREFS_UNVERIFIED_KEY, purchasesJson.toString()).apply();
			}
		}
		catch (Exception ex)
		{
			if (debug)
				throw new RuntimeException(ex);
			else
				Logger.warn(this, ex);
		}
	}

	/**
	 * Rewrites the store without any entry equal to the purchase's string, even when nothing
	 * matched.
	 */
	private synchronized void removeUnverifiedPurchase(PurchaseCompat purchase)
	{
		try
		{
			JSONArray purchasesJson = new JSONArray(sharedPrefs.getString(SHARED_PREFS_UNVERIFIED_KEY, "[]"));
			JSONArray remainingPurchases = new JSONArray();

			String purchaseString = purchase.toString();
			for (int i = 0; i < purchasesJson.length(); i++) 
			{
				String currentPurchase = purchasesJson.getString(i);
				if (!currentPurchase.equals(purchaseString))
				{
					remainingPurchases.put(currentPurchase);
				}
			}

			sharedPrefs.edit().putString(SHARED_PREFS_UNVERIFIED_KEY, remainingPurchases.toString()).apply();
		}
		catch (Exception ex)
		{
			if (debug)
				throw new RuntimeException(ex);
			else
				Logger.warn(this, ex);
		}
	}

	/**
	 * Deduplicates by token. An existing entry with the same token is kept unchanged, and the new
	 * object is not saved.
	 */
	private synchronized void addVerifiedPurchase(PurchaseCompat purchase)
	{
		boolean add = true;
		List<PurchaseCompat> purchases = getVerifiedPurchases();
		for (PurchaseCompat p : purchases)
		{
			if (p.getToken().equals(purchase.getToken()))
			{
				add = false; //already exists
				break;
			}
		}

		if (add)
		{
			purchases.add(purchase);
			saveVerifiedPurchases(purchases);
		}
	}

	/**
	 * Drops every entry sharing the purchase's token and saves only if at least one entry was
	 * removed.
	 */
	synchronized void removeVerifiedPurchase(PurchaseCompat purchase)
	{
		boolean removed = false;
		List<PurchaseCompat> purchases = getVerifiedPurchases();
		Iterator<PurchaseCompat> iter = purchases.iterator();
		while (iter.hasNext())
		{
			PurchaseCompat p = iter.next();
			if (p.getToken().equals(purchase.getToken()))
			{
				iter.remove();
				removed = true;
			}
		}

		if (removed)
		{
			saveVerifiedPurchases(purchases);
		}
	}

	/**
	 * Drops every verified entry whose isSubscription() is true.
	 */
	synchronized void removeAllSubscriptions()
	{
		boolean removed = false;
		List<PurchaseCompat> purchases = getVerifiedPurchases();
		Iterator<PurchaseCompat> iter = purchases.iterator();
		while (iter.hasNext())
		{
			PurchaseCompat p = iter.next();
			if (p.isSubscription())
			{
				iter.remove();
				removed = true;
			}
		}

		if (removed)
		{
			saveVerifiedPurchases(purchases);
		}
	}

	/**
	 * Overwrites the whole verified store with the list's toString forms, in list order.
	 */
	private synchronized void saveVerifiedPurchases(List<PurchaseCompat> purchases)
	{
		try
		{
			JSONArray purchasesJson = new JSONArray();
			for (int i = 0; i < purchases.size(); i++) 
			{
				purchasesJson.put(purchases.get(i).toString());
			}
			sharedPrefs.edit().putString(SHARED_PREFS_VERIFIED_KEY, purchasesJson.toString()).apply();
		}
		catch (Exception ex)
		{
			if (debug)
				throw new RuntimeException(ex);
			else
				Logger.warn(this, ex);
		}
	}

	/**
	 * null falls back to EMPTY, so callers can clear the builder by passing null.
	 */
	void setPayloadBuilder(PayloadBuilder payloadBuilder)
	{
		this.payloadBuilder = (payloadBuilder != null) ? payloadBuilder : PayloadBuilder.EMPTY;
	}

	void setCustomPlayerIdProvider(CustomPlayerIdProvider customPlayerIdProvider)
	{
		this.customPlayerIdProvider = (customPlayerIdProvider != null) ? customPlayerIdProvider : CustomPlayerIdProvider.EMPTY;
	}
	/**
	 * One request to one server for one attempt. The device fields, player id and payload are
	 * fixed when the task is created.
	 */
	private class ValidateReceiptTask extends AsyncTask<Void, Void, Void>
	{
		private final String serverAddress;
		private final ReceiptValidatorListener listener;
		private final PurchaseCompat purchase;
		private final SyncData sync;
		private final String fiu;
		private final String customPlayerId;
		private final JSONObject customPayload;
		private final String adId;
		private final String deviceModel;


		ValidateReceiptTask(String serverAddress, PurchaseCompat purchase, SyncData sync, String fiu, String adId, String deviceModel, String customPlayerId, ReceiptValidatorListener listener, JSONObject customPayload)
		{
			this.serverAddress = serverAddress;
			this.purchase = purchase;
			this.sync = sync;
			this.listener = listener;
			this.fiu = fiu;
			this.customPlayerId = customPlayerId;
			this.customPayload = customPayload;
			this.adId = adId;
			this.deviceModel = deviceModel;
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				JSONObject data = new JSONObject();
				data.accumulate("developerPayload", purchase.mDeveloperPayload);
				data.accumulate("itemType", purchase.mItemType);
				data.accumulate("orderId", purchase.mOrderId);
				data.accumulate("originalJson", purchase.mOriginalJson);
				data.accumulate("packageName", purchase.mPackageName);
				data.accumulate("signature", purchase.mSignature);
				data.accumulate("sku", purchase.mSku);
				data.accumulate("token", purchase.mToken);
				data.accumulate("currencyCode", purchase.currencyCode);
				data.accumulate("purchaseState", purchase.mPurchaseState);
				data.accumulate("udid", "");
				data.accumulate("fiu", fiu);
				data.accumulate("adId", adId);
				data.accumulate("deviceModel", deviceModel);
				if (customPayload != null)
					data.accumulate("payload", customPayload);

				if (customPlayerId != null)
					data.accumulate("player_id", customPlayerId);
				
				Logger.log(ReceiptVerifier.class, "Sending validation request: %s", data);

				// The network call runs outside both locks, so the tasks for different servers
				// wait on their responses concurrently.
				ReceiptVerifierServer.Result result = server.verify(serverAddress, data);

				// Checked under the shared lock so only one task of an attempt reports a final
				// result, and a task stopped while its request was in flight reports nothing.
				synchronized (sync)
				{
					if (isCancelled() || sync.finished)
					{
						return null;
					}

					switch (result.code)
					{
					case SUCCESS:
					{
						// finished is set before the signature check, so any later answer from
						// another server is ignored.
						sync.finished = true;
						// A SUCCESS whose signature does not match is reported as invalid and is
						// not retried.
						if (verifySignature(result))
						{
							// Store the subscription expiration reported by the server
							if(purchase.isSubscription() && result.subscriptionExpireTimestampSec > 0)
							{
								// Converts seconds to milliseconds: for example, 1000 becomes
								// 1000000.
								purchase.setSubscriptionExpireTime(result.subscriptionExpireTimestampSec * 1000);
							}

							addVerifiedPurchase(purchase);

							if (listener != null)
							{
								listener.onValidReceipt(purchase);
							}
						}
						else
						{
							if (listener != null)
							{
								listener.onInvalidReceipt(purchase);
							}
						}

						//stop the other tasks
						stopTasksForPurchase(purchase);
						// The pending entry goes only after a final result, so a crash before this
						// point keeps the purchase for retry.
						removeUnverifiedPurchase(purchase);
					}
					break;

					case KEEP_TRYING:
					{
						// KEEP_TRYING counts as one failed server, the same as an exception.
						handleError();
					}
					break;

					case FAILURE:
					{
						// FAILURE is final: no retry, the receipt is reported invalid, and the
						// pending entry is dropped.
						sync.finished = true;

						if (listener != null)
						{
							listener.onInvalidReceipt(purchase);
						}

						//stop the other tasks
						stopTasksForPurchase(purchase);
						removeUnverifiedPurchase(purchase);
					}
					break;
					}
				}
			}
			catch (Exception ex)
			{
				// Network, JSON or listener exceptions count as one failed server.
				Logger.warn(ReceiptVerifier.this, ex);
				handleError();
			}

			return null;
		}

		/**
		 * The signed text is token + sku + signature + server timestamp, with the expiry seconds
		 * appended when they are positive. Any exception returns false. The handleError call then
		 * does nothing, because the SUCCESS branch has already set sync.finished.
		 */
		private boolean verifySignature(ReceiptVerifierServer.Result response)
		{
			try
			{
				PublicKey publicKey = Security.generatePublicKey(SECURITY_KEY);

				String signedData = purchase.mToken + purchase.mSku + purchase.mSignature + response.timestamp;
				if (response.subscriptionExpireTimestampSec > 0) {
					signedData += response.subscriptionExpireTimestampSec;
				}
				return Security.verify(publicKey, signedData, response.signature);
			}
			catch (Exception ex)
			{
				Logger.warn(ReceiptVerifier.this, ex);
				handleError();
			}

			return false;
		}

		/**
		 * Only the failure that brings the count up to the number of servers schedules a retry.
		 * A stopped task or an attempt that already has a final answer counts no failure.
		 * The retry runs with a fresh SyncData and new tasks, unless stopVerifier dropped the
		 * purchase meanwhile. Delays go 2, 4, 8, 16, 32, then stay at 32.
		 */
		private void handleError()
		{
			synchronized (sync)
			{
				if (isCancelled() || sync.finished)
				{
					return;
				}
				sync.failCount++;
				if (sync.failCount == serversAddresses.length)
				{
					//all servers failed, schedule a retry, doubling the delay up to 32 seconds
					final int secondsToRetry = Math.min(sync.secondsToRetry * 2, 32);
					// Each retry uses its own Timer with one scheduled task.
					final Timer timer = new Timer();
					timer.schedule(new TimerTask()
					{
						@Override
						public void run()
						{
							// Ends the timer's thread after its one task.
							timer.cancel();
							synchronized (ReceiptVerifier.this)
							{
								// The check runs under the ReceiptVerifier monitor, so a
								// stopVerifier call between scheduling and firing cancels the
								// retry. The new attempt's put replaces the old tasks array.
								if (activeTasks.containsKey(purchase))
									verifyReceipt(purchase, listener, secondsToRetry);
							}
						}
					}, secondsToRetry * 1000);


					Logger.log(ReceiptVerifier.class, "Scheduling validation retry within %d seconds", secondsToRetry);
				}
			}
		}
	}

	/**
	 * Fields are read and written only while holding this object's monitor. The secondsToRetry
	 * default is always overwritten by verifyReceipt.
	 */
	private static class SyncData
	{
		boolean finished = false;
		int failCount = 0;
		int secondsToRetry = 2;
	}

	/**
	 * onValidReceipt and onInvalidReceipt run on a task's background thread while it holds both
	 * the SyncData lock and the ReceiptVerifier lock. onException runs on the thread that called
	 * retryUnverifiedPurchases.
	 */
	public interface ReceiptValidatorListener
	{
		void onValidReceipt(PurchaseCompat purchase);
		void onInvalidReceipt(PurchaseCompat purchase);
		void onException(Exception ex);
	}
}
