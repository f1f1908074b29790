/*
 * Turns a latitude and longitude into six address strings by asking the platform Geocoder for at
 * most one match, in the device's default locale.
 */
package trak.spotem.location.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import java.util.List;
import java.util.Locale;

/**
 * Reverse geocodes a position into its address parts with the platform Geocoder.
 */
public class GeoUtils {
	private static final String TAG = "GeoUtils";
	private Context mContext = null;

	public GeoUtils(Context context) {
		this.mContext = context;
	}

	/**
	 * Returns six entries, never null: 0 address line, 1 city, 2 country, 3 country code,
	 * 4 postal code, 5 place (the feature name). A part the Geocoder does not know, no result or a
	 * failed lookup leaves "" in its place.
	 */
	public String[] GetGeoACCCPPDetails(double lat, double lon) {
		// Prefilled, so every path, including the catch, returns six non-null entries.
		String[] details = new String[] { "", "", "", "", "", "" };
		try {
			Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
			// getFromLocation blocks while it looks the position up and throws IOException when
			// the service cannot be reached; the catch then returns the prefilled array.
			List<Address> addresses = geocoder.getFromLocation(lat, lon, 1);
			if (addresses != null && addresses.size() > 0) {
				Address addr = addresses.get(0);
				details[0] = (addr.getMaxAddressLineIndex() >= 0) ? nonNull(addr.getAddressLine(0)) : "";
				details[1] = nonNull(addr.getLocality());
				details[2] = nonNull(addr.getCountryName());
				details[3] = nonNull(addr.getCountryCode());
				details[4] = nonNull(addr.getPostalCode());
				details[5] = nonNull(addr.getFeatureName());
			}
		} catch (Exception e) {
			Log.e(TAG, "Error@GetGeoACCCPPDetails- Exception= " + e.toString());
		}
		return details;
	}

	private String nonNull(String value) {
		return (value == null) ? "" : value;
	}
}
