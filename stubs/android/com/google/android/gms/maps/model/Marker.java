// Stand-in for Google Play services' com.google.android.gms.maps.model.Marker: a marker placed on the map.
package com.google.android.gms.maps.model;

public final class Marker {

	private final MarkerOptions options;

	public Marker(MarkerOptions options) {
		this.options = options;
	}

	public LatLng getPosition() {
		return options.position;
	}

	public String getTitle() {
		return options.title;
	}

	@Override
	public String toString() {
		return "Marker{" + options.position + ", title=" + options.title + ", icon=" + options.icon + "}";
	}
}
