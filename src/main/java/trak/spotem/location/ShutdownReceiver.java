/*
 * On a shutdown broadcast, starts the alert service with a shutdown alert when the last logged-in
 * user's record exists and has shutdown alerts on.
 */
package trak.spotem.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import trak.spotem.location.dbclasses.Users;
import trak.spotem.location.utils.SPOTShPreferences;

public class ShutdownReceiver extends BroadcastReceiver 
{

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		if(context != null)
		{
			SPOTShPreferences ets = new SPOTShPreferences(context);
			String lastloggedUSR_ID = ets.readPreferences("SPOTEM_LASTLOGGED_USERID", "");	//last logged in user
			
			Users usr = new Users(lastloggedUSR_ID);
			
			if(usr.recordExists())
			{
				// Only the exact value "Y" enables the alert; any other stored value leaves the
				// broadcast ignored.
				if(usr.getAlertShutdown().equals("Y"))
				{
					WakefulIntentService.acquireStaticLock(context);
					
					Intent pushIntent = new Intent(context, TaskAlertService.class);
					pushIntent.putExtra("alert_type", "shutdown_alert");
					pushIntent.putExtra("alert_mode", "new_alert");
	            
					context.startService(pushIntent);
				}
			}
			
		}
	}

}
