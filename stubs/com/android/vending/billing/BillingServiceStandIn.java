// Stands in for the Play Store's billing service (a host). It never takes payment:
// a purchase becomes paid only through a test's own call to pay(itemId).
package com.android.vending.billing;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class BillingServiceStandIn extends IInAppBillingService.Stub {
	private Context mContext;
	private Map<String, String> mPrices;							//The catalogue: item id -> price.
	private Map<String, String> mPayloads = new HashMap<String, String>();	//Pending purchases: item id -> developer payload.
	private Map<String, String[]> mOwned = new LinkedHashMap<String, String[]>();	//Owned, oldest first: token -> {item id, JSON, signature}.
	private KeyPair mKeys;

	public BillingServiceStandIn(Context context, Map<String, String> prices) throws GeneralSecurityException {
		mContext = context;
		mPrices = prices;
		// The Play Store signs purchase data with the app's own licensing key pair. Here a new
		// random RSA key per instance signs it, so a check against the app's public key fails.
		mKeys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
	}

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return "inapp".equals(type)? 0: 3;
	}

	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String id : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (mPrices.containsKey(id)) details.add(new JSONObject(Map.of("productId", id, "type", type, "price", mPrices.get(id))).toString());
		}
		Bundle result = response(0);
		result.putStringArrayList("DETAILS_LIST", details);
		return result;
	}

	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (!mPrices.containsKey(sku)) return response(4);
		for (String[] owned : mOwned.values()) {
			if (owned[0].equals(sku)) return response(7);
		}
		mPayloads.put(sku, developerPayload);
		Bundle result = response(0);
		result.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, new Intent("com.android.vending.billing.PURCHASE"), 0));
		return result;
	}

	/**
	 * continuationToken is ignored and all owned purchases come in one response, whereas the Play
	 * Store pages long lists and returns a continuation token.
	 */
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> ids = new ArrayList<String>(), data = new ArrayList<String>(), signatures = new ArrayList<String>();
		for (String[] owned : mOwned.values()) {
			ids.add(owned[0]);
			data.add(owned[1]);
			signatures.add(owned[2]);
		}
		Bundle result = response(0);
		result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", ids);
		result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return result;
	}

	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return (mOwned.remove(purchaseToken) == null)? 8: 0;
	}

	//Tests only: the pending purchase of itemId is paid and owned; returns the purchase screen's result.
	public Intent pay(String itemId) throws GeneralSecurityException, JSONException {
		String token = UUID.randomUUID().toString();
		String json = new JSONObject().put("orderId", "GPA." + UUID.randomUUID()).put("packageName", mContext.getPackageName())
				.put("productId", itemId).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
				.put("developerPayload", mPayloads.remove(itemId)).put("purchaseToken", token).toString();
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(mKeys.getPrivate());
		signer.update(json.getBytes(StandardCharsets.UTF_8));
		String signature = Base64.getEncoder().encodeToString(signer.sign());
		mOwned.put(token, new String[] { itemId, json, signature });
		return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", signature);
	}

	private Bundle response(int code) {
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", code);
		return result;
	}
}
