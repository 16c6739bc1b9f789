// Stand-in for Google Play services' com.google.android.gms.location.LocationStatusCodes (status of geofence requests).
package com.google.android.gms.location;

public class LocationStatusCodes {

	public static final int SUCCESS = 0;
}
