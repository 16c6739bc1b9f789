// Stand-in for Google Play services' com.google.android.gms.maps.CameraUpdate: a described camera move.
package com.google.android.gms.maps;

public final class CameraUpdate {

	private final String description;

	CameraUpdate(String description) {
		this.description = description;
	}

	@Override
	public String toString() {
		return description;
	}
}
