/*
 * Reads the active network once from ConnectivityManager and maps it to a status code and a
 * display text. Callers unpack the returned Object array by position and cast element 0 to
 * Integer.
 */
package trak.spotem.location.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reports the device's connectivity from the active network. Element 0 of the result is an
 * Integer status: TYPE_NOT_CONNECTED (0), TYPE_CONNECTING (1) or TYPE_CONNECTED (2, online by
 * wifi, mobile data or any other network). Element 1 is a status text for display.
 */
public class NetworkUtil {
	public static final int TYPE_NOT_CONNECTED = 0;
	public static final int TYPE_CONNECTING = 1;
	public static final int TYPE_CONNECTED = 2;

	public static Object[] getConnectivityStatusString(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null result, meaning no default network, keeps the not-connected defaults set below.
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

		int status = TYPE_NOT_CONNECTED;
		String statustext = "Not connected to Internet";
		// No active network means not connected; one that is not connected yet counts as connecting.
		if (activeNetwork != null) {
			if (activeNetwork.isConnected()) {
				status = TYPE_CONNECTED;
				// Only the connected case looks at the type; any type other than wifi or mobile
				// still counts as connected.
				if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
					statustext = "Wifi enabled";
				else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
					statustext = "Mobile data enabled";
				else
					statustext = "Connected to Internet";
			} else {
				status = TYPE_CONNECTING;
				statustext = "Connecting to Internet";
			}
		}
		return new Object[] { Integer.valueOf(status), statustext };
	}
}
