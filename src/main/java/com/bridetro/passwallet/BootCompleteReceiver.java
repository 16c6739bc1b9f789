/*
 * On any received broadcast, connects a Google Play services location client and, once connected,
 * re-registers geofences read from the local database. The connection is asynchronous, so
 * onReceive only stores the context and starts connect. onConnected builds the fences and submits
 * them with a pending intent aimed at the geofence service, and onAddGeofencesResult disconnects
 * the client. The context field and the location client are the state these callbacks share.
 */
package com.bridetro.passwallet;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;

import java.util.ArrayList;
import java.util.List;

public class BootCompleteReceiver extends BroadcastReceiver implements
		GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener,
		LocationClient.OnAddGeofencesResultListener {

	static final int ONE_MINUTE = 1000 * 60;
	private LocationClient locationClient;

	@Override
	public void onReceive(Context context, Intent arg1) {
		try {
			// Kept in a field because onConnected, which runs later, needs it to open the database
			// and build the pending intent.
			this.context = context;

			int resp = GooglePlayServicesUtil
					.isGooglePlayServicesAvailable(context);
			// When Play services are unavailable, no client is made and none of the callbacks
			// below run.
			if (resp == ConnectionResult.SUCCESS) {
				locationClient = new LocationClient(context, this, this);
				locationClient.connect();
			}
		} catch (Exception e) {
			Toast.makeText(context, "Reboot Receiver Exception", Toast.LENGTH_LONG).show();
		}
	}

	private Context context;

	/*
	 * Implementation of the callback interface for a successful connection
	 */
	@Override
	public void onConnected(Bundle arg0) {

		try {
			LocalDatabase localDatabase = new LocalDatabase(context);
			String geoFences = localDatabase.fetchGeoFenceLocationPoints();

			if (geoFences != null && !geoFences.equals("")) {
				// Stored points are joined by ###, and each point holds pipe-separated fields:
				// e.g. "a|b|12.5|77.6" gives fence id "a", latitude 12.5 and longitude 77.6, while
				// field 1 is not read.
				String[] geoFencesPoints = geoFences.split("###");

				if (geoFencesPoints.length > 0 && !geoFencesPoints.equals("")) {

					List<Geofence> geoFenceList = new ArrayList<Geofence>();
					for (int geoPoint = 0; geoPoint < geoFencesPoints.length; geoPoint++) {

						// Every fence gets the same fixed 1000 m radius, fires on both entering
						// and leaving, and never expires.
						float radius = 1000; // meters
						// split takes a regex, so the pipe must be escaped; a point with fewer
						// than four fields throws here, and the catch below then drops the whole
						// batch, not just that point.
						Geofence fence = new Geofence.Builder().setRequestId(
								geoFencesPoints[geoPoint].split("\\|")[0])
								.setTransitionTypes(
										Geofence.GEOFENCE_TRANSITION_ENTER
												| Geofence.GEOFENCE_TRANSITION_EXIT)
								.setCircularRegion(
										Double.valueOf(geoFencesPoints[geoPoint]
												.split("\\|")[2]),
										Double.valueOf(geoFencesPoints[geoPoint]
												.split("\\|")[3]), radius)
								.setExpirationDuration(Geofence.NEVER_EXPIRE)
								.build();

						geoFenceList.add(fence);
					}

					// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent, so
					// repeated runs target the same service entry.
					PendingIntent geoFencePendingIntent = PendingIntent
							.getService(context, 0, new Intent(context,
									GeofenceIntentService.class),
									PendingIntent.FLAG_UPDATE_CURRENT);

					// Send a request to add the current geofences
					locationClient.addGeofences(geoFenceList,
							geoFencePendingIntent, this);
				}
			}
		} catch (Exception e) {
			// Errors are only logged; String.valueOf turns a null message into the text "null",
			// since Log rejects a null message.
			Log.e("Test", String.valueOf(e.getMessage()));
		}
	}

	@Override
	public void onDisconnected() {
	}

	@Override
	public void onConnectionFailed(ConnectionResult arg0) {
	}

	@Override
	public void onAddGeofencesResult(int arg0, String[] arg1) {
		// The client is only needed for the add request, so it is released whatever status code
		// came back.
		locationClient.disconnect();
	}
}
