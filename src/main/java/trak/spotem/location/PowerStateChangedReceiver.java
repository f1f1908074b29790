/*
 * Switches background polling with the battery state: on a low-battery broadcast it stops the app
 * service, stores false under SPOTEM_POLLRECIEVER_ENABLED and disables PollRequestReceiver. Any
 * other broadcast starts the service, stores true and restores the receiver.
 */
package trak.spotem.location;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import trak.spotem.location.utils.Configuration;
import trak.spotem.location.utils.SPOTShPreferences;

public class PowerStateChangedReceiver extends BroadcastReceiver {

	 private SPOTShPreferences dmshrdprf = null;
	 
	@Override
	public void onReceive(Context context, Intent intent) {
		dmshrdprf = new SPOTShPreferences(context);
		
		// Every action other than ACTION_BATTERY_LOW, such as a battery-okay broadcast, takes the
		// enable branch.
		boolean batteryLow = intent.getAction().equals(Intent.ACTION_BATTERY_LOW);
		
		if ( batteryLow ) {
			Configuration.stopAppService(context);
			//set preference
			dmshrdprf.writePreferences("SPOTEM_POLLRECIEVER_ENABLED", false);
		} else {
			Configuration.startAppService(context);
			//set preference
			dmshrdprf.writePreferences("SPOTEM_POLLRECIEVER_ENABLED", true);
		}
				
		PackageManager pm = context.getPackageManager();
		ComponentName pollrequestReceiver = new ComponentName(context, PollRequestReceiver.class);
		// DEFAULT returns the receiver to its manifest state, not to a forced enabled state;
		// DONT_KILL_APP keeps the running process alive.
		pm.setComponentEnabledSetting(pollrequestReceiver, 
				(batteryLow) ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED : PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
				PackageManager.DONT_KILL_APP);
	}

}
