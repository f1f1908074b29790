/*
 * Stand-in for the Google Maps Android API (com.google.android.gms.maps.model.MarkerOptions),
 * which no registry serves: the builder that GoogleMap.addMarker turns into a Marker. Written
 * from the app's calls only.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {
	LatLng position;
	String title;
	String snippet;
	/**
	 * Marker ignores this flag; in the Maps API it makes the marker draggable.
	 */
	boolean draggable = false;
	BitmapDescriptor icon;

	public MarkerOptions() {
	}

	public MarkerOptions position(LatLng latlng) {
		this.position = latlng;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		this.snippet = snippet;
		return this;
	}

	public MarkerOptions draggable(boolean draggable) {
		this.draggable = draggable;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}
}
