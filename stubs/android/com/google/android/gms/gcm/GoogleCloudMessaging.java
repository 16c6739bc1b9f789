// Stand-in for Google Play services' com.google.android.gms.gcm.GoogleCloudMessaging (the push service).
// register() answers an opaque id made once per install (kept in this app's preferences "gcm_stub").
// getMessageType() reads the String extra "message_type" of a received push; without it the push is a message.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";

	private static final String TAG = "PlayServicesStub";
	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context.getApplicationContext();
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	public String register(String... senderIds) throws IOException {
		SharedPreferences prefs = context.getSharedPreferences("gcm_stub", Context.MODE_PRIVATE);
		String id = prefs.getString("registration_id", null);
		if (id == null) {
			id = "stub-" + UUID.randomUUID();
			prefs.edit().putString("registration_id", id).commit();
		}
		Log.d(TAG, "GoogleCloudMessaging.register " + String.join(",", senderIds) + " -> " + id);
		return id;
	}

	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}
}
