/*
 * Stand-in for the Google Maps Android API (com.google.android.gms.maps.model.BitmapDescriptor),
 * which no registry serves: the image of a marker icon. Written from the app's calls only.
 */
package com.google.android.gms.maps.model;

/**
 * A marker image, kept as the path of the image file it was made from
 * (BitmapDescriptorFactory.fromPath).
 */
public final class BitmapDescriptor {
	private final String mPath;

	BitmapDescriptor(String path) {
		mPath = path;
	}

	/** The image file path this descriptor was made from (read back by tests). */
	public String getPath() {
		// The Maps API's BitmapDescriptor exposes no such getter.
		return mPath;
	}
}
