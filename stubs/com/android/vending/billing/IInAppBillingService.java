// Stands in for the Play Store's billing service contract (a host), API 3: only the calls that IabHelper makes.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;

public interface IInAppBillingService extends IInterface {
	int isBillingSupported(int apiVersion, String packageName, String type);
	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle);
	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload);
	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken);
	int consumePurchase(int apiVersion, String packageName, String purchaseToken);
	abstract class Stub extends Binder implements IInAppBillingService {
		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}
		public static IInAppBillingService asInterface(IBinder obj) {
			// AIDL's generated asInterface wraps a remote binder in a proxy, but this one returns
			// null for any binder not made by Stub.
			return (obj == null)? null: (IInAppBillingService)obj.queryLocalInterface(DESCRIPTOR);
		}
		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
