/*
 * Shows the signed-in user's list of watched users and keeps it in step with a server and a local
 * database. onCreate registers a receiver for refresh and alert broadcasts, finds the option-bar
 * buttons and starts WatchListingTask. That task builds one row per watched user off the UI thread
 * and hands each row to the UI thread through publishProgress; rows with no local photo are queued
 * in Image_ListCollector, which ImageLoad walks one entry at a time, starting an ImageUrlLoad for
 * each. SyncWatchersTask copies watcher and watched-user lists from the server into local tables
 * and can chain SyncTrackDataTask, which pages track records until the server's count is reached
 * and then refreshes row locations through RefreshWatchUserTrackTask. TrackUserWithMessageTask
 * sends a tracking request together with queued and cached state and writes the server's reply
 * into tracks, messages and watch rows. All tasks share one ProgressDialog, the TRAKLIST of row
 * ids and the photo queue.
 */
package trak.spotem.location;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import trak.spotem.location.dbclasses.DBAdapter;
import trak.spotem.location.dbclasses.Messages;
import trak.spotem.location.dbclasses.Tracks;
import trak.spotem.location.dbclasses.Users;
import trak.spotem.location.dbclasses.WatchUsers;
import trak.spotem.location.dbclasses.WatchedUserData;
import trak.spotem.location.utils.API;
import trak.spotem.location.utils.Configuration;
import trak.spotem.location.utils.Mail;
import trak.spotem.location.utils.SPOTShPreferences;

public class Watchings extends Activity {
	
	/**
	 * Log tag used by every log call in this activity and its tasks.
	 */
	public static final String TAG = "Watchings";
	private Context mContext;
	/**
	 * Preference store read for the user id, the internet flag, cached server keys, cached
	 * coordinates and window-open flags.
	 */
	private SPOTShPreferences etsshrdprf = null;
	/**
	 * One dialog shared by every task. Each task sets its own message, and whichever task finishes
	 * first dismisses it, even while another task is still running. It is set to null in
	 * onDestroy, which is why tasks check it for null before use.
	 */
	private ProgressDialog progdialog=null;
	/**
	 * Starts at 480 and is replaced in onCreate by the real screen height in pixels.
	 * WatchListingTask uses it to work out how many blank filler rows to draw.
	 */
	private int DISPLAY_HEIGHT = 480;
	/**
	 * An empty CURR_LOGGED_USER means no stored user id; the listing and refresh tasks then do
	 * nothing. TEMP_FOLDER is put directly in front of photo file names to build their paths.
	 */
	private String CURR_LOGGED_USER = "", TEMP_FOLDER="";
	/**
	 * Holds the total size of the last loaded watch list, not a running count. The add-to-watch
	 * button compares it with the allowed maximum.
	 */
	private int CURR_LOGGED_USER_WATCHCOUNT=0;
	/**
	 * Static fields that are assigned again on every onCreate. All listeners in this class reach
	 * the option bar and its buttons through them.
	 */
	public static LinearLayout FrmLytsubOption;
	public static Button btnOpenRequest,btnOpenMessages,btnPollData,btnPressAlert,
			btnLoadWatchUserLocation;
	/**
	 * Ids of tracked users whose rows were added, with duplicates kept out in onProgressUpdate.
	 * Blank filler rows add "" once. It is cleared only in onDestroy, so ids from earlier loads
	 * stay in it. RefreshWatchUserTrackTask walks this list.
	 */
	private List<String> TRAKLIST=new ArrayList<String>(0);
	/**
	 * Queue of photo downloads, each entry in the form "size|userId|fileName", for example
	 * "110|42|PROFILE_PIC42.png". Background tasks add to it, and a successful ImageUrlLoad
	 * removes its own entry under the list's lock. That is why it is a synchronized list.
	 */
	private List<String> Image_ListCollector=Collections.synchronizedList(new ArrayList<String>());
	private int Image_ListCollectorSize=0;
	
	private BroadcastReceiver intentRefreshReceiver=null;
	private IntentFilter intentFilter=null;
	/**
	 * UserRequiresDataSyncing is set only by the syncingdataforloggeduser broadcast and is never
	 * reset; while it is true, a full SyncWatchersTask goes on to sync track data. AlertProcessOn
	 * blocks a second manual alert until the alert service reports done or failed, or the user
	 * presses back.
	 */
	private boolean UserRequiresDataSyncing=false, AlertProcessOn=false;
	/**
	 * The track button most recently disabled by TrackUserWithMessageTask. The back key turns it
	 * back on if it is still disabled.
	 */
	private View singleTrackImgVwbutton =null;
	/**
	 * Kept so that ReloadWatchLatestTracks and onDestroy can cancel a running refresh before
	 * starting another or leaving.
	 */
	private RefreshWatchUserTrackTask refreshwatchusertrackTasker=null;
	private ImageLoad imageloadtasker=null;

	private AdView mAdView=null;
	private boolean isActivityVisible=false;
	/**
	 * Static weak reference that lets the tasks check isFinishing without holding on to the
	 * activity. WatchListingTask and RefreshWatchUserTrackTask each hide it behind their own field
	 * of the same name.
	 */
	private static WeakReference<Watchings> mainActivityWeakRef = null;
	/**
	 * Created on the main thread, so a runnable posted here, such as the invite sender, runs on
	 * the main thread.
	 */
	private Handler sendmsghandler=new Handler();
	
	private ConfirmListener confirmListener;
	
	public interface ConfirmListener {
		public void ready(boolean fine, String msgtype, String usernm, ArrayList<String> listofids);
	}
	
	/**
	 * The order of steps matters. Preferences and the dialog come first because the receiver and
	 * the tasks use them. The receiver is registered before the buttons are looked up; this works
	 * because its onReceive runs on the main thread, and so cannot run until onCreate has
	 * returned.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.watchmaker);
		mContext=Watchings.this;
		this.etsshrdprf=new SPOTShPreferences(mContext);
		this.progdialog = new ProgressDialog(mContext);
		// The dialog spins with no percentage and can be closed with back; tasks keep running
		// after that.
		progdialog.setIndeterminate(true);
        progdialog.setCancelable(true);
		
		// mContext is this activity, so the cast always succeeds.
		mainActivityWeakRef = new WeakReference<Watchings>((Watchings)mContext);
		
		DisplayMetrics metrics=new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// heightPixels is the usable display height in pixels, for example 1920 on a 1080x1920
		// screen.
		DISPLAY_HEIGHT=metrics.heightPixels;

		// Reads the id saved at sign-in, or "" when none exists.
		CURR_LOGGED_USER=this.etsshrdprf.readPreferences("SPOTEM_USERID", "");
		TEMP_FOLDER=MyApplication.getTemporaryStorage();

		// The receiver below handles only these actions, so intent.getAction() is never null when
		// it runs.
		intentFilter = new IntentFilter();
		intentFilter.addAction("trak.spotem.location.checkrefreshtab2watchings_class_requestmenubar");
		intentFilter.addAction("trak.spotem.location.checkrefreshtab2watchings_class_messagemenubar");
		intentFilter.addAction("trak.spotem.location.checkrefreshwatchlist");
		intentFilter.addAction("trak.spotem.location.syncingdataforloggeduser");
		intentFilter.addAction("trak.spotem.location.pollingtype_waschanged");
		intentFilter.addAction("trak.spotem.location.emergencyalert_done");
		intentFilter.addAction("trak.spotem.location.checkrefreshtab2watchings_class_trackmenubar");
		intentFilter.addAction("trak.spotem.location.showprogressbar");

		intentRefreshReceiver = new BroadcastReceiver() {
		    @Override
			public void onReceive(Context context, Intent intent) 
		    {		
				// Each action triggers one UI refresh. The request, message and poll-button
				// handlers read the local database again to decide which buttons to show.
				if(intent.getAction().equals("trak.spotem.location.checkrefreshtab2watchings_class_requestmenubar"))
				{
					setOpenPendingRequestOption();
				}
				else if(intent.getAction().equals("trak.spotem.location.checkrefreshtab2watchings_class_messagemenubar"))
				{
					setOpenMessageOption();
				}
				else if(intent.getAction().equals("trak.spotem.location.checkrefreshwatchlist"))
				{
					LoadWatchList();
				}
				else if(intent.getAction().equals("trak.spotem.location.syncingdataforloggeduser"))
				{
					// Setting the flag first makes the full sync started here (empty second id)
					// continue into SyncTrackDataTask when it finishes.
					UserRequiresDataSyncing=true;
					new SyncWatchersTask(CURR_LOGGED_USER,"").execute();
				}
				else if(intent.getAction().equals("trak.spotem.location.pollingtype_waschanged"))
				{
					setManualPollingOption();
				}
				else if(intent.getAction().equals("trak.spotem.location.emergencyalert_done"))
				{
					// The alert service reports that it has finished. Clearing the flag allows the
					// alert button to start a new alert.
					if(progdialog!=null){
						progdialog.dismiss();
					}
					AlertProcessOn=false;
					Toast.makeText(mContext, "Emergency alert done.", Toast.LENGTH_LONG).show();
				}
				else if(intent.getAction().equals("trak.spotem.location.checkrefreshtab2watchings_class_trackmenubar"))
				{
					setRefreshWatchTracksOption();
				}
				else if(intent.getAction().equals("trak.spotem.location.showprogressbar"))
				{
					if(intent!=null)
					{
						Bundle b=intent.getExtras();
						if(b!=null && b.containsKey("progress_status"))
						{
							String tag=b.getString("progress_status");
							
							// Progress for a running alert is shown only while the activity is
							// visible. isActivityVisible is set in onResume and cleared in onStop.
							if(tag.equals("startalert") || tag.equals("working"))
							{
								if(isActivityVisible)
								{
									if(tag.equals("startalert"))
									{
										progdialog.setMessage(Html.fromHtml("<font color=white>"
												+ "Preparing alerts...</font>"));
										if(!progdialog.isShowing()){
											progdialog.show();
										}
									}
									else if(tag.equals("working"))
									{
										progdialog.setMessage(Html.fromHtml("<font color=white>"
												+ "Sending alerts...</font>"));
										if(!progdialog.isShowing()){
											progdialog.show();
										}
									}
								}
							}
							else if(tag.equals("nointernet"))
							{
								// The no-internet message is shown even when the activity is not
								// visible, and it leaves AlertProcessOn set. Only a later done or
								// failed broadcast, or the back key, clears it.
								progdialog.setMessage(Html.fromHtml("<font color=white>Please connect to internet!</font>"));
								if(!progdialog.isShowing()){
									progdialog.show();
								}
							}
							else if(tag.equals("failed") || tag.equals("failednetwork"))
							{
								if(progdialog!=null){
									progdialog.dismiss();
								}
								AlertProcessOn=false;
								// "failednetwork" gets the connect-to-internet text; "failed" gets
								// the generic failure text.
								Toast.makeText(mContext, (tag.equals("failednetwork") ?
										"Please connect to internet for mailing/online submission.":
										"Emergency alert failed."), Toast.LENGTH_LONG).show();
							}
						}
					}
				}				
		    }
		};
		// Unregistered in onDestroy. The receiver lives for as long as the activity does.
		registerReceiver(intentRefreshReceiver, intentFilter);	
		
		FrmLytsubOption=((LinearLayout)findViewById(R.id.frmlytsuboptionbtns));
		btnOpenRequest=(Button)FrmLytsubOption.findViewById(R.id.btnOpenRequest);
		btnOpenMessages=(Button)FrmLytsubOption.findViewById(R.id.btnOpenMessages);
		btnPollData=(Button)FrmLytsubOption.findViewById(R.id.btnPollData);
		btnPressAlert=(Button)FrmLytsubOption.findViewById(R.id.btnPressAlert);
		btnLoadWatchUserLocation=(Button)FrmLytsubOption.findViewById(R.id.btnLoadWatchUserLocation);
		// Empty tags mean these two buttons do nothing when clicked until
		// setOpenPendingRequestOption or setOpenMessageOption gives them a real tag.
		btnOpenRequest.setOnClickListener(btnClickListener);btnOpenRequest.setTag("");
		btnOpenMessages.setOnClickListener(btnClickListener);btnOpenMessages.setTag("");
		btnPollData.setOnClickListener(btnClickListener);
		btnPressAlert.setOnClickListener(btnClickListener);
		btnLoadWatchUserLocation.setOnClickListener(btnClickListener);
		((Button)findViewById(R.id.btnAddtoWatch)).setOnClickListener(btnClickListener);
		((Button)findViewById(R.id.btnToggleOptionMenubar)).setOnClickListener(btnClickListener);
		((Button)findViewById(R.id.btnToggleOptionMenubar)).setTag("on");
		((Button)findViewById(R.id.btnToggleOptionMenubar)).setBackgroundResource(R.drawable.poweroff_drawable_btn_css);
		
		mAdView = (AdView) findViewById(R.id.ad);
		// Both ad callbacks are empty, so a failed ad load has no effect on the rest of the
		// screen.
		mAdView.setAdListener(new AdListener(){
            @Override
            public void onAdLoaded(){
            }

            @Override
            public void onAdFailedToLoad(int errorcode) {
            }
        });
		//get the ad keywords
        AdRequest adRequest = new AdRequest.Builder().addKeyword(getString(R.string.admob_keywords)).build();
        mAdView.loadAd(adRequest);

		// Copies the database file each time the activity is created.
		copyDBtoSD();

		// Builds the list once at start-up. Later reloads come from broadcasts, sync results and
		// activity results.
		LoadWatchList();
	}

	/**
	 * @brief copy database file to SD card
	 */ 	
	public void copyDBtoSD() 
	{
	    // Streams the database file in 1024-byte chunks to "mytest.sqlite" in the external folder.
	    // An IOException while opening or copying is only logged, so a missing folder never stops
	    // onCreate.
	    try 
	    {
	        // getDBPathname supplies the path of the live database file that is copied.
	        String dbfile = new DBAdapter().getDBPathname();
	        String BCKUP_LOCATIONS=Configuration.getDBFolderpath("external", "tempuser");
	        FileInputStream inbkp = new FileInputStream(new File(dbfile));
	        FileOutputStream outbkp = new FileOutputStream(BCKUP_LOCATIONS + "mytest.sqlite");
	        Log.i(TAG,"check@copyDBtoSD- backup file= "+BCKUP_LOCATIONS + "mytest.sqlite");
	        byte[] binbuf = new byte[1024];
	        int j = 0;
	        while((j = inbkp.read(binbuf,0,1024)) != -1) 
	        {
	            outbkp.write(binbuf,0,j);
	        }
	        outbkp.close();

	    } 
	    catch (IOException e) 
	    {
	        Log.v(TAG,"Error in copyDBtoSD process "+e.toString());
	    }
	}
	
	public void LoadWatchList()
	{
		// Each call starts a new listing task. Its onPreExecute removes all existing rows, so the
		// newest load replaces the older one.
		new WatchListingTask(mContext).execute();
	}
	
	/**
	 * Rebuilds the watched-user list. Rows are inflated and filled in doInBackground and attached
	 * in onProgressUpdate, because views can only be added to the layout from the UI thread.
	 */
	class WatchListingTask extends AsyncTask<Void, Object, Void> 
	{
		private Context myContext=null;	
		private final WeakReference<Watchings> mainActivityWeakRef;
		
		public WatchListingTask(Context cntxt)
		{
			this.myContext=cntxt;
			mainActivityWeakRef = new WeakReference<Watchings>((Watchings)cntxt);
		}
		
