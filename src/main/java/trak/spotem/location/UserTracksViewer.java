/*
 * Shows one watched user's profile and recent track positions to the logged-in user, and lets that
 * user switch watching on or off, open the archive screen, or send a tracking request with an
 * optional message. onCreate reads the two user ids from the launch extras and registers a
 * receiver for a refresh action; both startup and that receiver call LoadTrackInfo. LoadTrackInfo
 * fills the profile from local database records and then starts UserTrackListingTask, which
 * inflates date headers and track rows and adds them to a RelativeLayout on the UI thread. The
 * tracking button opens a message prompt, and TrackUserWithMessageTask then builds one JSON
 * request, posts it, writes each section of the reply into local tables and sends refresh
 * broadcasts. The watch status chosen with the checkbox is held in memory and written only when
 * Cancel is pressed, and the SPOTEM_TRACKLIST_WINDOWOPEN preference is "Y" from onCreate until
 * onDestroy sets it to "N".
 */
package trak.spotem.location;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import trak.spotem.location.dbclasses.Messages;
import trak.spotem.location.dbclasses.Tracks;
import trak.spotem.location.dbclasses.WatchUsers;
import trak.spotem.location.dbclasses.WatchedUserData;
import trak.spotem.location.utils.API;
import trak.spotem.location.utils.Configuration;
import trak.spotem.location.utils.SPOTShPreferences;

/**
 * Expects CURR_LOGGED_USER and TRACKED_USERID extras; if either is missing or empty, nothing loads
 * at start and the archives button does nothing.
 */
public class UserTracksViewer extends Activity {

