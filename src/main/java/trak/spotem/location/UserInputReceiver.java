/*
 * Routes broadcast intents by their action string, and each action takes its own branch while
 * unmatched actions do nothing. On a user-entry check it reads the connectivity status and
 * switches the manifest components PollRequestReceiver and NetworkChangeReceiver on or off,
 * keeping a preference flag in step. Other actions open popup activities, re-broadcast refresh
 * actions for list and menubar listeners, or start TaskAlertService while holding a wake lock. The
 * emergency-alert action posts a system notification through showNotification. Preferences are
 * reopened on every onReceive call before any branch uses them.
 */
package trak.spotem.location;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import trak.spotem.location.utils.NetworkUtil;
import trak.spotem.location.utils.SPOTShPreferences;

// Receives notifications and acts as per the notification's action
public class UserInputReceiver extends BroadcastReceiver
{
	private static final String TAG="UserInputReceiver";
	/**
	 * A string resource id doubles as the notification id, so each emergency notification replaces
	 * the previous one posted under the same id.
	 */
	private static int NOTIFICATION = R.string.local_service_started;
	/**
	 * Rebuilt at the start of every onReceive and only used during that call.
	 */
	private SPOTShPreferences preferences=null;
	
	public UserInputReceiver() 
	{		
	}
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		preferences = new SPOTShPreferences(context);
		// Stays false unless the refresh-message action carries a launchmessages extra set to
		// true.
		boolean doLaunchmessages=false;
		
		
		if (intent.getAction().equals("trak.spotem.location.checkuserentry"))
		{
			// Only TYPE_CONNECTED turns polling on; any other status turns polling off and
			// enables NetworkChangeReceiver.
			int connstat=(Integer)NetworkUtil.getConnectivityStatusString(context)[0];
			// When connected, the branch acts only if SPOTEM_POLLRECIEVER_ENABLED is false, so
			// repeated checks while online do not enable the receiver again or rewrite the flags.
			if(NetworkUtil.TYPE_CONNECTED==connstat)
			{
				if(!preferences.readPreferences("SPOTEM_POLLRECIEVER_ENABLED",false))
				{
					PackageManager pm = context.getPackageManager();
					ComponentName pollrequestReceiver = new ComponentName(context, PollRequestReceiver.class);
					// DONT_KILL_APP changes the component state without stopping the running app
					// process.
					pm.setComponentEnabledSetting(pollrequestReceiver,
				            PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
					preferences.writePreferences("SPOTEM_POLLRECIEVER_ENABLED",true);
					// The offline branch clears only the enabled flag and leaves
					// SPOTEM_READYFOR_POLLING as it was.
					preferences.writePreferences("SPOTEM_READYFOR_POLLING",true);
				}		
			}
			else
			{
				PackageManager pm = context.getPackageManager();
				ComponentName connectivityReceiver = new ComponentName(context, NetworkChangeReceiver.class);
				ComponentName pollrequestReceiver = new ComponentName(context, PollRequestReceiver.class);
				// Both receivers are switched together, and the enabled flag is cleared so the
				// next connected check enables polling again.
				pm.setComponentEnabledSetting(connectivityReceiver,
			            PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
				pm.setComponentEnabledSetting(pollrequestReceiver,
			            PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
				preferences.writePreferences("SPOTEM_POLLRECIEVER_ENABLED",false);
			}
		}
		else if (intent.getAction().equals("trak.spotem.location.checkresponsefromserver") 
				|| intent.getAction().equals("trak.spotem.location.checkrefresh_statusforpendingrequests"))
		{
			// Only checkresponsefromserver opens the popup; the refresh-status action skips it,
			// and both actions then send the same two refresh broadcasts.
			if (intent.getAction().equals("trak.spotem.location.checkresponsefromserver"))
			{
				
				//open the popup window...
				Intent pushIntent = new Intent(context, PopPendingRequests.class);
				// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a receiver's
				// context, which is not an activity.
				pushIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(pushIntent);
			}
			
			//refresh request menubar
			Intent i_b = new Intent("trak.spotem.location.checkrefreshtab2watchings_class_requestmenubar");
			context.sendBroadcast(i_b);
			
			//refresh pendingrequests listview
			Intent i_b0 = new Intent("trak.spotem.location.checkrefreshtabsetting_pendingrequests");
			context.sendBroadcast(i_b0);
		
		}
		else if (intent.getAction().equals("trak.spotem.location.checkrefreshmessagelist"))
		{
			if (intent != null) 
			{
			    if (intent.hasExtra("launchmessages"))
			    {
			       doLaunchmessages = intent.getBooleanExtra("launchmessages", false);
			    }
			}
			
			if (doLaunchmessages) 
			{
				//open the popup window...
				Intent pushIntent = new Intent(context, PopMessageRequests.class);
				pushIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(pushIntent);
				
			}
			
			//refresh messagerequests and message menubar
			Intent i_b = new Intent("trak.spotem.location.checkrefreshtabsetting_messagerequests");
			context.sendBroadcast(i_b);
			
			Intent i_b0 = new Intent("trak.spotem.location.checkrefreshtab2watchings_class_messagemenubar");
			context.sendBroadcast(i_b0);	
		}
		else if (intent.getAction().equals("trak.spotem.location.checkpendingemergencyalerts"))
		{
			Context mycontext=context;
			// The static lock is taken before startService, so it is already held when the service
			// is asked to start.
			WakefulIntentService.acquireStaticLock(mycontext);
			Intent serviceIntent = new Intent(mycontext, TaskAlertService.class);
			// These two extras ask TaskAlertService for a manual alert in pending mode.
			serviceIntent.putExtra("alert_type","manual_alert");
			serviceIntent.putExtra("alert_mode","pending_alert");
			mycontext.startService(serviceIntent);
		}
		else if(intent.getAction().equals("trak.spotem.location.showemergencyalerts"))
		{
			// Defaults to false when the flag was never written, and it decides which activity the
			// notification opens.
			boolean MAINAPP_HAS_EXITED=preferences.readPreferences("SPOTEM_APP_HAS_EXITED",false);
			String msg="Emergency Alerts@Spot'em";
			String lastloggedUSR_ID=preferences.readPreferences("SPOTEM_LASTLOGGED_USERID","");
			//display notification only when a user has logged in before
			if(!lastloggedUSR_ID.equals(""))
				showNotification(context,msg,lastloggedUSR_ID,MAINAPP_HAS_EXITED);
		}
		else if (intent.getAction().equals("trak.spotem.location.checkrefreshtab2watchings_class_list") 
				|| intent.getAction().equals("trak.spotem.location.checkrefreshtab2watchings_class_trackrecieved"))
		{
			// A track-received event refreshes the track menubar and the map, and refreshes the
			// tracklist only when that window is flagged open; the list action refreshes only the
			// watchlist.
			if (intent.getAction().equals("trak.spotem.location.checkrefreshtab2watchings_class_trackrecieved"))
			{
				
				Intent i_b1 = new Intent("trak.spotem.location.checkrefreshtab2watchings_class_trackmenubar");
				context.sendBroadcast(i_b1);
				
				//refresh the line map on track received event
				Intent i_b2 = new Intent("trak.spotem.location.checkrefreshmaptracks");
				context.sendBroadcast(i_b2);
				
				//refresh the tracklist in case the tracklist window is open
				if(preferences.readPreferences("SPOTEM_TRACKLIST_WINDOWOPEN","N").equals("Y"))
				{
					// The default "N" means a missing flag counts as a closed window, so no
					// tracklist refresh is sent.
					Intent i_b3 = new Intent("trak.spotem.location.checkrefreshtracklist");
					context.sendBroadcast(i_b3);
				}
			}
			else
			{
				Intent i_b1 = new Intent("trak.spotem.location.checkrefreshwatchlist");
				context.sendBroadcast(i_b1);
			}
		}
	}
	
	/**
	 * Builds the emergency notification with its tap target, sound, vibration and lights, then
	 * posts it under the NOTIFICATION id.
	 */
	private void showNotification(Context mycontext,String msg,String lastloggedUSR_ID,boolean mainApp_Has_Exited) 
	{
		
		Intent intent=null;
		// If the app has exited, a tap goes to LoginActivity; otherwise it goes straight to
		// ShowEmergencyAlerts with the last user id.
		if(mainApp_Has_Exited)
		{
			intent = new Intent(mycontext, LoginActivity.class);
		}
		else
		{
			intent = new Intent(mycontext, ShowEmergencyAlerts.class);
			intent.putExtra("CURR_LOGGED_USER", lastloggedUSR_ID);
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
		intent.putExtra("OpenedFromNotificationBar", true);
		// Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier matching pending intent, so
		// a tap always delivers the newest extras.
		PendingIntent contentIntent = PendingIntent.getActivity(mycontext, 0,
		        intent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		// Pick the alarm sound, falling back to ringtone and then notification sound
		Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
		// The chain stops at the first default URI found, and if all three are null the sound
		// stays null.
		if(alarmSound == null)
		{
		    alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		    if(alarmSound == null)
		    {
		        alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		        
		    }
		}
		
		// Get a notification builder that's compatible with platform versions
		NotificationCompat.Builder builder = new NotificationCompat.Builder(mycontext);
		// The vibration pattern waits 1000 ms, vibrates 1000 ms, pauses 1000 ms, vibrates 1000 ms
		// and pauses 1000 ms. The red light blinks 500 ms on and 500 ms off.
		builder.setContentIntent(contentIntent)
		// Set the small icon
		.setSmallIcon(R.drawable.service_icon)
		// Set the large icon
		.setLargeIcon(BitmapFactory.decodeResource(mycontext.getResources(),R.drawable.emergency_srvc_icon))
		// Set the Ticker Message
		.setTicker("Emergency Alert(Spot'em)")
		// Set the Notification time
		.setWhen(System.currentTimeMillis())
		// Make the notification cancellable
		.setAutoCancel(true)
		// Set the title
		.setContentTitle("Emergency Alert(Spot'em)")
		// Set the pattern for vibration
		.setVibrate(new long[] { 1000, 1000, 1000, 1000, 1000 })
		// Set the Notification sound
		.setSound(alarmSound)
		.setLights(Color.RED, 500, 500)
		// Set the text
		.setContentText(msg);
		
		// Build the notification object
		Notification notification = builder.getNotification();		
		
		// If the application has no notification manager, the built notification is dropped and
		// nothing is shown.
		if(MyApplication.getNotificationManager() != null)
		{
			MyApplication.getNotificationManager().notify(NOTIFICATION, notification);
		}
		
	}
}
