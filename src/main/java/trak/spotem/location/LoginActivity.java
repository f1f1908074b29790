/*
 * Runs the login screen. On creation it fills in missing per-user preference defaults for a user
 * id stored in preferences. It then restarts that user's geo service and recurring server-poll
 * alarm and pre-fills the form. With auto-login on it forwards straight to SpotemActivity;
 * otherwise it loads the profile photo in the background. A login attempt is checked against the
 * local Users table first; on failure a LoginFromRemote task calls the server, creates or updates
 * the local Users record and alarm id, and opens SpotemActivity. USR_ID, Is_AutoLogin,
 * remoteloginTask and prgdialog are shared between the callbacks, and most preference keys end in
 * "_" plus USR_ID.
 */
package trak.spotem.location;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import trak.spotem.location.dbclasses.Users;
import trak.spotem.location.utils.API;
import trak.spotem.location.utils.Configuration;
import trak.spotem.location.utils.SPOTShPreferences;

public class LoginActivity extends Activity {
	
	public static final String TAG="LoginActivity";
	/**
	 * Preference store read and written on every path; it is created in onCreate, so no other
	 * method may run before it.
	 */
	private SPOTShPreferences etsshrdprf=null;
	private Context mycontext=null;
	private boolean OpenedFromNotificationBar=false;
	/**
	 * USR_ID is empty when no user is stored, and every per-user block checks for that.
	 * Is_AutoLogin keeps the stored remember-login value, which TryLogging compares with the
	 * checkbox.
	 */
	private String USR_ID="",Is_AutoLogin="N";
	/**
	 * Set to true only when a remote login creates a new local user record; it is passed on to
	 * SpotemActivity as an extra.
	 */
	private boolean UserRequiresDataSyncing=false;
	/**
	 * Prefixed directly onto the profile image file name, with no separator added.
	 */
	private String TEMP_FOLDER="";
	