	public static final String TAG = "UserTracksViewer";
	/**
	 * Set to the activity itself in onCreate and used as the Context for preferences, dialogs,
	 * toasts, inflation and API calls, so it is null before onCreate runs.
	 */
	public Context mycontext=null;
	/**
	 * Cancel compares them to decide whether the watch status must be written.
	 */
	private  String OldWatchStatus = "N";
	/**
	 * Both statuses start at "N"; LoadTrackInfo sets them to the stored value when a watch record
	 * exists, and only the checkbox listener changes NewWatchStatus after that.
	 */
	private  String NewWatchStatus = "N";
	/**
	 * Formats "now" into TodaysDate, which each listed row passes to Configuration.getTimeDiff
	 * together with the track's own date.
	 */
	private SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Holds the window-open flag, the internet flag, the server cache keys, the last stored
	 * location and the last poll time, most of them keyed by user id.
	 */
	private SPOTShPreferences etsshrdprf=null;
	/**
	 * Created once in onCreate and shown and dismissed by TrackUserWithMessageTask; the listing
	 * task makes its own dialog.
	 */
	private ProgressDialog prgdialog=null;
	/**
	 * Both ids stay empty strings when the extras lack them, and the checks in onCreate and on the
	 * archives button test for that empty value.
	 */
	private String CURR_LOGGED_USER = "";
	private String TRACKED_USERID = "";
	/**
	 * Joined to the picture file name with no separator added, so the cached picture lands inside
	 * the folder only when this value ends with one.
	 */
	private String TEMP_FOLDER = "";
	/**
	 * Registered in onCreate and unregistered in onDestroy; it reloads the profile and the track
	 * list whenever the refresh action arrives.
	 */
	private BroadcastReceiver intentRefreshReceiver = null;
	private IntentFilter intentFilter=null;
	/**
	 * Recomputed in onCreate and again in LoadUserTracks before each listing, so the "time ago"
	 * text is measured from when the list was built.
	 */
	private String TodaysDate="";
	private AdView mAdView=null;
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.usertracksviewer);
		mycontext=this;
		etsshrdprf = new SPOTShPreferences(mycontext);
		
		intentFilter = new IntentFilter();
		intentFilter.addAction("trak.spotem.location.checkrefreshtracklist");
		
    	// Computed here as well as in LoadUserTracks, so it has a value even before the first
    	// listing runs.
    	TodaysDate=sdf1.format(Calendar.getInstance().getTime());
    	
    	// Marks this screen as open; onDestroy writes "N" back.
    	etsshrdprf.writePreferences("SPOTEM_TRACKLIST_WINDOWOPEN", "Y");
		
		// onReceive runs on the main thread, so each refresh broadcast repeats the whole profile
		// load and starts a new listing task, which clears the old rows first.
		intentRefreshReceiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				
				LoadTrackInfo();
				
			}
				
		};
		registerReceiver(intentRefreshReceiver, intentFilter);
		
		prgdialog = new ProgressDialog(this);
		// Extras are read after the receiver is registered; when extras are null both ids stay
		// empty.
		Bundle b=getIntent().getExtras();
		if(b!=null){
			if(b.containsKey("CURR_LOGGED_USER"))
				CURR_LOGGED_USER=b.getString("CURR_LOGGED_USER");
			
			if(b.containsKey("TRACKED_USERID"))
				TRACKED_USERID=b.getString("TRACKED_USERID");
			
		}
		
		// The tracking button's tag, set just below, holds the tracked id that onClick later reads
		// with getTag().toString().
		TEMP_FOLDER=MyApplication.getTemporaryStorage();
		
		((ImageView)findViewById(R.id.btnTrackuser)).setOnClickListener(btnClickListener);
		((ImageView)findViewById(R.id.btnTrackuser)).setTag(TRACKED_USERID);
		((Button)findViewById(R.id.btnCancel)).setOnClickListener(btnClickListener);
		((Button)findViewById(R.id.btnArchives)).setOnClickListener(btnClickListener);
		
		
		// Both ad callbacks are empty, so a failed ad load changes nothing on screen.
		mAdView = (AdView) findViewById(R.id.ad);
		mAdView.setAdListener(new AdListener(){
	        @Override
			public void onAdLoaded(){
	          // Code to be executed when an ad finishes loading.
	        }

	        @Override
			public void onAdFailedToLoad(int errorcode){
	          // Code to be executed when an ad request fails.
	        }
	      });
		
		// The request carries keywords taken from a string resource.
		AdRequest adRequest = new AdRequest.Builder()
												 .addKeyword(getString(R.string.admob_keywords))
												 .build();
											 
		mAdView.loadAd(adRequest);
		
		// Loads only when both ids are known; otherwise the screen keeps its layout defaults.
		if(!CURR_LOGGED_USER.equals("") && !TRACKED_USERID.equals(""))	
			LoadTrackInfo();
		
	}
	
	/**
	 * The checkbox listener is attached before setChecked is called, so setting the stored status
	 * also updates the checkbox label and NewWatchStatus; the listing starts at the end even after
	 * an error, unless the watch flag is "R".
	 */
	public void LoadTrackInfo(){
		// Becomes true once a picture file is found on disk, either the cached copy or the one
		// preparebinaryfile writes.
		boolean imagedone=false;
		// Only the "R" flag turns this off; if there is no watch record at all, the tracks are
		// still listed.
		boolean showusertracks=true;
		try{
			
			((CheckBox)findViewById(R.id.chkbxtrackingstatus)).setOnCheckedChangeListener(checkboxListener);
			// The record is looked up by tracked id and watcher id; if it does not exist, the
			// profile section is skipped.
			WatchUsers watchitem=new WatchUsers(TRACKED_USERID,CURR_LOGGED_USER);
			if(watchitem.recordExists()){
				// Setting both to the same value means Cancel writes nothing unless the checkbox
				// is moved afterwards.
				OldWatchStatus=watchitem.getWatchedStatus();
				NewWatchStatus=OldWatchStatus;
				
				if(watchitem.getWatchFlag().equals("R")){
					//Not a tracked user [request not yet allowed]
					showusertracks=false;
					((ImageView)findViewById(R.id.btnTrackuser)).setImageResource(R.drawable.binocular_drawable_disabledbtn_css);
				}
				else if(watchitem.getWatchFlag().equals("A") && watchitem.getWatchedStatus().equals("N")){
					//Watching disabled by last LoggedUser
					((ImageView)findViewById(R.id.btnTrackuser)).setImageResource(R.drawable.binocular_drawable_inactivebtn_css);
					
				}
				else if(watchitem.getWatchFlag().equals("A")){
					((ImageView)findViewById(R.id.btnTrackuser)).setOnClickListener(btnClickListener);
					((ImageView)findViewById(R.id.btnTrackuser)).setTag(TRACKED_USERID);
				}
				
				// Profile data is keyed by the tracked id alone; any gender value other than "F",
				// including empty, is shown as Male.
				WatchedUserData watchuserinfo=new WatchedUserData(TRACKED_USERID);
				// When no profile record exists, only the header title is cleared and the other
				// profile views keep their layout defaults.
				if(watchuserinfo.recordExists()){
					
					((TextView)findViewById(R.id.lblhdrtitle)).setText(watchuserinfo.getTrackUserName());
					((TextView)findViewById(R.id.txtvwUsername)).setText(watchuserinfo.getTrackUserName());
					((TextView)findViewById(R.id.txtvwUserdob_gender)).setText(watchuserinfo.getTrackUserDOB()+", "+(watchuserinfo.getTrackUserGender().equals("F")?"Female":"Male"));
					((TextView)findViewById(R.id.txtvwUserlocation)).setText(watchuserinfo.getTrackUserNetworkCountryCode());
					((CheckBox)findViewById(R.id.chkbxtrackingstatus)).setChecked(watchitem.getWatchedStatus().equals("Y"));
					
					// The cached file name is TEMP_FOLDER + "PROFILE_PIC" + id + "." + photo type;
					// an empty photo type skips this step and goes straight to preparebinaryfile.
					File imgFile = null;
					if(!watchuserinfo.getTrackUserPhotoType().equals("")){
						String TempImgFile=TEMP_FOLDER+"PROFILE_PIC"+watchuserinfo.getTrackUserID()+"."+watchuserinfo.getTrackUserPhotoType();
						imgFile = new File(TempImgFile);
						if(imgFile.exists())
							imagedone=true;
					}	
					
					// preparebinaryfile returns a path, and only a file that actually exists at
					// that path counts as a picture.
					if(!imagedone){
						WatchedUserData chktrakdusr = new WatchedUserData();
						String TempImgFile=chktrakdusr.preparebinaryfile(TEMP_FOLDER,watchuserinfo.getTrackUserID());
						imgFile = new File(TempImgFile);
						if(imgFile.exists())
							imagedone=true;
					}
					
					
					// The null check covers the case where imagedone is set but no File was built.
					if(imagedone && imgFile!=null){
						((ProgressBar)findViewById(R.id.prgsbardlg)).setVisibility(View.INVISIBLE);
						// Decodes the full image in ARGB_8888; decodeFile returns null for data it
						// cannot decode, which leaves the image view empty.
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inPreferredConfig = Bitmap.Config.ARGB_8888;
						Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath(),options);
						((ImageView)findViewById(R.id.imgvwUserphoto)).setImageBitmap(myBitmap);
					}
					else{
						
						((ProgressBar)findViewById(R.id.prgsbardlg)).setVisibility(View.INVISIBLE);
						((ImageView)findViewById(R.id.imgvwUserphoto)).setImageResource(R.drawable.nophoto);
					}
				}	
				else							
					((TextView)findViewById(R.id.lblhdrtitle)).setText("");
			}
			
		}
		catch(OutOfMemoryError t){
			// OutOfMemoryError is an Error, not an Exception, so it needs its own catch to keep a
			// large bitmap from ending the activity.
			Log.e(TAG , "Error@LoadTrackInfo Image Display Process-OutOfMemoryError - " + t.toString());
		}
		catch(Exception e){
			Log.e(TAG , "Error@LoadTrackInfo Image Display Process- Exception= " + e.toString());
		}
		
		// This sits outside the try, so the track list is still requested after a failed profile
		// or image load.
		if(showusertracks==true)
			LoadUserTracks();
		
	}
	
	/**
	 * Handles the Cancel, archives and tracking buttons by view id.
	 */
	private View.OnClickListener btnClickListener = new View.OnClickListener() {
         @Override
         public void onClick(View v) {
               switch(v.getId()){
                     case R.id.btnCancel:
                     	
                    	 // Writes only on a change; with no change no result is set, so the caller
                    	 // gets the default RESULT_CANCELED with no data.
                    	 if(!OldWatchStatus.equals(NewWatchStatus)){
                    		 WatchUsers watchitem = new WatchUsers(TRACKED_USERID,CURR_LOGGED_USER);
         					 // If the record is gone, nothing is written, but the changed status
         					 // is still reported in the result intent.
         					 if(watchitem.recordExists()){
         						 watchitem.setWatchedStatus(NewWatchStatus);
         						 watchitem.commit();
         					 }
                    		 
                    		 Intent resultIntent = new Intent();
                    		 resultIntent.putExtra("REQ_ACTION", "WATCH_STATUS_CHANGED");
            				 resultIntent.putExtra("WATCH_STATUS", NewWatchStatus);
            				 resultIntent.putExtra("TRACKED_USERID", TRACKED_USERID);
            				 setResult(RESULT_CANCELED, resultIntent);
                    	 }
                    	 finish();		 
                     break;
                     // Opens the archive screen with the same two ids, but only when both are
                     // non-empty.
                     case R.id.btnArchives:
                    	 
                    	 if(!CURR_LOGGED_USER.equals("") && !TRACKED_USERID.equals("")){
                    		 Intent intent = new Intent();
                    		 intent.setClass(UserTracksViewer.this, UserTracksArchives.class);
                 			 intent.putExtra("CURR_LOGGED_USER", CURR_LOGGED_USER);
                 			 intent.putExtra("TRACKED_USERID", TRACKED_USERID);
                 			 startActivity(intent);
                    	 }
                    	 
                     break;
                     
                     // Uses the tag set in onCreate and LoadTrackInfo; an untagged view would
                     // throw on getTag().toString().
                     case R.id.btnTrackuser:
                    	 			
                    	//Need to check internet connection attempt tracking
                    	boolean interneton=etsshrdprf.readPreferences("SPOTEM_INTERNET_ON", false);
						// Relies on the stored SPOTEM_INTERNET_ON flag, not a live connectivity
						// check; it defaults to false.
						if(interneton)
							TrackUserManually(v,v.getTag().toString());
						else
	                    	Toast.makeText(mycontext, "Please connect to internet!", Toast.LENGTH_SHORT).show();
	                    	
                    	 
                     break;
                     
               }
        }
    };
    
    /**
     * The label shows what the next tap will do: checked means "Y" and offers to switch tracking
     * off.
     */
    private CompoundButton.OnCheckedChangeListener checkboxListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        	if(isChecked){
        		buttonView.setText("Inactivate Tracking");
        		NewWatchStatus="Y";
        	}
        	else{
        		buttonView.setText("Activate Tracking");
        		NewWatchStatus="N";
        	}
        }
    };
	      
    //Asks for an optional message and sends a tracking request for the given user
    protected void TrackUserManually(final View v,final String trackeduser) {
    	// The task starts only when the prompt reports fine; msg is the typed text and becomes
    	// sent_msg in the request.
    	Configuration cfg=new Configuration();
    	cfg.ShowMessageEntry(mycontext,new Configuration.ConfirmListener() {
			@Override
    		public void ready(boolean fine,String msg) {
    			if (fine) {
    				new TrackUserWithMessageTask(v,CURR_LOGGED_USER, trackeduser,msg).execute();
    			}
    		}
    	});
	}
	
    /**
     * Runs a single round trip: it stores a new pending track, sends it with other pending tracks
     * and cached keys, then applies each reply section to the local Tracks, WatchUsers,
     * WatchedUserData and Messages tables.
     */
    public class TrackUserWithMessageTask extends AsyncTask<Void, String, Void> {
		private String lastloggedUSR_ID = "";
		private String trackedUSR_ID = "";
		private String messageToSend="";
		/**
		 * The tapped button, disabled while the request runs and enabled again in onPostExecute.
		 */
		private View buttonView=null;
		
		public TrackUserWithMessageTask(View v,String curlogid,String trakdid,String sentmsg) {
			buttonView=v;
			lastloggedUSR_ID=curlogid;
			trackedUSR_ID=trakdid;
			messageToSend=sentmsg;
				
		}
		/**
		 * Disabling the button blocks a second tap while the first request is still running.
		 */
		protected void onPreExecute() {
			
			if(buttonView!=null)
				((ImageView)buttonView).setEnabled(false);
			
			if(prgdialog!=null){
				prgdialog.setMessage(Html.fromHtml("<font color=white>Sending tracking request...</font>"));
				prgdialog.setIndeterminate(true);
				// Dismissing the dialog does not cancel the task; the work goes on in the
				// background.
				prgdialog.setCancelable(true);
				prgdialog.show();
			}
		}

		/**
		 * Each of the five flags records whether a reply section changed local data; they decide
		 * which broadcasts are sent at the end.
		 */
		protected Void doInBackground(Void... params) {
			boolean loggedUserTrackInfoReady=false;
			boolean loggedUserisAskedbyotherUsers=false;
			boolean loggedUserisAllowedbyotherUsers=false;
			boolean loggedUserisPromptedToReplyotherUsers=false;
			boolean loggedUserEmergencyAlertisAvailable=false;
			
			try{
				
				// The first element is used as the track time key and the second as the track
				// date.
				String dateobjects[]=Configuration.getCurrentDateObjects();
				
				String currtme_millisec=dateobjects[0];
				String currdtetme=dateobjects[1];
				
				StringBuffer FinalJSON=new StringBuffer("");
				StringBuffer sbtrakusr=new StringBuffer("");
				// Nothing ever appends to this buffer, so pendingusers_joinrequest is sent as an
				// empty array.
				StringBuffer sbtrakpendusr=new StringBuffer("");
				
				//Cached server keys are embedded into the request, so strip their braces
		        String serverJSONCacheKeys=etsshrdprf.readPreferences("SPOTEM_SERVER_JSON_CACHEKEYS_"+lastloggedUSR_ID, "");
		        serverJSONCacheKeys=serverJSONCacheKeys.replace("{", "");
		        serverJSONCacheKeys=serverJSONCacheKeys.replace("}", "");
		        
				// A track keyed by this time, tracked id and tracker is inserted only if absent,
				// and added to the request only when the commit reports a row; JSONObject.quote
				// adds quotes and escapes the message.
				Tracks trak1 = new Tracks(currtme_millisec,trackedUSR_ID,lastloggedUSR_ID);
				if(!trak1.recordExists()){
					trak1.setTrackTime(currtme_millisec);
					trak1.setTrackedUserID(trackedUSR_ID);
					trak1.setTrackedDate(currdtetme);
					trak1.setTrackedBySMS("N");
					trak1.setTrackedBy(lastloggedUSR_ID);
					trak1.setTrackDataComplete("N");
					trak1.setTrackType("A");
					if(trak1.commit()>0){
				        sbtrakusr.append(new StringBuilder("{\"trk_tme\":\"").append(currtme_millisec).append("\", \"trk_dte\":\"")
				        		 .append(currdtetme).append("\", \"trk_uid\":\"").append(trackedUSR_ID)
				        		 .append("\", \"trk_by\":\"").append(lastloggedUSR_ID).append("\", \"bysms\":\"N\", \"trk_done\":\"N\", \"trk_typ\":\"A\", \"sent_msg\":").append(JSONObject.quote(messageToSend)).append("}").toString());	
					}	
				}
				
		        // Other tracks by this tracker, chosen with the "N" flag and the current time, are
		        // sent again with an empty sent_msg.
		        Tracks traks=new Tracks();
        		ArrayList<Tracks> trakList=traks.getListByTracker(lastloggedUSR_ID,"N",currtme_millisec);
				int trakscnt=trakList.size();
				// The comma separates the freshly added entry from the listed ones.
				if(trakscnt>0){
					if(!sbtrakusr.toString().equals(""))
						sbtrakusr.append(",");
					
					//each entry ends with a comma; the trailing one is stripped afterwards
					for(int j=0;j<trakscnt;j++){
						Tracks traks1=trakList.get(j);
						sbtrakusr.append("{\"trk_tme\":\"" + traks1.getTrackTime() + "\", \"trk_dte\":\"" + traks1.getTrackedDate() + "\", \"trk_uid\":\"" + traks1.getTrackedUserID() + "\", \"trk_by\":\"" + lastloggedUSR_ID + "\", \"bysms\":\"" + traks1.getTrackedBySMS() + "\", \"trk_done\":\"" + traks1.getTrackDataComplete() + "\", \"trk_typ\":\"" + traks1.getTrackType() + "\", \"sent_msg\":\"\"},");
					}
					// Removes the trailing comma, for example "{a},{b}," becomes "{a},{b}"; the
					// check requires the comma to be the last character.
					int pos=sbtrakusr.toString().lastIndexOf(',');
					if(pos>0 && ((sbtrakusr.toString().length()-1)==pos)){
						String temp=sbtrakusr.toString().substring(0, pos);
						sbtrakusr.delete(0, sbtrakusr.toString().length());
						sbtrakusr=new StringBuffer("");
						sbtrakusr.append(temp);
					}
				}
			        	
				// Result shape: {"lastloggeduserid":"u","k":"v","users_newtrackrequest":[ {...}
				// ],"pendingusers_joinrequest":[  ]}; without cached keys nothing is inserted
				// between the id and the arrays.
				FinalJSON.append(new StringBuilder("{\"lastloggeduserid\":\"").append(lastloggedUSR_ID).append("\",").append((!serverJSONCacheKeys.equals("")?serverJSONCacheKeys+",":""))
						 .append("\"users_newtrackrequest\":[ ").append(sbtrakusr.toString())
						 .append(" ],").append("\"pendingusers_joinrequest\":[ ").append(sbtrakpendusr.toString()).append(" ]")
				         .append("}").toString());
				sbtrakusr.delete(0, sbtrakusr.toString().length());
				sbtrakpendusr.delete(0, sbtrakpendusr.toString().length());
		        
		        API api=new API(mycontext,false);
		        
		        // An empty reply skips all processing, so no poll time is saved and no broadcasts
		        // go out.
		        String result = api.executeUserEventCheck(FinalJSON.toString()); 
		        if(!result.equals("")){

		        	// Reply text that is not valid JSON throws JSONException, which is caught
		        	// below.
		        	JSONObject jArray = new JSONObject(result);
					if(jArray!=null){
						FinalJSON.delete(0, FinalJSON.toString().length());
						// Only an "OK" status applies the sections, but the poll time below is
						// written for any parsed reply.
						if(jArray.getString("status").equals("OK")){
							
							String lastloggeduserid=jArray.getString("lastloggeduserid");
							
							// A missing or null cache time becomes "-1"; the rebuilt object is
							// saved and sent back with the next request.
							String trkdbyusrs_joinrequest_cachetime=(jArray.isNull("trkdbyusrs_joinrequest_cachetime")?"-1":jArray.getString("trkdbyusrs_joinrequest_cachetime"));
							String trksrequest_bywatchers_cachetime=(jArray.isNull("trksrequest_bywatchers_cachetime")?"-1":jArray.getString("trksrequest_bywatchers_cachetime"));
							String emergency_trackalerts_cachetime=(jArray.isNull("emergency_trackalerts_cachetime")?"-1":jArray.getString("emergency_trackalerts_cachetime"));
							String users_trackrequest_cachetime=(jArray.isNull("users_trackrequest_cachetime")?"-1":jArray.getString("users_trackrequest_cachetime"));
							String pendingusrs_joinrequest_cachetime=(jArray.isNull("pendingusrs_joinrequest_cachetime")?"-1":jArray.getString("pendingusrs_joinrequest_cachetime"));
							
							String returnJSONCacheKeys=new StringBuilder("{\"trkdbyusrs_joinrequest_cachetime\":\"").append(trkdbyusrs_joinrequest_cachetime).append("\",")
									 .append("\"trksrequest_bywatchers_cachetime\":\"").append(trksrequest_bywatchers_cachetime).append("\",")
									 .append("\"emergency_trackalerts_cachetime\":\"").append(emergency_trackalerts_cachetime).append("\",")
									 .append("\"users_trackrequest_cachetime\":\"").append(users_trackrequest_cachetime).append("\",") 
									 .append("\"pendingusrs_joinrequest_cachetime\":\"").append(pendingusrs_joinrequest_cachetime).append("\"}")
									 .toString();
							
							etsshrdprf.writePreferences("SPOTEM_SERVER_JSON_CACHEKEYS_"+lastloggedUSR_ID,returnJSONCacheKeys);
							
							// These working variables are reused by every section below.
							JSONArray jsonelements;JSONObject e;
							int numofusrs;int res;int fnres;
							
							
							// For each entry, the wch_by user's profile is stored if absent, and
							// then a watch record with the logged user as the tracked side is
							// stored if absent.
							if(!jArray.isNull("trackingusers_joinrequest")){
								
								jsonelements= jArray.getJSONArray("trackingusers_joinrequest");
								numofusrs = jsonelements.length();
								for (int j=0;j<numofusrs;j++){
									e = jsonelements.getJSONObject(j);
									
									fnres=0;res=0;
									WatchedUserData watchdusrdata=new WatchedUserData(e.getString("wch_by"));
									if(!watchdusrdata.recordExists()){
										watchdusrdata.setTrackMobileNo(e.getString("wchr_app_trk_mobnum"));
										watchdusrdata.setTrackUserStatus(e.getString("wchr_usrstatus"));
										watchdusrdata.setTrackUserName(e.getString("wchr_name"));
										watchdusrdata.setTrackUserNetworkCountryCode(e.getString("wchr_network_cntrycode"));
										watchdusrdata.setTrackUserDOB(e.getString("wchr_dob"));
										watchdusrdata.setTrackUserGender(e.getString("wchr_gender"));
							       
										res=watchdusrdata.commit();
								
									}
									else{
										// An existing profile counts as success, so the watch step
										// still runs and the flag can still be raised.
										res=1;
									}
									
									if(res>0){
										WatchUsers watch=new WatchUsers(lastloggedUSR_ID,e.getString("wch_by"));
										if(!watch.recordExists()){
											watch.setTrackedUserID(lastloggedUSR_ID);
											watch.setWatchFlag(e.getString("wch_flag"));
											watch.setWatchedStatus(e.getString("wch_status"));
											watch.setWatchedBy(e.getString("wch_by"));
											watch.setDataOnServer(e.getString("save_onsrvr"));
										
											fnres=watch.commit();
										}
										else{
											fnres=1;
										}
									}
									
									if(fnres>0)
										loggedUserisAskedbyotherUsers=true;
										
														
								}
								
								// Each handled section is removed from the reply object after use.
								jArray.remove("trackingusers_joinrequest");
							}
				        
							// Only entries with trk_accept "A" are applied, and only to a watch
							// record that already exists, keyed by trk_uid and the id echoed by
							// the server.
							if(!jArray.isNull("pendingusers_joinrequest")){
																
								jsonelements= jArray.getJSONArray("pendingusers_joinrequest");
								numofusrs = jsonelements.length();
								for (int j=0;j<numofusrs;j++){
									e = jsonelements.getJSONObject(j);
									if(e.getString("trk_accept").equals("A")){
										WatchUsers watch=new WatchUsers(e.getString("trk_uid"),lastloggeduserid);
										if(watch.recordExists()){
											watch.setWatchFlag("A");
											watch.setWatchedStatus(e.getString("watch_status"));
											if(watch.commit()>0)
												loggedUserisAllowedbyotherUsers=true;
										}
									}
									
								}
								
								jArray.remove("pendingusers_joinrequest");
							}
							
							// Fills in position and details on a local track matched by time,
							// tracked id and logged user; unknown tracks are ignored, and a
							// non-numeric lat or lon throws, which ends processing of the rest of
							// the reply.
							if(!jArray.isNull("users_trackrequestcomplete")){
								
								jsonelements= jArray.getJSONArray("users_trackrequestcomplete");
								numofusrs = jsonelements.length();
								for (int j=0;j<numofusrs;j++){
									e = jsonelements.getJSONObject(j);

									Tracks trakedt=new Tracks(e.getString("trk_tme"),e.getString("trk_uid"),lastloggedUSR_ID);
									if(trakedt.recordExists()){
										trakedt.setTrackedLat(Double.parseDouble(e.getString("trk_lat")));
										trakedt.setTrackedLon(Double.parseDouble(e.getString("trk_lon")));
										trakedt.setTrackedInfo(e.getString("trk_info"));
										trakedt.setTrackedBy(lastloggedUSR_ID);
										trakedt.setTrackedBySMS(e.getString("bysms"));
										trakedt.setTrackDataComplete(e.getString("trk_done"));
										trakedt.setTrackUpdateDate(e.getString("trk_dteupd"));
										trakedt.setTrackType(e.getString("trk_type"));
										
										if(trakedt.commit()>0){
											
											// The message row is keyed by tracked user, track time
											// and logged user; it is created if absent, and its
											// sent and received text is overwritten in both cases.
											if(!e.getString("sent_msg").trim().equals("")){
												
												Messages messg=new Messages(e.getString("trk_uid"),e.getString("trk_tme"),lastloggedUSR_ID);
												if(!messg.recordExists()){
													messg.setTrackedUserID(e.getString("trk_uid"));
													messg.setSentMessageDate(e.getString("trk_tme"));
													messg.setTrackedBy(lastloggedUSR_ID);
													
												}
												
												messg.setSentMessage(e.getString("sent_msg"));
												messg.setRecievedMessage(e.getString("recv_msg"));
												messg.commit();
																								
											}
											
											loggedUserTrackInfoReady=true;
										}
									}
									
									
									
								}
								
								jArray.remove("users_trackrequestcomplete");
							}
							
							// Entries that carry a message are stored as messages with status "X";
							// entries without one are answered with the stored location, or as
							// stale when no location is stored.
							if(!jArray.isNull("tracksrequest_bywatchers")){
								
								jsonelements= jArray.getJSONArray("tracksrequest_bywatchers");
								int numoftrakrequests = jsonelements.length();
								if(numoftrakrequests>0){
									
									// "x" is the default that marks no stored location.
									String slat=etsshrdprf.readPreferences("SPOTEM_APP_GEO_LAT_"+lastloggedUSR_ID, "x");
		        					String slon=etsshrdprf.readPreferences("SPOTEM_APP_GEO_LON_"+lastloggedUSR_ID, "x");
															        				
									long lcurrtimeinmilli=System.currentTimeMillis();
									StringBuffer sbtrakrequests=new StringBuffer("");
									
									for (int j=0;j<numoftrakrequests;j++){
										e = jsonelements.getJSONObject(j);
										
										if(!e.getString("sent_msg").trim().equals("")){	
											//insert messages
											
											Messages messg=new Messages(lastloggedUSR_ID,e.getString("trk_tme"),e.getString("trk_by"));
											if(!messg.recordExists()){
												messg.setTrackedUserID(lastloggedUSR_ID);
												messg.setSentMessageDate(e.getString("trk_tme"));
												messg.setTrackedBy(e.getString("trk_by"));
												messg.setSentMessage(e.getString("sent_msg"));
												messg.setMessageStatus("X");
										
												if(messg.commit()>0)
													loggedUserisPromptedToReplyotherUsers=true;
											}	
											else{
												// A message already stored still raises the prompt
												// flag, so the message list is refreshed again.
												loggedUserisPromptedToReplyotherUsers=true;
											}
																						
										}
										else{
											// Worked case with no stored location: trk_tme 100000
											// and now 250000 give 150000 >= 120000, so a stale
											// entry with -1 coordinates is added; an empty trk_tme
											// gives 0, and the request is skipped.
											if (!slat.equals("x") && !slon.equals("x")) {
												sbtrakrequests.append(new StringBuilder("{\"trk_tme\":\"").append(e.getString("trk_tme")).append("\", \"trk_dte\":\"").append(e.getString("trk_dte"))
									        		              .append("\", \"trk_by\":\"").append(e.getString("trk_by"))
									        		              .append("\", \"trk_lat\":\"").append(slat)
									        		              .append("\", \"trk_lon\":\"").append(slon)
									        		              .append("\", \"isinfostale\":\"N\",  \"trk_done\":\"Y\"},").toString());	
											}
											else{
												//without a known location, requests at least 2 minutes old are answered as stale
												if((lcurrtimeinmilli-(e.getString("trk_tme").equals("")?lcurrtimeinmilli:Long.parseLong(e.getString("trk_tme"))))>=2*60*1000){         			
										        	sbtrakrequests.append(new StringBuilder("{\"trk_tme\":\"").append(e.getString("trk_tme")).append("\", \"trk_dte\":\"").append(e.getString("trk_dte")).append("\", \"trk_by\":\"").append(e.getString("trk_by")).append("\", \"trk_lat\":\"-1\", \"trk_lon\":\"-1\", \"isinfostale\":\"Y\", \"trk_done\":\"Y\"},").toString());
											    	    }
									        		}
										}
											// The trailing comma is stripped on the last pass; if
											// nothing was appended, lastIndexOf returns -1 and the
											// buffer stays as it is.
											if(j==(numoftrakrequests-1)){
							        			int pos=sbtrakrequests.toString().lastIndexOf(',');
							        			if(pos>0 && ((sbtrakrequests.toString().length()-1)==pos)){
							        				String temp=sbtrakrequests.toString().substring(0, pos);
							        				sbtrakrequests.delete(0, sbtrakrequests.toString().length());
							        				sbtrakrequests=new StringBuffer("");
							        				sbtrakrequests.append(temp);
							        			}
							        		}
									        
				        				
									}
								
									jArray.remove("tracksrequest_bywatchers");
									
									// Sent even when the array is empty; the reply is not used.
									String bundleofjson="{\"lastloggeduserid\":\"" + lastloggedUSR_ID + "\",\"locn_trackrequest\":[ " + sbtrakrequests.toString() + " ]}";
								
									result = new API(mycontext,false).executeUpdateUserTrackRequests(bundleofjson);
									if(!result.equals("")){
									}
								}
								
								
							}			
				        
							
							// New alerts are stored as track type "E"; an alert is acknowledged
							// both when it is newly committed and when it already exists locally.
							if(!jArray.isNull("emergency_trackalerts")){
								
								JSONArray jsonelements1= jArray.getJSONArray("emergency_trackalerts");
								int numoflerts = jsonelements1.length();
								StringBuffer sbalertsrecvd=new StringBuffer("");
								for (int j=0;j<numoflerts;j++){
									e = jsonelements1.getJSONObject(j);

									Tracks trakalert=new Tracks();
									if(!trakalert.isAlertExist(e.getString("trk_tme"),e.getString("trk_uid"),lastloggedUSR_ID)){
										trakalert.setTrackTime(e.getString("trk_tme"));
										trakalert.setTrackedUserID(e.getString("trk_uid"));
										trakalert.setTrackedDate(e.getString("trk_dte"));
										trakalert.setTrackedLat(Double.parseDouble(e.getString("trk_lat")));
										trakalert.setTrackedLon(Double.parseDouble(e.getString("trk_lon")));
										trakalert.setTrackedInfo(e.getString("trk_info"));
										trakalert.setTrackedBy(lastloggedUSR_ID);
										trakalert.setTrackedBySMS(e.getString("bysms"));
										trakalert.setTrackDataComplete(e.getString("trk_done"));
										trakalert.setTrackUpdateDate(e.getString("trk_dteupd"));
										trakalert.setTrackType("E");
										
										
										if(trakalert.commit()>0){
											
											// A message row is created only when absent and when
											// either text is non-empty; an existing row is left
											// unchanged here.
											if(!e.getString("sent_msg").trim().equals("") || !e.getString("recv_msg").trim().equals("")){
												
												Messages messg=new Messages(e.getString("trk_uid"),e.getString("trk_tme"),lastloggedUSR_ID);
												if(!messg.recordExists()){
													messg.setTrackedUserID(e.getString("trk_uid"));
													messg.setSentMessageDate(e.getString("trk_tme"));
													messg.setTrackedBy(lastloggedUSR_ID);
													messg.setSentMessage(e.getString("sent_msg"));
													messg.setRecievedMessage(e.getString("recv_msg"));
							
													messg.commit();
												}
																								
											}
											
											
											// Each acknowledgement names the alert by time and
											// tracked id so the server can mark it received.
											sbalertsrecvd.append("{\"trk_tme\":\"" + e.getString("trk_tme") + "\", \"trk_uid\":\"" +  e.getString("trk_uid") +"\"},");
											
											loggedUserEmergencyAlertisAvailable=true;
										}
									}
									else{
										sbalertsrecvd.append("{\"trk_tme\":\"" + e.getString("trk_tme") + "\", \"trk_uid\":\"" +  e.getString("trk_uid") +"\"},");									
										loggedUserEmergencyAlertisAvailable=true;
									}
									
									if(j==(numoflerts-1)){
										int pos=sbalertsrecvd.toString().lastIndexOf(',');
					        			if(pos>0 && ((sbalertsrecvd.toString().length()-1)==pos)){
					        				String temp=sbalertsrecvd.toString().substring(0, pos);
					        				sbalertsrecvd.delete(0, sbalertsrecvd.toString().length());
					        				sbalertsrecvd=new StringBuffer("");
					        				sbalertsrecvd.append(temp);
					        			}
					        		}
									
									
								}
								jArray.remove("emergency_trackalerts");
								
								// The acknowledgement list is sent with
								// executeUpdateUserAlertsStatus, and the reply is not checked.
								String bundleofjson="{\"lastloggeduserid\":\"" + lastloggedUSR_ID + "\",\"alerts_recievedstatus\":[ " + sbalertsrecvd.toString() + " ]}";
								
								result = new API(mycontext,false).executeUpdateUserAlertsStatus(bundleofjson);
							        
								if(!result.equals("")){
						        }
								
								
							}
				        
						}
						
						// Stores the poll time in milliseconds per user, whether or not the status
						// was "OK".
						etsshrdprf.writePreferences("SPOTEM_LAST_POLLED_TIME_"+lastloggedUSR_ID,System.currentTimeMillis());
			        	
						// Sends nothing while the pending-acceptance screen is open; otherwise the
						// auto-show preference picks which of two actions to broadcast.
						if(loggedUserisAskedbyotherUsers){
			        		if(etsshrdprf.readPreferences("SPOTEM_PENDINGUSERACCEPTANCE_WINDOWOPEN","N").equals("N")){
			        			if(etsshrdprf.readPreferences("SPOTEM_USER_AUTOSHOW_PENDLIST_"+lastloggedUSR_ID,"N").equals("Y"))
									sendBroadcast(new Intent("trak.spotem.location.checkresponsefromserver"));
			        			else if(etsshrdprf.readPreferences("SPOTEM_USER_AUTOSHOW_PENDLIST_"+lastloggedUSR_ID,"N").equals("N"))
			        				sendBroadcast(new Intent("trak.spotem.location.checkrefreshtab2watchings_class_requestmenubar"));
			        		}
			            }
						
			        	// Each remaining flag maps to one refresh action, and several can fire
			        	// from the same reply.
			        	if(loggedUserTrackInfoReady){
							sendBroadcast(new Intent("trak.spotem.location.checkrefreshtab2watchings_class_trackrecieved"));
				        }
						
						if(loggedUserisPromptedToReplyotherUsers)
			        		sendBroadcast(new Intent("trak.spotem.location.checkrefreshmessagelist"));
						
						if(loggedUserisAllowedbyotherUsers)
							sendBroadcast(new Intent("trak.spotem.location.checkrefreshtab2watchings_class_list"));
						
						if(loggedUserEmergencyAlertisAvailable){
			        		sendBroadcast(new Intent("trak.spotem.location.showemergencyalerts"));
			            }
			        	
					}
		        }
		        
			}
			catch(JSONException jse){
				// Any exception skips the rest of the processing, including the poll time and the
				// broadcasts.
				Log.e(TAG , "Error@refreshTrackStatus - parsing data- " + jse.toString());
			}
			catch(Exception e){
				e.printStackTrace();
				Log.e(TAG , "Error@refreshTrackStatus - processing data- " + e.toString());
			}
			
			return null;
		}
		
		/**
		 * Runs on the UI thread after the work ends, whether or not an exception was caught.
		 */
		protected void onPostExecute(Void result) {
			if(prgdialog!=null)
				prgdialog.dismiss();
			
			if(buttonView!=null)
				((ImageView)buttonView).setEnabled(true);
		
		}
		
	}
    
    /**
     * Each call starts a new task; the task clears existing rows before adding its own.
     */
    public void LoadUserTracks(){
		
		TodaysDate=sdf1.format(Calendar.getInstance().getTime());
		new UserTrackListingTask(mycontext).execute();
	}
    
    /**
     * Builds each header and row off the UI thread and passes it with its layout params through
     * publishProgress, so rows are added to the layout as they are made.
     */
    class UserTrackListingTask extends AsyncTask<Void, Object, Void>{

    	private Context myContext=null;
    	private ProgressDialog dialog=null;
    	
    	public UserTrackListingTask(Context cntxt){
    		myContext=cntxt;
    		dialog=new ProgressDialog(myContext);
    	}
    	@Override
		protected Void doInBackground(Void... params) {
    		try{
    			// Each view gets the next id starting at 50 and is placed BELOW the previous one;
    			// for example, header 50, row 51 below 50, a same-day row 52 below 51, then a new
    			// date header 53 below 52.
    			int vwID=50;int idcounter=vwID;
    			int rowid=idcounter;
    			
    			int listcount=0;String datehdrkey="";
        		
        		Tracks traklst=new Tracks();
				// Rows appear in the order this call returns them; a date header is added each
				// time the date changes, so a date that comes back later gets a second header.
				ArrayList<Tracks> trackList=traklst.getTrackListByDate("",CURR_LOGGED_USER,TRACKED_USERID,0,10);
				listcount=trackList.size();
				
        		for (int j=0;j<listcount;j++){
    				
        			Tracks traklst1=trackList.get(j);
        			boolean headercreationdone=false;
        			// The date text is split on a space into date and time; a value with no space
        			// throws, and the catch stops the remaining rows.
        			String [] dtetmp= traklst1.getTrackedDate().split(" ");
    				String dateonlyvalue = dtetmp[0];
    				String timeonlyvalue = dtetmp[1];
        			
        			if(!datehdrkey.equals(dateonlyvalue)){
        			
        				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    				// Only the very first header has no BELOW rule, so it sits at the top of
	    				// the layout.
	    				if(j>0)
	    					lp.addRule(RelativeLayout.BELOW, rowid);
	    				   				
	    				View vi = View.inflate(myContext, R.layout.blank_textview, null);
	    				vi.setId(idcounter);
	    				((TextView)vi).setText(dateonlyvalue);
						
	    				publishProgress(vi,lp);
						
						datehdrkey=dateonlyvalue;
						headercreationdone=true;
						rowid=vi.getId();idcounter++;
        			}
        			
        			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    				// A row right after a new header is anchored to that header's id, which is
    				// held in rowid at this point.
    				if(j>0 || headercreationdone)
    					lp.addRule(RelativeLayout.BELOW, rowid);
    				
    				View vi = View.inflate(myContext, R.layout.track_list_rows, null);
    				vi.setId(idcounter);
	    			((TextView)vi.findViewById(R.id.txtvwgeopoints)).setText(traklst1.getTrackedLat()+"lt / "+traklst1.getTrackedLon()+"ln");
		    		((TextView)vi.findViewById(R.id.txtvwupdatetime)).setText(timeonlyvalue+", "+Configuration.getTimeDiff(traklst1.getTrackedDate(), TodaysDate));
		    		((TextView)vi.findViewById(R.id.txtvwgeoaddress)).setText(traklst1.getTrackedInfo());
		    		
		    		// htmlEncode escapes the message text before Html.fromHtml, so it shows as
		    		// plain text; a null received message shows as "null" through String.valueOf.
		    		if(!traklst1.getSentMessage().equals("")){
		    			((ImageView)vi.findViewById(R.id.imgvwtrackmessageindicator)).setVisibility(View.VISIBLE);
		    			((TextView)vi.findViewById(R.id.txtvwmessagedetails)).setText(Html.fromHtml("<b>Sent message: </b>"+TextUtils.htmlEncode(traklst1.getSentMessage())+"<br><b>Recieved message: </b>"+TextUtils.htmlEncode(String.valueOf(traklst1.getRecievedMessage()))));
		    			
		    		}
		    		else{
		    			((ImageView)vi.findViewById(R.id.imgvwtrackmessageindicator)).setVisibility(View.INVISIBLE);
		    			((TextView)vi.findViewById(R.id.txtvwmessagedetails)).setVisibility(View.GONE);
		    		}
		    		
		    		((TextView)vi.findViewById(R.id.trackitem_rowmarker)).setVisibility(View.VISIBLE);
		    		publishProgress(vi,lp);
		    		
		    		rowid=vi.getId();idcounter++;
		    		
    			}
        		
    		}
    		catch(Exception e){
    			Log.e(TAG , "Error@UserTrackListingTask- Exception: "+e.toString());
    		}
			return null;
		}
		@Override
		protected void onPreExecute() {
			
			// Clearing first stops a refresh from stacking a second copy of the list.
			if(findViewById(R.id.rellytusertrackslist)!=null){
				if(((RelativeLayout)findViewById(R.id.rellytusertrackslist)).getChildCount()>0)
					((RelativeLayout)findViewById(R.id.rellytusertrackslist)).removeAllViews();
			}
			
			if(dialog!=null){
				dialog.setMessage(Html.fromHtml("<font color=white>Listing user tracks...</font>"));
				dialog.setIndeterminate(true);
		        dialog.setCancelable(true);
				dialog.show();
			}
			
		}
		@Override
		public void onProgressUpdate(Object ... result) {
			super.onProgressUpdate(result);
			if(result[0]!=null) {
				View vi=(View)result[0];
				RelativeLayout.LayoutParams lp=(RelativeLayout.LayoutParams)result[1];
				addView(vi,lp);
			}
			// After the first row arrives, the dialog text changes to a generic message.
			if(dialog!=null)
				dialog.setMessage("preparing listings...");
			
		}
		@Override
		protected void onPostExecute(Void result) {
			if(dialog!=null)
				dialog.dismiss();
		}    	
    }
    
    /**
     * Does nothing if the list layout is not in the current content view.
     */
    public void addView(View vi,RelativeLayout.LayoutParams lp) {
    	if(findViewById(R.id.rellytusertrackslist)!=null)
    		((RelativeLayout)UserTracksViewer.this.findViewById(R.id.rellytusertrackslist)).addView(vi,lp);
	}
    
    
    @Override
	protected void onResume() {
		super.onResume();
		
		// The ad view follows the activity's resume, pause and destroy steps.
		mAdView.resume();
    }
    
	
	protected void onPause() {
		mAdView.pause();
		super.onPause();
	}
	
	/**
	 * The receiver is unregistered once and the field cleared, so a second pass cannot unregister
	 * it again; the window flag is set to "N" last.
	 */
	protected void onDestroy() {
	    mAdView.destroy();
	    
	    if (intentRefreshReceiver != null) {
        	unregisterReceiver(intentRefreshReceiver);
			intentRefreshReceiver = null;
		}
        
        super.onDestroy();
        
        etsshrdprf.writePreferences("SPOTEM_TRACKLIST_WINDOWOPEN", "N");
	}
		
  
}
