/*
 * Settings screen that opens the sub-screens, shows GPS and network status lights with the
 * pending-request and message counts, and starts a manual emergency alert. onCreate registers one
 * receiver that redraws those indicators and follows alert progress. ConfirmAlerting checks the
 * user's contact addresses and opens PopAlerters. Its result comes back through onActivityResult
 * to StartAlertService, which sets AlertProcessOn and starts TaskAlertService, and that service's
 * broadcasts then drive the progress dialog and clear the flag. onActivityResult also applies
 * general-setting changes by re-arming the polling and geo alarms and broadcasting refresh
 * actions.
 */
package trak.spotem.location;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import trak.spotem.location.dbclasses.Messages;
import trak.spotem.location.dbclasses.Users;
import trak.spotem.location.dbclasses.WatchUsers;
import trak.spotem.location.utils.Configuration;
import trak.spotem.location.utils.SPOTShPreferences;

public class SpotSetting extends Activity {
	public static final String TAG = "SpotSetting";

	private SPOTShPreferences etsshrdprf = null;
	
	private Context mContext = null;
	/**
	 * Read once in onCreate from preferences. An empty value means nobody is logged in, which
	 * makes ShowLedSignals do nothing and makes onActivityResult skip the alarm re-arming.
	 */
	private String CURR_LOGGED_USER = "";

	private BroadcastReceiver intentRefreshReceiver = null;
	private IntentFilter intentFilter = null;

	/**
	 * Blocks a second manual alert while one is running. Set in StartAlertService; cleared by the
	 * done/failed broadcasts, the back button and any result from EmergencySetting.
	 */
	private boolean AlertProcessOn = false;
	
	/**
	 * Created once in onCreate and reused for every alert progress message. It is cancelable, but
	 * cancelling only hides it; AlertProcessOn stays set until a done or failed broadcast or the
	 * back button.
	 */
	private ProgressDialog progdialog = null;
	/**
	 * True from onResume until onStop. The "startalert" and "working" progress messages are shown
	 * only while it is true, whereas "nointernet" shows the dialog regardless.
	 */
	private boolean isActivityVisible = false;
	private ConfirmListener confirmListener;
    /**
     * Callback shape for a finished alert preparation: a success flag, the title, the message and
     * the contact list.
     */
    public interface ConfirmListener {
        public void ready(boolean success, String AlertTitle, String AlertMsg, ArrayList<String> contactList);
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.spotsetting);

		mContext = this;
		etsshrdprf = new SPOTShPreferences(mContext);
		CURR_LOGGED_USER = etsshrdprf.readPreferences("SPOTEM_USERID", "");
		progdialog = new ProgressDialog(mContext);
		progdialog.setIndeterminate(true);
		progdialog.setCancelable(true);
		
		// Six actions feed one receiver: alert completion, status-light refresh (an app action and
		// the platform's location-provider change), the two count refreshes, and alert progress.
		intentFilter = new IntentFilter();
		intentFilter.addAction("trak.spotem.location.emergencyalert_done");
		intentFilter.addAction("trak.spotem.location.checkrefreshledsignals");
		intentFilter.addAction("android.location.PROVIDERS_CHANGED");
		intentFilter.addAction("trak.spotem.location.checkrefreshtabsetting_pendingrequests");
		intentFilter.addAction("trak.spotem.location.checkrefreshtabsetting_messagerequests");
		intentFilter.addAction("trak.spotem.location.showprogressbar");
		