		@Override
		protected void onPreExecute() 
		{
			// Removes the rows of an earlier load first; otherwise a reload would stack a second
			// set of rows under the old ones.
			if(findViewById(R.id.rellytwatcheduserlist) !=null)
			{
				if(((RelativeLayout)findViewById(R.id.rellytwatcheduserlist)).getChildCount()>0)
				{
					((RelativeLayout)Watchings.this.findViewById(R.id.rellytwatcheduserlist)).removeAllViews();
				}
			}
			
			// show progress only while the activity is still alive
			if (mainActivityWeakRef.get() != null && !mainActivityWeakRef.get().isFinishing() 
			&& progdialog!=null)
			{
				progdialog.setMessage(Html.fromHtml("<font color=white>Preparing watchlists...</font>"));
				if(!progdialog.isShowing()){
					progdialog.show();
				}
			}

		}

		@Override
		protected Void doInBackground(Void... params) 
		{
			RelativeLayout.LayoutParams lp;
			RelativeLayout rl;
			// View ids start at 50 and go up by one per row. rowid always holds the id of the last
			// row built, so the next row can be placed BELOW it in the RelativeLayout.
			int idcounter=50, rowid=idcounter, j=0, mm=0;
			TextView txtvwIdentifier;
			ImageView imgvw;
			int cnt=0;
			// With no signed-in user nothing is published and the list stays empty.
			if(!CURR_LOGGED_USER.equals(""))
			{
				try{
					WatchUsers wtchlst=new WatchUsers();
					// Reads the local WatchUsers rows in which the current user is the watcher.
					ArrayList<WatchUsers> userList = wtchlst.getListbyWatcherID(CURR_LOGGED_USER,"","");
					cnt=userList.size();
					if(userList!=null && cnt>0)
					{
						View vi=null;
						String TempImgFile;
						boolean imagedone=false;
					
						for(j=0;j<cnt;j++)
						{
							WatchUsers wtchlst1 = userList.get(j);
							lp =new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
									RelativeLayout.LayoutParams.WRAP_CONTENT);
							
							// Only the first row has no BELOW rule, so it sits at the top of the
							// list.
							if(j>0){
								lp.addRule(RelativeLayout.BELOW, rowid);
							}
							
							// Inflating with no parent creates a detached row. It is attached
							// later through addView with the layout params built here.
							vi = View.inflate(myContext, R.layout.watch_list_rows, null);
						
							vi.setId(idcounter);
							// The row root and its inner item layout both carry the tracked user's
							// id as a tag. findViewWithTag on the list checks each row root before
							// that row's children, so lookups by id return the root.
							vi.setTag(wtchlst1.getTrackedUserID());
							
							try
							{
								File imgFile = null;
								imagedone=false;
								
								// A cached photo is looked for first, at TEMP_FOLDER +
								// "PROFILE_PIC" + id + "." + photo type; for example, id 42 with
								// type "jpg" gives PROFILE_PIC42.jpg.
								if(!wtchlst1.getPhotoType().equals(""))
								{
									TempImgFile=TEMP_FOLDER+"PROFILE_PIC"
											+wtchlst1.getTrackedUserID()+"."+wtchlst1.getPhotoType();
									imgFile = new File(TempImgFile);
									if(imgFile.exists()){
										imagedone=true;
									}
								}
								
								// If no cached file exists, preparebinaryfile is asked for a file
								// built from stored data. It returns a path, and whether the photo
								// exists is then decided by checking that path.
								if(imagedone==false){
									WatchedUserData chktrakdusr=new WatchedUserData();
									TempImgFile = chktrakdusr.preparebinaryfile(TEMP_FOLDER,wtchlst1.getTrackedUserID());
									imgFile = new File(TempImgFile);
									if(imgFile.exists()){
										imagedone=true;
									}
									chktrakdusr=null;
								}

								// The bitmap is decoded here on the background thread. Only the
								// finished row goes to the UI thread.
								if(imagedone==true && imgFile!=null)
								{
									
									((ProgressBar)vi.findViewById(R.id.prgsbardlg)).setVisibility(View.INVISIBLE);
									BitmapFactory.Options options = new BitmapFactory.Options();
									options.inPreferredConfig = Bitmap.Config.ARGB_8888;
									Bitmap myBitmap =BitmapFactory.decodeFile(imgFile.getAbsolutePath(),options);
								
									((ImageView)vi.findViewById(R.id.imgvwUserphoto))
									.setImageBitmap(myBitmap);
								}
								else{
									
									((ProgressBar)vi.findViewById(R.id.prgsbardlg)).setVisibility(View.VISIBLE);
									// Users with no photo keep the row's spinner visible and are
									// queued for download at 110 dp. The spinner is hidden later
									// by RefreshWatchUserPhoto.
									Image_ListCollector.add("110|"+wtchlst1.getTrackedUserID()+"|"+"PROFILE_PIC"
											+wtchlst1.getTrackedUserID()+
											(wtchlst1.getPhotoType().equals("") ? ".png":wtchlst1.getPhotoType()));
									
								}

							}catch(OutOfMemoryError e1){
								Log.e(TAG,"Error@WatchListingTask-doInBackground_Image Display Process-OutOfMemoryError - "+e1.toString());
							}
							catch(Exception e){
								Log.e(TAG,"Error@WatchListingTask-doInBackground_Image Display Process- Exception= "
										+e.toString());
							}
								
							txtvwIdentifier =(TextView)vi.findViewById(R.id.txtvwUsername);
							txtvwIdentifier.setText(wtchlst1.getTrackedUserName());
							txtvwIdentifier =(TextView)vi.findViewById(R.id.txtvwUserdob_gender);
							// A gender of "F" is shown as Female; every other value, including "",
							// is shown as Male.
							txtvwIdentifier.setText(wtchlst1.getTrackedUserDOB()+", "
							+(wtchlst1.getTrackedUserGender().equals("F") ? "Female":"Male"));
							txtvwIdentifier =(TextView)vi.findViewById(R.id.txtvwUserlocation);
							txtvwIdentifier.setText(wtchlst1.getTrackedUserNetworkCountryCode()
									+"-"+wtchlst1.getGeoLocnData());
							// The watch flag is stored as the location text's tag.
							// RefreshWatchUsers reads it back to decide whether the row's location
							// should be refreshed.
							txtvwIdentifier.setTag(wtchlst1.getWatchFlag());
							
							rl=(RelativeLayout) vi.findViewById(R.id.rellyt_useritem);
							rl.setTag(wtchlst1.getTrackedUserID());
							
							// Flag "R" is a pending request. The button's tag "R:id" makes a click
							// sync only that user, and the row itself gets no click listener.
							if(wtchlst1.getWatchFlag().equals("R")){
								
								imgvw =(ImageView)vi.findViewById(R.id.btnTrackuser);
								imgvw.setImageResource(R.drawable.binocular_drawable_disabledbtn_css);
								imgvw.setTag(wtchlst1.getWatchFlag()+":"+wtchlst1.getTrackedUserID());
								imgvw.setOnClickListener(btnClickListener);
							
								txtvwIdentifier =(TextView)vi.findViewById(R.id.txtvwUserlocation);
								txtvwIdentifier.setText("Waiting for user to join");
							}
							else if(wtchlst1.getWatchFlag().equals("A") 
							&& wtchlst1.getWatchedStatus().equals("N")){
								
								imgvw =(ImageView)vi.findViewById(R.id.btnTrackuser);
								imgvw.setImageResource(R.drawable.binocular_drawable_inactivebtn_css);
							
								txtvwIdentifier =(TextView)vi.findViewById(R.id.txtvwUserlocation);
								txtvwIdentifier.setText("User tracking temporarily inactivated");
							
								rl=(RelativeLayout) vi.findViewById(R.id.rellyt_useritem);
								rl.setOnClickListener(lItemClickListener);
							}
							else if(wtchlst1.getWatchFlag().equals("A"))
							{
							
								imgvw =(ImageView)vi.findViewById(R.id.btnTrackuser);
								imgvw.setOnClickListener(btnClickListener);
								imgvw.setTag(wtchlst1.getWatchFlag()+":"+wtchlst1.getTrackedUserID());
							
								if(!wtchlst1.getGeoLocnData().equals("")){
								
									txtvwIdentifier =(TextView)vi.findViewById(R.id.txtvwUserlocation);
									txtvwIdentifier.setText(wtchlst1.getGeoLocnData());
								}
							
								rl=(RelativeLayout) vi.findViewById(R.id.rellyt_useritem);
								rl.setOnClickListener(lItemClickListener);
							}
							
							((TextView) vi.findViewById(R.id.useritem_rowmarker))
							.setVisibility(View.VISIBLE);
							
							// The argument order (view, params, id, total count, kind) is what
							// onProgressUpdate unpacks by index.
							publishProgress(vi,lp,wtchlst1.getTrackedUserID(),cnt,"additems");

							// The next row's BELOW rule has to refer to this row's id, so rowid
							// changes only after the row has been published.
							rowid=vi.getId();
							idcounter++;
						}
					
						wtchlst=null;
					}

					// fill the remaining screen height with blank rows
					int numblnkrows=0, drawncellht=cnt*(DISPLAY_HEIGHT*dpToPx(70)/1024);
					int blankhtleft=DISPLAY_HEIGHT - drawncellht;
					
					// Continuing that example, 1134 pixels are left: 1134/393 = 2 with remainder
					// 348, which rounds up to 3, and subtracting one gives 2 blank rows. If 393
					// pixels or fewer are left, no blank rows are drawn.
					if(blankhtleft > (DISPLAY_HEIGHT*dpToPx(70)/1024))
					{
						numblnkrows=blankhtleft/(DISPLAY_HEIGHT*dpToPx(70)/1024);
						numblnkrows+=(blankhtleft%(DISPLAY_HEIGHT*dpToPx(70)/1024) > 0 ? 1:0);
						numblnkrows=numblnkrows-1;
					}
					for(mm=0;mm<numblnkrows;mm++)
					{
						lp =new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);
						// The first blank row goes below the last user row when there are users;
						// with none, it becomes the top row.
						if(mm>0 || cnt >0){
							lp.addRule(RelativeLayout.BELOW, rowid);
						}
						View vi = View.inflate(myContext, R.layout.watch_list_rows, null);
						
						vi.setId(idcounter);
						((ImageView) vi.findViewById(R.id.btnTrackuser)).setVisibility(View.INVISIBLE);
						((ImageView) vi.findViewById(R.id.imgvwUserphoto)).setVisibility(View.INVISIBLE);
						vi.setBackgroundResource(R.drawable.shp_box_withnocolor);
						
						if(mm<numblnkrows){
							((TextView) vi.findViewById(R.id.useritem_rowmarker))
							.setVisibility(View.VISIBLE);
						}
						
						// Blank rows are published with an empty id, so TRAKLIST gets "" once. The
						// refresh task skips that entry.
						publishProgress(vi,lp,"",numblnkrows,"blanks");
						
						rowid=vi.getId();
						idcounter++;
					}
				}catch (Exception e) {
                	Log.e(TAG,"Error@WatchListingTask- Exception: "+e.toString());
                }
			} //end if(!CURR_LOGGED_USER.equals(""))
			
			return null;
		}
//--------------------------------------------

		@Override
		public void onProgressUpdate(Object...result) 
		{
			// Runs on the UI thread once for each row published by doInBackground.
			super.onProgressUpdate(result);
			if(result[0]!=null)
			{
				String trakuid=null;
				RelativeLayout.LayoutParams lp;
				View vi=null;
				
				if(((String)result[4]).equals("additems"))
				{ 
					// Only user rows carry the list size; the add-to-watch limit check compares
					// against it.
					CURR_LOGGED_USER_WATCHCOUNT=(Integer)result[3];
				}
				
				vi =(View)result[0];
				lp=(RelativeLayout.LayoutParams)result[1];
				trakuid=(String)result[2];
				
                // contains keeps ids unique, so rebuilding the list does not add the same user
                // twice.
                if(!TRAKLIST.contains(trakuid)){
                	TRAKLIST.add(trakuid);
                }

				addView(vi,lp);
			}			

			if(progdialog!=null){
				progdialog.setMessage(Html.fromHtml("<font color=white>adding listings...</font>"));
			}
		}

//--------------------------------------------
		@Override
		protected void onPostExecute(Void result) 
		{
				// Dismisses the dialog even if another task is still using it.
				if(progdialog!=null){
					progdialog.dismiss();
				}

				// Queued photos are downloaded only after every row exists, because
				// RefreshWatchUserPhoto finds rows by tag.
				if(Image_ListCollector.size()>0){
					loadnewsimages(Image_ListCollector);
				}
		}
	}
//-------------------------------------------------
	
	public void addView(View vi,RelativeLayout.LayoutParams lp)
	{
		// Does nothing if the list container is absent from the current layout.
		if(findViewById(R.id.rellytwatcheduserlist) !=null)
		{
			((RelativeLayout)findViewById(R.id.rellytwatcheduserlist)).addView(vi,lp);
		}
		
	}
	
	/**
	 * Only active ("A") rows get the newest stored track text. Requested and inactive rows keep
	 * the text set when the list was built.
	 */
	private void RefreshWatchUsers(String Tracked_UserID){
		
		View vi=null;
		String Watchflag="", trackinfo="";
		
		if(findViewById(R.id.rellytwatcheduserlist) !=null)
		{
			// The lookup uses the tag set on each row in WatchListingTask; if no row has this id,
			// nothing changes.
			vi=((RelativeLayout)findViewById(R.id.rellytwatcheduserlist)).findViewWithTag(
			Tracked_UserID);
			if(vi!=null)
			{
				if((TextView)vi.findViewById(R.id.txtvwUserlocation) !=null)
				{
					Watchflag=((TextView)vi.findViewById(R.id.txtvwUserlocation)).getTag().toString();
				}

				if(Watchflag.equals("A"))
				{
					trackinfo=new Tracks().getLatestTrackInfoByUserId(Tracked_UserID);
					((TextView)vi.findViewById(R.id.txtvwUserlocation)).setText(trackinfo);
				}
			}
		}
	}
	
	/**
	 * Puts a freshly downloaded photo into its row, or the no-photo picture when imgFile is null
	 * or decoding fails. The row's spinner is always hidden afterwards.
	 */
	private void RefreshWatchUserPhoto(String Tracked_UserID, File imgFile){
		
		View vi=null;
		
		if(findViewById(R.id.rellytwatcheduserlist) !=null)
		{
			vi=((RelativeLayout)findViewById(R.id.rellytwatcheduserlist)).findViewWithTag(
			Tracked_UserID);
			if(vi!=null)
			{
				if((ImageView)vi.findViewById(R.id.imgvwUserphoto) !=null){
					
					if(imgFile!=null)
					{
						try
						{
							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inPreferredConfig = Bitmap.Config.ARGB_8888;
							Bitmap myBitmap =BitmapFactory.decodeFile(imgFile.getAbsolutePath(),options);
						
							((ImageView)vi.findViewById(R.id.imgvwUserphoto))
							.setImageBitmap(myBitmap);
						}catch(Exception e){
							((ImageView)vi.findViewById(R.id.imgvwUserphoto))
							.setImageResource(R.drawable.nophoto);
						}
						finally{
							// The temporary file is deleted whether or not decoding worked.
							// ImageUrlLoad has already stored the image through insertBin before
							// calling here.
							try{
								imgFile.delete();
							}catch(Exception e){}
						}
					}
					else{
						((ImageView)vi.findViewById(R.id.imgvwUserphoto))
						.setImageResource(R.drawable.nophoto);
					}	
				}	

				if((ProgressBar)vi.findViewById(R.id.prgsbardlg) !=null){
					((ProgressBar)vi.findViewById(R.id.prgsbardlg)).setVisibility(View.INVISIBLE);
				}
			}
		}
	}
	
