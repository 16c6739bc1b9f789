// Stand-in for the Logentries client's com.logentries.android.AndroidLogger (a remote log service): lines go to android.util.Log.
package com.logentries.android;

import android.content.Context;
import android.util.Log;

public class AndroidLogger {

	private static final String TAG = "LogentriesStub";

	private AndroidLogger() {
	}

	public static AndroidLogger getLogger(Context context, String token, boolean debug) {
		Log.d(TAG, "getLogger");
		return new AndroidLogger();
	}

	public void debug(String message) {
		Log.d(TAG, message);
	}
}
