/*
 * Switches the app's background work on or off as connectivity changes. When NetworkUtil reports a
 * connection it starts the app service, re-enables this receiver and PollRequestReceiver, and
 * records both flags as true; otherwise it stops the service, disables PollRequestReceiver and
 * records false. Each branch ends with the LED refresh broadcast.
 */
package trak.spotem.location;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import trak.spotem.location.utils.Configuration;
import trak.spotem.location.utils.NetworkUtil;
import trak.spotem.location.utils.SPOTShPreferences;

public class NetworkChangeReceiver extends BroadcastReceiver {
	/**
	 * Rebuilt on every broadcast, since a receiver object is not kept between calls.
	 */
	private SPOTShPreferences dmshrdprf = null;
	
	@Override
	public void onReceive(final Context context, final Intent intent) {
		dmshrdprf = new SPOTShPreferences(context);
		Object[] connarr = NetworkUtil.getConnectivityStatusString(context);
	    // The first array slot holds the status code as an Integer, unboxed here.
	    int connstat = (Integer)connarr[0];
	  
	    // Only TYPE_CONNECTED takes the enabling branch. Every other value, including unknown ones,
	    // switches things off.
	    if(NetworkUtil.TYPE_CONNECTED == connstat) {
	    	Configuration.startAppService(context);			          
	            dmshrdprf.writePreferences("SPOTEM_INTERNET_ON", true);
	            // re-enable the broadcast receivers
	            PackageManager pm = context.getPackageManager();
	  		  	ComponentName connectivityReceiver = new ComponentName(context, NetworkChangeReceiver.class);
	            ComponentName pollrequestReceiver = new ComponentName(context, PollRequestReceiver.class);
	  		  
	            // DEFAULT restores the state declared in the manifest; DONT_KILL_APP keeps the
	            // running process alive across the change.
	            pm.setComponentEnabledSetting(connectivityReceiver,
	                    PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
	                    PackageManager.DONT_KILL_APP);
	            pm.setComponentEnabledSetting(pollrequestReceiver,
	                    PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
	                    PackageManager.DONT_KILL_APP);	
	            dmshrdprf.writePreferences("SPOTEM_POLLRECIEVER_ENABLED", true);
	            
	            //refresh led signals
	            Intent refreshintent = new Intent("trak.spotem.location.checkrefreshledsignals");
				context.sendBroadcast(refreshintent);
	    }
	    else {
	    	Configuration.stopAppService(context);
	            dmshrdprf.writePreferences("SPOTEM_INTERNET_ON", false);
	            PackageManager pm = context.getPackageManager();
	            // Only PollRequestReceiver is disabled; this receiver stays enabled so it still
	            // hears the next change and can turn things back on.
	            ComponentName pollrequestReceiver = new ComponentName(context, PollRequestReceiver.class);
		  		
	            pm.setComponentEnabledSetting(pollrequestReceiver,
		                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
		                PackageManager.DONT_KILL_APP);
	            dmshrdprf.writePreferences("SPOTEM_POLLRECIEVER_ENABLED", false);
	            
	            //refresh led signals
	            Intent refreshintent = new Intent("trak.spotem.location.checkrefreshledsignals");
				context.sendBroadcast(refreshintent);
	    }
	}
}