//-----------------------------------------	
	private class SyncWatchersTask extends AsyncTask<Void, Object, Void>{
	
		/**
		 * An empty sUserIDtoSync asks the server for a full sync. A user id, passed in when a
		 * requested ("R") row's button is clicked, limits the sync to that one user.
		 */
		private String lastloggedUSR_ID="", sUserIDtoSync="";
		boolean loggedUserisAskedbyotherUsers=false, loggedUserisAllowedbyotherUsers=false,
		refreshRequestMenuoptionBar=false;
		/**
		 * Set only after a watched-user row has been stored or confirmed. onPostExecute requires
		 * it before it chains the track sync.
		 */
		private boolean trakeduser_were_synced=false;
		
		public SyncWatchersTask(String curlogid,String usridtosync){
			this.lastloggedUSR_ID=curlogid;
			this.sUserIDtoSync=usridtosync;
		}
		
		
	    @Override
	    protected void onPreExecute() {
	    	
	    	// Turned off so that a second sync cannot be started from this button. onPostExecute,
	    	// onPause and the back key turn it back on.
	    	btnOpenRequest.setEnabled(false);
	    	
	    	// show progress only while the activity is still alive
	    	if (mainActivityWeakRef.get() != null && !mainActivityWeakRef.get().isFinishing() 
	    	&& progdialog!=null)
	    	{
	    		progdialog.setMessage(Html.fromHtml("<font color=white>Syncing watchers data...</font>"));
	    		if(!progdialog.isShowing()){
	    			progdialog.show();
	    		}
	    	}
	    }

	    @Override
	    protected Void doInBackground(Void... params) 
	    {
	    	JSONArray jsonelements;
	    	JSONObject jArray;
	        int j=0, numofusrs=0, res=0, fnres=0;
	        String result="";
	        WatchedUserData watchdusrdata=null;
	        WatchUsers watch=null;
	        
            try
            {
            	if(!lastloggedUSR_ID.equals(""))
        		{	
        			// An empty reply skips all parsing, and the task ends with only the dialog
        			// dismissed.
        			result=new API(mContext, false).executeSyncWatchUsers(lastloggedUSR_ID,sUserIDtoSync);
        			if(!result.equals(""))
        			{
        				jArray=new JSONObject(result);
        				if(jArray!=null)
        				{
        					if(jArray.getString("status").equals("OK"))
        					{
        						@SuppressWarnings("unused")
        		    			String lastloggeduserid=jArray.getString("lastloggeduserid");

        						// trackedusers_list holds users that the current user watches.
        						// Each one needs a profile row and a WatchUsers row keyed (tracked
        						// user, watcher = current user).
        						if(!jArray.isNull("trackedusers_list"))
        						{
        		    				jsonelements =jArray.getJSONArray("trackedusers_list");
        		    				numofusrs=jsonelements.length();
        		    				JSONObject e=null;
        		    				for (j = 0; j < numofusrs; j++) 
        		    				{
        		    					e = jsonelements.getJSONObject(j);
         		    		          	
        		    					watchdusrdata = new WatchedUserData(e.getString("trk_uid"));
        		    					// A new profile is stored from the server fields. An
        		    					// existing profile counts as success (res=1) and is not
        		    					// updated. In both cases the photo is queued for download.
        		    					if(!watchdusrdata.recordExists())
        		    					{
        		    						Image_ListCollector.add("110|"+e.getString("trk_uid")+"|"+e.getString("wch_photoname"));
        		    						watchdusrdata.setTrackMobileNo(e.getString("wch_app_trk_mobnum"));
        		    						watchdusrdata.setTrackUserStatus(e.getString("wch_usrstatus"));
        		    						watchdusrdata.setTrackUserName(e.getString("wch_name"));
        		    						watchdusrdata.setTrackUserNetworkCountryCode(e.getString("wch_network_cntrycode"));
        		    						watchdusrdata.setTrackUserDOB(e.getString("wch_dob"));
        		    						watchdusrdata.setTrackUserGender(e.getString("wch_gender"));
        		    						res=watchdusrdata.commit();
        		    					}
        		    					else{
        		    						Image_ListCollector.add("110|"+e.getString("trk_uid")+"|"+e.getString("wch_photoname"));
        		    						res=1;
        		    					}
        		    					watchdusrdata=null;
        		    					
        		    					if(res>0)
        		    					{
        		    						watch=new WatchUsers(e.getString("trk_uid"),
        			    	    					lastloggedUSR_ID);
        			    					// An existing watch row also counts as success and
        			    					// keeps its local flag and status; server values are
        			    					// written only when the row is first created.
        			    					if(!watch.recordExists())
        			    					{
        			    						watch.setTrackedUserID(e.getString("trk_uid"));
        			    						watch.setWatchFlag(e.getString("wch_flag"));
        			    						watch.setWatchedStatus(e.getString("wch_status"));
        			    						watch.setWatchedBy(lastloggedUSR_ID);
        			    						watch.setDataOnServer(e.getString("save_onsrvr"));
        			    						fnres=watch.commit();
        			    					}
        			    					else{
        			    						fnres=1;
        			    					}
        			    					
        			    					if(fnres>0)
        			    					{
        			    						trakeduser_were_synced=true;
        			    						refreshRequestMenuoptionBar=true;
        			    						
        			    						if(watch.getWatchFlag().equals("A")){
        			    							loggedUserisAllowedbyotherUsers=true;
        			    						}
        			    					}
        		    					}

        		    				}
        		    				// Removes the handled array from the parsed object, so only
        		    				// its remaining fields stay in memory.
        		    				jArray.remove("trackedusers_list");
        						}

        						// trackers_list holds users who watch the current user. Here the
        						// WatchUsers key is reversed: the current user is the tracked one
        						// and wch_by is the watcher.
        						if(!jArray.isNull("trackers_list"))
        						{
        		    				jsonelements = jArray.getJSONArray("trackers_list");
        		    				numofusrs=jsonelements.length();
        		    				JSONObject e;
        		    				for (j = 0; j < numofusrs; j++) 
        		    				{
        		    					e = jsonelements.getJSONObject(j);
         		    		  	
        		    					watchdusrdata = new WatchedUserData(e.getString("wch_by"));
        		    					if(!watchdusrdata.recordExists())
        		    					{
        		    						Image_ListCollector.add("110|"+e.getString("wch_by")+"|"+e.getString("wch_photoname"));
        		    						watchdusrdata.setTrackMobileNo(e.getString("wch_app_trk_mobnum"));
        		    						watchdusrdata.setTrackUserStatus(e.getString("wch_usrstatus"));
        		    						watchdusrdata.setTrackUserName(e.getString("wch_name"));
        		    						watchdusrdata.setTrackUserNetworkCountryCode(e.getString("wch_network_cntrycode"));
        		    						watchdusrdata.setTrackUserDOB(e.getString("wch_dob"));
        		    						watchdusrdata.setTrackUserGender(e.getString("wch_gender"));
        		    						res=watchdusrdata.commit();
        		    					}
        		    					else{
        		    						Image_ListCollector.add("110|"+e.getString("wch_by")+"|"+e.getString("wch_photoname"));
        		    						res=1;
        		    					}
        		    					watchdusrdata=null;
        		    					
        		    					if(res>0)
        		    					{
        		    						watch=new WatchUsers(lastloggedUSR_ID,
        			    	    					e.getString("wch_by"));
        			    					if(!watch.recordExists())
        			    					{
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
        			    					
        			    					if(fnres>0)
        			    					{
        			    						refreshRequestMenuoptionBar=true;
        			    						// A watcher row with flag "R" means someone has
        			    						// asked to watch the current user, which may open
        			    						// the pending list automatically.
        			    						if(watch.getWatchFlag().equals("R")){
        			    							loggedUserisAskedbyotherUsers=true;
        			    						}
        			    					}
        		    					}
        		    				}
        		    				jArray.remove("trackers_list");
        						}
        						
        						// Passes the shared queue itself; loadnewsimages copies it before
        						// walking it. This is published whenever the status is OK, even if
        						// both lists were absent.
        						publishProgress(Image_ListCollector,"loadimages");
        					}
        					
        					if(loggedUserisAskedbyotherUsers)
        					{
        						// The pending-requests window opens on its own only when it is not
        						// already open and the user's auto-show preference is "Y".
        						if(etsshrdprf.readPreferences("SPOTEM_PENDINGUSERACCEPTANCE_WINDOWOPEN",
        								"N").equals("N") 
        						&& etsshrdprf.readPreferences("SPOTEM_USER_AUTOSHOW_PENDLIST_"
        								+lastloggedUSR_ID, "N").equals("Y"))
        						{
        							sendBroadcast(new Intent("trak.spotem.location.checkresponsefromserver"));
        						}
        					}
        					
        					if(loggedUserisAllowedbyotherUsers){
        						// A null first argument tells onProgressUpdate that there is no
        						// list; the tag at index 1 selects the action.
        						publishProgress(null,"loadwatches");
    						}
        					if(refreshRequestMenuoptionBar){
        						publishProgress(null,"refreshRequestMenuoptionBar");
        					}
        				}
        			}	
        		} //end if(!lastloggedUSR_ID.equals(""))
            } catch (JSONException e) {
            	Log.e(TAG,"Error@SyncWatchersTask - parsing data- "+e.toString());
            }catch (Exception e) {
            	Log.e(TAG,"Error@SyncWatchersTask - processing data- "+e.toString());
            }
            
            return null;
	    }
//-------------------------	    
	    @SuppressWarnings("unchecked")
		@Override
		public void onProgressUpdate(Object...result) 
	    {
	    	super.onProgressUpdate(result);
	    	// Index 1 always holds the action tag. Index 0 is either the photo queue or null.
	    	String tag=(String)result[1];
        
	    	if(tag.equals("loadimages"))
	    	{
	    		if(result[0]!=null){
	    			loadnewsimages((List<String>)result[0]);
	    		}
	    		if(progdialog!=null){
	    			progdialog.setMessage(Html.fromHtml("<font color=white>fetching user photo's...</font>"));
	    		}
	    	}
	    	else if(tag.equals("loadwatches")){
	    		LoadWatchList();
	    	}
	    	else if(tag.equals("refreshRequestMenuoptionBar")){
	    		setOpenPendingRequestOption();
	    	}
	    }
//-------------------------	    
		@Override
	    protected void onPostExecute(Void result) 
	    {
	    	if(progdialog!=null){
	    		progdialog.dismiss();
	    	}
	    	
	    	btnOpenRequest.setEnabled(true);
	    	
	    	// Track data is synced only after a full sync that was triggered by the syncing
	    	// broadcast and that confirmed at least one watched user.
	    	if(UserRequiresDataSyncing && trakeduser_were_synced 
	    	&& this.sUserIDtoSync.equals(""))
	    	{
					SyncTrackDataTask synctrakdatatask=new SyncTrackDataTask(this.lastloggedUSR_ID);
					// Offset 0 and total 0 start paging. The server's count replaces the total
					// after the first page.
					synctrakdatatask.execute(0,0);
					synctrakdatatask=null;
	    	}
	    }
    }
//---------------------------------------    

	private class SyncTrackDataTask extends AsyncTask<Integer, String, Integer>
	{
		/**
		 * Pages track records from the server. TotalOffsets counts records already received,
		 * TotalTracks is the server's total, and onPostExecute starts the next page while the
		 * offset is still below the total.
		 */
		private String lastloggedUSR_ID="";
		private int TotalOffsets=0, TotalTracks=0; 
		
		public SyncTrackDataTask(String curlogid){
			this.lastloggedUSR_ID=curlogid;
		}
		
		@Override
	    protected void onPreExecute() {
	    	// Turned back on in onPostExecute, so chained pages keep turning it off and on.
	    	btnOpenRequest.setEnabled(false);
	    	if (mainActivityWeakRef.get() != null && !mainActivityWeakRef.get().isFinishing() 
	    	&& progdialog!=null)
	    	{
	    		progdialog.setMessage(Html.fromHtml("<font color=white>Syncing track info data...</font>"));
	    		if(!progdialog.isShowing()){
	    			progdialog.show();
	    		}
	    	}
	    }
		
		@Override
		protected Integer doInBackground(Integer... params) 
		{
			String result="";
			JSONObject jArray;
			JSONArray jsonelements;
			JSONObject e;
			int j=0, res=0, numoftraks=0, savednums=0;
       
            try{
            	if(!lastloggedUSR_ID.equals(""))
        		{	
            		this.TotalOffsets=params[0];
            		this.TotalTracks=params[1];
            		// savednums starts at the offset so the progress text counts across pages; for
            		// example, with 10 records done, the first save on the next page shows "saving
            		// 11 of 25 tracks..".
            		savednums=this.TotalOffsets;
            		
        			result=new API(mContext, false).executeSyncUserTracks(lastloggedUSR_ID,
        			this.TotalOffsets,this.TotalTracks);
        			if(!result.equals(""))
        			{
        				jArray=new JSONObject(result);
        				if(jArray!=null && jArray.getString("status").equals("OK")){
        					
        					// The server's count replaces the requested total and decides when
        					// paging stops.
        					this.TotalTracks=jArray.getInt("countoftracks");
        					
        					if(!jArray.isNull("syncing_usertracks"))
        				    {
        						Tracks trakedt=null;
        						Messages messg=null;
        						jsonelements = jArray.getJSONArray("syncing_usertracks");
        						numoftraks=jsonelements.length();
        						
        						for (j = 0; j < numoftraks; j++) 
        						{
        							e = jsonelements.getJSONObject(j);

        		    		  		// A track is identified by (time, tracked user, tracker).
        		    		  		// Records already stored are skipped and not counted in
        		    		  		// savednums.
        		    		  		trakedt=new Tracks(e.getString("trk_tme"),
        		    		  		e.getString("trk_uid"),lastloggedUSR_ID);
        		    		  		
        		    		  		if(!trakedt.recordExists())
        		    		  		{
        		    		  			trakedt.setTrackTime(e.getString("trk_tme"));
        		    		  			trakedt.setTrackedUserID(e.getString("trk_uid"));
        		    		  			trakedt.setTrackedDate(e.getString("trk_dte"));
        		    		  			trakedt.setTrackedLat(Double.parseDouble(e.getString("trk_lat")));
        		    		  			trakedt.setTrackedLon(Double.parseDouble(e.getString("trk_lon")));
        		    		  			trakedt.setTrackedInfo(e.getString("trk_info"));
        		    		  			trakedt.setTrackedBy(lastloggedUSR_ID);
        		    		  			trakedt.setTrackedBySMS(e.getString("bysms"));
        		    		  			trakedt.setTrackDataComplete(e.getString("trk_done"));
        		    		  			trakedt.setTrackUpdateDate(e.getString("trk_dteupd"));
        		    		  			trakedt.setTrackType(e.getString("trk_typ"));
        		    		  			res=trakedt.commit();
        		    		  			
        		    		  			if(res>0)
        		    		  			{
        		    		  				savednums=savednums+1;
        		    		  				publishProgress("saving "+savednums+" of "+TotalTracks+" tracks..");
        		    		  			
        		    		  				// A message row is added only for a newly stored track
        		    		  				// with a non-empty sent message, and only if that
        		    		  				// message row does not already exist.
        		    		  				if(!e.getString("sent_msg").trim().equals(""))
        		    		  				{
        		    		  					messg=new Messages(e.getString("trk_uid"),e.getString("trk_tme"),
        		    		  							lastloggedUSR_ID);
        		    		  					if(!messg.recordExists())
        		    		  					{
        		    		  						messg.setTrackedUserID(e.getString("trk_uid"));
        		    		  						messg.setSentMessageDate(e.getString("trk_tme"));
        		    		  						messg.setTrackedBy(lastloggedUSR_ID);
        		    		  						messg.setSentMessage(e.getString("sent_msg"));
        		    		  						messg.setRecievedMessage(e.getString("recv_msg"));
        		    		  						messg.commit();
        		    		  					}
        		    		  				}
        		    		  			
        		    		  			}
        		    		  		}

        				    	}
        						
        						messg=null;
        						trakedt=null;
								jArray.remove("syncing_usertracks");
        				    }
       
        				}	

        			} //end if(!result.equals(""))
        			
        		} //end if(!lastloggedUSR_ID.equals(""))
            } catch (JSONException e1) {
            	Log.e(TAG,"Error@SyncWatchersTask - parsing data- "+e1.toString());
            }catch (Exception e1) {
            	Log.e(TAG,"Error@SyncWatchersTask - processing data- "+e1.toString());
            }
            
            // Returns the number of records in the page, not the number saved, so the offset moves
            // past known records too. On any error before the array is read it returns 0.
            return numoftraks;
		}
//------------------------------		
		@Override
		public void onProgressUpdate(String...result) 
	    {
	    	// Runs on the UI thread with the text published from the save loop.
	    	super.onProgressUpdate(result);
	    	String msg=result[0];
	    	
	    	if(progdialog!=null){
	    		progdialog.setMessage(Html.fromHtml("<font color=white>"+msg+"</font>"));
	    	}
	    }		
//--------------------------------------------------		
		@Override
		protected void onPostExecute(Integer result) 
		{
			if(progdialog!=null){
		       	progdialog.dismiss();
		    } 

			// For example, with a total of 25 and pages of 10, 10 and 5 records, the offset goes
			// 0, 10, 20, 25, and the third page ends the paging.
			this.TotalOffsets=this.TotalOffsets+result;
			
			btnOpenRequest.setEnabled(true);
		
			// While records remain, the next page starts as a new task, because an AsyncTask can
			// be executed only once.
			if(this.TotalOffsets<this.TotalTracks){
				new SyncTrackDataTask(lastloggedUSR_ID).execute(this.TotalOffsets,this.TotalTracks);
			}
			else if(this.TotalOffsets==this.TotalTracks && this.TotalTracks>0)
			{			
				sendBroadcast(new Intent("trak.spotem.location.checkrefreshtab2watchings_class_trackrecieved"));
				ReloadWatchLatestTracks();
			} 
		}
	}	
//---------------------------
	
	private void loadnewsimages(List<String> followimglist) {
		// An empty queue starts nothing, which also keeps ImageLoad from reading index 0 of an
		// empty list.
		if(followimglist.size()>0)
		{
			// ImageLoad walks its own copy: each finished ImageUrlLoad removes its entry from the list.
			new ImageLoad(new ArrayList<String>(followimglist)).execute(0);
		}
	}
	
//===================================================   
    public class ImageLoad extends AsyncTask<Integer, Object, Integer> {
		
		/**
		 * Each ImageLoad handles one index and then starts a new ImageLoad for the next, since a
		 * task runs only once.
		 */
		private int imageindex=0;
		private List<String> follow_img_list=null;
		
		public ImageLoad(List<String> followimglist){
			
			// The copy from loadnewsimages is shared by the whole chain. ImageUrlLoad removes
			// entries from Image_ListCollector, not from this copy, so the indexes stay valid.
			follow_img_list=followimglist;
		}
		
		@Override
        protected Integer doInBackground(Integer... params) 
		{
			if(follow_img_list!=null)
			{
				imageindex=params[0];
				// doInBackground only hands the entry to onProgressUpdate; the parsing and the
				// download start happen on the UI thread.
				if(follow_img_list.get(imageindex)!=null)
				{
					publishProgress(follow_img_list.get(imageindex),imageindex);
				}
			}
			
			return imageindex;
		}
		
		@Override
		protected void onPostExecute(Integer result) 
		{
			if(follow_img_list!=null)
			{
				imageindex=result+1;
				
				int cnt=follow_img_list.size();
				// For a list of 3 entries, indexes 0, 1 and 2 each get a task, and the chain stops
				// when the index reaches 3.
				if(imageindex<cnt)
				{
					new ImageLoad(follow_img_list).execute(imageindex);
				}
			}
		}
		
		@Override
		public void onProgressUpdate(Object...result) 
	    {
			super.onProgressUpdate(result);
			try{
				String[] imgtagsplit;
				String imgattribs;
				int imgsz=0, imageindex=0;
				
				imgattribs=(((String)result[0]));
				imageindex=((Integer)result[1]);
		
				// The pipe is escaped because split takes a regular expression.
				// "110|42|PROFILE_PIC42.png" gives size 110, id "42" and the file name.
				imgtagsplit=imgattribs.split("\\|");
				imgsz=Integer.parseInt(imgtagsplit[0]);
				String imgid=imgtagsplit[1];
				String imgname=imgtagsplit[2];
			
				// With the internet flag off no download starts; the row just shows the no-photo
				// picture and loses its spinner.
				if(etsshrdprf.readPreferences("SPOTEM_INTERNET_ON", false)==true)
				{					
					download(imgid,imgsz, imgname, imgattribs);
				}
				else{
					RefreshWatchUserPhoto(imgid,null);
				}
			}catch(Exception e){}
	    }
    }

//**************************************************

	public class ImageUrlLoad extends AsyncTask<String, Void, Boolean> {
		
		private String IMG_URL,IMG_ID="",IMG_NAME="";
		/**
		 * The default of 100 is always replaced in the constructor by the requested size converted
		 * to pixels.
		 */
		private int IMG_SIZE=100;
		private String IMG_LIST_ENTRY;
		private boolean locallyAvailable=false;
		private File ImgFile=null;
		
		public ImageUrlLoad(int imgsz, String imgname,String imglistentry) {

			// For example, 110 dp at density 2 becomes 220 pixels, which is sent as the requested
			// image size.
			IMG_SIZE=dpToPx(imgsz);
			IMG_NAME=imgname;
			IMG_LIST_ENTRY=imglistentry;
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			
			boolean b=false;
			long startTime,endTime;
			float bandwidth;
			
			IMG_ID=params[0];
			// Builds the profile-image feed URL for this user id and pixel size.
			IMG_URL=new API(mContext, false).
					getBinaryFeedUrl("getprofileimage", IMG_ID, Integer.toString(IMG_SIZE));
	    	
	    	String Filepath, new_ext, old_ext;
	    	long downloaded=0;
	    	int count=0;
	    	boolean isdownloadfine=false;
	    	InputStream input = null;
	    	OutputStream output = null;
	    	if (!isCancelled())
	    	{
	    		try
	    		{
	    			startTime=System.currentTimeMillis();
	    			Filepath=TEMP_FOLDER+IMG_NAME;
	    			ImgFile=new File(Filepath);
	    	    	
	    			HttpGet httpRequest = new HttpGet(IMG_URL);      
	    			HttpClient httpclient = new DefaultHttpClient();
    		
	    			// Advertises three encodings. The matching decoder is chosen further down from
	    			// the response's Content-Encoding.
	    			if (!httpRequest.containsHeader("Accept-Encoding")) {
	    				httpRequest.addHeader("Accept-Encoding", "bzip2,gzip,deflate");
	    			}

	    			HttpResponse response = httpclient.execute(httpRequest);
	    			HttpEntity entity = response.getEntity();
            
	    			// getContentLength returns a negative value when the length is unknown; the
	    			// bandwidth step then falls back to 1024.
	    			long lenghtOfFile = entity.getContentLength();
	    			String lastmod_date="";
	    			endTime=System.currentTimeMillis();
            
	    			if(!(downloaded==lenghtOfFile && downloaded > 0))
	    			{
	    				if (response.containsHeader("Last-Modified")) {
	    					lastmod_date = response.getFirstHeader("Last-Modified").getValue();
	            			}				
	    				// read buffer size follows the measured transfer rate
	    				bandwidth=(float)(lenghtOfFile<0 ? 1024.0:(lenghtOfFile/((endTime-startTime)/1000.0)));
	    				// A response measured at 0 ms divides by zero and gives Infinity, and a
	    				// 0-byte body gives 0. Both are reset to 1024 bytes.
	    				if(bandwidth<1 || Float.isInfinite(bandwidth) || Float.isNaN(bandwidth)){
	        				bandwidth=1024;
	        				}

	    		
	    				String contentType = entity.getContentType().getValue(); 
	    				// Any other content type writes no file and returns false, so the row gets
	    				// the no-photo picture.
	    				if (contentType.equals("image/png")||contentType.equals("image/gif")||
	    						contentType.equals("image/jpeg")||contentType.equals("image/jpg")||
	    						contentType.equals("image/pjpeg"))
	    				{
	    					new_ext="";
	    					old_ext="";
	    					// Makes the file's extension match the content type. "PROFILE_PIC42"
	    					// with image/png becomes "PROFILE_PIC42.png", and "PROFILE_PIC42.jpg"
	    					// with image/jpeg becomes "PROFILE_PIC42.jpeg".
	    					if(contentType.contains("/"))
	    					{
	    						new_ext=contentType.substring(contentType.indexOf("/")+1);
	    						if(IMG_NAME.contains("."))
	    						{
	    							old_ext=IMG_NAME.substring(IMG_NAME.indexOf(".")+1);
	    						}
	    						
	    						if(old_ext.equals(""))
	    						{
	    							IMG_NAME=IMG_NAME+"."+new_ext.toLowerCase();
	    							ImgFile=new File(TEMP_FOLDER+IMG_NAME);
	    						}
	    						else
	    						{
	    							if(!old_ext.toLowerCase().equals(new_ext.toLowerCase())){
	    								IMG_NAME=IMG_NAME.replace(old_ext, new_ext);
	    								ImgFile=new File(TEMP_FOLDER+IMG_NAME);
	    							}
	    						}
	    					}
	    			
	    					// A response with no Content-Encoding header is treated as "", which
	    					// means a plain stream.
	    					String enc = (entity.getContentEncoding() == null ? "":entity.getContentEncoding().getValue());
	    					//determine compression mechanism for streaming data
	    					BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);

	    					if(enc.equals("gzip"))
	    						input = new BufferedInputStream(new GZIPInputStream(bufHttpEntity.getContent()));
	    					else if(enc.equals("bzip2")){
	    						input = new BufferedInputStream(new BZip2CompressorInputStream(bufHttpEntity.getContent()));
	    					}
	    					else if(enc.equals("deflate")){
	    						input = new BufferedInputStream(new InflaterInputStream(bufHttpEntity.getContent(),new Inflater()));
	    					}
	    					else{
	    						input = new BufferedInputStream(bufHttpEntity.getContent(), 8192);
	    					}

	    					// IMG_NAME can come from the server's photo name. Canonical paths
	    					// reject names such as "../x.png" that resolve outside TEMP_FOLDER,
	    					// before any file is opened.
	    					if(!isInsideFolder(TEMP_FOLDER, ImgFile)){
	    						throw new IOException("Image path outside temporary folder: "+IMG_NAME);
	    					}

	    					// downloaded is still 0 at this point, so the file is opened in
	    					// truncate mode and any earlier copy is replaced.
	    					if(downloaded==0 || downloaded>lenghtOfFile){
	    						output = new FileOutputStream(ImgFile);
	    					}
	    					else{
	    						output = new FileOutputStream(ImgFile,true);
	    					}

	    					byte data[] = new byte[(int)bandwidth];
            		
	    					// Copies the decoded stream into the file; isdownloadfine becomes true
	    					// only after the end of the stream is reached.
	    					while ((count = input.read(data)) != -1) 
	    					{
	    						downloaded+=count;
	    						output.write(data, 0, count);
	    					}     		
	    					isdownloadfine=true;
	    				}
	            	}
	    		} catch(IOException e){
	    			isdownloadfine=false;
	    			Log.e(TAG,"Error@ImageUrlLoad-doInBackground- IOException= "+e.toString());
	    		} catch(Exception e){
	            	isdownloadfine=false;
	            	Log.e(TAG,"Error@ImageUrlLoad-doInBackground- Exception= "+e.toString());
	            } catch(OutOfMemoryError e){
					isdownloadfine=false;
					Log.e(TAG,"Error@ImageUrlLoad-doInBackground-OutOfMemoryError - "+e.toString());
				}
	    		finally
	    		{
					// The streams are always closed, and the result comes from isdownloadfine, so
					// every error path returns false.
					try {
						if (output != null) 
						{
							output.flush();
							output.close();
						}
						if (input != null) 
						{
							input.close();
						}	
					} 
					catch (IOException e) {
						Log.e(TAG,"Error@ImageUrlLoad-doInBackground-IOException - "+e.toString());
					}
			
					output=null;
					input=null;
					b=isdownloadfine;
	    		}        	
	    	} 
	    	else{b=false;}
			
			return b;
		}
		
		@Override
		protected void onPostExecute(Boolean imgOK) 
		{
			// Results that were cancelled or failed show the no-photo picture. Their queue entry
			// stays, so a later load tries again.
			if (!isCancelled())
			{
				if(imgOK==true)
				{
					try{
						
						if(locallyAvailable==false){
							WatchedUserData usrphoto=new WatchedUserData();
							// The image is stored through insertBin before RefreshWatchUserPhoto
							// shows it and deletes the temporary file.
							usrphoto.insertBin(IMG_ID,ImgFile,false);
							RefreshWatchUserPhoto(IMG_ID,ImgFile);
						}
				
						synchronized(Image_ListCollector){
							// The entry is removed by its original string, which is the form
							// before any renaming for its extension, so it matches what was
							// queued.
							Image_ListCollector.remove(IMG_LIST_ENTRY);
						}
					}catch(OutOfMemoryError e){
						Log.e(TAG,"Error@ImageUrlLoad-onPostExecute()-OutOfMemoryError - "+e.toString());
					}
				}
				else
				{
					RefreshWatchUserPhoto(IMG_ID,null);
				}
			}
			else{
				RefreshWatchUserPhoto(IMG_ID,null);
			}
		}
		
	}
	
	public void download(String imgid, int sz, String imgname, String imglistentry){
    	
		// Each call starts its own download task for one queue entry.
		new ImageUrlLoad(sz,imgname,imglistentry).execute(imgid);
	}
	
	private void sendMessagetoNewUser(final String contacttyp, 
	final String contactdat, final String contactnm, final String msg)
	{
		boolean validcontacts=false;
		
		// Type "P" is checked as a phone number; any other type is checked as an email address.
		if(contacttyp.equals("P"))
		{
			validcontacts=Configuration.isPhoneValid(contactdat);
		}
		else{
			validcontacts=Configuration.eMailValidation(contactdat);
		}
		
		if(validcontacts==true)
		{
			// An invalid contact goes straight to the toast with the server's message. A valid one
			// first asks whether to send an invite.
			new Configuration().showConfirm(mContext,msg+". Do you want to send an "+
			(contacttyp.equals("P") ? "SMS":"Email")+" asking him/her to download it?"
			, new Configuration.ReadyListener() {
				@Override
				public void ready(boolean fine) {
	
					if(fine){
						 // A zero delay still defers the send until the dialog callback has
						 // returned, and it runs on the main thread.
						 sendmsghandler.postDelayed(new PromotionalRunnable(contacttyp,contactdat,contactnm), 0);
					}
					else{
						Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
					}
				}
			});
		}
		else{
			Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
		}
	}
	
	public class PromotionalRunnable implements Runnable 
	{
		private String contacttype, contactdata, contactname; 
		
		public PromotionalRunnable(String _contacttype,String _contactdat, String _contactnm){
			
			this.contacttype=_contacttype;
			this.contactdata=_contactdat;
			this.contactname=_contactnm;
		}
		
		@Override
		public void run() 
		{
			// "P" sends an SMS; every other contact type sends an email.
			if(contacttype.equals("P")){
				sendSMS(contactdata,contactname);
			}
			else{
				sendEmail(contactdata,contactname);
			}	
		}
	}	