	/**
	 * Created once in onCreate, shown by LoginFromRemote.onPreExecute, and dismissed in
	 * onPostExecute and onDestroy.
	 */
	private ProgressDialog prgdialog = null;
	/**
	 * At most one remote login runs at a time: every path that starts a new task, leaves the
	 * screen or goes back cancels the previous one and clears this reference.
	 */
	private LoginFromRemote remoteloginTask = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);        
		setContentView(R.layout.poplogin);
		mycontext=LoginActivity.this;
		etsshrdprf=new SPOTShPreferences(mycontext);
		prgdialog = new ProgressDialog(mycontext);
		
		// An empty string means no user is remembered, and all per-user setup below is skipped.
		USR_ID=etsshrdprf.readPreferences("SPOTEM_USERID", "");
		TEMP_FOLDER=MyApplication.getTemporaryStorage();
		
		if(MyApplication.getDBExist()){//Only after we create the database, these values can be stored
			if(!USR_ID.equals("")){//user is already logged in
				// Each key is written only if absent, so values already stored are never
				// overwritten. This one stores a JSON fragment in which every cache-time entry
				// starts at -1.
				if(!etsshrdprf.isPreferencesExist("SPOTEM_SERVER_JSON_CACHEKEYS_"+USR_ID))
					etsshrdprf.writePreferences("SPOTEM_SERVER_JSON_CACHEKEYS_"+USR_ID,
							"\"trkdbyusrs_joinrequest_cachetime\":-1,"	+
			                "\"trksrequest_bywatchers_cachetime\":-1,"	+
			                "\"emergency_trackalerts_cachetime\":-1,"	+
			                "\"users_trackrequest_cachetime\":-1,"+
			            	"\"pendingusrs_joinrequest_cachetime\":-1");
				if(!etsshrdprf.isPreferencesExist("SPOTEM_LAST_TRACKS_UPLOADEDTIME_"+USR_ID))
					etsshrdprf.writePreferences("SPOTEM_LAST_TRACKS_UPLOADEDTIME_"+USR_ID, (long)0);
				if(!etsshrdprf.isPreferencesExist("SPOTEM_TRACKINGTYPE_"+USR_ID))
					etsshrdprf.writePreferences("SPOTEM_TRACKINGTYPE_"+USR_ID, "A");
				
				// This checks for the -1 sentinel instead of checking existence, so a stored -1 is
				// replaced by the current time just like a missing value.
				if(etsshrdprf.readPreferences("SPOTEM_LAST_POLLED_TIME_"+USR_ID, (long)-1)==-1)
					etsshrdprf.writePreferences("SPOTEM_LAST_POLLED_TIME_"+USR_ID, 
							System.currentTimeMillis());
				
				if(!etsshrdprf.isPreferencesExist("SPOTEM_USER_AUTOSHOW_PENDLIST_"+USR_ID))
					etsshrdprf.writePreferences("SPOTEM_USER_AUTOSHOW_PENDLIST_"+USR_ID, "Y");
				if(!etsshrdprf.isPreferencesExist("SPOTEM_USER_AUTOSHOW_MSGLIST_"+USR_ID))
					etsshrdprf.writePreferences("SPOTEM_USER_AUTOSHOW_MSGLIST_"+USR_ID, "Y");
				
				// Only the latitude key is tested; both keys are written together, so they always
				// appear as a pair.
				if(!etsshrdprf.isPreferencesExist("SPOTEM_APP_GEO_LAT_"+USR_ID)){
					etsshrdprf.writePreferences("SPOTEM_APP_GEO_LAT_"+USR_ID, "x");
					etsshrdprf.writePreferences("SPOTEM_APP_GEO_LON_"+USR_ID, "x");
				}
				
				if(!etsshrdprf.isPreferencesExist("SPOTEM_GPS_STATUS"))
					etsshrdprf.writePreferences("SPOTEM_GPS_STATUS", "no data");
	        	
	        	if(!etsshrdprf.isPreferencesExist("SPOTEM_TRACKLIST_WINDOWOPEN"))
	        		etsshrdprf.writePreferences("SPOTEM_TRACKLIST_WINDOWOPEN", "N");//By default window must be closed. 
	            if(!etsshrdprf.isPreferencesExist("SPOTEM_REQUESTTRACKMESSAGES_WINDOWOPEN"))
	            	etsshrdprf.writePreferences("SPOTEM_REQUESTTRACKMESSAGES_WINDOWOPEN", "N");//By default window must be closed. 
	            if(!etsshrdprf.isPreferencesExist("SPOTEM_USERBEEP_ON_"+USR_ID))
	            	etsshrdprf.writePreferences("SPOTEM_USERBEEP_ON_"+USR_ID, "Y");
	            if(!etsshrdprf.isPreferencesExist("SPOTEM_USERTRACKS_BYNOFDAYS_"+USR_ID))
	            	etsshrdprf.writePreferences("SPOTEM_USERTRACKS_BYNOFDAYS_"+USR_ID, 0);
	             
	            //if any user was already logged in. Start Geo Service again
	            long currUserGeoPullTime=etsshrdprf.readPreferences("SPOTEM_GEOPULLING_TIME_"+USR_ID, 600000);
				// Uses the stored geo interval, or 600000 when none is stored. The same restart is
				// repeated in onPause.
				Configuration.StartGeoService(mycontext, Configuration.GPSALARM_INDEX, currUserGeoPullTime);
				String currUserAlarmID=etsshrdprf.readPreferences("SPOTEM_USER_ALARM_ID_"+USR_ID, "-1");
				// "-1" means no alarm id has been saved for this user. Scheduling below is skipped
				// when Configuration reports that an alarm with this id already exists.
				if(!currUserAlarmID.equals("-1")){
					if(!Configuration.isAlarmsExists(mycontext, "trak.spotem.location.checkrequesttoserver", Integer.parseInt(currUserAlarmID))){
						// The poll interval defaults to 60000 when none is stored.
						int currUserPollTime=etsshrdprf.readPreferences("SPOTEM_POLLING_TIME_"+USR_ID, 60000);											
						Configuration.setRecurringAlarm(mycontext, "trak.spotem.location.checkrequesttoserver",false, 
		        				Integer.parseInt(currUserAlarmID), currUserPollTime);
					}
				}
			}
		}
		
		// Extras may be absent, in which case the flag stays false. It is forwarded to
		// SpotemActivity on every navigation path.
		Bundle b=getIntent().getExtras();
        if(b!=null){
        	if(b.containsKey("OpenedFromNotificationBar"))
        		OpenedFromNotificationBar=b.getBoolean("OpenedFromNotificationBar");
        }
		
		//button events
        RelativeLayout rellyt_login_screen=(RelativeLayout)findViewById(R.id.rellyt_login_screen);
        Button btnlogin=(Button)rellyt_login_screen.findViewById(R.id.btnLogin);
        btnlogin.setOnClickListener(btnClickListener);
		
        TextView tvreg=(TextView)rellyt_login_screen.findViewById(R.id.spotem_label_register);
		tvreg.setOnClickListener(btnClickListener);
		TextView tvforgotpasswd=(TextView)rellyt_login_screen.findViewById(R.id.spotem_label_forgotpaswd);
		tvforgotpasswd.setOnClickListener(btnClickListener);
				
		//Filling the login id from local db.
		EditText edttxtloginid=(EditText)rellyt_login_screen.findViewById(R.id.txtloginid);
		EditText edttxtpasswd=(EditText)rellyt_login_screen.findViewById(R.id.txtlnpaswd);
		CheckBox chkbxautologin=(CheckBox)rellyt_login_screen.findViewById(R.id.chkbxautologin);
		
		if(USR_ID.equals("")){
			edttxtloginid.setText("");
			edttxtpasswd.setText("");
		}
		else{
			Users usr=new Users(USR_ID);
			// If the stored id has no database record, the form keeps its layout defaults and the
			// screen never auto-forwards.
			if(usr.recordExists()){
				edttxtloginid.setText(usr.getLoginName());
				Is_AutoLogin=usr.getRememberLogin();
				if(Is_AutoLogin.equals("Y"))
					chkbxautologin.setChecked(true);
				else
					chkbxautologin.setChecked(false);
				
				// An empty alarm id string is treated as -1. Any negative id gets a new unique id,
				// and the preference and alarm are updated only when the commit reports more than
				// zero rows.
				int alarmid=-1;
				if(!usr.getAlarmID().equals(""))
					alarmid=Integer.parseInt(usr.getAlarmID());
				
				if(alarmid<0){//some error while saving Alarm ID at the time of user Login
					usr.setAlarmID(Integer.toString(Configuration.getUniqueAlarmID()));
					int res=usr.commit();
					if(res>0){
						etsshrdprf.writePreferences("SPOTEM_USER_ALARM_ID_"+USR_ID, usr.getAlarmID());
						if(!Configuration.isAlarmsExists(mycontext, "trak.spotem.location.checkrequesttoserver",Integer.parseInt(usr.getAlarmID()))){
							int currUserPollTime=etsshrdprf.readPreferences("SPOTEM_POLLING_TIME_"+USR_ID, 60000);
							Configuration.setRecurringAlarm(mycontext, "trak.spotem.location.checkrequesttoserver", false, 
									Integer.parseInt(usr.getAlarmID()), currUserPollTime);
						}
					}
				}

				// Auto-login skips the password entirely. finish() only marks this activity for
				// closing, so the intent is still started afterwards.
				if(Is_AutoLogin.equals("Y")){
					//Just forward to next screen. Default screen.
		        	finish();
		        	Intent intent=new Intent();
		 			intent.setClass(LoginActivity.this, SpotemActivity.class);		 			
		 			intent.putExtra("OpenedFromNotificationBar", OpenedFromNotificationBar);
		 			LoginActivity.this.startActivity(intent);
				}
				else{//Show Profile photo of the previous logged in user
					new LoadProfileImageTask(mycontext,USR_ID).execute();
				}
		    }
		 }
	} 
	
	/**
	 * Loads the stored profile photo off the UI thread. It uses the cached temp file when present,
	 * otherwise extracts it from the database. ImgLoadOK ends as "OK", "NOIMG" or "ER"; only "ER"
	 * switches to the default picture, so with "NOIMG" the layout's image stays as it is.
	 */
	public class LoadProfileImageTask extends AsyncTask<Void, Object, String>{//<input parameters, intermediate result, final result>
		private String sUID="";
		private Context myContext=null;
		private String ImgLoadOK="";
		private String TempImgFile="";
		
		public LoadProfileImageTask(Context myCntxt, String uid){
			sUID=uid;
			myContext=myCntxt;
		}
		@Override
	    protected String doInBackground(Void...params){//array of input parameters of same data type 
			// Starts as "ER", so an exception or OutOfMemoryError thrown before success leaves the
			// error state and triggers the default image.
			ImgLoadOK="ER";
			boolean imagedone=false;
	        try{
	        	//Check there is profile image for this user or not
	        	Users chkusr=new Users();
	        	if(!chkusr.isProfilePhotoExist(sUID)){
	        		//No photo. Hence, no need to continue further
	        		ImgLoadOK="NOIMG";
	        		return ImgLoadOK;
	        	}
	        	
	        	// For uid "42" this yields TEMP_FOLDER + "PROFILE_PIC42.png", which is checked as
	        	// a cache before touching the database.
	        	String TempImgFile=TEMP_FOLDER+"PROFILE_PIC"+sUID+".png";
	            File imgFile = new File(TempImgFile);
	            if(imgFile.exists())//already exsists in temp. folder
	            	imagedone=true;
	            
	            if(!imagedone){//There is no temp-folder cached profile photo retrieve from DB and store in folder
	            	// preparebinaryfile returns the path it wrote. Existence is checked again
	            	// because writing may have failed.
	            	TempImgFile = chkusr.preparebinaryfile(TEMP_FOLDER,sUID);
					imgFile = new File(TempImgFile);
		            if(imgFile.exists())
		            	imagedone=true;
	            }
	            if(imagedone){
		            BitmapFactory.Options options = new BitmapFactory.Options();
		            options.inPreferredConfig = Bitmap.Config.ARGB_8888;		    	
		        	Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath(),options);	
			    	if(myBitmap != null)
			    	{
			    		ImgLoadOK="OK";
			    		// The bitmap and path go to onProgressUpdate on the UI thread, which uses
			    		// only element 0.
			    		publishProgress(new Object[]{myBitmap, TempImgFile});
			    	}
			    	else
			    		ImgLoadOK="ER";
	            }
			} catch(Exception ex) {
				Log.e(TAG,"Error@LoadProfileImageTask-Exception- reading profile image-"+ex.toString());
			} catch(OutOfMemoryError oomError) {
				Log.i(TAG, "Error@LoadProfileImageTask-doBackground- OutOfMemoryError: "+oomError.toString()); 
			} 
	        return ImgLoadOK;
	    }
		@Override
	    public void onProgressUpdate(Object... result){
	    	super.onProgressUpdate(result);
	    	if((Bitmap)result[0] != null)
	    		SetProfileImage((Bitmap)result[0]);
	    }
		@Override
	    protected void onPostExecute(String result){ 
	    	// Reads the field rather than the result parameter; both hold the same value when this
	    	// runs.
	    	if(ImgLoadOK.equals("ER"))
	    		SetProfileDefaultImage();
	    }
	}
	
	protected void SetProfileImage(Bitmap bmap){
		// Checks that the current layout contains the image view before casting, and ignores a
		// null bitmap.
		if(findViewById(R.id.imgvwuserphoto)!=null){
			if(bmap!=null)
				((ImageView)findViewById(R.id.imgvwuserphoto)).setImageBitmap(bmap);
		}
	}
	
	protected void SetProfileDefaultImage(){
		if(findViewById(R.id.imgvwuserphoto)!=null)
			((ImageView)findViewById(R.id.imgvwuserphoto)).setImageResource(R.drawable.nophoto);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){ 
	    boolean rtn=true;
	    if(keyCode == KeyEvent.KEYCODE_BACK){
	    	if(remoteloginTask!=null){
	    		remoteloginTask.cancel(true);
				remoteloginTask=null;
	    	}
	    	Button btnlog=(Button)findViewById(R.id.btnLogin);
			btnlog.setEnabled(true);
	    	rtn=super.onKeyDown(keyCode,event);
	    }
	    else
	    	rtn=super.onKeyDown(keyCode,event);
	    
	    return rtn;
	}	
	
	@Override
	public void onBackPressed(){
		if(remoteloginTask!=null){
    		remoteloginTask.cancel(true);
			remoteloginTask=null;
    	}
		Button btnlog=(Button)findViewById(R.id.btnLogin);
		btnlog.setEnabled(true);
		super.onBackPressed();
	}
	
	/**
	 * Validates locally first, falls back to the server, and finishes this screen only on success.
	 */
	private void TryLogging(){
		RelativeLayout rellyt_login_screen=(RelativeLayout)findViewById(R.id.rellyt_login_screen);
        EditText edttxtloginid=(EditText)rellyt_login_screen.findViewById(R.id.txtloginid);
		String loginid=edttxtloginid.getText().toString();
		EditText edttxtpasswd=(EditText)rellyt_login_screen.findViewById(R.id.txtlnpaswd);
		String passwd=edttxtpasswd.getText().toString();
		String isautologin;
		CheckBox chkbxautologin=(CheckBox)findViewById(R.id.chkbxautologin);
		if(chkbxautologin.isChecked())
			isautologin="Y";
		else
			isautologin="N";
		
		int returnval=0;
		// Only a blank login id is rejected; an empty password still goes on to be checked.
		if(!loginid.equals("")){
			Users usr=new Users();
			returnval=usr.checkLogin(loginid, passwd);
			// 1 is the only value treated as a local success; any other value falls through to the
			// remote attempt.
			if(returnval==1){//login success // Logged in and moving forward to next screen
				MyApplication.setMaxAllowedWatches(usr.getNofWatchesAllowed());
				etsshrdprf.writePreferences("SPOTEM_LASTLOGGED_USERID", usr.getUserID());
				etsshrdprf.writePreferences("SPOTEM_USERID", usr.getUserID());
				// Commits only when the checkbox differs from the stored value, avoiding a write
				// on every login.
				if(!usr.getRememberLogin().equals(isautologin)){//the remember-login choice changed
					usr.setRememberLogin(isautologin);
					usr.commit();
				}
				
				finish();
	        	Intent intent=new Intent();
	 			intent.setClass(LoginActivity.this, SpotemActivity.class);
	 			intent.putExtra("OpenedFromNotificationBar", OpenedFromNotificationBar);
	 			LoginActivity.this.startActivity(intent);
			}
			else{
				// Cancels any earlier attempt so that two tasks never race to write USR_ID and
				// preferences.
				if(remoteloginTask!=null){
					remoteloginTask.cancel(true);
					remoteloginTask=null;
				}
				// The last argument is "Y" only when the checkbox differs from Is_AutoLogin. For
				// example, stored "N" with the box ticked sends autolog "Y" and change "Y".
				// Is_AutoLogin stays "N" when no local record was loaded.
				remoteloginTask=new LoginFromRemote(mycontext, loginid, passwd, isautologin, 
						(Is_AutoLogin.equals(isautologin))?"N":"Y");//if both are "Y" or both are "N" no change in local autologin
				remoteloginTask.execute();
			}
		}
		else{		     						
			showErrorAlert("Username cannot be blank!");
		}
	} 	
	
	private View.OnClickListener btnClickListener=new View.OnClickListener(){
		@Override
		public void onClick(View v){
			switch(v.getId()){
				case R.id.btnLogin:{
					TryLogging();
					break;
				}
				case R.id.spotem_label_register:{//signup
					// A pending login is cancelled before leaving, so it cannot finish this screen
					// while Register is open.
					if(remoteloginTask!=null){
						remoteloginTask.cancel(true);
						remoteloginTask=null;
					}
				    //Pass an extra bundle which indicates from which activity we are forwarding to Register page
					Intent intent=new Intent();
					intent.setClass(LoginActivity.this, RegisterActivity.class);
					Bundle b=new Bundle();
					b.putString("SENT_FROM_ACTIVITY", "LoginActivity");
					intent.putExtras(b);
			        // The request code lets onActivityResult recognise the Register result.
			        startActivityForResult(intent,Configuration.ACTIVITY_REQUEST_CODE_REGISTER);

					/**
					 * The result of the registration comes back in onActivityResult().
					 */
					break;
				}
				case R.id.spotem_label_forgotpaswd:{//resetpswd
					if(remoteloginTask!=null){
						remoteloginTask.cancel(true);
						remoteloginTask=null;
					}
					Intent intent=new Intent();
					intent.setClass(LoginActivity.this, ResetPasswordActivity.class);
					Bundle b=new Bundle();
					b.putString("SENT_FROM_ACTIVITY", "LoginActivity");
					intent.putExtras(b);
			        // The reset screen is not awaited; this screen closes immediately after
			        // starting it.
			        startActivity(intent);
			        finish();
					break;
				}
			}
		}
	};
	
	//Called when the Register screen started from onClick() returns; a successful registration closes this screen.
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        
        switch(requestCode){
        case 	Configuration.ACTIVITY_REQUEST_CODE_REGISTER:
            if(resultCode == RESULT_OK){
            	//Then successfully registered and hence finish it 
            	finish();
            }
            break;
        }
	}     
    
	public void showErrorAlert(String errorMessage) {
		// The Close handler is empty because the dialog closes itself when its button is pressed.
		new AlertDialog.Builder(this)
		.setTitle("DMDialog")
		.setMessage(errorMessage)
		.setNeutralButton("Close",	new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		}).show();    	
	} 
	
	@Override
	public void onResume(){
		super.onResume();	
		// When MyApplication reports no visible activity, the window-open flags are reset to "N"
		// so that stale "Y" values do not persist.
		if(!MyApplication.isActivityVisible()){
			//Will set default status value
			etsshrdprf.writePreferences("SPOTEM_PENDINGUSERACCEPTANCE_WINDOWOPEN", "N");
			etsshrdprf.writePreferences("SPOTEM_REQUESTTRACKMESSAGES_WINDOWOPEN", "N");
		}
	}
	
	@Override
	public void onPause(){
		super.onPause();
		if(!MyApplication.isActivityVisible()){
			etsshrdprf.writePreferences("SPOTEM_PENDINGUSERACCEPTANCE_WINDOWOPEN", "N");
			etsshrdprf.writePreferences("SPOTEM_REQUESTTRACKMESSAGES_WINDOWOPEN", "N");
		}
		// USR_ID may have just been set by a remote login, so the geo service and poll alarm are
		// restarted for the current user. Unlike onCreate, this does not check whether the
		// database exists.
		if(!USR_ID.equals("")){
			//if any user was already logged in. Start Geo Service again
            long currUserGeoPullTime=etsshrdprf.readPreferences("SPOTEM_GEOPULLING_TIME_"+USR_ID, 600000);
			Configuration.StartGeoService(mycontext, Configuration.GPSALARM_INDEX, currUserGeoPullTime);
			String currUserAlarmID=etsshrdprf.readPreferences("SPOTEM_USER_ALARM_ID_"+USR_ID, "-1");
			if(!currUserAlarmID.equals("-1")){
				if(!Configuration.isAlarmsExists(mycontext, "trak.spotem.location.checkrequesttoserver", Integer.parseInt(currUserAlarmID))){
					int currUserPollTime=etsshrdprf.readPreferences("SPOTEM_POLLING_TIME_"+USR_ID, 60000);											
					Configuration.setRecurringAlarm(mycontext, "trak.spotem.location.checkrequesttoserver",false, 
	        				Integer.parseInt(currUserAlarmID), currUserPollTime);
				}
			}
		}
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Cancels the running login and dismisses the dialog so neither outlives the destroyed
		// window.
		if(remoteloginTask!=null){
    		remoteloginTask.cancel(true);
			remoteloginTask=null;
    	}
		if(prgdialog!=null)
			prgdialog.dismiss();
	}
	
	/**
	 * Sends the credentials to the server off the UI thread and applies the JSON reply on the UI
	 * thread. This task is the only place a new local Users record is created.
	 */
	class LoginFromRemote extends AsyncTask<Void, Void, String>{ 
		private Context myContext=null;
		private String login_uid="";
		private String login_pswd="";
		private String login_auto="N";
		private String login_chngautolog="";
		
		public LoginFromRemote(Context cntxt, String uid, String pswd, String autolog,String chngautolog){
			myContext=cntxt;
			login_uid=uid;
			login_pswd=pswd;
			login_auto=autolog;
			login_chngautolog=chngautolog;
		}

		@Override
		protected String doInBackground(Void... params){
			String result="";
			// A cancelled task skips the network call. AsyncTask then calls onCancelled instead of
			// onPostExecute, so nothing below runs.
			if(!this.isCancelled())
				result=new API(mycontext,false).executeLogin(login_uid, login_pswd, login_auto, login_chngautolog);
			return result;
	    }
		
		@Override
		protected void onPreExecute() {
            // execute this before the http request is made        	
			Button btnlog=(Button)findViewById(R.id.btnLogin);
			// Disabled for the whole request so a second tap cannot start a parallel login. Every
			// end path re-enables it.
			btnlog.setEnabled(false);
			if(prgdialog!=null){
				prgdialog.setMessage(Html.fromHtml("<font color=white>Trying to log into server...</font>"));
				prgdialog.setIndeterminate(true);
				prgdialog.setCancelable(true);
				prgdialog.show();				
			}
        }
		
		@Override
	    protected void onPostExecute(String result){ 
	    	if(prgdialog!=null)
				prgdialog.dismiss();
	    	Button btnlog=(Button)findViewById(R.id.btnLogin);
			btnlog.setEnabled(true);
				
	    	//Parsing JSON Output
			if(!result.equals("")){
				try{
					JSONObject jArray=new JSONObject(result);
					if(jArray!=null){
						String status=jArray.getString("status");//OK/ER
						// The status comparison ignores case, so "OK" and "ok" both count as
						// success.
						if(status.toLowerCase().equals("ok")){
							// Updating the shared USR_ID makes onPause restart the services for
							// this user.
							USR_ID=jArray.getString("userid");
							etsshrdprf.writePreferences("SPOTEM_LASTLOGGED_USERID", USR_ID);
							etsshrdprf.writePreferences("SPOTEM_USERID", USR_ID);
							
							if(!etsshrdprf.isPreferencesExist("SPOTEM_TRACKINGTYPE_"+USR_ID))
								etsshrdprf.writePreferences("SPOTEM_TRACKINGTYPE_"+USR_ID, "A");
							
							if(etsshrdprf.readPreferences("SPOTEM_LAST_POLLED_TIME_"+USR_ID, (long)-1)==-1)
								etsshrdprf.writePreferences("SPOTEM_LAST_POLLED_TIME_"+USR_ID, 
										System.currentTimeMillis());
							
							Users usr=new Users(jArray.getString("userid"));
							boolean needto_restart_alarm=false;
							String currUserAlarmID="-1";
							if(usr.recordExists()){//record exist in DB.
								// When the server reports the auto-login flag changed, the new
								// choice is saved. A missing alarm id is replaced in the same
								// commit, and if the commit fails no alarm is restarted.
								if(jArray.getString("autologin_changed").equals("Y")){
									usr.setRememberLogin(login_auto);//Y/N
										
									int alarmid=-1;
									if(!usr.getAlarmID().equals(""))
										alarmid=Integer.parseInt(usr.getAlarmID());
										
									if(alarmid<0){//Alarm Id missing while login.
										usr.setAlarmID(Integer.toString(Configuration.getUniqueAlarmID()));
										needto_restart_alarm=true;
									}
									
									int res=usr.commit();
									if(res>0){
										currUserAlarmID=usr.getAlarmID();
										etsshrdprf.writePreferences("SPOTEM_USER_ALARM_ID_"+jArray.getString("userid"), 
												usr.getAlarmID());
									}
									else
										needto_restart_alarm=false;
								}
								else{//when the stored alarm id is missing, create a new one
									int alarmid=-1;
									if(!usr.getAlarmID().equals(""))
										alarmid=Integer.parseInt(usr.getAlarmID());
									
									if(alarmid<0){//Alarm Id missing while login.
										usr.setAlarmID(Integer.toString(Configuration.getUniqueAlarmID()));									
										int res=usr.commit();
										if(res>0){
											currUserAlarmID=usr.getAlarmID();
											needto_restart_alarm=true;
											etsshrdprf.writePreferences("SPOTEM_USER_ALARM_ID_"
												+jArray.getString("userid"), usr.getAlarmID());
										}
									}
								}
								
								// The alarm is restarted only when a new id was created and
								// committed in this call.
								if(needto_restart_alarm && !currUserAlarmID.equals("-1")){
									if(!Configuration.isAlarmsExists(mycontext, "trak.spotem.location.checkrequesttoserver", 
											Integer.parseInt(currUserAlarmID))){
										int currUserPollTime=etsshrdprf.readPreferences("SPOTEM_POLLING_TIME_"+USR_ID, 60000);											
										Configuration.setRecurringAlarm(mycontext, "trak.spotem.location.checkrequesttoserver",false, 
						        				Integer.parseInt(currUserAlarmID), currUserPollTime);
									}
								}
								MyApplication.setMaxAllowedWatches(usr.getNofWatchesAllowed());
							}
							else{//no local records been there. All remote.
								usr.setUserID(jArray.getString("userid"));
								usr.setLoginName(jArray.getString("loginname"));
								usr.setFirstName(jArray.getString("fname"));
								usr.setLastName(jArray.getString("lname"));
								usr.setEmail(jArray.getString("email"));
								usr.setPassWord(login_pswd);
								usr.setRememberLogin(jArray.getString("isautologin"));
								usr.setCountOfWatchers(jArray.getInt("countofwatchers"));
								usr.setCountOfTrackedUsers(jArray.getInt("countoftrackedusers"));
								usr.setAlarmID(Integer.toString(Configuration.getUniqueAlarmID()));
								usr.setRegnPhoneNum(jArray.getString("regphonenum"));
								usr.setDob(jArray.getString("dob"));
								usr.setGender(jArray.getString("gender"));
								usr.setContactAddr1(jArray.getString("contactaddr1"));
								usr.setContactAddr2(jArray.getString("contactaddr2"));
								usr.setContactAddr3(jArray.getString("contactaddr3"));
								usr.setContactAddr4(jArray.getString("contactaddr4"));
								usr.setAlertShutdown(jArray.getString("alertshutdown"));
								usr.setAlertSimchange(jArray.getString("alertsimchange"));
								usr.setAlertManual(jArray.getString("alertmanual"));
								usr.setNofGroupsAllowed(jArray.getInt("nofgroups_allowed"));
								usr.setNofWatchesAllowed(jArray.getInt("nofwatches_allowed"));
								
								int res=usr.commit();
								// Only a committed record sets the sync flag and schedules the
								// alarm.
								if(res>0){//user record added successfully now start the alarm service for this user
									MyApplication.setMaxAllowedWatches(usr.getNofWatchesAllowed());
									UserRequiresDataSyncing=true;
									etsshrdprf.writePreferences("SPOTEM_USER_ALARM_ID_"+jArray.getString("userid"),
											usr.getAlarmID());												
									if(!Configuration.isAlarmsExists(mycontext, "trak.spotem.location.checkrequesttoserver",
											Integer.parseInt(usr.getAlarmID()))){
										int currUserPollTime=etsshrdprf.readPreferences("SPOTEM_POLLING_TIME_"+USR_ID, 60000);											
										Configuration.setRecurringAlarm(mycontext, "trak.spotem.location.checkrequesttoserver",false, 
						        				Integer.parseInt(usr.getAlarmID()), currUserPollTime);
									}
								}
							}
							// Any "ok" status navigates, even if a commit above failed.
							finish();
				        	Intent intent=new Intent();
				 			intent.setClass(LoginActivity.this, SpotemActivity.class);
				 			intent.putExtra("OpenedFromNotificationBar", OpenedFromNotificationBar);
				 			intent.putExtra("UserRequiresDataSyncing", UserRequiresDataSyncing);
				 			LoginActivity.this.startActivity(intent);
						}
						else//status is not "OK"
							showErrorAlert(jArray.getString("msg"));
					}
				}catch(JSONException e){
					// Parse failures are only logged; the button was already re-enabled above, so
					// the user can try again.
					Log.e(TAG,"LoginFromRemote@doInBackground- JSONException= "+e.toString());
				}catch(Exception e){
					Log.e(TAG,"LoginFromRemote@doInBackground- Exception= "+e.toString());
				}
			}
			else
				showErrorAlert("Failed to login!");    
	     }  
	  }
}
