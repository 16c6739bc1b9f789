/*
 * Shows a map with a marker at the coordinates passed in the intent, plus optional extra markers
 * from parallel latitude and longitude string lists. Every marker position is also kept in
 * latLongArrayList. With extra markers, the camera fits the bounds of all of them; otherwise it
 * zooms to the single point.
 */
package com.bridetro.passwallet;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Display;
import android.view.Window;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;

public class GoogleMapActivity extends FragmentActivity {
	private GoogleMap map;
	private ArrayList<LatLng> latLongArrayList = new ArrayList<LatLng>();
	private Display display = null; 	
	protected TextView titleText;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			// Must come before setContentView, or Android throws when the window feature is
			// requested.
			requestWindowFeature(Window.FEATURE_NO_TITLE);

			setContentView(R.layout.google_map_layout);
			
			display = getWindowManager().getDefaultDisplay(); 
			Bundle extras = getIntent().getExtras(); 
			// A missing key reads as 0.0, placing the first marker at 0, 0.
			Double latitude = extras.getDouble("LATITUTE"); 
			Double longitude = extras.getDouble("LONGITUDE");
			LatLng LOCATION = new LatLng(latitude, longitude);
			latLongArrayList.add(LOCATION);
			map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
			map.addMarker(new MarkerOptions() 
					.position(LOCATION) 
					.title("") 
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker)));
			ArrayList<String> latitudeList = extras.getStringArrayList("latitudeList");
			ArrayList<String> longitudeList = extras.getStringArrayList("longitudeList");
			if(latitudeList != null && latitudeList.size() > 0){
				// longitudeList must have at least as many items as latitudeList, and each item
				// must parse as a double; otherwise the catch below swallows the exception and the
				// camera is not moved.
				for (int i = 0; i < latitudeList.size(); i++) {
					map.addMarker(new MarkerOptions() 
					.position(new LatLng(Double.parseDouble(latitudeList.get(i)), Double.parseDouble(longitudeList.get(i)))) 
					.title("") 
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker)));
					latLongArrayList.add(new LatLng(Double.parseDouble(latitudeList.get(i)), Double.parseDouble(longitudeList.get(i))));
				}
				setCameraAnimation(map);
			} else {
				map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 16));
			}
			
			
		} catch (Exception e) {
		}
	}
	
	public void setCameraAnimation(GoogleMap map){
		double[] minMaxLocationsPoints = getMinMaxLocationPoints(); // Get the minimum and maximum latitudes and longitudes of all markers
		// The bounds are framed in the full display size with 50 pixels of padding.
		map.animateCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(new LatLng(minMaxLocationsPoints[0], minMaxLocationsPoints[1]), new LatLng(minMaxLocationsPoints[2], minMaxLocationsPoints[3])), display.getWidth(), display.getHeight(), 50));
	}

	/**
	 * Returns {minLat, minLng, maxLat, maxLng}, the south-west and north-east corners; e.g. points
	 * (10, 20) and (12, 18) give {10, 18, 12, 20}. When called from onCreate, the list already
	 * holds the intent's point, so min and max never see an empty list.
	 */
	public double[] getMinMaxLocationPoints(){
		double[] points = new double[4];
		
		ArrayList<Double> latitudeArrayList = new ArrayList<Double>();
		ArrayList<Double> longitudeArrayList = new ArrayList<Double>();
		
		for (int i = 0; i < latLongArrayList.size(); i++) {
			LatLng latLong = latLongArrayList.get(i);
				latitudeArrayList.add(latLong.latitude);
				longitudeArrayList.add(latLong.longitude);
		}
		
		Double minLatitude = Collections.min(latitudeArrayList);
		Double maxLatitude = Collections.max(latitudeArrayList);
		Double minLongitude = Collections.min(longitudeArrayList);
		Double maxLongitude = Collections.max(longitudeArrayList);
		
		points[0] = minLatitude;
		points[1] = minLongitude;
		points[2] = maxLatitude;
		points[3] = maxLongitude;
		
		return points;
	}
}
