/*
 * Collects parsed purchases in the order queryPurchases adds them; getAllPurchases hands out the
 * internal list itself.
 */
package com.example.paymentplugin.util;

import java.util.ArrayList;
import java.util.List;

//The owned purchases, oldest first.
public class Inventory {
	private List<Purchase> mPurchases = new ArrayList<Purchase>();

	void addPurchase(Purchase p) {
		mPurchases.add(p);
	}

	public List<Purchase> getAllPurchases() {
		return mPurchases;
	}
}
