// Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesUtil: the stand-in services are always present.
package com.google.android.gms.common;

import android.content.Context;
import android.util.Log;

public class GooglePlayServicesUtil {

	public static int isGooglePlayServicesAvailable(Context context) {
		Log.d("PlayServicesStub", "isGooglePlayServicesAvailable -> SUCCESS");
		return ConnectionResult.SUCCESS;
	}
}
