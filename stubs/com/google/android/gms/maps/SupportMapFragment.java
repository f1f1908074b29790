/*
 * Stand-in for the Google Maps Android API (com.google.android.gms.maps.SupportMapFragment),
 * which no registry serves: a support-v4 Fragment holding one GoogleMap. Its view is a plain
 * light panel (no tiles, no network). Written from the app's calls only.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
	private static final int MAP_BACKGROUND = 0xFFEDEAE2;
	private GoogleMap mMap = null;

	public SupportMapFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout mapView = new FrameLayout(inflater.getContext());
		mapView.setBackgroundColor(MAP_BACKGROUND);
		return mapView;
	}

	/** The fragment's map; the same GoogleMap on every call. */
	public final GoogleMap getMap() {
		// Never null here, unlike the Maps API, whose getMap gives null while the fragment's view
		// is not ready or Play services are missing.
		if (mMap == null) {
			mMap = new GoogleMap(getActivity());
		}
		return mMap;
	}
}
