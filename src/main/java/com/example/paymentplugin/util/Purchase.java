/*
 * Parses one purchase JSON from the store and keeps it with its signature. getOriginalJson returns
 * the exact string received, so a signature over it can still be checked.
 */
package com.example.paymentplugin.util;

import org.json.JSONException;
import org.json.JSONObject;

//A purchase as the store gives it: its JSON and signature.
public class Purchase {
	private String mOriginalJson, mSignature, mSku, mToken, mDeveloperPayload;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		// optString gives an empty string for a missing key, so only malformed JSON makes the
		// constructor throw.
		mSku = o.optString("productId");
		mToken = o.optString("purchaseToken");
		mDeveloperPayload = o.optString("developerPayload");
	}

	public String getSku() { return mSku; }
	public String getToken() { return mToken; }
	public String getDeveloperPayload() { return mDeveloperPayload; }
	public String getOriginalJson() { return mOriginalJson; }
	public String getSignature() { return mSignature; }
}
