// Stand-in for Google Play services' com.google.android.gms.location.LocationClient (the device's location service and its geofences).
// The fences are kept in one process-wide store with the PendingIntent to fire for them. When a fence is
// crossed, the location service sends that PendingIntent with these extras, which the static readers below read:
//   EXTRA_TRANSITION    int: Geofence.GEOFENCE_TRANSITION_ENTER or GEOFENCE_TRANSITION_EXIT
//   EXTRA_GEOFENCE_IDS  String[]: the request ids of the triggering fences
//   EXTRA_ERROR_CODE    int: present only when the service reports an error
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LocationClient implements GooglePlayServicesClient {

	public static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
	public static final String EXTRA_GEOFENCE_IDS = "com.google.android.location.intent.extra.geofence_ids";
	public static final String EXTRA_ERROR_CODE = "gms_error_code";

	private static final String TAG = "PlayServicesStub";
	private static final Map<String, Geofence> FENCES = new LinkedHashMap<String, Geofence>();
	private static final Map<String, PendingIntent> INTENTS = new LinkedHashMap<String, PendingIntent>();

	/** As with the real service, the connection comes up a little after connect(). */
	private static final long CONNECT_DELAY_MS = 200;

	private final ConnectionCallbacks callbacks;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private volatile boolean connecting, connected;
	private final Runnable connection = new Runnable() {
		@Override
		public void run() {
			connecting = false;
			connected = true;
			callbacks.onConnected(null);
		}
	};

	public interface OnAddGeofencesResultListener {
		void onAddGeofencesResult(int statusCode, String[] geofenceRequestIds);
	}

	public interface OnRemoveGeofencesResultListener {
		void onRemoveGeofencesByRequestIdsResult(int statusCode, String[] geofenceRequestIds);

		void onRemoveGeofencesByPendingIntentResult(int statusCode, PendingIntent pendingIntent);
	}

	public LocationClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
		this.callbacks = callbacks;
	}

	/** Starts connecting; onConnected comes later on the main thread, unless disconnect() comes first. */
	public void connect() {
		Log.d(TAG, "LocationClient.connect");
		if (!connecting && !connected) {
			connecting = true;
			handler.postDelayed(connection, CONNECT_DELAY_MS);
		}
	}

	/** Ends the connection; while still connecting, it cancels it and onConnected never comes. */
	public void disconnect() {
		Log.d(TAG, "LocationClient.disconnect");
		handler.removeCallbacks(connection);
		connecting = false;
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isConnecting() {
		return connecting;
	}

	public void addGeofences(List<Geofence> geofences, PendingIntent pendingIntent, OnAddGeofencesResultListener listener) {
		String[] ids = new String[geofences.size()];
		synchronized (FENCES) {
			for (int i = 0; i < ids.length; i++) {
				Geofence fence = geofences.get(i);
				ids[i] = fence.getRequestId();
				FENCES.put(ids[i], fence);
				INTENTS.put(ids[i], pendingIntent);
				Log.d(TAG, "addGeofence " + fence);
			}
		}
		listener.onAddGeofencesResult(LocationStatusCodes.SUCCESS, ids);
	}

	public void removeGeofences(List<String> geofenceRequestIds, OnRemoveGeofencesResultListener listener) {
		synchronized (FENCES) {
			for (String id : geofenceRequestIds) {
				FENCES.remove(id);
				INTENTS.remove(id);
				Log.d(TAG, "removeGeofence " + id);
			}
		}
		listener.onRemoveGeofencesByRequestIdsResult(LocationStatusCodes.SUCCESS,
				geofenceRequestIds.toArray(new String[0]));
	}

	public static boolean hasError(Intent intent) {
		return intent.hasExtra(EXTRA_ERROR_CODE);
	}

	public static int getGeofenceTransition(Intent intent) {
		return intent.getIntExtra(EXTRA_TRANSITION, -1);
	}

	public static List<Geofence> getTriggeringGeofences(Intent intent) {
		String[] ids = intent.getStringArrayExtra(EXTRA_GEOFENCE_IDS);
		if (ids == null) {
			return null;
		}
		List<Geofence> fences = new ArrayList<Geofence>();
		for (String id : ids) {
			fences.add(new Geofence.Builder().setRequestId(id).build());
		}
		return fences;
	}

	/** Test hook: the fences registered now, in order of registration. */
	public static List<Geofence> getRegisteredGeofences() {
		synchronized (FENCES) {
			return new ArrayList<Geofence>(FENCES.values());
		}
	}

	/** Test hook: the PendingIntent the service fires for a registered fence, or null. */
	public static PendingIntent getPendingIntent(String requestId) {
		synchronized (FENCES) {
			return INTENTS.get(requestId);
		}
	}
}
