package com.example.paymentplugin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;
import java.util.function.BooleanSupplier;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.android.vending.billing.BillingServiceStandIn;
import com.solnodex.breaktest.GCMIntentService;

//Plays the hosts for tests and the example: the device's Play Store, Android's start and GCM's answers.
final class Hosts {
	//A store that sells two items.
	static BillingServiceStandIn store() throws Exception {
		return new BillingServiceStandIn(RuntimeEnvironment.getApplication(), Map.of("gem", "$0.99", "coin", "$1.99"));
	}

	//Binds the store (if any) as the Play Store, then launches PaymentPlugin as Android does.
	static ActivityController<PaymentPlugin> launch(BillingServiceStandIn store) {
		if (store != null) {
			Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
			shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "Billing"), store);
		}
		ActivityController<PaymentPlugin> controller = Robolectric.buildActivity(PaymentPlugin.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	//Delivers one of GCM's intents to GCMIntentService.
	static void deliver(Intent gcmIntent) {
		Robolectric.buildService(GCMIntentService.class, gcmIntent).create().startCommand(0, 1);
	}

	//Runs the main looper until the plug-in's threads have made the condition true.
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}
}
