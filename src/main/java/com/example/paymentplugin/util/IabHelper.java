/*
 * Wraps the Play Store billing service's binder calls in callbacks and plain return values.
 * startSetup binds the service and keeps its binder in mService. Billing calls get the binder
 * through service(), which turns a missing binding into a RemoteException, so each caller's catch
 * treats it as an unreachable store. A purchase takes two steps: launchPurchaseFlow records the
 * request code and listener, and handleActivityResult later matches that code and reports the
 * outcome.
 */
package com.example.paymentplugin.util;

import java.util.ArrayList;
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
	//Billing response codes, and the helper's own.
	public static final int BILLING_RESPONSE_RESULT_OK = 0, BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	/**
	 * These share IabResult's int with the store's codes, and only 0 counts as success there, so
	 * each of these reads as a failure.
	 */
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001, IABHELPER_BAD_RESPONSE = -1002, IABHELPER_USER_CANCELLED = -1005;
	static final int API_VERSION = 3;
	static final String ITEM_TYPE_INAPP = "inapp", RESPONSE_CODE = "RESPONSE_CODE";

	private boolean mDebugLog;
	private Context mContext;
	/**
	 * Written by the connection callbacks on the main thread and read by the query and consume
	 * threads.
	 */
	private volatile IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * Only one flow is tracked at a time. The field starts at 0, so a result with request code 0
	 * is claimed even before any launch.
	 */
	private int mRequestCode;						//The request code of the purchase flow.
	private OnIabPurchaseFinishedListener mPurchaseListener;
	private Map<String, String> mSkuValues = new HashMap<String, String>();	//productId -> price.
	private Thread mConsumeThread;

	public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
	public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inv); }
	public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase info); }
	public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }

	public IabHelper(Activity ctx) {
		// Holding the application context keeps the activity out of the helper and its service
		// binding.
		mContext = ctx.getApplicationContext();
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	void logDebug(String msg) {
		if (mDebugLog) Log.d("IabHelper", msg);
	}

	//Binds the billing service and checks that in-app billing is supported.
	public void startSetup(OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}

			// Runs on the main thread once the binder arrives, so setup ends here, not when
			// startSetup returns.
			public void onServiceConnected(ComponentName name, IBinder binder) {
				mService = IInAppBillingService.Stub.asInterface(binder);
				// If the support check throws, setup still reports back, as billing unavailable,
				// rather than leaving the listener uncalled.
				int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
				try {
					response = service().isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
				} catch (RemoteException e) {
				}
				listener.onIabSetupFinished(new IabResult(response));
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// When nothing answers the bind intent, bindService returns false and the listener is
		// called at once with billing unavailable.
		if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE));
		}
	}

	public void dispose() {
		if (mServiceConn != null) mContext.unbindService(mServiceConn);
		mService = null;
	}

	//The bound service; with none, calls fail as if it were unreachable.
	IInAppBillingService service() throws RemoteException {
		if (mService == null) throw new RemoteException("No billing service");
		return mService;
	}

	//The owned purchases, oldest first; null when the store can't answer.
	Inventory queryPurchases(String packageName) {
		try {
			// A null continuation token asks for the first page, and no later page is requested.
			Bundle owned = service().getPurchases(API_VERSION, packageName, ITEM_TYPE_INAPP, null);
			// A nonzero code gives null, as a thrown exception does, and callers read null as the
			// store not answering.
			if (owned.getInt(RESPONSE_CODE) != BILLING_RESPONSE_RESULT_OK) return null;
			List<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			List<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			Inventory inv = new Inventory();
			// The two lists go in step: the ith signature belongs to the ith data string. Bad JSON
			// in any one entry discards the whole inventory.
			for (int i = 0; i < data.size(); i++) inv.addPurchase(new Purchase(data.get(i), signatures.get(i)));
			return inv;
		} catch (RemoteException | JSONException e) {
			return null;
		}
	}

	//Queries off the main thread, answers on it.
	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		// The handler is bound to the main looper whatever thread calls this, so the listener
		// always runs on the main thread.
		Handler handler = new Handler(Looper.getMainLooper());
		new Thread(() -> {
			Inventory inv = queryPurchases(mContext.getPackageName());
			int response = (inv == null)? IABHELPER_BAD_RESPONSE: BILLING_RESPONSE_RESULT_OK;
			handler.post(() -> listener.onQueryInventoryFinished(new IabResult(response), inv));
		}).start();
	}

	//Opens the store's purchase screen; its answer comes to handleActivityResult.
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String payload) {
		int response;
		try {
			Bundle buy = service().getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, payload);
			response = buy.getInt(RESPONSE_CODE);
			if (response == BILLING_RESPONSE_RESULT_OK) {
				// These are kept only when the store gives a buy intent, so handleActivityResult
				// can match the screen's result to this listener.
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				PendingIntent screen = buy.getParcelable("BUY_INTENT");
				// The answer reaches act's onActivityResult with requestCode, and only
				// handleActivityResult calls the listener.
				act.startIntentSenderForResult(screen.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
		} catch (RemoteException | SendIntentException e) {
			response = IABHELPER_REMOTE_EXCEPTION;
		}
		listener.onIabPurchaseFinished(new IabResult(response), null);
	}

	//Hands the purchase screen's answer to the purchase listener.
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode) return false;
		// A missing RESPONSE_CODE extra counts as OK, while a null intent counts as a bad
		// response.
		int response = (data == null)? IABHELPER_BAD_RESPONSE: data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		Purchase purchase = null;
		// Cancellation is checked first, so a cancelled screen with null data gives
		// IABHELPER_USER_CANCELLED, not IABHELPER_BAD_RESPONSE.
		if (resultCode == Activity.RESULT_CANCELED) {
			response = IABHELPER_USER_CANCELLED;
		} else if (response == BILLING_RESPONSE_RESULT_OK) {
			String json = data.getStringExtra("INAPP_PURCHASE_DATA"), signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			// The response stays bad until a purchase parses: a result code other than RESULT_OK,
			// a missing extra or bad JSON all keep this value.
			response = IABHELPER_BAD_RESPONSE;
			try {
				if (resultCode == Activity.RESULT_OK && json != null && signature != null) {
					purchase = new Purchase(json, signature);
					response = BILLING_RESPONSE_RESULT_OK;
				}
			} catch (JSONException e) {
			}
		}
		logDebug("Purchase: " + response);
		if (mPurchaseListener != null) mPurchaseListener.onIabPurchaseFinished(new IabResult(response), purchase);
		return true;
	}

	//The owned items; null when the store can't answer.
	public String[] getRestoreData(String packageName) {
		Inventory inv = queryPurchases(packageName);
		// Item ids come in inventory order. Nothing owned gives an empty array, while a failed
		// query gives null.
		return (inv == null)? null: inv.getAllPurchases().stream().map(Purchase::getSku).toArray(String[]::new);
	}

	//{data, signature} of the newest owned purchase; null when none.
	public String[] getReceiptData(String packageName) {
		Inventory inv = queryPurchases(packageName);
		if (inv == null || inv.getAllPurchases().isEmpty()) return null;
		// The last element is the newest only because the store lists purchases oldest first.
		Purchase p = inv.getAllPurchases().get(inv.getAllPurchases().size() - 1);
		return new String[] { p.getOriginalJson(), p.getSignature() };
	}

	//Asks the store for the items' details and keeps their prices.
	public void createSkuValueList(String[] itemIds, String packageName) {
		Bundle query = new Bundle();
		query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(List.of(itemIds)));
		try {
			Bundle details = service().getSkuDetails(API_VERSION, packageName, ITEM_TYPE_INAPP, query);
			if (details.getInt(RESPONSE_CODE) != BILLING_RESPONSE_RESULT_OK) return;
			for (String json : details.getStringArrayList("DETAILS_LIST")) {
				JSONObject o = new JSONObject(json);
				// getString throws on a missing key, which ends the loop, and prices stored before
				// it stay.
				mSkuValues.put(o.getString("productId"), o.getString("price"));
			}
		} catch (RemoteException | JSONException e) {
		}
	}

	//The price of an item, "" when the store did not list it.
	public String getSkuItemValue(String itemId) {
		return mSkuValues.getOrDefault(itemId, "");
	}

	//Consumes every owned purchase off the main thread.
	public void consumeAll(String packageName) {
		mConsumeThread = new Thread(() -> {
			Inventory inv = queryPurchases(packageName);
			if (inv != null) for (Purchase p : inv.getAllPurchases()) consume(packageName, p.getToken());
		});
		mConsumeThread.start();
	}

	//Whether consumeAll has finished (true before any).
	public boolean isFinishedConsumeAll(String packageName) {
		// True once the consume thread's run has returned.
		return (mConsumeThread == null) || !mConsumeThread.isAlive();
	}

	public void consume(String packageName, String token) {
		try {
			// The store's returned code is dropped and a RemoteException is swallowed, so only a
			// later query shows whether the consume worked.
			service().consumePurchase(API_VERSION, packageName, token);
		} catch (RemoteException e) {
		}
	}
}
