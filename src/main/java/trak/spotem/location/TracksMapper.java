/*
 * Shows the logged-in user and the users they track as round-photo markers on a Google map, and
 * opens a detail dialog when a tracked marker's info window is tapped. onCreate registers a
 * broadcast receiver and sets up the map, which starts MapUserTracksTask. That task reads
 * positions and builds thumbnail files on a background thread, then hands marker work to
 * onProgressUpdate on the UI thread through tagged publishProgress calls. Markers, blink runnables
 * and thumbnail paths live in shared maps that later passes update, and a final "cleanoldblinkers"
 * step prunes them. Emergency tracks ("E") get a one-second blinking icon, and a looping chime
 * plays while any blinker is registered and the user's beep preference is "Y".
 */
package trak.spotem.location;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.InfoWindowAdapter;
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerDragListener;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import trak.spotem.location.dbclasses.Tracks;
import trak.spotem.location.dbclasses.Users;
import trak.spotem.location.dbclasses.WatchedUserData;
import trak.spotem.location.utils.Configuration;
import trak.spotem.location.utils.GeoUtils;
import trak.spotem.location.utils.SPOTShPreferences;

public class TracksMapper extends FragmentActivity{
	public static final String TAG = "TracksMapper";
	private Context mContext;
	/**
	 * Formats the current time into TodaysDate, which each mapping pass passes to
	 * Configuration.getTimeDiff together with the track date to build the age shown in marker
	 * titles.
	 */
	private SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private SPOTShPreferences etsshrdprf = null;
	private String CURR_LOGGED_USER = "";
	private String CURR_LOGGED_USERNAME = "";
	private String TEMP_FOLDER = "";
	private boolean DEVELOPER_MODE = true;
	private AdView mAdView = null;
	private GoogleMap googmap = null;
	private String TodaysDate = "";
	private static final int DEFAULT_FPS = 10;
	/**
	 * Markers by key: the logged-in user's marker is stored under the bare user id, and each
	 * tracked user's marker under "userid_tracktype", for example "42_E".
	 */
	private Map<String, Marker> mrkrlist_map = new HashMap<String, Marker>(); 
	private Map<String, Handler> blinkerhndlrlist_map = new HashMap<String, Handler>();
	private Map<String, Runnable> blinkerlist_map = new HashMap<String, Runnable>();
	/**
	 * Thumbnail file paths keyed by the bare user id (no track type), written for tracked users in
	 * onProgressUpdate and read by BlinkerRunnable to find the normal icon.
	 */
	private Map<String, String> thumbimagelist_map = new HashMap<String, String>();
	/**
	 * Marker keys met during the current pass. onPreExecute clears it and onProgressUpdate refills
	 * it, and removeOldBlinkers drops every marker whose key is missing.
	 */
	private List<String> TRAKLIST = new ArrayList<String>();
	private Handler mUiHandler;
	private BroadcastReceiver intentRefreshReceiver = null;
    private IntentFilter intentFilter = null;
	private MediaPlayer mplayer = null;
	private Paint paint, fillpaint ,paintBorder;
	private BitmapShader shader;
	/**
	 * Screen density, set in onCreate. Until then it is 0, so getDPEquivalentPixels returns 0 for
	 * any dp value.
	 */
	private static float fScrDensity  = 0; 
	private static final LatLng GOLDEN_GATE_BRIDGE = new LatLng(37.828891, -122.485884);
	private static final LatLng APPLE = new LatLng(37.3325004578, -122.03099823);
	/**
	 * Side length in pixels of every round thumbnail, fixed at 30dp in onCreate. For example, at
	 * density 2 it is (int)(30*2+0.5) = 60.
	 */
	private static int ThumbImageWidth= 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.trackmapper);
		// Paints must exist before any thumbnail is drawn, and the mapping task started by
		// setUpMapIfNeeded below draws thumbnails.
		setupPaint();
		mContext = this;
		etsshrdprf = new SPOTShPreferences(mContext);
		TodaysDate = sdf1.format( Calendar.getInstance().getTime());
		// Density has to be read before ThumbImageWidth is computed from it on the next line.
		fScrDensity = this.getResources().getDisplayMetrics().density;
		ThumbImageWidth = getDPEquivalentPixels(30);
		CURR_LOGGED_USER = etsshrdprf.readPreferences("SPOTEM_USERID", "");
		TEMP_FOLDER = MyApplication.getTemporaryStorage();
		 
		 // The receiver is registered once per activity instance and unregistered in onDestroy,
		 // which keeps it from being registered twice.
		 if( intentRefreshReceiver == null ){
		    	intentFilter = new IntentFilter();
		    	intentFilter.addAction("trak.spotem.location.checkrefreshmaptracks");
		    	intentFilter.addAction("trak.spotem.location.checkuserbeepingoption");
		    	intentRefreshReceiver = new BroadcastReceiver(){
		            @Override
		            public void onReceive(Context context, Intent intent){
		                if(intent.getAction().equals("trak.spotem.location.checkrefreshmaptracks")){
		                	// Without a map the tracks are mapped by onResume once it is set up.
		                	if( googmap != null ) mapLocations();
		                }else if(intent.getAction().equals("trak.spotem.location.checkuserbeepingoption")){
		                	// The beep preference is stored per user, so the key carries the
		                	// logged-in user id. Any value other than "Y" stops the chime.
		                	if(etsshrdprf.readPreferences("SPOTEM_USERBEEP_ON_"+CURR_LOGGED_USER, "N").equals("Y")){
		                		prepareEmergencyBeeper();
		                	}else{
		                		stopBeeping();
		                	}
		                }
		            }
		    	};
		    	registerReceiver( intentRefreshReceiver, intentFilter);
		 }
		// Builds the map and, when Google Maps is available, runs the first mapping pass. onResume
		// calls this again, but the null check inside makes that second call a no-op once the map
		// exists.
		setUpMapIfNeeded();
		mAdView = (AdView) this.findViewById(R.id.ad);
        if( mAdView != null ){
        	// Set an AdListener to be notified of important events.
        	mAdView.setAdListener(new AdListener() {
        		@Override
        		public void onAdLoaded() {
        		}
        		@Override
        		public void onAdFailedToLoad(int errorCode) {
        		}
        	});
        	// Request for Ads
        	AdRequest adRequest = new AdRequest.Builder()
        	.addKeyword(getString(R.string.admob_keywords))
        	.build();
        	// Load ads into Banner Ad view
        	mAdView.loadAd(adRequest);
        }
	}
	/**
	 * Opens a dialog with a tracked user's photo, name, date of birth, gender, location text and
	 * last messages, all parsed from the marker snippet. Its "More>>" button opens the emergency
	 * alerts screen or the track archives screen for that user.
	 */
	private void ShowUserInfo(String tile, String pipeddata){
		final AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.popup_theme));
		builder.setTitle(tile);
		LayoutInflater inflater = getLayoutInflater();
		// Read data from the piped marker snippet..
		String trakdid="", trakdname="",trakddob="",trakdgender="", trakdinfo="", trakdtype="", sentmsg="", recvmsg="", useralertmsg="",trakdate="";
		// The snippet is "id|name|dob|gender|info|type|sent|recv|date", built in doInBackground.
		// Without a "|" every field stays empty, and a short array fills only its leading fields.
		if( pipeddata.contains("|")){
			String[] pipeddatarray =  pipeddata.split("\\|");
			if( pipeddatarray.length > 0 )trakdid = pipeddatarray[0];
			if( pipeddatarray.length > 1 )trakdname = pipeddatarray[1];
			if( pipeddatarray.length > 2 )trakddob = pipeddatarray[2];
			if( pipeddatarray.length > 3 )trakdgender = pipeddatarray[3];
			if( pipeddatarray.length > 4 )trakdinfo = pipeddatarray[4];
			if( pipeddatarray.length > 5 )trakdtype = pipeddatarray[5];
			if( pipeddatarray.length > 6 )sentmsg = pipeddatarray[6];
			if( pipeddatarray.length > 7 )recvmsg = pipeddatarray[7];
			if( pipeddatarray.length > 8 )trakdate = pipeddatarray[8];
			
		}
		// If only one message is present it is shown alone. If both are present they are joined as
		// "sent-recv", and with only a sent message the text ends in "-".
		if(!sentmsg.equals("") || !recvmsg.equals("")){
			useralertmsg = "<br>"+ "<font color='black'><b>Message from user:-</b> </font><br><font color='#6B0256'>"+(sentmsg.equals("")?recvmsg:sentmsg+"-"+recvmsg)+"</font>";
		}
		final String trakedusrid = trakdid;
		final String trakeddate = trakdate;
		final String tracktype = trakdtype;
		
         final View mainView = inflater.inflate(R.layout.map_userdetail, null);
         builder.setCancelable(true);
		   // Create the AlertDialog from the AlertDialog.Builder.
		   final AlertDialog dlg = builder.create();
		   // The feature has to be requested before the dialog is shown.
		   dlg.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		   dlg.setView(mainView, 0, 0, 0, 0); // remove gap between borders and button..
		   dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		   dlg.setInverseBackgroundForced(true);
		   // "More>>" only starts an activity when the snippet gave a user id, and it dismisses
		   // the dialog either way.
		   dlg.setButton(DialogInterface.BUTTON_POSITIVE,"More>>", new DialogInterface.OnClickListener() {
			   public void onClick(DialogInterface dialog, int id) {

				   if (!trakedusrid.equals("")) {
					   Intent i = new Intent();
					   // Track type "E" marks an emergency track, which opens ShowEmergencyAlerts.
					   // Any other type opens UserTracksArchives with the same three extras.
					   if (tracktype.equals("E")) {
						   i.setClass(TracksMapper.this,ShowEmergencyAlerts.class);
					   } else {
						   i.setClass(TracksMapper.this,UserTracksArchives.class);
					   }
					   i.putExtra("TRACKED_USERID",
							   trakedusrid);
					   i.putExtra("TRACKED_DATE",
							   trakeddate);
					   i.putExtra("CURR_LOGGED_USER",
							   CURR_LOGGED_USER);
					   TracksMapper.this.startActivity(i);
				   }
				   dlg.dismiss();
			   }
		   });
		   dlg.setButton(DialogInterface.BUTTON_NEGATIVE,getString(R.string.quit_button), new DialogInterface.OnClickListener() {
	          public void onClick(DialogInterface dialog, int id) {
	               dlg.dismiss();
	          }
	       });
		   	
			   dlg.show();

		   
		   // AlertDialog creates its buttons only when it is shown, so getButton is called after
		   // show() and can still return null.
		   Button buttonQuit = dlg.getButton(DialogInterface.BUTTON_NEGATIVE);
		   	if (buttonQuit != null) {
		   		buttonQuit.setHeight(50);
		   	}
			Button buttonMore = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
			if(buttonMore!=null){
				buttonMore.setHeight(50);
			}
		try{
			boolean imagedone = false;
			File imgFile = null;
			WatchedUserData chktrakdusr = new WatchedUserData();
			// The photo is taken first from a cached PROFILE_PIC<id>.<type> file in the temporary
			// folder. Only when that file is missing does preparebinaryfile write it out.
			if( chktrakdusr.isProfilePhotoExist(trakedusrid)){
				 
				 if( !chktrakdusr.getTrackUserPhotoType().equals("") ){
					 String TempImgFile = TEMP_FOLDER+"PROFILE_PIC"+trakedusrid+"."+chktrakdusr.getTrackUserPhotoType();
					 imgFile =  new File(TempImgFile);
					 if(imgFile.exists()){
						 imagedone = true;
                      }
				 }
				 if( !imagedone){
					String TempImgFile = chktrakdusr.preparebinaryfile(TEMP_FOLDER,trakedusrid);
					imgFile =  new File(TempImgFile);
					if(imgFile.exists()){
					   imagedone = true;
                    }
				 }
			}
			// Without a photo file the bundled nophoto image is shown instead.
			if( imagedone && imgFile != null ){
                  //Decode image file to Bitmap
				  BitmapFactory.Options options = new BitmapFactory.Options();
				  options.inPreferredConfig = Config.ARGB_8888;
				  Bitmap myBitmap = BitmapFactory.decodeFile( imgFile.getAbsolutePath(), options);
				  ImageView myImage = (ImageView) mainView.findViewById(R.id.imgvwUserphoto);
				  myImage.setImageBitmap(myBitmap);
			}else{
					ImageView myImage = (ImageView) mainView.findViewById(R.id.imgvwUserphoto);
					myImage.setImageResource(R.drawable.nophoto);
			}
			TextView txtvwUsername = (TextView) mainView.findViewById(R.id.txtvwUsername);
			txtvwUsername.setText(trakdname);
			TextView txtvwUserdob_gender= (TextView) mainView.findViewById(R.id.txtvwUserdob_gender);
			String usergender = "";
			// An empty gender adds no gender text, "F" becomes Female, and any other value becomes
			// Male.
			if( trakdgender.equals(""))usergender ="";
			else if( trakdgender.equals("F"))usergender ="Female";
			else usergender ="Male";
			txtvwUserdob_gender.setText("Dob: "+trakddob+(trakdgender.equals("")?"":", "+usergender));

			TextView txtvwUserlocation = (TextView) mainView.findViewById(R.id.txtvwUserlocation);
			// The location text and the message are HTML markup, so they go through Html.fromHtml.
			if( trakdinfo.equals(""))
				trakdinfo = "Track Data Unavailable";
			txtvwUserlocation.setText(Html.fromHtml(trakdinfo+useralertmsg));
		}catch( Exception ex){
			Log.i(TAG,"Error@ShowUserInfo Exception - "+ ex.toString());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.spotem, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Without a map (Google Maps unavailable) there is nothing to switch.
		if( googmap == null ) return true;
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.menu_sethybrid:
           
			googmap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
			break;
		case R.id.menu_showtraffic:
			googmap.setTrafficEnabled(true);
			break;
		case R.id.menu_setnormal:
			
			googmap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			break;
		}
		return true;
	}
	/**
	 * TodaysDate is refreshed before each pass so that marker ages are measured from the time of
	 * that refresh.
	 */
	protected void mapLocations() {
		TodaysDate = sdf1.format( Calendar.getInstance().getTime());
		new MapUserTracksTask( this.mContext, CURR_LOGGED_USER).execute();
	}
	
    /**
     * Linear scan that returns the first key whose value equals the given value, or null when none
     * matches. Because equals is called on the given value, a null value throws
     * NullPointerException.
     */
    public static <T, E> T getKeyByValue(Map<T, E> map, E value) {
        for (Entry<T, E> entry : map.entrySet()) {
            if (value.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }
   
    /**
     * Animates the camera to a close, tilted view of the given point. Passing (0,0) asks for the
     * device's own position instead.
     */
    private void CenterMyLocation(double lat, double lon){
	    	 LatLng myLatLng;
	    	 // With (0,0) the my-location layer is switched on so that getMyLocation can return a
	    	 // fix. With no fix yet, the camera still goes to (0,0).
	    	 if( lat == 0 && lon == 0 ){
	    		 if(!googmap.isMyLocationEnabled()){
		    		 googmap.setMyLocationEnabled(true);
		    	 }
		    	 Location myLocation = googmap.getMyLocation();
				 if( myLocation != null)
				 	myLatLng = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
				 else
					myLatLng = new LatLng(lat, lon);
	    	 }else{
	    		 myLatLng = new LatLng(lat, lon);
	    	 }
			 CameraPosition myPosition = new CameraPosition.Builder()
												                      .target(myLatLng)
												                      .zoom(17)
												                      .bearing(90)
												                      .tilt(30)
												                      .build();
			 googmap.animateCamera( CameraUpdateFactory.newCameraPosition(myPosition));
	     
	}
    
   /**
    * Returns the path of a round thumbnail file for the user, creating it when needed. "W" reads
    * the photo through WatchedUserData and any other type through Users; on failure or with no
    * photo the path of the shared default thumbnail is returned. It runs on the task's background
    * thread.
    */
   private String getUserDrawable(Context myContext, String uid, String usrtyp){
    	String ThumbProfileImage = "";
    	Bitmap roundedBitmap= null;
    	boolean imagedone = false;
		try{
			WatchedUserData chktrakduser= null;
			Users chkdefusr = null;
			boolean profilephoto = false;
			String profilephototype = "";
			if( usrtyp.equals("W")){
				chktrakduser = new WatchedUserData();
				profilephoto = chktrakduser.isProfilePhotoExist(uid);
				profilephototype = chktrakduser.getTrackUserPhotoType();
			}else{
				chkdefusr = new Users();
				profilephoto =  chkdefusr.isProfilePhotoExist(uid);
				profilephototype = chkdefusr.getPhotoType();
			}
			if( profilephoto ){
				File imgFile = null;
					 
					 // A cached PROFILE_PIC file is reused when the photo type is known. Otherwise
					 // preparebinaryfile writes the photo and returns its path.
					 if( !profilephototype.equals("") ){
						 String TempImgFile = TEMP_FOLDER+"PROFILE_PIC"+uid+"."+profilephototype;
						 imgFile =  new File(TempImgFile);
						 if(imgFile.exists()){
							 imagedone = true;
	                      }
					 }
					 if( !imagedone){
						 String TempImgFile = "";
						 if( usrtyp.equals("W"))
							 TempImgFile = new WatchedUserData().preparebinaryfile(TEMP_FOLDER,uid);
						 else
							 TempImgFile = new Users().preparebinaryfile(TEMP_FOLDER,uid);
							imgFile =  new File(TempImgFile);
							if(imgFile.exists()){
							   imagedone = true;
	                        }
					 }
					 if( imagedone && imgFile != null && imgFile.exists()){
		                 //Decode image file to Bitmap
						String fName = imgFile.getName();
						String fType = "";
						// The extension is everything after the first dot of the file name. For
						// example, "PROFILE_PIC42.jpg" gives "jpg", so the thumbnail becomes
						// THUMB_PIC42.jpg.
						if( fName.contains(".")){
							fType = fName.substring(fName.indexOf(".")+1);
						}
			    		ThumbProfileImage = TEMP_FOLDER+"THUMB_PIC"+uid+"."+fType;
			    		File thumbFile = new File(ThumbProfileImage);
			    		// An existing thumbnail is reused as is: roundedBitmap stays null, so the
			    		// finally block writes nothing and the existing path is returned.
			    		if(!thumbFile.exists()){
			    		  	  BitmapFactory.Options options = new BitmapFactory.Options();
							  options.inPreferredConfig = Config.ARGB_8888;
							  Bitmap myBitmap = BitmapFactory.decodeFile( imgFile.getAbsolutePath(), options);
							  // The source bitmap is recycled after rounding, which is possible
							  // because getRoundedShape always draws into a new bitmap.
							  roundedBitmap = getRoundedShape(myBitmap, -1);
							  if( roundedBitmap != null ){
								   imagedone = true;
							   }
							  if( myBitmap != null && !myBitmap.isRecycled()){
									 myBitmap.recycle();
								 }
							 }
					 }
			  }
				}catch(OutOfMemoryError ex){
					imagedone = false;
					Log.e(TAG,"Error@getUserDrawable Read Process-OutOfMemoryError - "+ ex.toString());
				}catch( Exception ex ){
					imagedone = false;
					Log.e(TAG,"Error@getUserDrawable Read Process- Exception= "+ ex.toString());
				}finally{
					// Fall back to the default round thumbnail
					if( !imagedone){
			    		try{
			    			ThumbProfileImage = TEMP_FOLDER+"THUMB_PIC"+"default"+"."+"png";
			    			File thumbFile = new File(ThumbProfileImage);
				    		if(!thumbFile.exists()){
				        	  BitmapFactory.Options options = new BitmapFactory.Options();
				        	  options.inScaled = false;
				        	 Bitmap myBitmap = BitmapFactory.decodeResource(myContext.getResources(), R.drawable.nophoto, options).copy(Bitmap.Config.ARGB_8888, true);
				        	 roundedBitmap = getRoundedShape(myBitmap, -1);
							 if( myBitmap != null && !myBitmap.isRecycled()){
								 myBitmap.recycle();
							 }
				    		}
			    		}catch( Exception ex2){
			    			Log.e(TAG,"Error@getUserDrawable Creating Round Bitmap- Exception= "+ ex2.toString());
			    		}
					}
					// The rounded bitmap is written only when the path contains a png, jpeg or jpg
					// name. Paths ending in "png" are saved losslessly, and all others as JPEG at
					// quality 85.
					if( roundedBitmap!= null ){
						try{
	                		if(ThumbProfileImage.contains("png") || ThumbProfileImage.contains("jpeg") || ThumbProfileImage.contains("jpg")){
	                			File thumbFile = new File(ThumbProfileImage);
	                			FileOutputStream fOut = new FileOutputStream(thumbFile);
	                		    if(ThumbProfileImage.toLowerCase().endsWith("png")){
	                		    	roundedBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
	                		    }else{
	                		    	roundedBitmap.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
	                		    }    		
	                			fOut.flush();
	                			fOut.close();
	                		}
	    					// The file on disk is the only thing kept, so the bitmap is recycled
	    					// right after saving.
	    					if( roundedBitmap!= null && !roundedBitmap.isRecycled()){
	    						roundedBitmap.recycle();
	    					}
	                	}catch( Exception ex3){
	                		Log.e(TAG,"Error@getUserDrawable Creating Round Bitmap- Exception= "+ ex3.toString());
	                	}
					}
				}
			return ThumbProfileImage;
	}
   /**
    * Draws the image scaled into a 50dp square and clipped to a circle over a gray filled disc, so
    * transparent parts of the image show gray.
    */
   public Bitmap getRoundedShape2(Bitmap scaleBitmapImage) {
	   int targetWidth = getDPEquivalentPixels(50);
	   int targetHeight = getDPEquivalentPixels(50);
	   Bitmap targetBitmap = Bitmap.createBitmap(targetWidth, 
	                            targetHeight,Bitmap.Config.ARGB_8888);

	   Canvas canvas = new Canvas(targetBitmap);
	   Path path = new Path();
	   path.addCircle(((float) targetWidth) / 2,
	     ((float) targetHeight) / 2,
	     (Math.min(((float) targetWidth), 
	     ((float) targetHeight)) / 2),
	     Path.Direction.CW);
	   
	   Paint paint = new Paint();
	   paint.setColor(Color.GRAY);
	   paint.setStyle(Paint.Style.FILL);
	   paint.setAntiAlias(true);
	   paint.setDither(true);
	   paint.setFilterBitmap(true);
	   
	   canvas.drawOval(new RectF(0, 0, targetWidth,targetHeight), paint);
	   
	   // Clipping after the oval is drawn limits only the image to the circle, so the image never
	   // spills past the gray disc.
	   canvas.clipPath(path);
	   canvas.drawBitmap(scaleBitmapImage, 
	   new Rect(0, 0, scaleBitmapImage.getWidth(),
	   scaleBitmapImage.getHeight()), 
	   new RectF(0, 0, targetWidth, targetHeight), 
	   paint);
	   return targetBitmap;
	}
	/**
	 * paint later gets a BitmapShader in getRoundedShape. paintBorder keeps Paint's default colour
	 * and draws the ring around each thumbnail.
	 */
	private void setupPaint() {
		paint = new Paint();
		paint.setAntiAlias(true);
		
		fillpaint = new Paint();
		fillpaint.setAntiAlias(true);
		fillpaint.setColor(R.color.txtgradredy);
		fillpaint.setStyle(Style.FILL);

		 paintBorder = new Paint();
		 paintBorder.setAntiAlias(true);
	}
	
	/**
	 * Scales the image to a ThumbImageWidth square and paints it as a circle inside a one-pixel
	 * ring. Tag 1 adds a uniform translucent tint for the blink icon. The result is always a new
	 * ARGB_4444 bitmap, so the caller may recycle the input.
	 */
	public synchronized Bitmap getRoundedShape(Bitmap image, int tag) {
		Bitmap sbmp;
		int sourceWidth = image.getWidth();
		int sourceHeight = image.getHeight();
		// Scaling ignores aspect ratio, so a non-square photo is stretched to fill the square.
		if(sourceWidth != ThumbImageWidth || sourceHeight != ThumbImageWidth) {
		    // need to create a new scaled bitmap, and return it.
			sbmp = Bitmap.createScaledBitmap(image, ThumbImageWidth, ThumbImageWidth, false /* filter */);
		} else {
		    // no need to create a new one.
			sbmp = image;
		}
		// Example with ThumbImageWidth 60: viewWidth is 58 and circleCenter is 29. The ring has
		// radius 30 at (30,30), and the photo circle inside it has radius 29.
		int viewWidth = ThumbImageWidth - 2;
		// The shared paint field gets a new shader on every call, so the method is synchronized:
		// the mapping task and the blink runnable call it from different threads.
		shader = new BitmapShader(sbmp, TileMode.CLAMP, TileMode.CLAMP);
		paint.setShader(shader);
		int circleCenter = viewWidth / 2;
		Bitmap targetBitmap = Bitmap.createBitmap(ThumbImageWidth, ThumbImageWidth, Config.ARGB_4444);
		Canvas canvas = new Canvas(targetBitmap);
		canvas.drawCircle(circleCenter + 1, circleCenter + 1, circleCenter + 1, paintBorder);
		canvas.drawCircle(circleCenter + 1, circleCenter + 1, circleCenter, paint);
		// The gradient's start and end colours are the same, so the overlay is a flat tint over
		// the photo circle.
		if(tag==1){
			RadialGradient gradient = new RadialGradient(circleCenter + 1, circleCenter + 1, circleCenter + 1, 0x559A0E04, 0x559A0E04, Shader.TileMode.CLAMP);
			Paint p = new Paint();
			p.setDither(true);
			p.setShader(gradient);
			canvas.drawCircle(circleCenter + 1, circleCenter + 1, circleCenter, p);
		}
		return targetBitmap;
	}
	
	/**
	 * Rounds dp times density to the nearest pixel. For example, 30dp at density 1.5 is 45.5,
	 * which becomes 45.
	 */
	public static int getDPEquivalentPixels(float dpValue){
		final float scale = fScrDensity ;
		int pixel = (int) (dpValue * scale + 0.5F);
		return pixel;
	}
	
	/**
	 * Starts one blink chain per "userid_tracktype" key. The Handler is created lazily on the
	 * calling thread's looper, and the calls shown come from onProgressUpdate on the UI thread.
	 */
	public void startBlinking(String mrkrid, String tracktype) throws IllegalStateException{
    	if( mUiHandler == null){
    		mUiHandler = new Handler();
    	}
    	// A key that is already registered is skipped, so each later pass that still sees the
    	// emergency track does not add a second chain.
    	if(!blinkerlist_map.containsKey(mrkrid+"_"+tracktype)){
    		BlinkerRunnable blinker = new BlinkerRunnable(mrkrid,tracktype,"blink");
    		blinkerlist_map.put(mrkrid+"_"+tracktype,blinker);
    		mUiHandler.post(blinker);
    	}
    }
	/**
	 * Expects the combined blinker key. It cancels the pending run and restores the normal icon
	 * when a marker and a thumbnail path are stored under the same key. The key stays in
	 * blinkerlist_map, so startBlinking will not post again for it.
	 */
	public void stopBlinking(String mrkrid) throws IllegalStateException{
		if(blinkerlist_map.containsKey(mrkrid)){
			if(mUiHandler != null){
				mUiHandler.removeCallbacks(blinkerlist_map.get(mrkrid));
			}
			Marker mrkr = mrkrlist_map.get(mrkrid);
			if( mrkr != null && thumbimagelist_map.containsKey(mrkrid)){
				File imgFile = new File(thumbimagelist_map.get(mrkrid));
				if(imgFile.exists()){
					mrkr.setIcon(BitmapDescriptorFactory.fromPath(thumbimagelist_map.get(mrkrid)));
				}
			}
		}
	}
	/*
	 * converts one bitmap to another
	 */
    private Bitmap adjustOpacity(Bitmap bitmap, int opacity)
	{
		// Draws on a mutable ARGB_8888 copy when the input is immutable, because a Canvas needs a
		// mutable bitmap.
		Bitmap mutableBitmap = bitmap.isMutable()
		                       ? bitmap
		                       : bitmap.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(mutableBitmap);
		int colour = R.color.txtbmigreen;
		canvas.drawColor(colour, PorterDuff.Mode.DST_IN);
		return mutableBitmap;
	}
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (googmap == null) {
           	// getMap can return null when Google Play services or the map is unavailable. The
           	// toast is then the only result, and no markers are drawn.
           	googmap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
            if (googmap != null) {
                // The Map is verified. It is now safe to manipulate the map.
                setUpMap();
            }else{
            	Toast.makeText(TracksMapper.this, "Google Maps not available", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sets the map listeners and info window adapter, then maps the tracks.
     * <p>
     * This should only be called once and when we are sure that {@link #googmap} is not null.
     */
    private void setUpMap() {
    	// Listeners and the adapter are attached before mapLocations so that markers added by the
    	// first pass already use them.
    	googmap.setOnInfoWindowClickListener( new MapInfoWindowClickListener());
    	googmap.setOnMarkerDragListener( new MarkerDragListener());
    	googmap.setInfoWindowAdapter( new CustomInfoWindowAdapter());
    	mapLocations();
    }

    @Override
	protected void onResume() {
        super.onResume();
        setUpMapIfNeeded();
        if( mAdView != null )mAdView.resume();
        if( googmap != null ){
        	// The my-location layer is switched on while the activity is visible and switched off
        	// again in onPause.
        	if(!googmap.isMyLocationEnabled()){
        		googmap.setMyLocationEnabled(true);
        	}
        }
    }
    /*
     * Remove Blinking user from TracksMapper Activity on app onDestroy event
     */
	private void removeAllBlinkers(){
		// Cancels every blink chain, removes every marker from the map and empties the thumbnail
		// paths. Nulling mUiHandler also stops a chain whose run is already under way from posting
		// itself again.
		if(mUiHandler != null){
			if( blinkerlist_map.size() > 0 ){
				synchronized (blinkerlist_map) {
					Iterator<Entry<String, Runnable>> it = blinkerlist_map.entrySet().iterator();
				    while (it.hasNext()) {
				    	Entry<String, Runnable> pairs = it.next();
				    	if( pairs.getValue() != null ){
				    		mUiHandler.removeCallbacks(pairs.getValue());
				    	}
				    }
				    blinkerhndlrlist_map.clear();
				    blinkerlist_map.clear();
				}
			}
			mUiHandler = null;
		}
		
		synchronized (mrkrlist_map) {
			Iterator<Entry<String, Marker>> it = mrkrlist_map.entrySet().iterator();
		    while (it.hasNext()) {
		        Entry<String, Marker> pairs = it.next();
		    	if( pairs.getValue() != null ){
		    		pairs.getValue().remove();
		    	}
		    }
		    mrkrlist_map.clear();
		}
		synchronized (thumbimagelist_map) {
			Iterator< Entry<String,String> >itit = thumbimagelist_map.entrySet().iterator();
		    while(itit.hasNext()){
		        itit.next();
		        itit.remove();
		    }	    
		    thumbimagelist_map.clear();
		}		
		
	}
	
	/*
     * Remove markers and blinkers of users that are no longer in the current track list
     */
	private void removeOldBlinkers(){
		// Each marker whose key is not in TRAKLIST is removed from the map along with its blinker
		// and thumbnail entry. It runs last in a pass, after every surviving key has been added.
		// Removal goes through the iterator because the loop is still walking the map.
		try {
			synchronized (mrkrlist_map) {
				synchronized (blinkerlist_map) {
					synchronized (thumbimagelist_map) {
						Iterator<Entry<String, Marker>> it = mrkrlist_map.entrySet().iterator();
					    while (it.hasNext()) {
					        Entry<String, Marker> pairs = it.next();
					        if( !TRAKLIST.contains(pairs.getKey())){
								    	if( pairs.getValue() != null ){
								    		pairs.getValue().remove();
								    		if( blinkerlist_map.containsKey(pairs.getKey())){
											if (mUiHandler != null) {
												if (blinkerlist_map.get(pairs.getKey()) != null) {
													mUiHandler.removeCallbacks(blinkerlist_map.get(pairs.getKey()));
												}
												blinkerlist_map.remove(pairs.getKey());
											}
										}
								    		if( thumbimagelist_map.containsKey(pairs.getKey())){
								    			thumbimagelist_map.remove(pairs.getKey());
								    		}
								    	}
					    			// Entries with a null marker are dropped as well.
					    			it.remove();// avoids a ConcurrentModificationException
					        }
					    }
				  }
			   }
			  }	
			}catch(Exception ex){
				Log.e(TAG,"Error@removeOldBlinkers- Exception "+ex.toString());
			}
	}
	
	 /**
	  * Runs one mapping pass: the background thread reads prefs and tracks and writes thumbnails,
	  * while every GoogleMap call happens in onProgressUpdate. Each publishProgress sends
	  * {MarkerOptions or null, tag, user id, lat, lon, icon path, track type}.
	  */
	 class MapUserTracksTask extends AsyncTask<Void, Object, Void> {
	     private Context myContext = null;
	     private ProgressDialog dialog = null;
	     private String Curr_Logged_User = "";
	     public MapUserTracksTask(Context cntxt, String lastloggedUID){
	    	 this.myContext = cntxt;
	    	 this.dialog = new ProgressDialog(this.myContext);
	    	 this.Curr_Logged_User = lastloggedUID;
	     }
	     
	     @Override
	     protected Void doInBackground(Void... params) {
	    	 try{
	    	 	if( !Curr_Logged_User.equals("")){
	         Tracks traklst;
	    	 int nofdays_topick_tracks = 1;
	    	 String usrpicDrawablePath = "";
	    	            double latitude = 0.0, longitude = 0.0;
			  		 if( !Curr_Logged_User.equals("")){
			  			 // The value "x" stored for latitude leaves the main user at (0,0), which
			  			 // later makes CenterMyLocation use the device position.
			  			 if(!etsshrdprf.readPreferences("SPOTEM_APP_GEO_LAT_"+Curr_Logged_User, "0").equals("x")){
			  				 latitude = Double.parseDouble(etsshrdprf.readPreferences("SPOTEM_APP_GEO_LAT_"+Curr_Logged_User, "0"));
			  				 longitude = Double.parseDouble(etsshrdprf.readPreferences("SPOTEM_APP_GEO_LON_"+Curr_Logged_User, "0"));
			  			 }
			  			 // The number of days of tracks to load is a per-user pref, defaulting to
			  			 // 1.
			  			 nofdays_topick_tracks = etsshrdprf.readPreferences("SPOTEM_USERTRACKS_BYNOFDAYS_"+Curr_Logged_User, 1);
	    	    	   }
			  		 // An existing main user marker is only moved. The update carries an empty
			  		 // track type, so onProgressUpdate looks it up under the bare id.
			  		 if( mrkrlist_map.containsKey(Curr_Logged_User) ){
			  			 publishProgress( null, "markerupdate", Curr_Logged_User, latitude, longitude,"","");
			  		 }else{
			  			// The display name is loaded from Users once per activity and reused for
			  			// later passes.
			  			if( CURR_LOGGED_USERNAME.equals("")){
	                        Users usr = new Users(Curr_Logged_User);
	                        CURR_LOGGED_USERNAME =  usr.getFirstName()+" "+usr.getLastName();
			  			}
	                        usrpicDrawablePath = getUserDrawable(myContext, Curr_Logged_User,"U");
	                         //create a new MarkerOptions object
	                       MarkerOptions mrkroptnusr = new MarkerOptions()
	                       .position(new LatLng(latitude, longitude))
	                       .title( CURR_LOGGED_USERNAME)
				  	       .snippet("mainuser")
	                       .icon(BitmapDescriptorFactory.fromPath(usrpicDrawablePath));
	                       publishProgress(mrkroptnusr, "mainuser", Curr_Logged_User, latitude, longitude,usrpicDrawablePath,"");
			  		 }
	                 traklst = new Tracks();
	                 // Tracked users are mapped in the order returned by getMappingTracks. A user
	                 // already on the map under "id_type" only gets a position update, without
	                 // rebuilding the thumbnail or snippet.
	                 ArrayList<Tracks> tracksList = traklst.getMappingTracks(Curr_Logged_User, nofdays_topick_tracks);
	                 int cnt = tracksList.size();
	                 int k=0;
	                 for( int j=0;j<cnt;j++){
	                	 traklst = tracksList.get(j);
	                	 k++;
	                	 	usrpicDrawablePath = "";
	                        latitude = traklst.getTrackedLat();
	                        longitude = traklst.getTrackedLon();
	   
	                        if( mrkrlist_map.containsKey(traklst.getTrackedUserID()+"_"+traklst.getTrackType())){
					  			 publishProgress( null, "markerupdate", traklst.getTrackedUserID(), latitude, longitude,"",traklst.getTrackType());
				            }else{
			                //create a new MarkerOptions object
			                usrpicDrawablePath = getUserDrawable(myContext, traklst.getTrackedUserID(),"W");
			                String locationinfo = "";
			                // Without stored track info, the location text is built from a reverse
			                // lookup at the track position, using fields 5, 0, 1 and 2 of the
			                // returned array.
			                if( traklst.getTrackedInfo().equals("")){
		        	        GeoUtils geu = new GeoUtils(this.myContext);
		        	        String[] addrdata = geu.GetGeoACCCPPDetails(latitude, longitude);
		        	        locationinfo = addrdata[5]+", "+addrdata[0]+", "+addrdata[1]+", "+addrdata[2];
			                }else locationinfo = traklst.getTrackedInfo();
			                // Only the date part of "yyyy-MM-dd HH:mm:ss" is kept. For example,
			                // "2014-03-01 10:20:00" gives "2014-03-01", which is passed on as
			                // TRACKED_DATE.
			                String dateonlyvalue = traklst.getTrackedDate().split(" ")[0];
			                // Field order must match the parsing in ShowUserInfo. A "|" inside any
			                // value would shift every later field.
			                String pipeduserdata = traklst.getTrackedUserID()+"|"+traklst.getTrackUserName()+"|"+traklst.getTrackUserDob()+"|"+traklst.getTrackUserGender()+ 
			                		"|"+locationinfo+"|"+traklst.getTrackType()+"|"+traklst.getSentMessage()+"|"+traklst.getRecievedMessage()+"|"+dateonlyvalue;
			                       // The age in the title is measured against TodaysDate, taken
			                       // when this pass started.
			                       MarkerOptions mrkroptnwatchedusr = new MarkerOptions()
			                                  .position(new LatLng(latitude, longitude))
			                                  .title(traklst.getTrackUserName()+" ("+Configuration.getTimeDiff(traklst.getTrackedDate(), TodaysDate)+")")
			                                  .snippet(pipeduserdata)
			                                  .draggable(true)
							                  .icon(BitmapDescriptorFactory.fromPath(usrpicDrawablePath));
						        	        publishProgress(mrkroptnwatchedusr, "trackeduser", traklst.getTrackedUserID(), latitude, longitude,usrpicDrawablePath,traklst.getTrackType());
						        }
	                         }
	                 // k counts loop passes, so it equals cnt once the loop has finished,
	                 // including when there are no tracks. The cleanup is skipped when an
	                 // exception ends the pass early.
	                 if(k == cnt){
	                	 publishProgress(null, "cleanoldblinkers", "", 0,0,"");
	                 }
	    	 }
	     	}catch(Exception ex){
				Log.e(TAG,"Error@MapUserTracksTask- Exception: "+ex.toString());
			}

	    	 return null;
	     }
	     @Override
	     protected void onPreExecute() {
	    	 // TRAKLIST is cleared on the UI thread before the pass starts, so it holds only keys
	    	 // seen in this pass.
	    	 if( TRAKLIST.size() > 0 ) TRAKLIST.clear();
	    	 if(dialog != null){
	    		 dialog.setMessage(Html.fromHtml("<font color=white>preparing mappings...</font>"));
	    		 dialog.setIndeterminate(true);
	    		 dialog.setCancelable( true);
	    		 dialog.show();
	    	 }
	     }
	     
	     @Override
	     public void onProgressUpdate(Object... result) {
	        // Do UI update elements...
	        super.onProgressUpdate(result);
	        // Progress updates arrive on the UI thread in the order they were published, so
	        // "cleanoldblinkers" always comes after every marker update of the pass.
	        String tagstr=(String) result[1];
	        String mrkrid =(String) result[2];
	        if( tagstr.equals("mainuser")){
				    	if( result[0] != null ){
					    	MarkerOptions mrkroptn = (MarkerOptions) result[0];
					    	// The main marker is stored under the bare user id, and the camera
					    	// moves to it only when it is first created.
					    	Marker mrkr = googmap.addMarker(mrkroptn);
					    	mrkrlist_map.put(mrkrid, mrkr);
					    	//force center to my latest location
					    	CenterMyLocation(mrkr.getPosition().latitude, mrkr.getPosition().longitude);
					    	if(!TRAKLIST.contains(mrkrid)){
							    TRAKLIST.add(mrkrid);
			                }
				    	}
			}else if( tagstr.equals("trackeduser")){
				String iconpath = (String) result[5];
				String tracktype=(String) result[6];
				if( result[0] != null ){
			    	MarkerOptions mrkroptn = (MarkerOptions) result[0];
			    	Marker mrkr = googmap.addMarker(mrkroptn);
			    	// The marker goes under "id_type" but its thumbnail goes under the bare id, so
			    	// one user with several track types shares one thumbnail path.
			    	mrkrlist_map.put(mrkrid+"_"+tracktype, mrkr);
			    	thumbimagelist_map.put(mrkrid, iconpath);
			    	if(!TRAKLIST.contains(mrkrid+"_"+tracktype)){
					    TRAKLIST.add(mrkrid+"_"+tracktype);
	                }
			    	// Emergency tracks start blinking as soon as their marker exists.
			    	if(tracktype.equals("E")){
							startBlinking(mrkrid,tracktype);
	                }
				}
			}else if( tagstr.equals("markerupdate")){
				double lat = (Double) result[3];
				double lon = (Double) result[4];
				String tracktype=(String) result[6];
				// The main user's marker is stored under its user id alone
				String mrkrkey = (tracktype.equals("") && mrkrlist_map.containsKey(mrkrid)) ? mrkrid : mrkrid+"_"+tracktype;
				Marker mrkr = mrkrlist_map.get(mrkrkey);
	            if( mrkr != null ){
	            	// The marker is moved only when its coordinates change.
	            	if( mrkr.getPosition().latitude != lat || mrkr.getPosition().longitude != lon ){
	            		mrkr.setPosition(new LatLng(lat,lon));
			    		mrkrlist_map.put(mrkrkey, mrkr);
	            	}
		    	}
	            if(!TRAKLIST.contains(mrkrkey)){
				    TRAKLIST.add(mrkrkey);
                }
	            if(tracktype.equals("E")){
							startBlinking(mrkrid,tracktype);
	                }
			}else if( tagstr.equals("cleanoldblinkers")){
				// Pruning runs here on the UI thread because it removes markers from the map.
				removeOldBlinkers();
			}
    	 
	    	if(dialog != null){
	    		dialog.setMessage(Html.fromHtml("<font color=white>adding tracks to map...</font>"));
	    	}

	     }
	     
	     @Override
	     protected void onPostExecute(Void result) {
	    	// After the dialog is dismissed, the chime is started or stopped according to the
	    	// per-user beep preference and whether any blinker is registered.
	    	if(dialog != null){
	    		dialog.dismiss();
	    	}
	    	 // Starting the emergency beeper when beeping is on for the user
			if(etsshrdprf.readPreferences("SPOTEM_USERBEEP_ON_"+Curr_Logged_User, "N").equals("Y")){
				prepareEmergencyBeeper();
        	}
	     }
	 }
	 
	 /**
	  * Supplies the whole info window view, a single TextView showing the marker title. The
	  * adapter inflates this view once and reuses it for every marker.
	  */
	 class CustomInfoWindowAdapter implements InfoWindowAdapter {
		 private final View mymarkerview;
		 
		 CustomInfoWindowAdapter() {
	            mymarkerview = getLayoutInflater().inflate(R.layout.gmapinfowindow, null);
		 }
		 
		 @Override
		  public View getInfoWindow(Marker marker) {
		           // Returning a non-null view from getInfoWindow replaces the whole default
		           // window, so getInfoContents below is not used.
		           render(marker, mymarkerview);
		            return mymarkerview;
		  }
		 @Override
		 public View getInfoContents(Marker marker){
			 return null;
			 
		 }
		 
		 private void render(Marker marker, View view){
			 	// The root of gmapinfowindow must be a TextView, or this cast fails.
			 	TextView titlevw = (TextView) view;
				titlevw.setText(marker.getTitle());
			}
		   
		}
	 
	 private class MapInfoWindowClickListener implements OnInfoWindowClickListener{

			@Override
			public void onInfoWindowClick(Marker mrkr) {
				// The logged-in user's own marker, whose snippet is "mainuser", opens no dialog.
				if( !mrkr.getSnippet().equals("mainuser")){
					ShowUserInfo(mrkr.getTitle(),mrkr.getSnippet());	
				}
			}
	 }
	/**
	 * Tracked-user markers are draggable, but these callbacks do nothing, so a drag only moves the
	 * marker on screen until the next position update.
	 */
	private class MarkerDragListener implements OnMarkerDragListener{
	@Override
	public void onMarkerDrag(Marker marker) {
	}
	@Override
	public void onMarkerDragEnd(Marker marker) {
	}
	@Override
	public void onMarkerDragStart(Marker marker) {
	}
	}
    @Override
	protected void onPause(){
		if(mAdView != null)mAdView.pause();
		super.onPause();   
		if( googmap != null ){
        	// Switching the location layer off while paused stops location updates for the map
        	// until onResume turns the layer back on.
        	if(googmap.isMyLocationEnabled()){
        		googmap.setMyLocationEnabled(false);
        	}
        }  
	}
    
public void prepareEmergencyBeeper() {
		// The chime plays while at least one blinker is registered, and stops when none is
		// registered and the player is playing.
		if (blinkerlist_map.size() > 0) {
			// Starting beeper for Emergency blinking user
			if (mplayer == null || !mplayer.isPlaying()) {
				startBeeping();
			}

		} else if (mplayer != null && mplayer.isPlaying()) {
			stopBeeping();
		}
	}
    
    private void startBeeping(){
		// A player is only built when none exists, so calling this with an existing but stopped
		// player does nothing.
		if(mplayer == null){
	    	 	mplayer = new MediaPlayer();
	    	 	
			try{
			     		// The chime is read from the app's assets. The descriptor's offset and
			     		// length select that asset inside the APK.
			     		AssetFileDescriptor afd = getAssets().openFd("Electronic_Chime.mp3");
			     		if( afd != null ){
			     			mplayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			     	    	afd.close();
			     	    	// Looping keeps the chime going until stopBeeping releases the player.
			     	    	mplayer.setLooping(true);
		        		 	mplayer.prepare();
		        		 	mplayer.start();
			     		}
			  }catch(IOException ex){
				Log.e(TAG,"Error@startBeeping IOException:"+ex.toString());	 
			  }catch(IllegalArgumentException ex){
				 Log.e(TAG,"Error@startBeeping IllegalArgumentException:"+ex.toString());
			  }catch(SecurityException ex){
				  Log.e(TAG,"Error@startBeeping SecurityException:"+ex.toString());
			  }catch(Exception ex){
					Log.e(TAG,"Error@startBeeping Exception:"+ex.toString());
				}
		}
     }
    
    /**
     * Releasing and nulling the player lets the next startBeeping build a fresh one.
     */
    private void stopBeeping(){
    	try{
    		if(mplayer != null){
    			mplayer.stop();
    			mplayer.release();
    			mplayer = null;
    		}
    	}catch(Exception ex){
    		Log.e(TAG,"Error@stopBeeping Exception:"+ex.toString());	
    	}
    }
	/** Called before the activity is destroyed. */
	 @Override
	 protected void onDestroy() {
		// Destroy the AdView.
		 if (mAdView != null) {
			 mAdView.destroy();
		 }
		 // The receiver is unregistered before teardown so that a late refresh broadcast cannot
		 // start a new mapping pass.
		 if(intentRefreshReceiver != null){
	        	unregisterReceiver(intentRefreshReceiver);
	        	intentRefreshReceiver = null;
	       }
		 super.onDestroy();
		 // Blink chains and markers are cleared after the activity is destroyed, and stopBeeping
		 // releases the player.
		 removeAllBlinkers();
		 stopBeeping();
	}
	 /**
	  * For blinking effects of the user icon..
	  */
	public class BlinkerRunnable implements Runnable{
			/**
			 * _WHAT holds the icon the next run will show, "blink" or "noblink", and flips after
			 * every run.
			 */
			private String _ID,_WHAT,_TYPE;
			public BlinkerRunnable(String id, String traktyp, String what){
				_ID = id;
				_TYPE =traktyp;
				_WHAT = what;
			}
            /**
             * Each run switches the marker between its normal thumbnail and its BLINK_ version,
             * then posts itself again one second later, so removeCallbacks with this runnable
             * ends the chain.
             */
            public void run(){
            	// The marker is found by "id_type" and the thumbnail by the bare id, matching how
            	// onProgressUpdate stores them.
            	Marker mrkr = mrkrlist_map.get(_ID+"_"+_TYPE);
            	if(mrkr != null ){
            		boolean imagedone = false;
            		if( thumbimagelist_map.containsKey(_ID)){
            			String ThumbProfileImage = thumbimagelist_map.get(_ID);
            			File imgFile = new File(ThumbProfileImage);
						if(imgFile.exists()){
							String fName = imgFile.getName();
							// The blink icon sits beside the thumbnail with a BLINK_ prefix. For
							// example, THUMB_PIC42.png becomes BLINK_THUMB_PIC42.png, which is
							// built once and then reused.
							String ThumbBlinkProfileImage = TEMP_FOLDER+"BLINK_"+fName;
				            File thumbFile = new File(ThumbBlinkProfileImage);
							if(!thumbFile.exists()){
				               	 try{
				               		 	BitmapFactory.Options options = new BitmapFactory.Options();
									    options.inPreferredConfig = Config.ARGB_8888;
									    Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options);
									    if( myBitmap != null ){
											// The thumbnail is already ThumbImageWidth square, so
											// getRoundedShape skips scaling and only adds the ring
											// and the tag-1 tint.
											Bitmap roundedBitmap = getRoundedShape(myBitmap,1);
											if( roundedBitmap != null ){
												if(ThumbBlinkProfileImage.contains("png") || ThumbBlinkProfileImage.contains("jpeg") || ThumbBlinkProfileImage.contains("jpg")){
							                		File myFile = new File(ThumbBlinkProfileImage);
							                		FileOutputStream fOut = new FileOutputStream(myFile);
								                    if(ThumbBlinkProfileImage.toLowerCase().endsWith("png")){
								                		roundedBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
							                		}else{
							                			roundedBitmap.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
								                	}    		
							                		fOut.flush();
							                		fOut.close();
							                		imagedone = true;
							                	}
												 if( !roundedBitmap.isRecycled()){
													 roundedBitmap.recycle();
				        					 }
											}
											if( !myBitmap.isRecycled()){
												myBitmap.recycle();
											}
									    }
							               	 }catch(OutOfMemoryError ex){
							         			imagedone = false;
							         			Log.e(TAG, "Error@BlinkerRunnable Read Process-OutOfMemoryError - "+ ex.toString());
							         		}catch( Exception ex ){
							         			imagedone = false;
							         			Log.e(TAG, "Error@BlinkerRunnable Read Process- Exception= "+ ex.toString());
							         		}
							         }else{
							        	 // An existing blink file counts as ready, so later runs
							        	 // only swap icons.
							        	 imagedone = true;
							         }
								    if( imagedone ){
									 boolean infowinopen = false;
									 // An info window that was open before the icon change is
									 // shown again afterwards.
									 infowinopen = mrkr.isInfoWindowShown();
									 if(_WHAT.equals("blink")){
										mrkr.setIcon(BitmapDescriptorFactory.fromPath(ThumbBlinkProfileImage));
									 }else{
										mrkr.setIcon(BitmapDescriptorFactory.fromPath(ThumbProfileImage));
									 }
									 if(infowinopen){
										mrkr.showInfoWindow();
									 }
								    }
								   
								}
							}
	        			}
				// The runnable reposts itself every second while the handler exists, even when the
				// marker or thumbnail is missing. Only removeCallbacks or a null mUiHandler ends
				// the chain.
				if(mUiHandler != null){
					
					if(_WHAT.equals("blink")){
						_WHAT = "noblink";
					}else{
						_WHAT = "blink";
					}
		    		// Schedule another blink
		    		mUiHandler.postDelayed(this, 1000);
				}
	 }
}
}
