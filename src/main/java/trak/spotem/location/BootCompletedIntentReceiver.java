/*
 * On device boot, restores background work for the user id last saved in preferences. If that user
 * enabled SIM-change notification and their record exists, it compares the phone's line number and
 * SIM serial with the stored values and broadcasts a check request on a mismatch. It then restarts
 * the geo service. If a request alarm id is stored but not scheduled, it reschedules that
 * recurring alarm. Preference keys are built by appending the user id, so each user keeps separate
 * settings; EmergencySetting writes the SIM-change flag read here.
 */
package trak.spotem.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import trak.spotem.location.dbclasses.Users;
import trak.spotem.location.utils.Configuration;
import trak.spotem.location.utils.SPOTShPreferences;

public class BootCompletedIntentReceiver extends BroadcastReceiver {
	private static final String TAG = "BootCompletedIntentReceiver";	

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action reaching this receiver is ignored.
        if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {
        	SPOTShPreferences etsshrdprf = new SPOTShPreferences(context);
        	
        	String lastloggedUSR_ID = etsshrdprf.readPreferences("SPOTEM_LASTLOGGED_USERID", "");        	        	
        	// An empty id means no user has logged in, so nothing is restored.
        	if (!lastloggedUSR_ID.equals("")) {
        		boolean SimNotifyenabled = false;
        		String _simnotifychk = etsshrdprf.readPreferences("SPOTEM_USER_SIMCHANGENOTIFY_ENABLED_"+lastloggedUSR_ID, "N");
        		if (_simnotifychk.equals("Y")) {
        			SimNotifyenabled = true;
        		}
        		if (SimNotifyenabled) {
        			Users usr = new Users(lastloggedUSR_ID);
        			if (usr.recordExists()) {
        				boolean simhaschanged = false;
        				TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        				if (tm.getLine1Number() != null) {
							if (!tm.getLine1Number().equals(usr.getTrackedMobileNo())) {
								simhaschanged = true;
							}
        				}
    					// The serial is compared only if the line number did not already differ. A
    					// null line number falls through to this check, and a null serial leaves
    					// simhaschanged false.
    					if (!simhaschanged) {
    						if (tm.getSimSerialNumber() != null) {
    							if (!(tm.getSimSerialNumber().equals(usr.getSimSerielNo())))
        						simhaschanged = true;
    						}
						}
    					
    					if (simhaschanged) {
            				context.sendBroadcast(new Intent("trak.spotem.location.checksimchangefrombootcomplete"));
						}
        			}
        		}
        		
        		//start requests to server with updated value from preferences.
				long currUserGeoPullTime = etsshrdprf.readPreferences("SPOTEM_GEOPULLING_TIME_"+lastloggedUSR_ID, 600000);
				
				Configuration.StartGeoService(context, Configuration.GPSALARM_INDEX, currUserGeoPullTime);
		
				String currUserAlarmID = etsshrdprf.readPreferences("SPOTEM_USER_ALARM_ID_"+lastloggedUSR_ID, "-1");				
				// "-1" marks that no alarm id was stored. The existence check keeps a second alarm
				// from being scheduled for the same id.
				if (!currUserAlarmID.equals("-1")) {
					if (!Configuration.isAlarmsExists(context, "trak.spotem.location.checkrequesttoserver", Integer.parseInt(currUserAlarmID))) {
						int currUserPollTime = etsshrdprf.readPreferences("SPOTEM_POLLING_TIME_"+lastloggedUSR_ID, 60000);						
						Configuration.setRecurringAlarm(context, "trak.spotem.location.checkrequesttoserver", false, Integer.parseInt(currUserAlarmID), currUserPollTime);
					}
				}			
            }	
        }
    }	
}
