/*
 * Stores the result of a location poll as latitude and longitude strings under keys suffixed with
 * the last logged-in user id. It prefers EXTRA_LOCATION, then EXTRA_LASTKNOWN, and writes "x" to
 * both keys when neither is present. With no stored user id nothing is written.
 */
package trak.spotem.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import trak.spotem.location.utils.SPOTShPreferences;

public class LocationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {		
		String LOGGED_USR_ID = "";	
		SPOTShPreferences etsshrdprf = new SPOTShPreferences(context);		
		
		//read data
		Bundle b = intent.getExtras();
		Location loc = (Location)b.get("trak.spotem.location.EXTRA_LOCATION");
		String msg = null;
		
		LOGGED_USR_ID = etsshrdprf.readPreferences("SPOTEM_LASTLOGGED_USERID", "");
		if(!LOGGED_USR_ID.equals("")) {
			if(loc == null) {
				loc = (Location)b.get("trak.spotem.location.EXTRA_LASTKNOWN");
				if(loc == null) {
					// Both keys get "x" when no fix of any kind came with the broadcast.
					etsshrdprf.writePreferences("SPOTEM_APP_GEO_LAT_"+  LOGGED_USR_ID, "x");
					etsshrdprf.writePreferences("SPOTEM_APP_GEO_LON_"+  LOGGED_USR_ID, "x");
					msg = intent.getStringExtra("trak.spotem.location.EXTRA_ERROR");
				}
				else {
					etsshrdprf.writePreferences("SPOTEM_APP_GEO_LAT_"+  LOGGED_USR_ID, "" + loc.getLatitude());
					etsshrdprf.writePreferences("SPOTEM_APP_GEO_LON_"+  LOGGED_USR_ID, "" + loc.getLongitude());
					msg = "TIMEOUT, lastKnown=" + loc.toString();
				}
			}
			else {
				etsshrdprf.writePreferences("SPOTEM_APP_GEO_LAT_"+  LOGGED_USR_ID, "" + loc.getLatitude());
				etsshrdprf.writePreferences("SPOTEM_APP_GEO_LON_"+  LOGGED_USR_ID, "" + loc.getLongitude());
				msg = loc.toString();
			}
		}			
	}
}