		// Dispatches on the action string. The refresh branches re-read their data from
		// preferences or the database rather than from the intent; only the progress branch reads
		// an extra, "progress_status".
		intentRefreshReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals("trak.spotem.location.emergencyalert_done")) {
					if(progdialog != null)
						progdialog.dismiss();
					// Clearing the flag here re-enables the alert button. Without it, a later tap
					// would only get the "Previous alerting continues" toast.
					AlertProcessOn = false;
					Toast.makeText(mContext, "Emergency alert done.", Toast.LENGTH_LONG).show();
				} else if (intent.getAction().equals("trak.spotem.location.checkrefreshledsignals")) {
					ShowLedSignals();
				} else if (intent.getAction().equals("android.location.PROVIDERS_CHANGED")) {
					ShowLedSignals();
				} else if (intent.getAction().equals("trak.spotem.location.checkrefreshtabsetting_pendingrequests")) {
					setPendingRequestOption();
				} else if (intent.getAction().equals("trak.spotem.location.checkrefreshtabsetting_messagerequests")) {
					setMessageRequestOption();
				} else if (intent.getAction().equals("trak.spotem.location.showprogressbar")) {
					if(intent != null) {
						Bundle b = intent.getExtras();
						if(b != null && b.containsKey("progress_status")) {
							String tag = b.getString("progress_status");
							// Progress states: "startalert" and "working" change the message and
							// show the dialog only while visible; "nointernet" always shows it;
							// "failed" and "failednetwork" dismiss it and clear AlertProcessOn.
							// Any other tag is ignored.
							if(tag.equals("startalert") || tag.equals("working")) {
								if(isActivityVisible) {
									if(tag.equals("startalert")) {
										progdialog.setMessage(Html.fromHtml("<font color=white>Preparing alerts...</font>"));
										// The isShowing check lets a move from "Preparing" to
										// "Sending" just swap the text on the same open dialog,
										// without calling show again.
										if(!progdialog.isShowing())
											progdialog.show();
									}
									else if(tag.equals("working")) {
										progdialog.setMessage(Html.fromHtml("<font color=white>Sending alerts...</font>"));
										if(!progdialog.isShowing())
											progdialog.show();
									}
								}
							} else if(tag.equals("nointernet")) {
								progdialog.setMessage(Html.fromHtml("<font color=white>Please connect to internet!</font>"));
								if(!progdialog.isShowing())
									progdialog.show();
							} else if(tag.equals("failed") || tag.equals("failednetwork")) {
								if(progdialog != null)
									progdialog.dismiss();
								AlertProcessOn = false;
								// "failednetwork" gets the connect-to-internet toast, and "failed"
								// gets the generic failure toast.
								Toast.makeText(mContext, tag.equals("failednetwork") ? "Please connect to internet for mailing/online submission." : "Emergency alert failed.", Toast.LENGTH_LONG).show();
							}
						}
					}
				}
			}
		};
		// Registered here and unregistered in onDestroy, so broadcasts still arrive while the
		// activity is in the background and update its hidden views.
		registerReceiver(intentRefreshReceiver, intentFilter);
		
		// All ten clickable views (seven rows, the logout button and two images) share
		// tblrowClickListener, which tells them apart by view id.
		TableRow tblrowaboutandhelp = ((TableRow) findViewById(R.id.tblrowaboutandhelp));
		tblrowaboutandhelp.setOnClickListener(tblrowClickListener);
			
		TableRow tblrowprofilesettings = ((TableRow) findViewById(R.id.tblrowprofilesettings));
		tblrowprofilesettings.setOnClickListener(tblrowClickListener);			
			
		TableRow tblrowgeneralsettings = ((TableRow) findViewById(R.id.tblrowgeneralsettings));
		tblrowgeneralsettings.setOnClickListener(tblrowClickListener);
		
		TableRow tblrowsendfeedback = ((TableRow) findViewById(R.id.tblrowfeedback));
		tblrowsendfeedback.setOnClickListener(tblrowClickListener);
		
		TableRow tblrowemergencysetting = ((TableRow) findViewById(R.id.tblrowemergencysetting));
		tblrowemergencysetting.setOnClickListener(tblrowClickListener);
		
		TableRow tblrowpendingrequests = ((TableRow) findViewById(R.id.tblrowpendingrequests));
		tblrowpendingrequests.setOnClickListener(tblrowClickListener);
		
		TableRow tblrowmessges = ((TableRow) findViewById(R.id.tblrowmessges));
		tblrowmessges.setOnClickListener(tblrowClickListener);		

		Button btnLogout = ((Button) findViewById(R.id.btnLogout));
		btnLogout.setOnClickListener(tblrowClickListener);
		
		ImageView imgvwemergencyalert = ((ImageView) findViewById(R.id.imgvwemergencyalert));
		imgvwemergencyalert.setOnClickListener(tblrowClickListener);
		
		ImageView imgvwemergencylist = ((ImageView) findViewById(R.id.imgvwemergencylist));
		imgvwemergencylist.setOnClickListener(tblrowClickListener);		
		
		// Initial fill of the status lights and counts; later updates come only through the
		// receiver.
		ShowLedSignals();
		setPendingRequestOption();
		setMessageRequestOption();
	}
	
	/**
	 * One listener for every row, chosen by view id. Its request codes must match the
	 * cases in onActivityResult.
	 */
	private View.OnClickListener tblrowClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			Bundle b = new Bundle();

			switch (v.getId()) {
			case R.id.tblrowaboutandhelp:
				intent.setClass(SpotSetting.this, AboutUs.class);
				startActivity(intent);
				break;
			case R.id.tblrowprofilesettings:
				intent.setClass(SpotSetting.this, RegisterActivity.class);
				b.putString("SENT_FROM_ACTIVITY", "SpotSetting");
				b.putString("CURR_LOGGED_USER", CURR_LOGGED_USER);
				intent.putExtras(b);
				startActivity(intent);
				break;
			case R.id.tblrowgeneralsettings:
				intent.setClass(SpotSetting.this, GeneralSettings.class);
				b.putString("SENT_FROM_ACTIVITY", "SpotSetting");
				b.putString("CURR_LOGGED_USER", CURR_LOGGED_USER);
				intent.putExtras(b);
				// Returns flags that onActivityResult reads under ACTIVITY_REQUEST_CODE_UPDGENSETT
				// to re-arm alarms and broadcast refreshes.
				startActivityForResult(intent, Configuration.ACTIVITY_REQUEST_CODE_UPDGENSETT);
				break;
			case R.id.tblrowfeedback:
				intent.setClass(SpotSetting.this, SendFeedback.class);
				b.putString("CURR_LOGGED_USER", CURR_LOGGED_USER);
				intent.putExtras(b);
				startActivity(intent);
				break;
			case R.id.tblrowemergencysetting:
				intent.setClass(SpotSetting.this, EmergencySetting.class);
				b.putString("CURR_LOGGED_USER", CURR_LOGGED_USER);
				intent.putExtras(b);
				startActivityForResult(intent, Configuration.ACTIVITY_REQUEST_CODE_UPDEMERGENCYSETT);
				break;
			case R.id.imgvwemergencylist:
				intent.setClass(SpotSetting.this, ShowEmergencyAlerts.class);
				b.putString("CURR_LOGGED_USER", CURR_LOGGED_USER);
				intent.putExtras(b);
				startActivity(intent);
				break;
			case R.id.imgvwemergencyalert:
				// The flag is only set once the alert service starts, not while PopAlerters is
				// open.
				if(!AlertProcessOn) {
					ConfirmAlerting();
				} else {
					Toast.makeText(mContext, "Previous alerting continues, please wait...", Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.tblrowpendingrequests:
				intent.setClass(SpotSetting.this, PopPendingRequests.class);
				startActivity(intent);
				break;
			case R.id.tblrowmessges:
				intent.setClass(SpotSetting.this, PopMessageRequests.class);
				startActivity(intent);
				break;
			case R.id.btnLogout:
				// Clearing the stored user id before finish means the next launch reads an empty
				// user. Alarms and services are not stopped here.
				etsshrdprf.writePreferences("SPOTEM_USERID", "");
				finish();
				break;
			}
		}
	};

	private void setPendingRequestOption() {
		WatchUsers wu = new WatchUsers();
		// Counts the current user's join requests with status "R" and appends the count in
		// brackets with no space; for three requests the label text is followed by "(3)".
		int numofrequests = wu.getCountOfJoinRequests(CURR_LOGGED_USER, "R");
		TextView txtvwpendingrequests = ((TextView) findViewById(R.id.txtvwpendingrequests));
		txtvwpendingrequests.setText(getString(R.string.label_requests_pending)+"("+numofrequests+")");
	}

	private void setMessageRequestOption() {
		Messages msgdb = new Messages();
		// Same pattern for request messages: the label text followed by the count in brackets.
		int msgcnt = msgdb.getRequestMessageCount(CURR_LOGGED_USER);
		TextView txtvwmessagerequests = ((TextView) findViewById(R.id.txtvwmessagerequests));
		txtvwmessagerequests.setText(getString(R.string.label_messges)+"("+msgcnt+")");
	}
	
	/**
	 * Offers to open the system location settings. The dialog is not cancelable, so only its two
	 * buttons close it.
	 */
	private void showGPSDisabledAlertToUser(){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setMessage("GPS is disabled in your device. Would you like to enable it?")
		.setCancelable(false)
		.setPositiveButton("Goto Settings Page To Enable GPS",
		new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int id){
				Intent callGPSSettingIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(callGPSSettingIntent);
			}
		});
		alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int id){
				dialog.cancel();
			}
		});
		AlertDialog alert = alertDialogBuilder.create();
		alert.show();
	}
	
	private void ShowLedSignals() {	
		// With no logged-in user, the lights stay as the layout drew them.
		if(!CURR_LOGGED_USER.equals("")) {
			// Unless the stored GPS status is exactly "enabled", it is shown as-is after "GPS "
			// next to a red light. With nothing stored, this reads "GPS data unavailable".
			String geodata = etsshrdprf.readPreferences("SPOTEM_GPS_STATUS", "data unavailable");
			if(geodata.equals("enabled")) {
				((ImageView) findViewById(R.id.imgvwgps_status)).setImageResource(R.drawable.led_green);
				((TextView) findViewById(R.id.txtvwgps_status)).setText("GPS enabled");				
			} else {
				((ImageView) findViewById(R.id.imgvwgps_status)).setImageResource(R.drawable.led_red);
				((TextView) findViewById(R.id.txtvwgps_status)).setText("GPS " + geodata);
			}
			
			// The stored flag defaults to false, so a missing value shows a red light and "Network
			// disabled".
			boolean interneton = etsshrdprf.readPreferences("SPOTEM_INTERNET_ON", false);
			if(interneton) {
				((ImageView) findViewById(R.id.imgvwnetwork_status)).setImageResource(R.drawable.led_green);
				((TextView) findViewById(R.id.txtvwnetwork_status)).setText("Network enabled");
				
			} else {
				((ImageView) findViewById(R.id.imgvwnetwork_status)).setImageResource(R.drawable.led_red);
				((TextView) findViewById(R.id.txtvwnetwork_status)).setText("Network disabled");
			}
		}
	}//ShowLedSignals

	/**
	 * Continues only if the user record exists, manual alert is "Y" and at least one of the four
	 * contact addresses is non-empty. All four are passed in order 1 to 4, empty ones included.
	 */
	public void ConfirmAlerting() {
		Users usr = new Users(CURR_LOGGED_USER);
		// A missing user record ends the method with no toast and no screen.
		if(usr.recordExists()) {
			if(usr.getAlertManual().equals("Y")) {
				if(	usr.getContactAddr1().equals("") && usr.getContactAddr2().equals("") &&
					usr.getContactAddr3().equals("") && usr.getContactAddr4().equals("")
				  ) {
					Toast.makeText(mContext, "Please add contact address's for emergency alert.", Toast.LENGTH_LONG).show();		
				} else {
					ArrayList<String> contactList = new ArrayList<String>(0);
					contactList.add(usr.getContactAddr1());
					contactList.add(usr.getContactAddr2());
					contactList.add(usr.getContactAddr3());
					contactList.add(usr.getContactAddr4());
					Intent intent = new Intent();
					Bundle b = new Bundle();
					intent.setClass(this, PopAlerters.class);
					b.putString("CallerTag", "SpotSetting");
					b.putStringArrayList("contactList", contactList);
					intent.putExtras(b);
					// PopAlerters answers under ACTIVITY_REQUEST_CODE_PREPAREALERTS. Only an OK
					// result carrying "Contactlistarray" leads on to StartAlertService.
					startActivityForResult(intent, Configuration.ACTIVITY_REQUEST_CODE_PREPAREALERTS);			
				}
			} else {
				Toast.makeText(mContext, "Manual emergency alert is disabled by user.", Toast.LENGTH_LONG).show();		
			}
		}		
	}//ConfirmAlerting
	
	private void StartAlertService(String title, String msg, ArrayList<String> contactList) {
		// Set before starting the service, so any tap that arrives meanwhile is turned away with
		// the wait toast.
		AlertProcessOn = true;
		// The static lock is taken before startService, in the wake-lock pattern that keeps the
		// CPU on until the service picks up the intent.
		WakefulIntentService.acquireStaticLock(mContext);
		Intent pushIntent = new Intent(mContext, TaskAlertService.class);
		pushIntent.putExtra("alert_type", "manual_alert");
		pushIntent.putExtra("alert_mode", "new_alert");
		pushIntent.putExtra("alert_title", title);
		pushIntent.putExtra("alert_msg", msg);
		// The service receives the list returned by PopAlerters, not the four addresses built in
		// ConfirmAlerting.
		pushIntent.putStringArrayListExtra("manual_listofids", contactList);
		mContext.startService(pushIntent);
	}	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// These request codes must equal the ones passed to startActivityForResult in
		// tblrowClickListener and ConfirmAlerting.
		switch (requestCode) {
		case Configuration.ACTIVITY_REQUEST_CODE_UPDGENSETT:
			if (resultCode == RESULT_OK) {
				if (data != null) {
					// Stays 0 when auto polling is off. Both auto-poll branches reset it to -1 and
					// then take the extra if it is present.
					int AUTO_POLLTIME = 0;
					
					boolean isAUTO_POLL = false;
					if (data.hasExtra("isAUTO_POLL"))
						isAUTO_POLL = data.getBooleanExtra("isAUTO_POLL", false);
					
					boolean RESTART_SRVC = false;
					if (data.hasExtra("RESTART_SRVC"))
						RESTART_SRVC = data.getBooleanExtra("RESTART_SRVC", false);

					boolean RESET_GEOPULLSRVC = false;
					if (data.hasExtra("RESET_GEOPULLSRVC"))
						RESET_GEOPULLSRVC = data.getBooleanExtra("RESET_GEOPULLSRVC", false);		

					boolean USERBEEP_OPTION_CHANGED = false;
					if (data.hasExtra("USERBEEP_OPTION_CHANGED"))
						USERBEEP_OPTION_CHANGED = data.getBooleanExtra("USERBEEP_OPTION_CHANGED", false);

					boolean TRACKSBY_NOFDAYS_CHANGED = false;
					if (data.hasExtra("TRACKSBY_NOFDAYS_CHANGED"))
						TRACKSBY_NOFDAYS_CHANGED = data.getBooleanExtra("TRACKSBY_NOFDAYS_CHANGED", false);					
					
					// With auto polling on, RESTART_SRVC always calls setRecurringAlarm with the
					// new poll time. Without it, an alarm is set only when none exists for the
					// stored alarm id. The pollingtype broadcast goes out in every case.
					if(isAUTO_POLL) {
						if(RESTART_SRVC) {
							AUTO_POLLTIME = -1;
							if (data.hasExtra("AUTO_POLL_TIME"))
								AUTO_POLLTIME = data.getIntExtra("AUTO_POLL_TIME", -1);
								
							if(!CURR_LOGGED_USER.equals("")) {
								// The per-user alarm id is stored as text. The default "-1" parses
								// to -1, and a non-numeric stored value makes Integer.parseInt
								// throw NumberFormatException.
								String currUserAlarmID = etsshrdprf.readPreferences("SPOTEM_USER_ALARM_ID_"+CURR_LOGGED_USER, "-1");
								if(!Configuration.isAlarmsExists(mContext, "trak.spotem.location.checkrequesttoserver", 
										Integer.parseInt(currUserAlarmID))) {
									Configuration.cancelAlarms(mContext, "trak.spotem.location.checkrequesttoserver", 
											Integer.parseInt(currUserAlarmID));
								}
								Configuration.setRecurringAlarm(mContext, "trak.spotem.location.checkrequesttoserver", false, 
										Integer.parseInt(currUserAlarmID), AUTO_POLLTIME);
							}
						} else {
							AUTO_POLLTIME = -1;
							if (data.hasExtra("AUTO_POLL_TIME"))
								AUTO_POLLTIME = data.getIntExtra("AUTO_POLL_TIME", -1);
								
							if(!CURR_LOGGED_USER.equals("")) {
								String currUserAlarmID = etsshrdprf.readPreferences("SPOTEM_USER_ALARM_ID_"+CURR_LOGGED_USER, "-1");
								if(!Configuration.isAlarmsExists(mContext, "trak.spotem.location.checkrequesttoserver", 
										Integer.parseInt(currUserAlarmID))) {
									Configuration.setRecurringAlarm(mContext, "trak.spotem.location.checkrequesttoserver", false, 
											Integer.parseInt(currUserAlarmID), AUTO_POLLTIME);
								}
							}							
						}
						sendBroadcast(new Intent("trak.spotem.location.pollingtype_waschanged"));
						
					} else 
						sendBroadcast(new Intent("trak.spotem.location.pollingtype_waschanged"));					
				
					// The geo service is stopped and started again with the user's stored pull
					// time, or 600000 when none is stored.
					if(RESET_GEOPULLSRVC) {
						Configuration.StopGeoService(mContext, Configuration.GPSALARM_INDEX);
						long currUserGeoPullTime = etsshrdprf.readPreferences("SPOTEM_GEOPULLING_TIME_"+CURR_LOGGED_USER, 600000);
						Configuration.StartGeoService(mContext, Configuration.GPSALARM_INDEX, currUserGeoPullTime);
					}
					// A change to tracks-by-days also triggers the beeping-option broadcast, in
					// addition to its own tab refresh below.
					if(USERBEEP_OPTION_CHANGED || TRACKSBY_NOFDAYS_CHANGED)
						sendBroadcast(new Intent("trak.spotem.location.checkuserbeepingoption"));
					
					if(TRACKSBY_NOFDAYS_CHANGED)
						sendBroadcast(new Intent("trak.spotem.location.checkrefreshtab2watchings_class_trackrecieved"));					
				}
			}
			break;
		case Configuration.ACTIVITY_REQUEST_CODE_UPDEMERGENCYSETT:
			AlertProcessOn = false;
			break;
		case Configuration.ACTIVITY_REQUEST_CODE_PREPAREALERTS:
			// A missing title or message becomes an empty string. A cancelled PopAlerters, or one
			// without "Contactlistarray", starts nothing and leaves AlertProcessOn false.
			if (resultCode == RESULT_OK && data != null) {
				String AlertTitle = "";
				if (data.hasExtra("AlertTitle"))
					AlertTitle = data.getStringExtra("AlertTitle");
				String AlertMsg = "";
				if (data.hasExtra("AlertMsg"))
					AlertMsg = data.getStringExtra("AlertMsg");

				ArrayList<String> stringArrayListExtra = null;
				if (data.hasExtra("Contactlistarray"))
					stringArrayListExtra = data.getStringArrayListExtra("Contactlistarray");
					
				if(stringArrayListExtra != null) {
					StartAlertService(AlertTitle, AlertMsg, stringArrayListExtra);
				}
			}
			break;
		}
	}	
	
	@Override
	public void onBackPressed() {
		// Dismisses the progress dialog and clears the flag before leaving. The alert service
		// itself is not stopped here.
		if(progdialog != null)
			progdialog.dismiss();
		AlertProcessOn = false;
		super.onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with onStop rather than onPause, so progress can still be shown while the screen
		// is partly covered.
		isActivityVisible = true;
	}
	
	@Override
	protected void onStop() {
		isActivityVisible = false;
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		// Checking for null and then nulling the field keeps unregisterReceiver from being called
		// twice for the same receiver, which would throw IllegalArgumentException.
		if (intentRefreshReceiver != null) {
			unregisterReceiver(intentRefreshReceiver);
			intentRefreshReceiver = null;
		}
		super.onDestroy();
	}
}
