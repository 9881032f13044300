package com.example.paymentplugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import com.android.vending.billing.BillingServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class PaymentPluginTest {
	@Test
	public void startBindsBillingAndQueriesPurchasesThenEnds() throws Exception {
		//A store that can't list the owned purchases.
		BillingServiceStandIn store = new BillingServiceStandIn(RuntimeEnvironment.getApplication(), java.util.Map.of()) {
			@Override
			public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
				Bundle result = new Bundle();
				result.putInt("RESPONSE_CODE", 6);
				return result;
			}
		};
		ActivityController<PaymentPlugin> controller = Hosts.launch(store);
		PaymentPlugin plugin = controller.get();
		assertSame(plugin, PaymentPlugin.sInstance);
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
		Hosts.waitFor(() -> plugin.getRequest() == ConstsVariables.GP_REQUEST_ERROR);

		plugin.endApplication();
		assertTrue(plugin.isFinishing());
		controller.destroy();
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
	}

	@Test
	public void alertShowsTitleMessageAndOk() {
		PaymentPlugin plugin = Hosts.launch(null).get();
		plugin.alert("Saved.", "Notice");
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog)ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Notice", shadowOf(dialog).getTitle().toString());
		assertEquals("Saved.", shadowOf(dialog).getMessage().toString());
		assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
	}

	@Test
	public void clipboardGivesBackTheCopy() {
		PaymentPlugin plugin = Hosts.launch(null).get();
		plugin.copyClipboard("ABC-123");
		assertEquals("ABC-123", plugin.getClipboard());
	}

	@Test
	public void rogueDeviceOnceSuperuserIsInstalled() {
		PaymentPlugin plugin = Hosts.launch(null).get();
		assertFalse(plugin.isRogueDevice());
		PackageInfo su = new PackageInfo();
		su.packageName = "eu.chainfire.supersu";
		shadowOf(plugin.getPackageManager()).installPackage(su);
		assertTrue(plugin.isRogueDevice());
	}
}
