/*
 * Stand-in for the Google Maps Android API (com.google.android.gms.maps.model.Marker), which no
 * registry serves: a marker placed on a GoogleMap. Written from the app's calls only.
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

/**
 * A marker on one GoogleMap, made by GoogleMap.addMarker from a MarkerOptions. remove() takes
 * it off the map (GoogleMap.getMarkers no longer lists it); showInfoWindow() asks the map's
 * InfoWindowAdapter for the window view.
 */
public final class Marker {
	private final GoogleMap mMap;
	private LatLng mPosition;
	private final String mTitle;
	private final String mSnippet;
	private BitmapDescriptor mIcon;
	private boolean mInfoWindowShown = false;
	private boolean mRemoved = false;

	/** Called by GoogleMap.addMarker. */
	public Marker(GoogleMap map, MarkerOptions options) {
		mMap = map;
		mPosition = options.position;
		mTitle = options.title;
		mSnippet = options.snippet;
		mIcon = options.icon;
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public void setPosition(LatLng latlng) {
		mPosition = latlng;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSnippet() {
		return mSnippet;
	}

	public void setIcon(BitmapDescriptor icon) {
		mIcon = icon;
	}

	/** The current icon (read back by tests). */
	public BitmapDescriptor getIcon() {
		return mIcon;
	}

	/**
	 * Opens this marker's info window: the map's adapter builds the view (getInfoWindow, or
	 * getInfoContents when that returns null). A removed marker shows nothing.
	 */
	public void showInfoWindow() {
		if (mRemoved) {
			return;
		}
		GoogleMap.InfoWindowAdapter adapter = mMap.getInfoWindowAdapter();
		if (adapter != null) {
			if (adapter.getInfoWindow(this) == null) {
				adapter.getInfoContents(this);
			}
		}
		// The flag is kept per marker, so other markers keep theirs, unlike the Maps API, where
		// only one info window shows at a time.
		mInfoWindowShown = true;
	}

	public boolean isInfoWindowShown() {
		return mInfoWindowShown;
	}

	/** Takes the marker off its map; a removed marker stays removed. */
	public void remove() {
		mRemoved = true;
		mInfoWindowShown = false;
	}

	/** True once remove() was called (GoogleMap.getMarkers leaves such markers out). */
	public boolean isRemoved() {
		// Marker in the Maps API has no such method.
		return mRemoved;
	}
}
