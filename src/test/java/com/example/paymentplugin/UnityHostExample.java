/*
 * Runs one pass through the plug-in the way Unity would, reusing PaymentPluginTest's launch,
 * delivery and waiting helpers, and prints each result instead of asserting. The store is fresh
 * and the only buy is cancelled, so nothing is owned when restore and consumeAll run.
 */
package com.example.paymentplugin;

import static com.example.paymentplugin.PaymentPluginTest.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

//The start: Unity's calls once each, with the hosts' part (Play Store, Android, GCM); prints each result.
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
	@Test
	public void run() throws Exception {
		launch(store());
		// The activity is reached through sInstance rather than launch's controller.
		PaymentPlugin p = PaymentPlugin.sInstance;
		// Prices must be fetched before getValue can return one.
		p.createPriceList(new String[] { "gem" });
		System.out.println("getValue(gem): " + p.getValue("gem"));
		System.out.println("buy(gem): " + p.buy("gem") + ", getRequest " + p.getRequest());
		shadowOf(p).callOnActivityResult(10001, Activity.RESULT_CANCELED, null);	//The user backs out.
		System.out.println("backed out: getRequest " + p.getRequest() + ", getResponseCode " + p.getResponseCode());
		System.out.println("restore: " + p.restore() + ", getRestoreCount " + p.getRestoreCount() + ", getReceipt \"" + p.getReceipt() + "\"");
		p.consumeAll();
		// waitFor fails the run if consumption has not finished within about 5 s.
		waitFor(() -> p.isFinishedConsume() == 0);
		p.alert("Thanks for playing.", "Notice");
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("consumed; alert: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		p.copyClipboard("FRIEND-42");
		System.out.println("getClipboard: " + p.getClipboard() + ", isRogueDevice: " + p.isRogueDevice());
		p.initNotification("4815162342");
		p.register();
		deliver(new Intent(REGISTRATION).putExtra("registration_id", "APA91b-example"));
		// Registration answers later, so the id is awaited before a message is pushed.
		waitFor(() -> !p.getRegisterID().isEmpty());
		deliver(message("Sale", "Gems are half price today."));
		NotificationManager manager = p.getSystemService(NotificationManager.class);
		// Counts notifications through the public NotificationManager rather than a shadow.
		waitFor(() -> manager.getActiveNotifications().length == 1);
		Bundle shown = manager.getActiveNotifications()[0].getNotification().extras;
		System.out.println("getRegisterID: " + p.getRegisterID() + "; notification: " + shown.get(Notification.EXTRA_TITLE) + " / " + shown.get(Notification.EXTRA_TEXT));
	}
}
