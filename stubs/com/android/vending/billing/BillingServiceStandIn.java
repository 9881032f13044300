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
import java.util.List;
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
	private Map<String, String> mPrices;						//The catalogue: item id -> price.
	private Map<String, String> mPending = new HashMap<String, String>();	//Item id -> developer payload.
	private List<JSONObject> mOwned = new ArrayList<JSONObject>();		//Owned purchases, oldest first.
	private List<String> mSignatures = new ArrayList<String>();
	private KeyPair mKeys;

	public BillingServiceStandIn(Context context, Map<String, String> prices) throws GeneralSecurityException {
		mContext = context;
		mPrices = prices;
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		mKeys = generator.generateKeyPair();
	}

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return "inapp".equals(type)? 0: 3;
	}

	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		try {
			for (String id : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
				if (mPrices.containsKey(id)) details.add(new JSONObject().put("productId", id).put("type", type).put("price", mPrices.get(id)).toString());
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		Bundle result = response(0);
		result.putStringArrayList("DETAILS_LIST", details);
		return result;
	}

	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (!mPrices.containsKey(sku)) return response(4);
		for (JSONObject o : mOwned) {
			if (sku.equals(o.optString("productId"))) return response(7);
		}
		mPending.put(sku, developerPayload);
		Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("productId", sku);
		Bundle result = response(0);
		result.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen, 0));
		return result;
	}

	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> ids = new ArrayList<String>(), data = new ArrayList<String>();
		for (JSONObject o : mOwned) {
			ids.add(o.optString("productId"));
			data.add(o.toString());
		}
		Bundle result = response(0);
		result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", ids);
		result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(mSignatures));
		return result;
	}

	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (int i = 0; i < mOwned.size(); i++) {
			if (mOwned.get(i).optString("purchaseToken").equals(purchaseToken)) {
				mOwned.remove(i);
				mSignatures.remove(i);
				return 0;
			}
		}
		return 8;
	}

	//Tests only: the pending purchase of itemId is paid; returns the purchase screen's result.
	public synchronized Intent pay(String itemId) throws GeneralSecurityException, JSONException {
		JSONObject purchase = new JSONObject()
				.put("orderId", "GPA." + UUID.randomUUID())
				.put("packageName", mContext.getPackageName())
				.put("productId", itemId)
				.put("purchaseTime", System.currentTimeMillis())
				.put("purchaseState", 0)
				.put("developerPayload", mPending.remove(itemId))
				.put("purchaseToken", UUID.randomUUID().toString());
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(mKeys.getPrivate());
		signer.update(purchase.toString().getBytes(StandardCharsets.UTF_8));
		String signature = Base64.getEncoder().encodeToString(signer.sign());
		mOwned.add(purchase);
		mSignatures.add(signature);
		return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase.toString()).putExtra("INAPP_DATA_SIGNATURE", signature);
	}

	private Bundle response(int code) {
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", code);
		return result;
	}
}