//---------------------------------	
	private void ReloadWatchLatestTracks()
	{
		// Cancelling the previous refresh first keeps one refresh running at a time. cancel(true)
		// also interrupts its thread.
		if(refreshwatchusertrackTasker!=null){
			refreshwatchusertrackTasker.cancel(true);
			refreshwatchusertrackTasker=null;
		}
		
		refreshwatchusertrackTasker=new RefreshWatchUserTrackTask(mContext);
		refreshwatchusertrackTasker.execute();
	}
//--------------------------------------------

	class RefreshWatchUserTrackTask extends AsyncTask<Void, Object, Void> 
	{
		/**
		 * The background work here only walks TRAKLIST; the database reads happen in
		 * RefreshWatchUsers on the UI thread.
		 */
		private Context myContext=null;
		private final WeakReference<Watchings> mainActivityWeakRef;
		
		public RefreshWatchUserTrackTask(Context cntxt)
		{
			this.myContext=cntxt;
			mainActivityWeakRef = new WeakReference<Watchings>((Watchings)cntxt);
		}
		
	    @Override
	    protected Void doInBackground(Void... params) 
	    {
	    	String trakdid="";
	    	// Cancellation is checked once, at the start. A cancel that comes later does not stop
	    	// the loop.
	    	boolean cancelled=isCancelled();
	    		
	    	try{	
	    		
	    		if(cancelled==false)
	    		{
	    			if(!CURR_LOGGED_USER.equals("") && TRAKLIST.size()>0)
	    			{
	    				// Each id is published separately, so every row is updated on the UI
	    				// thread in list order.
	    				for(int j=0;j<TRAKLIST.size();j++)
	    				{
	    					trakdid=TRAKLIST.get(j);
	    					publishProgress(trakdid);
	    				}
	    			}
	    		}	
	        } catch(Exception e){
	        	Log.e(TAG,"Error@RefreshWatchUserTrackTask- Exception: "+e.toString());
	        }
	    	
		    return null;
	    }

	    @Override
	    protected void onPreExecute() 
		{
	    	if (mainActivityWeakRef.get() != null && !mainActivityWeakRef.get().isFinishing() 
	    	&& progdialog!=null)
	    	{
	    		progdialog.setMessage(Html.fromHtml("<font color=white>Refreshing user locations...</font>"));
		    	if(!progdialog.isShowing()){
		    		progdialog.show();
		    	}
		    }
	    }
	    
	    @Override
	    public void onProgressUpdate(Object...result) 
	    {
	    	super.onProgressUpdate(result);
	        
	    	if(progdialog!=null){
	    		progdialog.setMessage(Html.fromHtml("<font color=white>getting user locations...</font>"));
	    	}

	    	// Skips the "" entry that blank filler rows put into TRAKLIST.
	    	if(!((String)result[0]).equals("")){
	    		RefreshWatchUsers(((String)result[0]));
	    	}
	    }

	    @Override
	    protected void onPostExecute(Void result) 
	    {
	    	if(progdialog!=null){
		       	progdialog.dismiss();
		    } 
	    	
	    	// Hides the refresh button after a refresh. The trackmenubar broadcast makes it
	    	// visible again.
	    	if(btnLoadWatchUserLocation.getVisibility()==View.VISIBLE){
	    		btnLoadWatchUserLocation.setVisibility(View.GONE);
	    	}
	    }
    }	
