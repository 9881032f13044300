// Replaces the GCM client library's registrar: asks GCM to register or unregister the app.
package com.google.android.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

public final class GCMRegistrar {
	public static void register(Context context, String... senderIds) {
		context.startService(request(context, "com.google.android.c2dm.intent.REGISTER").putExtra("sender", TextUtils.join(",", senderIds)));
	}

	public static void unregister(Context context) {
		context.startService(request(context, "com.google.android.c2dm.intent.UNREGISTER"));
	}

	//A request to GCM's service, naming the app.
	private static Intent request(Context context, String action) {
		return new Intent(action).setPackage("com.google.android.gsf").putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
	}
}
