/*
 * Receives push-messaging callbacks and forwards them to PaymentPlugin. Incoming messages are
 * handed on for handling, and the registration ID is stored on registration and reset on
 * unregistration.
 */
package com.solnodex.breaktest;

import android.content.Context;
import android.content.Intent;

import com.example.paymentplugin.PaymentPlugin;
import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService {

    @Override
    protected void onMessage(Context context, Intent intent) {
        PaymentPlugin.receiveNotification(context, intent, false);
    }

    @Override
    protected void onError(Context context, String errorId) {
    }

    @Override
    protected void onRegistered(Context context, String regId) {
        PaymentPlugin.setRegisterID(regId);
    }

    @Override
    protected void onUnregistered(Context context, String regId) {
        // The stored ID is reset to an empty string rather than null, so no registration ID stays
        // stored after unregistering.
        PaymentPlugin.setRegisterID("");
    }
}
