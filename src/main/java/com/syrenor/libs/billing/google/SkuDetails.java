/*
 * Holds one product's details, parsed once from a JSON string in the constructor and returned as
 * strings by the getters.
 */
package com.syrenor.libs.billing.google;

import org.json.JSONException;
import org.json.JSONObject;

class SkuDetails
{
	String mItemType;
	String mSku;
	String mType;
	String mPrice;
	String mMicrosPrice;
	String mTitle;
	String mDescription;
	String mCurrencyCode;
	String mJson;

	public SkuDetails(String jsonSkuDetails) throws JSONException
	{
		// Without an explicit item type, "inapp" is used.
		this("inapp", jsonSkuDetails);
	}

	public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException
	{
		mItemType = itemType;
		mJson = jsonSkuDetails;
		// Invalid JSON throws JSONException. Missing keys become empty strings through optString,
		// except the currency code, which is null when absent.
		JSONObject o = new JSONObject(mJson);
		mSku = o.optString("productId");
		mType = o.optString("type");
		mPrice = o.optString("price");
		mMicrosPrice = o.optString("price_amount_micros");
		mTitle = o.optString("title");
		mDescription = o.optString("description");
		mCurrencyCode = o.optString("price_currency_code", null);
	}

	public String getSku()
	{
		return mSku;
	}

	public String getType()
	{
		return mType;
	}

	public String getPrice()
	{
		return mPrice;
	}

	public String getMicrosPrice()
	{
		return mMicrosPrice;
	}

	public String getTitle()
	{
		return mTitle;
	}

	public String getDescription()
	{
		return mDescription;
	}

	public String getCurrencyCode()
	{
		return mCurrencyCode;
	}

	@Override
	public String toString()
	{
		return "SkuDetails:" + mJson;
	}
}
