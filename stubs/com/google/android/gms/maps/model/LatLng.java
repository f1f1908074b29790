/*
 * Stand-in for the Google Maps Android API (com.google.android.gms.maps.model.LatLng), which no
 * registry serves: a geographic point. Written from the app's calls only.
 */
package com.google.android.gms.maps.model;

/**
 * An immutable latitude/longitude pair in degrees. The latitude is clamped to -90..90 and the
 * longitude wrapped into -180..180.
 */
public final class LatLng {
	public final double latitude;
	public final double longitude;

	/**
	 * Equality here is by identity, unlike the Maps API, which compares coordinates.
	 */
	public LatLng(double latitude, double longitude) {
		this.latitude = Math.max(-90.0, Math.min(90.0, latitude));
		if (longitude >= -180.0 && longitude < 180.0) {
			this.longitude = longitude;
		} else {
			this.longitude = ((longitude - 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
		}
	}
}
