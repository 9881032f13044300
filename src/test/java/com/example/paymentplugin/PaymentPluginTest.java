/*
 * Drives PaymentPlugin under Robolectric, with a BillingServiceStandIn bound for the Play Store's
 * billing intent and GCM intents delivered straight to GCMIntentService. setUp gives each test a
 * fresh store and a plug-in launched against it. launch registers the store before building the
 * activity, so a bind made while the activity starts finds the store. Purchase results are
 * replayed with callOnActivityResult, and answers that arrive later are awaited with waitFor,
 * which idles the main looper between checks.
 */
package com.example.paymentplugin;

import static com.example.paymentplugin.ConstsVariables.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import android.app.*;
import android.content.*;
import android.content.pm.PackageInfo;
import android.os.*;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import com.android.vending.billing.BillingServiceStandIn;
import com.solnodex.breaktest.GCMIntentService;

//Unity's calls through PaymentPlugin; the static methods play the hosts: the Play Store, Android's start, GCM's answers.
@RunWith(RobolectricTestRunner.class)
public class PaymentPluginTest {
	/**
	 * Declaring this action unbindable makes IabHelper's bindService fail, as on a device without
	 * the Play Store.
	 */
	static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";
	static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

	static BillingServiceStandIn store() throws Exception {
		// Only gem and coin are sold; any other id, such as nothing, is unknown to the store.
		return new BillingServiceStandIn(RuntimeEnvironment.getApplication(), Map.of("gem", "$0.99", "coin", "$1.99"));
	}

	//Binds the store as the Play Store, then launches PaymentPlugin.
	static ActivityController<PaymentPlugin> launch(BillingServiceStandIn store) {
		// This matches the action and package IabHelper.startSetup binds with. The null component
		// does no harm, since onServiceConnected ignores it.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(new Intent(BIND).setPackage("com.android.vending"), null, store);
		return Robolectric.buildActivity(PaymentPlugin.class).setup();
	}

	static void deliver(Intent gcmIntent) {
		Robolectric.buildService(GCMIntentService.class, gcmIntent).create().startCommand(0, 1);
	}

	static Intent message(String title, String message) {
		return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", title).putExtra("message", message);
	}

	//Runs the main looper until the plug-in's threads make the condition true.
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most 500 tries 10 ms apart, about 5 s, idling the main looper each time so callbacks
		// posted there run.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	ShadowApplication mApp = shadowOf(RuntimeEnvironment.getApplication());
	BillingServiceStandIn mStore;
	PaymentPlugin mPlugin;

	@Before
	public void setUp() throws Exception {
		mStore = store();
		mPlugin = launch(mStore).get();
	}

	//The purchase screen's answer once the store is paid.
	Intent buyPaid(String itemId) throws Exception {
		// buy must succeed first, since pay writes into the JSON the payload the store recorded at
		// getBuyIntent.
		assertTrue(mPlugin.buy(itemId));
		Intent paid = mStore.pay(itemId);
		// 10001 must equal the request code the plug-in passes to launchPurchaseFlow, or
		// handleActivityResult ignores the result.
		shadowOf(mPlugin).callOnActivityResult(10001, Activity.RESULT_OK, paid);
		return paid;
	}

	void assertState(int request, int response) {
		assertEquals(request, mPlugin.getRequest());
		assertEquals(response, mPlugin.getResponseCode());
		assertEquals(response, mPlugin.getPurchaseState());
	}

