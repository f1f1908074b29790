/*
 * Receives location-poll broadcasts and forwards each intent unchanged to
 * LocationPollerService.requestLocation, with the string constants naming the keys used for intent
 * extras.
 */
package trak.spotem.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A receiver for handling Intents to request location updates.
 */
public class LocationPollReciever extends BroadcastReceiver {
	public static final String EXTRA_INTENT = "trak.spotem.location.EXTRA_INTENT";
	public static final String EXTRA_LOCATION = "trak.spotem.location.EXTRA_LOCATION";
	public static final String EXTRA_LASTKNOWN = "trak.spotem.location.EXTRA_LASTKNOWN";
	public static final String EXTRA_TIMEOUT = "trak.spotem.location.EXTRA_TIMEOUT";
	public static final String EXTRA_GPSPROVIDER = "trak.spotem.location.EXTRA_GPSPROVIDER";
	public static final String EXTRA_NETWORKPROVIDER = "trak.spotem.location.EXTRA_NETWORKPROVIDER";
	public static final String EXTRA_ERROR = "trak.spotem.location.EXTRA_ERROR";
	public static final String EXTRA_ERROR_PROVIDER_DISABLED = "trak.spotem.location.EXTRA_ERROR_PROV_DISABLED";

	@Override
	public void onReceive(Context context, Intent intent) {
		// No checks are made here; the action and extras are handed over exactly as received.
		LocationPollerService.requestLocation(context, intent);
	}

}
