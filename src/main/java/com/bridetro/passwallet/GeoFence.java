/*
 * Plain holder of one geofence's stored values (id, pass serial, latitude, longitude, radius and
 * message), all kept as strings.
 */
package com.bridetro.passwallet;

public class GeoFence {
	String geoFenceID;
	String mSerialNumber;
	String latitude;
	String longitude;
	String radius;
	String mNotificationMessage;

	protected GeoFence(String geoFenceID, String mSerialNumber, String latitude, String longitude, String radius, String mNotificationMessage) {
		super();
		this.geoFenceID = geoFenceID;
		this.mSerialNumber = mSerialNumber;
		this.latitude = latitude;
		this.longitude = longitude;
		this.radius = radius;
		this.mNotificationMessage = mNotificationMessage;
	}

}
