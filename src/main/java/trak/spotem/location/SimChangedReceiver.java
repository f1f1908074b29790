package trak.spotem.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

import trak.spotem.location.dbclasses.Users;
import trak.spotem.location.utils.SPOTShPreferences;

/**
 * Starts a SIM change alert when the phone number or SIM serial differs from the stored user, or
 * always on the boot action.
 */
public class SimChangedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equals("android.intent.action.SIM_STATE_CHANGED"))
		{
			//sim state has changed
			Log.d("SimChangedReceiver","--> SIM state changed <--");
			
			//get the set of preferences
			SPOTShPreferences etsshrdprf = new SPOTShPreferences(context);

			//get the last logged user
			String lastloggedUSR_ID = etsshrdprf.readPreferences("SPOTEM_LASTLOGGED_USERID", "");
			
			// With no last logged-in user there is nothing to compare against, so the broadcast is
			// ignored.
			if(!lastloggedUSR_ID.equals(""))
			{
				//user id available, so we proceed with the checks
				if(etsshrdprf.readPreferences("SPOTEM_USER_SIMCHANGENOTIFY_ENABLED_" + lastloggedUSR_ID, "N").equals("Y"))
				{
					//user id available, and notification set
					//now get user
					Users usr = new Users(lastloggedUSR_ID);
					
					if(usr.recordExists())
					{
						boolean simhaschanged = false;

						//we'll perform the sim card checks here
						TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
						
						// A null line number counts as no change and falls through to the serial
						// check.
						if(tm.getLine1Number() != null)
						{
							if(!tm.getLine1Number().equals(usr.getTrackedMobileNo()))
							{
								//sim has changed
								//and we set the flag to true
								simhaschanged = true;
							}
							
						}
						
						// The serial is compared only when the number matched or was unavailable;
						// either mismatch alone is enough to raise the alert.
						if(!simhaschanged)
						{
							if(tm.getSimSerialNumber() != null)
							{
								if(!tm.getSimSerialNumber().equals(usr.getSimSerielNo()))
								{
									//sim card has changed
									//and we set the flag to true
									simhaschanged = true;
								}
							}
							
						}
						
						
						if(simhaschanged)
						{
							//the sim card has changed
							WakefulIntentService.acquireStaticLock(context);
							
							Intent pushIntent = new Intent(context, TaskAlertService.class);
							pushIntent.putExtra("alert_type", "simchange_alert");
							pushIntent.putExtra("alert_mode", "new_alert");
			            
							context.startService(pushIntent);			
						}					
					}
				}
			}
		}
		else if(intent.getAction().equals("trak.spotem.location.checksimchangefrombootcomplete"))
		{
			//boot complete received
			
			WakefulIntentService.acquireStaticLock(context);
			
			// The boot path skips the preference, user and SIM checks above and always starts the
			// alert service.
			Intent pushIntent = new Intent(context, TaskAlertService.class);
			pushIntent.putExtra("alert_type", "simchange_alert");
			pushIntent.putExtra("alert_mode", "new_alert");
            
			context.startService(pushIntent);
		}
	}

}