//-------------------------------------
    private int dpToPx(int dp) {
        // Rounds to the nearest pixel; for example, 70 dp at density 2.75 is 192.5 and becomes
        // 193.
        return Math.round(dp * getApplicationContext().getResources().getDisplayMetrics().density);
    }

    private boolean isInsideFolder(String folder, File target) throws IOException {
        // An empty folder stands for the current directory. Canonical paths resolve ".." and
        // symbolic links before the comparison.
        String basePath = new File(folder.equals("") ? "." : folder).getCanonicalPath();
        // The trailing separator stops a folder such as "/data/tmp" from matching
        // "/data/tmp2/x.png".
        if(!basePath.endsWith(File.separator)){
            basePath = basePath + File.separator;
        }
        return target.getCanonicalPath().startsWith(basePath);
    }
//------------------------------------------- 
	/**
	 * Opens the alert picker if manual emergency alerts are enabled
	 * and the user has at least one contact address.
	 */
    public void ConfirmAlerting()
    {
    	// Nothing happens if the current user has no local record.
    	Users usr=new Users(CURR_LOGGED_USER);
    	if(usr.recordExists()==true)
    	{
    		if(usr.getAlertManual().equals("Y"))
    		{
    			// At least one of the four contact addresses must be set. All four, including
    			// empty ones, are passed to the picker.
    			if(usr.getContactAddr1().equals("") && usr.getContactAddr2().equals("")
    			&& usr.getContactAddr3().equals("") && usr.getContactAddr4().equals(""))
    			{
    				Toast.makeText(mContext, "Please add contact address's for emergency alert."
    						, Toast.LENGTH_LONG).show();
    			}
    			else
    			{
    				ArrayList<String> contactList=new ArrayList<String>(0);
    				contactList.add(usr.getContactAddr1());
    				contactList.add(usr.getContactAddr2());
    				contactList.add(usr.getContactAddr3());
    				contactList.add(usr.getContactAddr4());
    				
    				Intent intent=new Intent();
    				Bundle b=new Bundle();
			
    				intent.setClass(this,PopAlerters.class);
    				b.putString("CallerTag", "Watchings");
    				b.putStringArrayList("contactList", contactList);
    				intent.putExtras(b);
			
    				// The chosen title, message and contacts come back in onActivityResult under
    				// PREPAREALERTS.
    				startActivityForResult(intent,Configuration.ACTIVITY_REQUEST_CODE_PREPAREALERTS);
    			}
    		}
    		else{
    			Toast.makeText(mContext, "Manual emergency alert is disabled by user."
    					, Toast.LENGTH_LONG).show();
    		}
    	}
    }
//--------------------------------------------    
	private void StartAlertService(String title, String msg, ArrayList<String> contactList)
	{
		// The flag is set before the service starts; the service's done or failed broadcasts clear
		// it again.
		AlertProcessOn=true;
		
		// The static lock is taken before the service is started.
		WakefulIntentService.acquireStaticLock(mContext);
		Intent pushIntent=new Intent(mContext, TaskAlertService.class);
		pushIntent.putExtra("alert_type", "manual_alert");
		pushIntent.putExtra("alert_mode", "new_alert");
		pushIntent.putExtra("alert_title", title);
		pushIntent.putExtra("alert_msg", msg);
		pushIntent.putStringArrayListExtra("manual_listofids", contactList);
		mContext.startService(pushIntent);
	}
//-------------------------------------------------
    /**
	 * 
	 * List row click listener
	 * 
	 */
	private View.OnClickListener lItemClickListener=new View.OnClickListener() 
	{
		
		@Override
		public void onClick(View v) 
		{			
			// The tag is the tracked user's id set on the row's item layout. Rows without one,
			// such as blank filler rows, do nothing.
			if(v.getTag()!=null && !v.getTag().toString().equals(""))
			{
				Intent i = new Intent(Watchings.this, UserTracksViewer.class);
				i.putExtra("TRACKED_USERID", v.getTag().toString());
				i.putExtra("CURR_LOGGED_USER", CURR_LOGGED_USER);
				// Started for a result so that watch-status changes made in the viewer can update
				// this row in onActivityResult.
				startActivityForResult(i, Configuration.ACTIVITY_REQUEST_CODE_USER_TRACKSVIEW);
			}
		}
	};
//-----------------------------------------
	/**
	 * 
	 * Button Click Listener
	 * 
	 */
	private View.OnClickListener btnClickListener=new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			boolean interneton=false;
			Intent pushRQIntent, pushMSGIntent;
			
			// All track buttons share the id btnTrackuser, so their tag tells which user and which
			// action.
			switch(v.getId())   
			{    
				case R.id.btnTrackuser:
					
					if(v.getTag()!=null && v.getTag().toString().contains(":"))
					{
						// A tag such as "A:42" splits into flag "A" and user "42".
						String temp[]=v.getTag().toString().split(":");
						
						interneton=etsshrdprf.readPreferences("SPOTEM_INTERNET_ON", false);
						if(interneton==true)
						{
							if(temp[0].equals("R"))
							{
								// A requested row re-syncs only that user with the server, to see
								// whether the request has been accepted.
								new SyncWatchersTask(CURR_LOGGED_USER,temp[1]).execute();
							}
							else if(temp[0].equals("A"))
							{
								TrackUserManually(v,temp[1]);
							}
						}
						else{
							Toast.makeText(mContext, "Please connect to internet!", Toast.LENGTH_SHORT).show();
						}
					}
		        break;
				case R.id.btnToggleOptionMenubar:

					if(v.getTag()!=null)
					{
						if(v.getTag().toString().equals("on"))
						{
							((Button)findViewById(R.id.btnToggleOptionMenubar)).setTag("off");
							((Button)findViewById(R.id.btnToggleOptionMenubar))
							.setBackgroundResource(R.drawable.poweron_drawable_btn_css);
							// The bar is made INVISIBLE rather than GONE; the set...Option methods
							// look for INVISIBLE when deciding to show it again.
							FrmLytsubOption.setVisibility(View.INVISIBLE);
						}
						else{
							((Button)findViewById(R.id.btnToggleOptionMenubar)).setTag("on");
							((Button)findViewById(R.id.btnToggleOptionMenubar))
							.setBackgroundResource(R.drawable.poweroff_drawable_btn_css);
							FrmLytsubOption.setVisibility(View.VISIBLE);
						}
					} 
			    break;
				case R.id.btnAddtoWatch:

					// The count comes from the last completed list load.
					if(CURR_LOGGED_USER_WATCHCOUNT<MyApplication.getMaxAllowedWatches()){
						popcontacts();
					}
					else{
						Toast.makeText(mContext, "Adding more than "+MyApplication.getMaxAllowedWatches()+
								" users restricted in this version.", Toast.LENGTH_SHORT).show();
					}
					
				break;
				case R.id.btnOpenRequest:
					// The tag is set by setOpenPendingRequestOption: "syncrqst" syncs,
					// "pendingrqst" opens the pending list, and "norqst" or "" does nothing.
					if(v.getTag().toString().equals("syncrqst")){
				
						interneton=etsshrdprf.readPreferences("SPOTEM_INTERNET_ON", false);
						if(interneton==true){
							new SyncWatchersTask(CURR_LOGGED_USER,"").execute();
						}
						else{
							Toast.makeText(mContext, "Please connect to internet!", Toast.LENGTH_SHORT).show();
						}
					}
					else if(v.getTag().toString().equals("pendingrqst"))
					{
						pushRQIntent=new Intent(mContext, PopPendingRequests.class);
						startActivity(pushRQIntent);
					}
			    break;
				case R.id.btnOpenMessages:
					if(v.getTag().toString().equals("messgrqst"))
					{
						pushMSGIntent=new Intent(mContext, PopMessageRequests.class);
						startActivity(pushMSGIntent);
					}
			    break;
			    case R.id.btnPollData:
			    	
			    	interneton=etsshrdprf.readPreferences("SPOTEM_INTERNET_ON", false);
			    	if(interneton==true)
			    	{			    		
			    		// The static lock is taken before the poll service starts, as it is for
			    		// the alert service.
			    		WakefulIntentService.acquireStaticLock(mContext);
			    		mContext.startService(new Intent(mContext, TaskPollService.class));
			    	}
			    	else{
			    		Toast.makeText(mContext, "Please connect to internet!", Toast.LENGTH_SHORT).show();
			    	}
		    	break;
		    	case R.id.btnLoadWatchUserLocation:
		    		ReloadWatchLatestTracks();
		    	break;
		    	case R.id.btnPressAlert:

		    		// Only one manual alert at a time. The flag is cleared by the alert
		    		// broadcasts, onBackPressed and the back key.
		    		if(AlertProcessOn==false){
		    			ConfirmAlerting();
		    		}
		    		else{
		    			Toast.makeText(mContext, "Previous alerting continues, please wait..."
		    					, Toast.LENGTH_LONG).show();
		    		}
		    	break;
			}
		}
	};
	
	protected void TrackUserManually(final View v, final String trackeduser)
	{
		// Asks for an optional message first; cancelling the dialog sends nothing.
		new Configuration().ShowMessageEntry(mContext, new Configuration.ConfirmListener() {
		       @Override
		       public void ready(boolean fine, String msg) 
		       {
		      		if(fine){

		      			// Remembered so that the back key can turn this button on again if the
		      			// task leaves it disabled.
		      			singleTrackImgVwbutton=v;
		      			new TrackUserWithMessageTask(v,CURR_LOGGED_USER, trackeduser,msg)
		      			.execute();
		      		}
		       }
		});
	}
