/*
 * Stand-in for the Google Maps Android API (com.google.android.gms.maps.CameraUpdate), which no
 * registry serves: a camera move for GoogleMap.animateCamera. Written from the app's calls only.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
	final CameraPosition position;

	CameraUpdate(CameraPosition position) {
		this.position = position;
	}
}
