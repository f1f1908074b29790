/*
 * Stand-in for the Google Maps Android API
 * (com.google.android.gms.maps.model.BitmapDescriptorFactory), which no registry serves: makes
 * marker images. Written from the app's calls only.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

	private BitmapDescriptorFactory() {
	}

	/** A marker image read from the image file at the given absolute path. */
	public static BitmapDescriptor fromPath(String absolutePath) {
		return new BitmapDescriptor(absolutePath);
	}
}
