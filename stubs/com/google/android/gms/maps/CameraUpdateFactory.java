/*
 * Stand-in for the Google Maps Android API (com.google.android.gms.maps.CameraUpdateFactory),
 * which no registry serves: makes CameraUpdates. Written from the app's calls only.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdateFactory {

	private CameraUpdateFactory() {
	}

	/** Moves the camera to the given position. */
	public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
		return new CameraUpdate(cameraPosition);
	}
}
