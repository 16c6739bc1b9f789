// Stand-in for Google Play services' com.google.android.gms.maps.GoogleMap: records the markers and camera moves it is given.
package com.google.android.gms.maps;

import android.util.Log;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	private static final String TAG = "MapsStub";
	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<CameraUpdate> cameraUpdates = new ArrayList<CameraUpdate>();

	GoogleMap() {
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		Log.d(TAG, "addMarker " + marker);
		return marker;
	}

	public void animateCamera(CameraUpdate update) {
		cameraUpdates.add(update);
		Log.d(TAG, "animateCamera " + update);
	}

	/** Test hook: the markers added so far. */
	public List<Marker> getMarkers() {
		return markers;
	}

	/** Test hook: the camera updates animated so far. */
	public List<CameraUpdate> getCameraUpdates() {
		return cameraUpdates;
	}
}
