package com.example.paymentplugin.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

//Talks to the Play Store's billing service (in-app billing API 3).
public class IabHelper {
	//Billing response codes.
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	//The helper's own codes.
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;

	static final int API_VERSION = 3;
	static final String ITEM_TYPE_INAPP = "inapp";
	static final String RESPONSE_CODE = "RESPONSE_CODE";
	static final String BUY_INTENT = "BUY_INTENT";
	static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

	private boolean mDebugLog = false;
	private String mDebugTag = "IabHelper";
	private Context mContext;
	private volatile IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	private int mRequestCode;							//The request code of the purchase flow.
	private OnIabPurchaseFinishedListener mPurchaseListener;
	private Map<String, String> mSkuValues = new HashMap<String, String>();		//productId -> price.
	private Thread mConsumeThread;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Activity ctx) {
		mContext = ctx.getApplicationContext();
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	void logDebug(String msg) {
		if (mDebugLog) Log.d(mDebugTag, msg);
	}

	//Binds the billing service and checks that in-app billing is supported.
	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}

			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
				try {
					response = service().isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
				} catch (RemoteException e) {
				}
				logDebug("Billing supported: " + response);
				listener.onIabSetupFinished(new IabResult(response));
			}
		};
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE));
		}
	}

	//Unbinds the billing service.
	public void dispose() {
		if (mServiceConn != null) mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
	}

	//The bound billing service; with none, calls fail as if it were unreachable.
	IInAppBillingService service() throws RemoteException {
		if (mService == null) throw new RemoteException("No billing service");
		return mService;
	}

	//Asks the store for the owned purchases; null when it can't answer.
	Inventory queryPurchases(String packageName) {
		try {
			Bundle owned = service().getPurchases(API_VERSION, packageName, ITEM_TYPE_INAPP, null);
			if (owned.getInt(RESPONSE_CODE) != BILLING_RESPONSE_RESULT_OK) return null;
			List<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			List<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			Inventory inv = new Inventory();
			for (int i = 0; i < data.size(); i++) {
				inv.addPurchase(new Purchase(data.get(i), signatures.get(i)));
			}
			return inv;
		} catch (RemoteException | JSONException e) {
			logDebug("Query of purchases failed: " + e);
			return null;
		}
	}

	//Queries the owned purchases off the main thread, and answers on it.
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread() {
			public void run() {
				final Inventory inv = queryPurchases(mContext.getPackageName());
				handler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(new IabResult((inv == null)? IABHELPER_BAD_RESPONSE: BILLING_RESPONSE_RESULT_OK), inv);
					}
				});
			}
		}.start();
	}

	//Opens the store's purchase screen; its answer comes to handleActivityResult.
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		int response;
		try {
			Bundle buyIntentBundle = service().getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			response = buyIntentBundle.getInt(RESPONSE_CODE);
			if (response == BILLING_RESPONSE_RESULT_OK) {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable(BUY_INTENT);
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
		} catch (SendIntentException e) {
			response = IABHELPER_SEND_INTENT_FAILED;
		} catch (RemoteException e) {
			response = IABHELPER_REMOTE_EXCEPTION;
		}
		logDebug("Purchase of " + sku + " failed: " + response);
		listener.onIabPurchaseFinished(new IabResult(response), null);
	}

	//Hands the purchase screen's answer to the purchase listener.
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode) return false;
		int response = (data == null)? IABHELPER_BAD_RESPONSE: data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		Purchase purchase = null;
		if (resultCode == Activity.RESULT_CANCELED) {
			response = IABHELPER_USER_CANCELLED;
		} else if (response == BILLING_RESPONSE_RESULT_OK) {
			String purchaseData = data.getStringExtra(INAPP_PURCHASE_DATA);
			String signature = data.getStringExtra(INAPP_DATA_SIGNATURE);
			response = IABHELPER_BAD_RESPONSE;
			try {
				if (resultCode == Activity.RESULT_OK && purchaseData != null && signature != null) {
					purchase = new Purchase(purchaseData, signature);
					response = BILLING_RESPONSE_RESULT_OK;
				}
			} catch (JSONException e) {
			}
		}
		logDebug("Purchase result: " + response);
		if (mPurchaseListener != null) mPurchaseListener.onIabPurchaseFinished(new IabResult(response), purchase);
		return true;
	}

	//The owned items; null when the store can't answer.
	public String[] getRestoreData(String packageName) {
		Inventory inv = queryPurchases(packageName);
		if (inv == null) return null;
		List<Purchase> purchases = inv.getAllPurchases();
		String[] ids = new String[purchases.size()];
		for (int i = 0; i < ids.length; i++) ids[i] = purchases.get(i).getSku();
		return ids;
	}

	//{data, signature} of the newest owned purchase; null when none.
	public String[] getReceiptData(String packageName) {
		Inventory inv = queryPurchases(packageName);
		if (inv == null || inv.getAllPurchases().isEmpty()) return null;
		Purchase p = inv.getAllPurchases().get(inv.getAllPurchases().size() - 1);
		return new String[] { p.getOriginalJson(), p.getSignature() };
	}

	//Asks the store for the items' details and keeps their prices.
	public void createSkuValueList(String[] itemIds, String packageName) {
		Bundle query = new Bundle();
		query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(Arrays.asList(itemIds)));
		try {
			Bundle details = service().getSkuDetails(API_VERSION, packageName, ITEM_TYPE_INAPP, query);
			if (details.getInt(RESPONSE_CODE) != BILLING_RESPONSE_RESULT_OK) return;
			for (String json : details.getStringArrayList("DETAILS_LIST")) {
				JSONObject o = new JSONObject(json);
				mSkuValues.put(o.getString("productId"), o.getString("price"));
			}
		} catch (RemoteException | JSONException e) {
			logDebug("Query of item details failed: " + e);
		}
	}

	//The price of an item, "" when the store did not list it.
	public String getSkuItemValue(String itemId) {
		String value = mSkuValues.get(itemId);
		return (value == null)? "": value;
	}

	//Consumes every owned purchase off the main thread.
	public void consumeAll(final String packageName) {
		mConsumeThread = new Thread() {
			public void run() {
				Inventory inv = queryPurchases(packageName);
				if (inv == null) return;
				for (Purchase p : inv.getAllPurchases()) consume(packageName, p.getToken());
			}
		};
		mConsumeThread.start();
	}

	//Whether consumeAll has finished (true before any).
	public boolean isFinishedConsumeAll(String packageName) {
		return (mConsumeThread == null) || !mConsumeThread.isAlive();
	}

	//Consumes one purchase by its token.
	public void consume(String packageName, String token) {
		try {
			logDebug("Consumed " + token + ": " + service().consumePurchase(API_VERSION, packageName, token));
		} catch (RemoteException e) {
			logDebug("Consumption failed: " + e);
		}
	}
}