	@Test
	public void startBindsBillingAndQueriesPurchasesThenEnds() throws Exception {
		//A store that can't list the owned purchases.
		ActivityController<PaymentPlugin> controller = launch(new BillingServiceStandIn(RuntimeEnvironment.getApplication(), Map.of()) {
			@Override
			public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
				// Any code other than 0 makes IabHelper.queryPurchases return null, which the
				// plug-in is expected to report as GP_REQUEST_ERROR.
				Bundle error = new Bundle();
				error.putInt("RESPONSE_CODE", 6);
				return error;
			}
		});
		PaymentPlugin plugin = controller.get();
		assertSame(plugin, PaymentPlugin.sInstance);
		// The error state shows only after the query's answer, so it is awaited.
		waitFor(() -> plugin.getRequest() == GP_REQUEST_ERROR);
		plugin.endApplication();
		assertTrue(plugin.isFinishing());
		controller.destroy();
		assertEquals(1, mApp.getUnboundServiceConnections().size());
		//No Play Store on the device.
		mApp.declareActionUnbindable(BIND);
		// From here bindService fails, so setup reports billing unavailable and restore must
		// return false.
		mPlugin = launch(mStore).get();
		assertFalse(mPlugin.restore());
		assertEquals(GP_REQUEST_ERROR, mPlugin.getRequest());
	}

	@Test
	public void initializePaymentConnectsAgain() {
		mPlugin.buy("gem");
		mPlugin.initializePayment("key");
		assertState(GP_REQUEST_COMPLEATE, GP_ERROR_NONE);
		assertEquals(2, mApp.getBoundServiceConnections().size());
	}

	@Test
	public void paidPurchaseKeepsReceipt() throws Exception {
		Intent paid = buyPaid("gem");
		assertState(GP_REQUEST_COMPLEATE, GP_ERROR_NONE);
		// Receipt and signature must be the exact strings the store signed, since the signature
		// covers those bytes.
		assertEquals(paid.getStringExtra("INAPP_PURCHASE_DATA"), mPlugin.getReceipt());
		assertEquals(paid.getStringExtra("INAPP_DATA_SIGNATURE"), mPlugin.getSignedData());
	}

	@Test
	public void failedPurchasesMapToResponses() throws Exception {
		mPlugin.buy("gem");
		assertEquals(GP_REQUEST_WAIT, mPlugin.getRequest());
		assertFalse(mPlugin.buy("coin"));
		assertFalse(mPlugin.product(new String[] { "gem" }, 1));
		// Cancellation with null data maps to GP_ERROR_CANCELLED because IabHelper checks for the
		// cancel before the missing intent.
		shadowOf(mPlugin).callOnActivityResult(10001, Activity.RESULT_CANCELED, null);
		assertState(GP_REQUEST_ERROR, GP_ERROR_CANCELLED);
		assertTrue(mPlugin.product(new String[] { "gem" }, 1));
		assertState(GP_REQUEST_COMPLEATE, GP_ERROR_NONE);
		// The store answers getBuyIntent for an unsold id with a non-OK code, which the plug-in is
		// expected to report as GP_ERROR_INVALID_ITEM.
		mPlugin.buy("nothing");
		assertState(GP_REQUEST_ERROR, GP_ERROR_INVALID_ITEM);
		buyPaid("gem");
		// gem is owned now, so the store's getBuyIntent refuses it with a non-OK code, which the
		// plug-in is expected to report as the restore state.
		mPlugin.buy("gem");
		assertState(GP_REQUEST_RESTORE, GP_ERROR_NONE);
		//Paid with another request's payload.
		mPlugin.buy("coin");
		// Overwrites the payload the store recorded for coin, so the paid JSON carries a payload
		// the plug-in did not send.
		mStore.getBuyIntent(3, "", "coin", "inapp", "another");
		shadowOf(mPlugin).callOnActivityResult(10001, Activity.RESULT_OK, mStore.pay("coin"));
		assertState(GP_REQUEST_ERROR, GP_ERROR_RECEIPT_INVALID);
	}

	@Test
	public void restoreListsOwnedItemsAndPrices() throws Exception {
		buyPaid("gem");
		Intent coin = buyPaid("coin");
		assertTrue(mPlugin.restore());
		assertEquals(GP_REQUEST_RESTORE, mPlugin.getRequest());
		assertEquals(2, mPlugin.getRestoreCount());
		assertEquals("gem", mPlugin.getRestoreProductId(0));
		assertEquals("coin", mPlugin.getRestoreProductId(1));
		assertEquals("", mPlugin.getRestoreProductId(2));
		// The receipt is the newest purchase, coin, since IabHelper.getReceiptData takes the last
		// one.
		assertEquals(coin.getStringExtra("INAPP_PURCHASE_DATA"), mPlugin.getReceipt());
		mPlugin.createPriceList(new String[] { "gem", "nothing" });
		assertEquals("$0.99", mPlugin.getValue("gem"));
		assertEquals("", mPlugin.getValue("nothing"));
	}

	@Test
	public void consumeLeavesNothingOwned() throws Exception {
		Intent gem = buyPaid("gem");
		buyPaid("coin");
		UnityGooglePlayPaymment paymment = new UnityGooglePlayPaymment(mPlugin);
		shadowOf(Looper.getMainLooper()).idle();
		// Consuming by gem's purchase token drops gem from the store's owned map, which leaves
		// coin first.
		paymment.consume(new JSONObject(gem.getStringExtra("INAPP_PURCHASE_DATA")).getString("purchaseToken"));
		mPlugin.restore();
		assertEquals("coin", mPlugin.getRestoreProductId(0));
		mPlugin.consumeAll();
		// Consumption finishes later than the call returns, so its end is awaited.
		waitFor(() -> mPlugin.isFinishedConsume() == 0);
		mPlugin.restore();
		assertEquals(0, mPlugin.getRestoreCount());
		assertEquals("", mPlugin.getReceipt());
	}

	@Test
	public void alertClipboardAndRootedDevice() {
		mPlugin.alert("Saved.", "Notice");
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Notice", shadowOf(dialog).getTitle().toString());
		assertEquals("Saved.", shadowOf(dialog).getMessage().toString());
		assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
		assertEquals("", mPlugin.getClipboard());
		mPlugin.copyClipboard("ABC-123");
		assertEquals("ABC-123", mPlugin.getClipboard());
		assertFalse(mPlugin.isRogueDevice());
		PackageInfo su = new PackageInfo();
		su.packageName = "eu.chainfire.supersu";
		shadowOf(mPlugin.getPackageManager()).installPackage(su);
		// Installing the package through the shadow package manager is expected to flip the rooted
		// check.
		assertTrue(mPlugin.isRogueDevice());
	}

	@Test
	public void registerAndUnregisterWithGCM() throws Exception {
		mApp.clearStartedServices();
		mPlugin.initNotification("4815162342");
		mPlugin.register();
		Intent request = mApp.getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", request.getAction());
		assertEquals("4815162342", request.getStringExtra("sender"));
		// A REGISTRATION intent with registration_id reaches onRegistered. The id arrives later,
		// so it is awaited.
		deliver(new Intent(REGISTRATION).putExtra("registration_id", "APA91b-reg"));
		waitFor(() -> mPlugin.getRegisterID().equals("APA91b-reg"));
		mPlugin.unregister();
		assertEquals("com.google.android.c2dm.intent.UNREGISTER", mApp.getNextStartedService().getAction());
		// An unregistered extra routes to onUnregistered, after which the stored id is expected to
		// be empty.
		deliver(new Intent(REGISTRATION).putExtra("unregistered", "com.solnodex.breaktest"));
		waitFor(() -> mPlugin.getRegisterID().isEmpty());
	}

	@Test
	public void pushedMessagesShowNotifications() throws Exception {
		ShadowNotificationManager notifications = shadowOf(mPlugin.getSystemService(NotificationManager.class));
		Field id = PaymentPlugin.class.getDeclaredField("mNotificationID");
		id.setAccessible(true);
		// The static counter is set by reflection so the first pushed message takes id 999999 and
		// later ones show where the count restarts.
		id.set(null, 999999);
		com.unity3d.player.UnityPlayer.currentActivity = null;
		deliver(message("Sale", "Come back!"));
		waitFor(() -> notifications.size() == 1);
		Notification n = notifications.getNotification(999999);
		assertEquals("Sale", n.tickerText);
		assertEquals("Sale", n.extras.get(Notification.EXTRA_TITLE));
		assertEquals("Come back!", n.extras.get(Notification.EXTRA_TEXT));
		assertEquals(PaymentPlugin.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		//The ids go back to 2; a local one is always 1.
		PaymentPlugin.receiveNotification(mPlugin, message("b", ""), false);
		PaymentPlugin.receiveNotification(mPlugin, message("c", ""), false);
		PaymentPlugin.receiveNotification(mPlugin, message("local", ""), true);
		assertEquals("b", notifications.getNotification(2).tickerText);
		assertEquals("c", notifications.getNotification(3).tickerText);
		assertEquals("local", notifications.getNotification(1).tickerText);
	}
}