//-------------------
	 
	/**
	 * @brief sends a tracking request with an optional message and
	 * processes the pending events returned by the server
	 */
	public class TrackUserWithMessageTask extends AsyncTask<Void, String, Void> 
	{
		/**
		 * Sends one request to the server that combines a new track request, re-sent pending
		 * requests and the cache keys. It then processes every event type in the reply.
		 */
		private String lastloggedUSR_ID="";
		private String trackedUSR_ID="";
		private String messageToSend="";
		private View buttonView=null;
		
		public TrackUserWithMessageTask(View v, String curlogid, String trakdid, String sentmsg){
			this.buttonView=v;
			this.lastloggedUSR_ID=curlogid;
			this.trackedUSR_ID=trakdid;
			this.messageToSend=sentmsg;
		}
		
	    @Override
	    protected void onPreExecute() {
	    	
	    	// The button is turned off until onPostExecute so the same user cannot be requested
	    	// twice at once.
	    	if(buttonView!=null){
	    		((ImageView)buttonView).setEnabled(false);
	    	}
	    	
	    	// show progress only while the activity is still alive
	    	if (mainActivityWeakRef.get() != null && !mainActivityWeakRef.get().isFinishing() 
	    	&& progdialog!=null)
	    	{
	    		progdialog.setMessage(Html.fromHtml("<font color=white>Sending tracking request...</font>"));
		    	if(!progdialog.isShowing()){
		    		progdialog.show();
		    	}
		    }
		}

	    @Override
	    protected Void doInBackground(Void... params) 
	    {
	    	String result="";
	    	
	    	boolean loggedUserTrackInfoReady=false, loggedUserisAskedbyotherUsers=false, 
	    	loggedUserisAllowedbyotherUsers=false, loggedUserisPromptedToReplyotherUsers=false, 
	    	loggedUserEmergencyAlertisAvailable=false, loggedUserTrackmessageSent=false;
	    	
            try
            {
            	
            	// Index 0 is used as the millisecond track-time key and index 1 as the date-time
            	// text.
            	String dateobjects[]=Configuration.getCurrentDateObjects();
            	String currtme_millisec=dateobjects[0], currdtetme=dateobjects[1];
            	
            	Tracks trak1=null;
            	
            	StringBuffer sbtrakusr=new StringBuffer("");
            	
            	StringBuffer FinalJSON = new StringBuffer("");
            	String serverJSONCacheKeys="";
            	
            	// Keys saved from the last reply look like {"a":1,"b":2}. Removing the braces
            	// leaves "a":1,"b":2, ready to be placed inside the new request object.
            	serverJSONCacheKeys=etsshrdprf.readPreferences("SPOTEM_SERVER_JSON_CACHEKEYS_"
            	+lastloggedUSR_ID,"");
            	if(!serverJSONCacheKeys.equals("")){
            		serverJSONCacheKeys=serverJSONCacheKeys.replace("{", "");
            		serverJSONCacheKeys=serverJSONCacheKeys.replace("}", "");
            	}

            	//1. parse current track request
            	trak1 = new Tracks(currtme_millisec, this.trackedUSR_ID, lastloggedUSR_ID);
    			// The new request is stored locally first. It goes into the request only if that
    			// save worked; otherwise users_newtrackrequest is sent as an empty array.
    			if(!trak1.recordExists())
    			{
    				trak1.setTrackTime(currtme_millisec);
    				trak1.setTrackedUserID(this.trackedUSR_ID);
    				trak1.setTrackedDate(currdtetme);
    				trak1.setTrackedBySMS("N");
    				trak1.setTrackedBy(this.lastloggedUSR_ID);
    				trak1.setTrackDataComplete("N");
    				trak1.setTrackType("A");
    		    
    				if(trak1.commit() > 0){
    					// JSONObject.quote escapes quotes and backslashes in the user's message
    					// and adds the surrounding quotes.
    					sbtrakusr.append("{\"trk_tme\":\""+currtme_millisec+"\", \"trk_dte\":\""+currdtetme+"\""
        							+", \"trk_uid\":\""+this.trackedUSR_ID+"\", \"trk_by\":\""+lastloggedUSR_ID+"\""
        							+", \"bysms\":\"N\", \"trk_done\":\"N\", \"trk_typ\":\"A\", \"sent_msg\":"+
        							JSONObject.quote(messageToSend)+"}");
    				}
    			}
            	
            	FinalJSON.append("{\"lastloggeduserid\":\""+lastloggedUSR_ID+"\",");
            	if(!serverJSONCacheKeys.equals("")){
            		FinalJSON.append(serverJSONCacheKeys+",");
            	}
            	FinalJSON.append("\"users_newtrackrequest\":[ "+sbtrakusr.toString()+" ],");
            	sbtrakusr.delete(0, sbtrakusr.toString().length());
            	
            	//2. re-send old track requests
            	StringBuffer sbtrakusr1=new StringBuffer("");
            	Tracks traks=new Tracks();
            	
            	// Tracks of this tracker still marked "N" are read here and re-sent in the
            	// old-request array without their messages.
            	ArrayList<Tracks> trakList = traks.getListByTracker(this.lastloggedUSR_ID,"N",currtme_millisec);
				int trakscnt=trakList.size();
				
				if(trakscnt>0)
				{
					Tracks traks1;
					int j=0;
					
					if(!sbtrakusr1.toString().equals("")){
						sbtrakusr1.append(",");
					}
					for(j = 0; j < trakscnt; j++)
					{
						traks1=trakList.get(j);
						sbtrakusr1.append("{\"trk_tme\":\""+traks1.getTrackTime()+"\", \"trk_dte\":\""+traks1.getTrackedDate()+"\""
							+", \"trk_uid\":\""+traks1.getTrackedUserID()+"\", \"trk_by\":\""+lastloggedUSR_ID+"\""
							+", \"bysms\":\""+traks1.getTrackedBySMS()+"\", \"trk_done\":\""+traks1.getTrackDataComplete()+"\", " +
									"\"trk_typ\":\""+traks1.getTrackType()+"\", \"sent_msg\":\"\"},");
					}
					
					// Every object is written with a trailing comma, so the last comma is cut:
					// "{a},{b}," becomes "{a},{b}".
					int pos=sbtrakusr1.toString().lastIndexOf(',');
					if(pos>0 && ((sbtrakusr1.toString().length()-1)==pos))
					{
						String temp=sbtrakusr1.toString().substring(0, pos);
						sbtrakusr1.delete(0, sbtrakusr1.toString().length());
						sbtrakusr1=new StringBuffer("");
						sbtrakusr1.append(temp);
					}
				}

            	FinalJSON.append("\"users_oldtrackrequest\":[ "+sbtrakusr1.toString()+" ],");
            	sbtrakusr1.delete(0, sbtrakusr1.toString().length());
            	
            	//3. join request list is sent empty
            	sbtrakusr1=new StringBuffer("");
            	
            	// The join-request array is always sent empty.
            	FinalJSON.append("\"pendingusers_joinrequest\":[ "+sbtrakusr1.toString()+" ]");
            	sbtrakusr1.delete(0, sbtrakusr1.toString().length());
            	
            	// For example: {"lastloggeduserid":"7","a":1,"users_newtrackrequest":[ {...}
            	// ],"users_oldtrackrequest":[ ],"pendingusers_joinrequest":[ ]}.
            	FinalJSON.append("}");

        		//------------------------------------
            	result=new API(mContext, false).executeUserEventCheck(FinalJSON.toString());
    			if(!result.equals(""))
    			{
    				JSONObject jArray=new JSONObject(result);
    				if(jArray!=null)
    				{
    					FinalJSON.delete(0, FinalJSON.toString().length());

    					if(jArray.getString("status").equals("OK"))
    					{
    						String trkdbyusrs_joinrequest_cachetime="-1";
    						String trksrequest_bywatchers_cachetime="-1", returnJSONCacheKeys="";
    						String emergency_trackalerts_cachetime="-1", users_trackrequest_cachetime="-1";
    						String pendingusrs_joinrequest_cachetime="-1";

        		    		String lastloggeduserid=jArray.getString("lastloggeduserid");
        		    		
        		    		JSONArray jsonelements;
        		    		
        		    		// A missing or null key becomes -1. The values are placed in
        		    		// returnJSONCacheKeys without quotes, as the server sent them.
        		    		trkdbyusrs_joinrequest_cachetime=
        		    		(jArray.isNull("trkdbyusrs_joinrequest_cachetime") ? "-1":
        		    		jArray.getString("trkdbyusrs_joinrequest_cachetime"));
        		    		
        		    		trksrequest_bywatchers_cachetime=
        		    		(jArray.isNull("trksrequest_bywatchers_cachetime") ? "-1":
        		    		jArray.getString("trksrequest_bywatchers_cachetime"));
        		    		
        		    		emergency_trackalerts_cachetime=
        		    		(jArray.isNull("emergency_trackalerts_cachetime") ? "-1":
        		    		jArray.getString("emergency_trackalerts_cachetime"));
        		    		
        		    		users_trackrequest_cachetime=
        		    		(jArray.isNull("users_trackrequest_cachetime") ? "-1":
        		    		jArray.getString("users_trackrequest_cachetime"));
        		    		
        		    		pendingusrs_joinrequest_cachetime=
        		    		(jArray.isNull("pendingusrs_joinrequest_cachetime") ? "-1":
        		    		jArray.getString("pendingusrs_joinrequest_cachetime"));
        		    		
        		    		returnJSONCacheKeys="{\"trkdbyusrs_joinrequest_cachetime\":"
        		    		+trkdbyusrs_joinrequest_cachetime+","
        		    		+"\"trksrequest_bywatchers_cachetime\":"
        		    		+trksrequest_bywatchers_cachetime+","
        		    		+"\"emergency_trackalerts_cachetime\":"
        		    		+emergency_trackalerts_cachetime+","
        		    		+"\"users_trackrequest_cachetime\":"
        		    		+users_trackrequest_cachetime+","
        		    		+"\"pendingusrs_joinrequest_cachetime\":"
        		    		+pendingusrs_joinrequest_cachetime+"}";
        		    	
        		    		// Saved per user and sent back with the next request.
        		    		etsshrdprf.writePreferences("SPOTEM_SERVER_JSON_CACHEKEYS_"
        		    		+lastloggedUSR_ID, returnJSONCacheKeys);
        		    		
        		    		jsonelements =null;
            				
        		    		if(!jArray.isNull("users_trackrequest_sentmessages"))
            				{
            					// A positive count leads to a success toast at the end.
            					if(jArray.getInt("users_trackrequest_sentmessages")>0){
            						loggedUserTrackmessageSent=true;
            					}
            				}
        		    		
        		    		//---------------------------------------------
        		    		//1. Parse otherusers trackingRQST joined for lastloggeduser
            				if(!jArray.isNull("trackingusers_joinrequest"))
            				{
            					// Other users who asked to watch the current user. Their profile
            					// is stored if new, and a WatchUsers row is stored with the
            					// current user as the tracked user.
            					jsonelements = jArray.getJSONArray("trackingusers_joinrequest");
            					int numofusrs=jsonelements.length(),j=0;
            					JSONObject e;
            					WatchUsers watch;
            					
            					for (j = 0; j < numofusrs; j++) 
            					{
            						e = jsonelements.getJSONObject(j);
            						int res=0,fnres=0;
            						WatchedUserData watchdusrdata = new WatchedUserData(e.getString("wch_by"));
            						if(!watchdusrdata.recordExists())
            						{	
            							watchdusrdata.setTrackMobileNo(e.getString("wchr_app_trk_mobnum"));
            							watchdusrdata.setTrackUserStatus(e.getString("wchr_usrstatus"));
            							watchdusrdata.setTrackUserName(e.getString("wchr_name"));
            							watchdusrdata.setTrackUserNetworkCountryCode(e.getString("wchr_network_cntrycode"));
            							watchdusrdata.setTrackUserDOB(e.getString("wchr_dob"));
            							watchdusrdata.setTrackUserGender(e.getString("wchr_gender"));
            							res=watchdusrdata.commit();
            						}
            						else{
            							res=1;
            						}
            						
            						if(res>0)
            						{
            							watch=new WatchUsers(lastloggedUSR_ID,e.getString("wch_by"));
            		    				if(!watch.recordExists())
            		    				{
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
            						
            						// res and fnres are reset on every loop pass, so only a stored
            						// or already existing row sets the flag.
            						if(fnres>0)
            						{
            							loggedUserisAskedbyotherUsers=true;
            		    				watch=null;
            						}
            					}
            					jArray.remove("trackingusers_joinrequest");
            				} //end if(!jArray.isNull("trackingusers_joinrequest"))
            				
        					//---------------------------------
        		    		//2. Parse otherusers trackingRQST lastloggeduser joined. All those joined
        		    		//will have accepted state as 'A'
            				if(!jArray.isNull("pendingusers_joinrequest"))
            				{
            					jsonelements = jArray.getJSONArray("pendingusers_joinrequest");
            					int numofusrs=jsonelements.length(),j;
            					JSONObject e;
            					
            					WatchUsers watch;
            					
            					for (j = 0; j < numofusrs; j++) 
            					{
            						e = jsonelements.getJSONObject(j);
            					
            						// Only accepted ("A") entries are handled, and only watch rows
            						// that already exist locally are updated. The key uses the
            						// server's lastloggeduserid.
            						if(e.getString("trk_accept").equals("A"))
            						{
            							//You are already added as watchers for other user, upon allowed by other user.
            		    				
            							watch = new WatchUsers(e.getString("trk_uid"),
            							lastloggeduserid);
            		    				if(watch.recordExists()==true)
            		    				{
            		    					watch.setWatchFlag("A");
            		    					watch.setWatchedStatus(e.getString("watch_status"));
            		    					if(watch.commit()>0){
                							loggedUserisAllowedbyotherUsers=true;
                		    				}
            		    				}
            		    				watch=null;
            						}
            					}
            					jArray.remove("pendingusers_joinrequest");
            				} //end if(!jArray.isNull("pendingusers_joinrequest"))
        					//---------------------------------
        		    		//3. Parsing user's request for tracking of locations from others
        		
            				if(!jArray.isNull("users_trackrequestcomplete"))
            				{
            					jsonelements = jArray.getJSONArray("users_trackrequestcomplete");
            					int numofusrs=jsonelements.length(),j=0;
            					JSONObject e;
            					Messages messg=null;
            					Tracks trakedt=null;
        					
            					for (j = 0; j < numofusrs; j++) 
            					{
            						e = jsonelements.getJSONObject(j);
            		    		
            						trakedt=new Tracks(e.getString("trk_tme"),
            		    		  		e.getString("trk_uid"),lastloggedUSR_ID);
            		    		  		
            						// Completes only tracks already stored locally. Any track time
            						// that is not found is ignored.
            						if(trakedt.recordExists())
            						{	
            							// A coordinate that does not parse throws
            							// NumberFormatException. The outer catch then stops
            							// processing all remaining event types.
            							trakedt.setTrackedLat(Double.parseDouble(e.getString("trk_lat")));
            							trakedt.setTrackedLon(Double.parseDouble(e.getString("trk_lon")));
            							trakedt.setTrackedInfo(e.getString("trk_info"));
            		    		  		trakedt.setTrackedBy(lastloggedUSR_ID);
            		    		  		trakedt.setTrackedBySMS(e.getString("bysms"));
            		    		  		trakedt.setTrackDataComplete(e.getString("trk_done"));
            		    		  		trakedt.setTrackUpdateDate(e.getString("trk_dteupd"));
            		    		  		trakedt.setTrackType(e.getString("trk_type"));
            							
            							if(trakedt.commit()>0)
            							{
            								if(!e.getString("sent_msg").trim().equals(""))
            								{
            									messg=new Messages(e.getString("trk_uid"),e.getString("trk_tme"),
            											lastloggedUSR_ID);
            									// A missing message row is created; an existing one
            									// is overwritten with the newest sent and received
            									// texts.
            									if(!messg.recordExists())
            									{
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
            							
            							messg=null;
            							trakedt=null;
            						}
            					}
            					jArray.remove("users_trackrequestcomplete");
            				} //end if(!jArray.isNull("users_trackrequestcomplete"))
            				
        					//---------------------------------
        		    		//4. Parsing others request for tracking user's locations
        		    		//============
        		
            				if(!jArray.isNull("tracksrequest_bywatchers"))
            				{
            					// Requests from watchers to locate the current user. Each one is
            					// either saved as a message to reply to or answered from cached
            					// coordinates.
            					jsonelements = jArray.getJSONArray("tracksrequest_bywatchers");
            					int numoftrakrequests=jsonelements.length();
            					
            					if(numoftrakrequests>0)
            					{
            						Messages messg=null;
            						JSONObject e;
            						int j;
            						String slat="x", slon="x", bundleofjson="";
            						StringBuffer sbtrakrequests=new StringBuffer("");
            						long lcurrtimeinmilli=System.currentTimeMillis();
            						
            						// "x" means no coordinates are cached; the same text is the
            						// default when the key is absent.
            						slat=etsshrdprf.readPreferences("SPOTEM_APP_GEO_LAT_"
            		        				+lastloggedUSR_ID,"x");
            						
            						slon=etsshrdprf.readPreferences("SPOTEM_APP_GEO_LON_"
            		        				+lastloggedUSR_ID,"x");
            					
            						for (j = 0; j < numoftrakrequests; j++) 
            						{
            							e = jsonelements.getJSONObject(j);
            					  	
            							// A request with a message is stored with status "X", and
            							// a reply prompt is raised even if it was already stored.
            							if(!e.getString("sent_msg").trim().equals(""))
            							{
            								messg = new Messages(lastloggedUSR_ID,e.getString("trk_tme"),
            										e.getString("trk_by"));
            								if(!messg.recordExists())
            								{
            									messg.setTrackedUserID(lastloggedUSR_ID);
            									messg.setSentMessageDate(e.getString("trk_tme"));
            									messg.setTrackedBy(e.getString("trk_by"));
            									messg.setSentMessage(e.getString("sent_msg"));
            									messg.setMessageStatus("X");
            									if(messg.commit()>0)
            									{
            										loggedUserisPromptedToReplyotherUsers=true;
            									}
            							    }
            								else{
            									loggedUserisPromptedToReplyotherUsers=true;
            								}
            							}
            							else
            							{
            								//check if lat-lon info is available
            								if(!slat.equals("x") && !slon.equals("x"))
            								{
            				            				
            									sbtrakrequests.append("{\"trk_tme\":\""+
            											e.getString("trk_tme")+"\", \"trk_dte\":\""+
            											e.getString("trk_dte")+"\", \"trk_by\":\""+
            											e.getString("trk_by")+"\", \"trk_lat\":\""+
            											slat+"\", \"trk_lon\":\""+slon+"\", "+
        				    						"\"isinfostale\":\"N\",  \"trk_done\":\"Y\"},");
            								}
            								else
            								{
            									//check if current time is 2 mins ahead of track time
            									if((lcurrtimeinmilli-
            											(e.getString("trk_tme").equals("") ? 
            												lcurrtimeinmilli:Long.parseLong(e.getString("trk_tme"))))
            												>=120000L)
            									{
            										sbtrakrequests.append("{\"trk_tme\":\""+e.getString("trk_tme")+"\", " +
            	            								"\"trk_dte\":\""+e.getString("trk_dte")+"\","
            	            								+" \"trk_by\":\""+e.getString("trk_by")+"\", " +
            	            								"\"trk_lat\":\"-1\", \"trk_lon\":\"-1\""
            	            								+", \"isinfostale\":\"Y\", \"trk_done\":\"Y\"},");
            									}
            								}
            							}
            								// The trailing comma is trimmed on the last pass, even
            								// when that pass added nothing.
            								if(j==(numoftrakrequests-1))
            								{
            									int pos=sbtrakrequests.toString().lastIndexOf(',');
            									if(pos>0 && ((sbtrakrequests.toString().length()-1)==pos))
            									{
            										String temp=sbtrakrequests.toString().substring(0, pos);
            										sbtrakrequests.delete(0, sbtrakrequests.toString().length());
            										sbtrakrequests=new StringBuffer("");
            										sbtrakrequests.append(temp);
            									}
            								}
            						}
            					
            						bundleofjson="{\"lastloggeduserid\":\""+lastloggedUSR_ID+"\","
            						+"\"locn_trackrequest\":[ "+sbtrakrequests.toString()+" ]}";
            					
            						// The replies are sent even when the array is empty, and the
            						// response is not examined.
            						result=new API(mContext, false).executeUpdateUserTrackRequests(bundleofjson);
            						if(!result.equals("")){}
            						messg=null;
            					}
            					jArray.remove("tracksrequest_bywatchers");
            				} //end if(!jArray.isNull("tracksrequest_bywatchers"))
            				
        					//---------------------------------
            				if(!jArray.isNull("emergency_trackalerts"))
            				{
            					jsonelements = jArray.getJSONArray("emergency_trackalerts");
            					int numoflerts=jsonelements.length(),j=0;
            					JSONObject e;
            					Messages messg=null;
            					Tracks trakalert=null;
            					StringBuffer sbalertsrecvd=new StringBuffer("");
            					String bundleofjson="";
        					
        					
            					for (j = 0; j < numoflerts; j++) 
            					{
            						e = jsonelements.getJSONObject(j);
         					  		
            						// An alert is new unless isAlertExist finds (time, user,
            						// tracker). New ones are stored as track type "E".
            						trakalert=new Tracks();
            						if(trakalert.isAlertExist(e.getString("trk_tme"), 
            								e.getString("trk_uid"), lastloggedUSR_ID)==false)
            						{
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
            							
            							if(trakalert.commit()>0)
            							{
            								// A message row is added when either text is non-empty
            								// and no row exists for the alert yet.
            								if(!e.getString("sent_msg").trim().equals("") || 
            										!e.getString("recv_msg").trim().equals(""))
            								{
            									messg=new Messages(e.getString("trk_uid"),e.getString("trk_tme"),
            											lastloggedUSR_ID);
            									if(!messg.recordExists())
            									{
            										messg.setTrackedUserID(e.getString("trk_uid"));
            										messg.setSentMessageDate(e.getString("trk_tme"));
            										messg.setTrackedBy(lastloggedUSR_ID);
            								
            										messg.setSentMessage(e.getString("sent_msg"));
            										messg.setRecievedMessage(e.getString("recv_msg"));
            										messg.commit();
            									}
            								}
            							
            								// New alerts that were saved and alerts already known
            								// are both acknowledged. A new alert whose save fails
            								// is left out of the acknowledgement.
            								sbalertsrecvd.append("{\"trk_tme\":\""+e.getString("trk_tme")+"\""
            										+", \"trk_uid\":\""+e.getString("trk_uid")+"\"},");
            								loggedUserEmergencyAlertisAvailable=true;
            							}
            						}
            						else{
            							sbalertsrecvd.append("{\"trk_tme\":\""+e.getString("trk_tme")+"\""
            									+", \"trk_uid\":\""+e.getString("trk_uid")+"\"},");
            							loggedUserEmergencyAlertisAvailable=true;
            						}
            						
            						if(j==(numoflerts-1))
            						{
            							int pos=sbalertsrecvd.toString().lastIndexOf(',');
            							if(pos>0 && ((sbalertsrecvd.toString().length()-1)==pos))
            							{
            								String temp=sbalertsrecvd.toString().substring(0, pos);
            								sbalertsrecvd.delete(0, sbalertsrecvd.toString().length());
            								sbalertsrecvd=new StringBuffer("");
            								sbalertsrecvd.append(temp);
            							}
            						}
            					}
            		        	
            					jArray.remove("emergency_trackalerts");
            					bundleofjson="{\"lastloggeduserid\":\""+lastloggedUSR_ID+"\","
               						+"\"alerts_recievedstatus\":[ "+sbalertsrecvd.toString()+" ]}";
            					
            						// Sends the received-status list; the response is not
            						// examined.
            						result=new API(mContext, false).executeUpdateUserAlertsStatus(bundleofjson);
            						if(!result.equals("")){}
            						
            					messg=null;
            				} //end if(!jArray.isNull("emergency_trackalerts"))
    					}
    					// Recorded whenever the reply parses, even if its status was not OK.
    					etsshrdprf.writePreferences("SPOTEM_LAST_POLLED_TIME_"+lastloggedUSR_ID,System.currentTimeMillis());
    					
    					//check if there is request coming from other users
    					if(loggedUserisAskedbyotherUsers==true)
    					{
    						// If the pending window is closed, auto-show "Y" opens it and "N" only
    						// refreshes the request button. If the window is already open, nothing
    						// happens.
    						if(etsshrdprf.readPreferences("SPOTEM_PENDINGUSERACCEPTANCE_WINDOWOPEN",
    								"N").equals("N") 
    						&& etsshrdprf.readPreferences("SPOTEM_USER_AUTOSHOW_PENDLIST_"
        							+lastloggedUSR_ID, "N").equals("Y"))
    						{
    							publishProgress("loggedUserisAskedbyotherUsers");
    						}
    						else if(etsshrdprf.readPreferences("SPOTEM_PENDINGUSERACCEPTANCE_WINDOWOPEN",
    								"N").equals("N") 
    						&& etsshrdprf.readPreferences("SPOTEM_USER_AUTOSHOW_PENDLIST_"
        							+lastloggedUSR_ID, "N").equals("N"))
    						{
    							publishProgress("resetsuboptionmenu");
    						}
    					}
    					
    					//check if user has tracked information to display
    					if(loggedUserTrackInfoReady==true)
    					{
    						// New track info is announced only while the track list window is
    						// open.
    						if(etsshrdprf.readPreferences("SPOTEM_TRACKLIST_WINDOWOPEN",
    								"N").equals("Y"))
    						{
    							publishProgress("loggedUserTrackInfoReady");
    						}
    					}
    					
    					//check if user is prompted to reply for tracking
    					if(loggedUserisPromptedToReplyotherUsers==true)
    					{
    						publishProgress("loggedUserisPromptedToReplyotherUsers");
    					}
    					
    					//check if user's tracking request has been accepted
    					//to reset the suboptionbar option for login user
    					if(loggedUserisAllowedbyotherUsers==true)
    					{
    						publishProgress("loggedUserisAllowedbyotherUsers");
    					}

    					//check if user's tracking request has been sent. if so
    					//then show a toast saying request been sent
    					if(loggedUserTrackmessageSent==true)
    					{
    						publishProgress("loggedUserTrackmessageSent");
    					}

    					if(loggedUserEmergencyAlertisAvailable==true)
    					{
    						// Sent straight from the background thread. Unlike the other results,
    						// it does not go through onProgressUpdate.
    						sendBroadcast(new Intent("trak.spotem.location.showemergencyalerts"));
    					}
    				}
    				
    			}  
            }catch (JSONException e) {
            	Log.e(TAG,"Error@refreshTrackStatus - parsing data- "+e.toString());
            }catch (Exception e) {
            	e.printStackTrace();
            	Log.e(TAG,"Error@refreshTrackStatus - processing data- "+e.toString());
            }
            
            return null;
	    }

	    @Override
	    public void onProgressUpdate(String...result) 
	    {
	    	super.onProgressUpdate(result);
		        
	        // Each tag published by doInBackground maps to one UI action on the main thread.
	        String tag=result[0];
	        
	        if(tag.equals("loggedUserisAskedbyotherUsers")){
	        	sendBroadcast(new Intent("trak.spotem.location.checkresponsefromserver"));
			}
	        else if(tag.equals("loggedUserisAllowedbyotherUsers")){
	        	LoadWatchList();
			}
	        else if(tag.equals("resetsuboptionmenu")){
	        	setOpenPendingRequestOption();
			}
	        else if(tag.equals("loggedUserTrackInfoReady")){
	        	sendBroadcast(new Intent("trak.spotem.location.checkrefreshtab2watchings_class_trackrecieved"));
			}
	        else if(tag.equals("loggedUserisPromptedToReplyotherUsers"))
	        {
	        	setOpenMessageOption();
	        	sendBroadcast(new Intent("trak.spotem.location.checkrefreshmessagelist"));
			}
	        else if(tag.equals("loggedUserTrackmessageSent")){
	        	Toast.makeText(mContext, "Successfuly sent tracking message."
	        			, Toast.LENGTH_LONG).show();
			}
	    }
	    
	    @Override
	    protected void onPostExecute(Void result) 
	    {
	    	if(progdialog!=null){
		       	progdialog.dismiss();
		    } 
	    	
	    	// Turned back on even if the request failed.
	    	if(buttonView!=null){
	    		((ImageView)buttonView).setEnabled(true);
	    	}
	    }
    }	
//--------------------------------------    
	private void popcontacts()
	{
		// The limit on watches has already been checked by the caller.
		new PopContacts(this, new OnContactSelectListener()).show();
	}
//------------------------------------------------
	
    private class OnContactSelectListener implements PopContacts.ReadyListener{
		
		@Override
		public void ready(int fine, String usrname, String contactdata, String cntcttyp) {
			
			boolean interneton=false;
			
			// Only a result of 1 means a contact was chosen; any other value does nothing.
			if(fine==1)
			{
				interneton=etsshrdprf.readPreferences("SPOTEM_INTERNET_ON", false);
				if(interneton==true)
				{
					new FindUsersByContactsTask(usrname,contactdata,cntcttyp).execute();
				}
				else{
					Toast.makeText(mContext, "Please connect to internet!", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
//-------------------------------------------------
public class FindUsersByContactsTask extends AsyncTask<Void, Void,String> 
{
	/**
	 * Filled in doInBackground from preferences rather than from CURR_LOGGED_USER.
	 */
	private String loggedUSR_ID="";
	private String contactUsrName="", contactData="", contactType="";
	
	public FindUsersByContactsTask(String usrnm, String cntctdata, String cntcttyp)
	{
		this.contactUsrName=usrnm;
		this.contactData=cntctdata;
		this.contactType=cntcttyp;
	}
	
    @Override
    protected void onPreExecute() {
    	
    	// show progress only while the activity is still alive
    	if (mainActivityWeakRef.get() != null && !mainActivityWeakRef.get().isFinishing() 
    	&& progdialog!=null)
    	{
    		progdialog.setMessage(Html.fromHtml(
    				"<font color=white>Searching for registered users to which this contacts belong...</font>"));
	    	if(!progdialog.isShowing()){
	    		progdialog.show();
	    	}
    	}
    }

    @Override
    protected String doInBackground(Void... params) 
    {
    	// The search runs on the background thread and its raw reply is passed to onPostExecute.
    	this.loggedUSR_ID=etsshrdprf.readPreferences("SPOTEM_USERID", "");
    	
    	String result=new API(mContext, false).executeFindUsersByContacts(loggedUSR_ID, 
    		this.contactUsrName, this.contactData, this.contactType);
        
        return result;
    }

    @Override
    protected void onPostExecute(String result) 
    {
    	JSONObject jArray=null;
    	Intent intent=null;
    	
    	if(progdialog!=null){
       		progdialog.dismiss();
    	} 
    	
    	// An empty reply dismisses the dialog and does nothing else.
    	if(!result.equals(""))
    	{
			try {
				jArray = new JSONObject(result);
				if(jArray!=null)
				{
					// The status is compared in lower case, so "OK" and "ok" both open the picker
					// with the full JSON reply.
					if(jArray.getString("status").toLowerCase().equals("ok"))
					{
						intent=new Intent();
			
						intent.setClass(Watchings.this,RemoteUserPicker.class);
						intent.putExtra("JSON_STR", result);
			
						startActivityForResult(intent,Configuration.ACTIVITY_REQUEST_CODE_VIEWREMOTEUSERS);
					}
					else if(jArray.getString("status").toLowerCase().equals("nil"))
					{
						if(!jArray.isNull("contactdat"))
						{
							sendMessagetoNewUser(
							jArray.getString("contacttyp")
							,jArray.getString("contactdat")
							,jArray.getString("contactnm")
							,jArray.getString("msg"));
						}
						else{
							Toast.makeText(mContext, jArray.getString("msg")
								, Toast.LENGTH_LONG).show();
						}
					}
				}
			} catch (JSONException e) {
				Log.e(TAG,"Error@FindUsersByContactsTask- parsing data "+e.toString());
			} catch (Exception e) {
				Log.e(TAG,"Error@FindUsersByContactsTask@doInBackground- Exception= "+e.toString());
			}
		}
    }
}
//----------------------------------------------
//******************************************************   

/*
*@brief sending of messages/promotion via SMS/EMAIL
* of messages/promotion to a new-unregistered user
*/
	private void sendEmail(String emlto, String tousrnm)
	{
		// The sender is "Admin" unless a user is signed in, in which case it is the user's last
		// and first name.
		String subject="", message="", fromusr="Admin";
		String emailtos[] ={emlto};
    	
    	if(!CURR_LOGGED_USER.equals(""))
    	{
    		Users usr=new Users(CURR_LOGGED_USER);
    		fromusr=usr.getLastName()+" "+usr.getFirstName();
    	}
    	
    	subject="Please download tracking app-Spot'em";
    	// The recipient's name is inserted into the HTML exactly as given.
    	message="<html><head><title>Download App</title></head>"
    			+"<br><body><p><br><font size='5' color='#5A5A5A'><b>Dear "+tousrnm+"<br><br>"
    			+"Please download this android mobile app(Spot'em), that performs tracking of persons/objects."
    			+"<br>You can visit this site to download: <a href='https://play.google.com/store/apps/details?id=trak.spotem.location'>"
    			+"Spot'em Tracking Android App</a>"
    			+"<br><br><br><br>Thank You,<br>"+fromusr
    			+"<br></font></p></body></html>";
    				
    	Mail m = new Mail();
    	m.setTo(emailtos);
    	m.setFrom("admin@mailer.example");
    	m.setSubject(subject);
    	m.setBody(message);
        
        // Any failure while sending is only logged; the user sees no message.
        try {
        	m.htmlsend();
        } catch(Exception e) {
        	Log.e(TAG, "Could not send email", e);
        }
		
	}
	
	private void sendSMS(final String phoneNumber, final String userName)
	{
		// The SMS body is a fixed string.
		final String message="market://search?q=trak.spotem.location";
		String SENT = "SMS_SENT";
		String DELIVERED = "SMS_DELIVERED";

		// One request code per SMS, so each SMS keeps its own extras.
		int requestCode = (phoneNumber+"|"+userName).hashCode();
		PendingIntent sentPI = PendingIntent.getBroadcast(mContext, requestCode,new Intent(SENT).putExtra("phoneNumber", phoneNumber),PendingIntent.FLAG_UPDATE_CURRENT);
		PendingIntent deliveredPI = PendingIntent.getBroadcast(mContext, requestCode, new Intent(DELIVERED).putExtra("phoneNumber", phoneNumber), PendingIntent.FLAG_UPDATE_CURRENT);
		//---when the SMS has been sent---
		registerReceiver(new BroadcastReceiver(){
        @Override
        public void onReceive(Context arg0, Intent arg1) {
                // Each receiver answers the report of its own SMS alone, once.
                if (!phoneNumber.equals(arg1.getStringExtra("phoneNumber")))
                        return;
                unregisterReceiver(this);
                // Only failure codes raise a toast; a successful send shows nothing until the
                // delivery report arrives.
                switch (getResultCode())
                {
                        case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        	SMSSentListener("Generic failure",phoneNumber,userName);
                                break;
                        case SmsManager.RESULT_ERROR_NO_SERVICE:
                        	SMSSentListener("No service",phoneNumber,userName);
                                break;
                        case SmsManager.RESULT_ERROR_NULL_PDU:
                        	SMSSentListener("Null PDU",phoneNumber,userName);
                                break;
                        case SmsManager.RESULT_ERROR_RADIO_OFF:
                        	SMSSentListener("Radio off",phoneNumber,userName);
                                break;
                }
        }
		}, new IntentFilter(SENT));

		//---when the SMS has been delivered---
		registerReceiver(new BroadcastReceiver(){
        @Override
        public void onReceive(Context arg0, Intent arg1) {
                if (!phoneNumber.equals(arg1.getStringExtra("phoneNumber")))
                        return;
                unregisterReceiver(this);
                switch (getResultCode())
                {
                        // Delivery reports a toast for both success and cancellation.
                        case Activity.RESULT_OK:
                        	SMSSentListener("SMS delivered",phoneNumber,userName);
                                break;
                        case Activity.RESULT_CANCELED:
                        	SMSSentListener("SMS not delivered",phoneNumber,userName);
                                break;                        
                }
        }
		}, new IntentFilter(DELIVERED));

		
		SmsManager sms = SmsManager.getDefault();
		sms.sendTextMessage(phoneNumber, null, message, sentPI, deliveredPI);
	}

//-------------------------------------
/**
* 
* Sent SMS Listener -------------------------------------------------
* 
*/
	private void SMSSentListener(String resmsg, String phoneNumber, String userName){
			  
		  // The status text is packed into a Message, and the handler shows it as a toast on the
		  // main thread.
		  Message myMessage=new Message();
		  Bundle resBundle=new Bundle();
		  resBundle.putString("SMSSentStatus", resmsg);
		  resBundle.putString("phoneNumber", phoneNumber);
		  resBundle.putString("userName", userName);
		  myMessage.setData(resBundle);
		  myMessage.obj=null;
		  handlerto_smslistener.sendMessage(myMessage);
	}
	
    /**
     * The handler is created while the activity is built on the main thread, so handleMessage runs
     * there.
     */
    private Handler handlerto_smslistener = new Handler() {
        @Override
        public void handleMessage(Message msg) 
        {
        	String SMSSentStatus=null;
		  	// Messages without data are ignored.
		  	if(!msg.getData().isEmpty())
		  	{
		  		SMSSentStatus=msg.getData().getString("SMSSentStatus");
			  	Toast.makeText(getBaseContext(), SMSSentStatus, Toast.LENGTH_SHORT).show();
		  	}
		 }
    };
//------------------------------------------------------    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		
		// Only results with RESULT_OK reach the picker and alert branches.
		if (resultCode == RESULT_OK)
		{
			try
			{
				if (requestCode == Configuration.ACTIVITY_REQUEST_CODE_VIEWREMOTEUSERS) 
				{
					// After a remote user has been picked, the list is rebuilt to show the new
					// watch.
					LoadWatchList();
				}
				else if (requestCode == Configuration.ACTIVITY_REQUEST_CODE_PREPAREALERTS) 
				{
					if(data!=null)
					{
						String AlertTitle="", AlertMsg="";
						ArrayList<String> listarray=null;
						
						if(data.hasExtra("AlertTitle")){				
							AlertTitle=data.getStringExtra("AlertTitle");
						}

						if(data.hasExtra("AlertMsg")){				
							AlertMsg=data.getStringExtra("AlertMsg");
						}
						
						if(data.hasExtra("Contactlistarray")){				
							listarray = data.getStringArrayListExtra("Contactlistarray");
						}
						
						// The alert service starts only when the picker returned a contact list.
						// Title and message default to "".
						if(listarray!=null){
							StartAlertService(AlertTitle,AlertMsg,listarray);
						}
					}
				}
			}catch(Exception e){
				Log.i(TAG,"Error@onActivityResult[RESULT_OK]- Exception-"+e.toString());
			}

		}
		else if(requestCode == Configuration.ACTIVITY_REQUEST_CODE_USER_TRACKSVIEW)
		{
			if(data!=null)
			{
				String REQ_ACTION="", Tracked_UserID="", Watch_Status="";
		        
				if(data.hasExtra("REQ_ACTION")){				
					REQ_ACTION=data.getStringExtra("REQ_ACTION");
					if(REQ_ACTION.equals("WATCH_STATUS_CHANGED"))
					{
						Tracked_UserID = data.getStringExtra("TRACKED_USERID");
						Watch_Status = data.getStringExtra("WATCH_STATUS");
						View vi=null;
						if(findViewById(R.id.rellytwatcheduserlist) !=null)
						{
							vi=((RelativeLayout)findViewById(R.id.rellytwatcheduserlist)).findViewWithTag(
							Tracked_UserID);
							if(vi!=null)
							{
								if((ImageView)vi.findViewById(R.id.btnTrackuser) !=null)
				    			{
									// Status "N" removes the button's listener and shows the
									// inactive text. Any other status restores the listener, the
									// "A:id" tag and the latest track text.
									if(Watch_Status.equals("N"))
									{
										((ImageView)vi.findViewById(R.id.btnTrackuser)).setOnClickListener(null);
										((ImageView)vi.findViewById(R.id.btnTrackuser))
										.setImageResource(R.drawable.binocular_drawable_inactivebtn_css);
										((TextView)vi.findViewById(R.id.txtvwUserlocation)).setText("User tracking temporarily inactivated");
									}
									else{
										String trackinfo=new Tracks().getLatestTrackInfoByUserId(Tracked_UserID);
										
										((ImageView)vi.findViewById(R.id.btnTrackuser)).setOnClickListener(btnClickListener);
										((ImageView)vi.findViewById(R.id.btnTrackuser))
										.setImageResource(R.drawable.binocular_drawable_btn_css);
										((ImageView)vi.findViewById(R.id.btnTrackuser)).setTag("A:"+Tracked_UserID);
										((TextView)vi.findViewById(R.id.txtvwUserlocation)).setText(trackinfo);
									}
				    			}
							}
						}
					}
				}

			}
		}
	}

	@Override
	public void onBackPressed() 
	{
		// Dismissing the dialog and clearing the alert flag lets the alert button start again,
		// even if the service is still working.
		if(progdialog!=null){
			progdialog.dismiss();
		} 
    	
	    AlertProcessOn=false;
		super.onBackPressed();
	}

	@Override
	protected void onResume() 
	{	
		super.onResume();
		
		mAdView.resume();
		// Lets the receiver show alert progress while the screen is visible.
		isActivityVisible=true;
		
		// Re-reads pending requests, since they may have changed while the activity was in the
		// background.
		setOpenPendingRequestOption();
	}
	
	@Override
	protected void onPause(){
		
		mAdView.pause();
		super.onPause();
		// Turns the button back on in case a sync was left with it disabled.
		btnOpenRequest.setEnabled(true);
	}
	
	@Override
	protected void onStop() 
	{
		// From here on, alert progress broadcasts no longer open the dialog.
		isActivityVisible=false;
		super.onStop();
	}
	
	@Override
	protected void onDestroy(){
		
		mAdView.destroy();
		
		// Unregisters the receiver from onCreate; the null check keeps a second unregister from
		// happening.
		if(null!=intentRefreshReceiver) {
	        unregisterReceiver(intentRefreshReceiver);
	        intentRefreshReceiver=null;
	    }

		super.onDestroy();
		
		// Only the refresh task is cancelled here. Other running tasks continue and find
		// progdialog null.
		if(refreshwatchusertrackTasker!=null){
			refreshwatchusertrackTasker.cancel(true);
			refreshwatchusertrackTasker=null;
		}
		
		if(this.TRAKLIST.size()>0){
			this.TRAKLIST.clear();
		}

		if(progdialog!=null){
			progdialog.dismiss();
			// Set to null so that tasks finishing later skip the dialog.
			progdialog=null;
		} 
	}
	
	/*
	 * Shows the refresh-locations button if it is hidden
	 * */
	public void setRefreshWatchTracksOption()
	{
		// Reverses the hiding done at the end of RefreshWatchUserTrackTask.
		if(btnLoadWatchUserLocation.getVisibility()==View.GONE){
			btnLoadWatchUserLocation.setVisibility(View.VISIBLE);
		}
	}
	
	public void setOpenPendingRequestOption()
	{
		// Counts join requests with flag "R" for the current user.
		int numofrequests=new WatchUsers().getCountOfJoinRequests(CURR_LOGGED_USER,"R");
		boolean isuserwatchersnotsynced=false;
		boolean isusertrackedusersnotsynced=false;
		boolean displayView=false;
		
		// With no requests, the button becomes a sync button if either direction is out of sync;
		// otherwise it is hidden with tag "norqst".
		if(numofrequests==0)
		{
			isuserwatchersnotsynced=new WatchUsers().isUserWatchersNotInSync(CURR_LOGGED_USER);
			isusertrackedusersnotsynced=new WatchUsers().isTrackedUsersNotInSync(CURR_LOGGED_USER);
			
			if(isuserwatchersnotsynced==true || isusertrackedusersnotsynced==true)
			{
				btnOpenRequest.setTag("syncrqst");
				btnOpenRequest.setBackgroundResource(R.drawable.syncreqst_drawable_btn_css);
				btnOpenRequest.setVisibility(View.VISIBLE);
				displayView=true;
			}
			else{
				btnOpenRequest.setTag("norqst");
				btnOpenRequest.setBackgroundResource(R.drawable.pendreqst_drawable_btn_css);
				btnOpenRequest.setVisibility(View.GONE);
			}
		}
		else{
			
			// With requests, syncing tracked users comes first; otherwise the button opens the
			// pending list. In both cases it is shown.
			isusertrackedusersnotsynced=new WatchUsers().isTrackedUsersNotInSync(CURR_LOGGED_USER);
			if(isusertrackedusersnotsynced==true){
				btnOpenRequest.setTag("syncrqst");
				btnOpenRequest.setBackgroundResource(R.drawable.syncreqst_drawable_btn_css);
				btnOpenRequest.setVisibility(View.VISIBLE);
			}
			else{
				btnOpenRequest.setTag("pendingrqst");
				btnOpenRequest.setBackgroundResource(R.drawable.pendreqst_drawable_btn_css);
				btnOpenRequest.setVisibility(View.VISIBLE);
			}
			
			displayView=true;
		}
		
		if(displayView==true)
		{
			// A hidden option bar is shown again, with its toggle reset, only when a button on it
			// became visible.
			if(FrmLytsubOption.getVisibility()==View.INVISIBLE)
			{
				FrmLytsubOption.setVisibility(View.VISIBLE);
				((Button)findViewById(R.id.btnToggleOptionMenubar)).setTag("on");
				((Button)findViewById(R.id.btnToggleOptionMenubar)).setBackgroundResource(R.drawable.poweroff_drawable_btn_css);
			}
		}
	}
	
	public void setOpenMessageOption()
	{
		// Message requests waiting for the current user decide whether the messages button is
		// shown.
		int msgcnt=new Messages().getRequestMessageCount(CURR_LOGGED_USER);
		boolean displayView=false;
		
		if(msgcnt>0)
		{
			btnOpenMessages.setTag("messgrqst");
			btnOpenMessages.setVisibility(View.VISIBLE);
			displayView=true;
		}
		else{
			btnOpenMessages.setTag("nomessg");
			btnOpenMessages.setVisibility(View.GONE);
		}

		if(displayView==true)
		{
			if(FrmLytsubOption.getVisibility()==View.INVISIBLE)
			{
				FrmLytsubOption.setVisibility(View.VISIBLE);
				((Button)findViewById(R.id.btnToggleOptionMenubar)).setTag("on");
				((Button)findViewById(R.id.btnToggleOptionMenubar)).setBackgroundResource(R.drawable.poweroff_drawable_btn_css);
			}
		}
	}
	
	public void setManualPollingOption()
	{
		// The tracking type defaults to "M". Every type except "A" shows the manual poll button.
		String tracktype=etsshrdprf.readPreferences("SPOTEM_TRACKINGTYPE_"+CURR_LOGGED_USER,"M");
		boolean displayView=false;
		
		if(!tracktype.equals("A"))
		{
			displayView=true;
			btnPollData.setVisibility(View.VISIBLE);
		}
		else{
			btnPollData.setVisibility(View.GONE);
		}
		
		if(displayView==true)
		{
			if(FrmLytsubOption.getVisibility()==View.INVISIBLE)
			{
				FrmLytsubOption.setVisibility(View.VISIBLE);
			}
		}
	}
//------------------------------------------------------


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Only the back key is treated specially; every other key gets the default handling.
		boolean onKeyDown=false;
		
	    if (keyCode == KeyEvent.KEYCODE_MENU) 
	    {
	    	onKeyDown = super.onKeyDown(keyCode, event);
	    }
	    else if (keyCode == KeyEvent.KEYCODE_BACK) 
	    {

	    	// Back turns all option buttons and the last track button on again, dismisses the
	    	// dialog and clears the alert flag before the default back handling.
	    	if(btnOpenRequest!=null){
	    		btnOpenRequest.setEnabled(true);
	    	}
	    	if(btnPollData!=null){
	    		btnPollData.setEnabled(true);
	    	}
	    	if(btnPressAlert!=null){
	    		btnPressAlert.setEnabled(true);
	    	}
	    	if(btnLoadWatchUserLocation!=null){
	    		btnLoadWatchUserLocation.setEnabled(true);
	    	}
	    	if(singleTrackImgVwbutton!=null && singleTrackImgVwbutton.isEnabled()==false){
	    		singleTrackImgVwbutton.setEnabled(true);
	    	}
	    	
	    	if(progdialog!=null){
				progdialog.dismiss();
			} 
    	
    		AlertProcessOn=false;
    		onKeyDown = super.onKeyDown(keyCode, event);
	    } 
	    else{
	    	onKeyDown = super.onKeyDown(keyCode, event);
	    }
	
	    return onKeyDown;
	}

    
}
