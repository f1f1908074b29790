/*
 * Stand-in for the Google Maps Android API (com.google.android.gms.maps.GoogleMap), which no
 * registry serves: the map behind a SupportMapFragment. It draws no tiles; it keeps the state
 * the app sets (markers, map type, traffic, camera, my-location layer, adapter and listeners)
 * so that it can be read back. Written from the app's calls only.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_HYBRID = 4;

	private final Context mContext;
	private final List<Marker> mMarkers = new ArrayList<Marker>();
	private int mMapType = MAP_TYPE_NORMAL;
	private boolean mTrafficEnabled = false;
	private boolean mMyLocationEnabled = false;
	private CameraPosition mCameraPosition = null;
	private InfoWindowAdapter mInfoWindowAdapter = null;
	private OnInfoWindowClickListener mOnInfoWindowClickListener = null;
	private OnMarkerDragListener mOnMarkerDragListener = null;

	/** Builds the info window view of a marker (Marker.showInfoWindow asks it). */
	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMarkerDragListener {
		void onMarkerDragStart(Marker marker);

		void onMarkerDrag(Marker marker);

		void onMarkerDragEnd(Marker marker);
	}

	/** Made by SupportMapFragment.getMap; the context serves the my-location layer. */
	GoogleMap(Context context) {
		mContext = context;
	}

	/** Adds a marker built from the options and returns it. */
	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, options);
		synchronized (mMarkers) {
			mMarkers.add(marker);
		}
		return marker;
	}

	/** The markers on the map now, in the order they were added; removed ones are left out. */
	public List<Marker> getMarkers() {
		// The Maps API's GoogleMap has no way to list its markers. This read-back exists only in
		// the stub, and it also prunes removed markers from the kept list.
		synchronized (mMarkers) {
			Iterator<Marker> it = mMarkers.iterator();
			while (it.hasNext()) {
				if (it.next().isRemoved()) {
					it.remove();
				}
			}
			return new ArrayList<Marker>(mMarkers);
		}
	}

	public void setMapType(int type) {
		mMapType = type;
	}

	public int getMapType() {
		return mMapType;
	}

	public void setTrafficEnabled(boolean enabled) {
		mTrafficEnabled = enabled;
	}

	public boolean isTrafficEnabled() {
		return mTrafficEnabled;
	}

	public void setMyLocationEnabled(boolean enabled) {
		mMyLocationEnabled = enabled;
	}

	public boolean isMyLocationEnabled() {
		return mMyLocationEnabled;
	}

	/**
	 * The device's position while the my-location layer is on: the newest last known fix of
	 * the GPS and network providers. Null while the layer is off or no fix is known.
	 */
	public Location getMyLocation() {
		// While the layer is off this gives null. The Maps API throws IllegalStateException
		// instead, and it reports the layer's own fix rather than a LocationManager last known
		// location.
		if (!mMyLocationEnabled || mContext == null) {
			return null;
		}
		Location best = null;
		try {
			LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
			if (lm != null) {
				String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
				for (String provider : providers) {
					Location loc = lm.getLastKnownLocation(provider);
					if (loc != null && (best == null || loc.getTime() > best.getTime())) {
						best = loc;
					}
				}
			}
		} catch (SecurityException ex) {
			best = null;
		} catch (IllegalArgumentException ex) {
			best = null;
		}
		return best;
	}

	/** Moves the camera at once (nothing is drawn, so there is no animation). */
	public void animateCamera(CameraUpdate update) {
		mCameraPosition = update.position;
	}

	/** The position of the last camera update, or null before the first one. */
	public CameraPosition getCameraPosition() {
		// The Maps API always has a camera position, so its getter never returns null as this one
		// does before the first update.
		return mCameraPosition;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		mInfoWindowAdapter = adapter;
	}

	public InfoWindowAdapter getInfoWindowAdapter() {
		// The Maps API's GoogleMap has no getter for the adapter or for the click listener below.
		// Both exist only for reading back in this stub.
		return mInfoWindowAdapter;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		mOnInfoWindowClickListener = listener;
	}

	public OnInfoWindowClickListener getOnInfoWindowClickListener() {
		return mOnInfoWindowClickListener;
	}

	public void setOnMarkerDragListener(OnMarkerDragListener listener) {
		// Stored but never called, since no marker is dragged here, unlike the Maps API, which
		// reports the user's drags to it.
		mOnMarkerDragListener = listener;
	}
}
