/*
 * Lists the emergency alerts recorded for one day for the logged-in user, twenty per page, with
 * buttons and a date picker to move between days and a banner ad at the bottom. Every load goes
 * through ShowUserTracks, which starts a UserTrackListingTask. On a day's first page that task
 * counts the alerts, then fetches one page, builds a row per alert and hands each piece to the UI
 * thread through tagged progress updates. Rows whose profile picture is not on disk queue their
 * ImageView in Image_ListCollector. When the listing ends, ImageLoad walks that queue one index at
 * a time and starts an ImageUrlLoad per picture, which reads the image from the local store or the
 * network. The paging fields and the PageLoading flag are shared by the click handlers and the
 * tasks, and navigation is refused while a listing runs.
 */
package trak.spotem.location;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import trak.spotem.location.dbclasses.Tracks;
import trak.spotem.location.dbclasses.WatchedUserData;
import trak.spotem.location.utils.API;
import trak.spotem.location.utils.ClickSpan;
import trak.spotem.location.utils.Configuration;
import trak.spotem.location.utils.ImageUtils;

public class ShowEmergencyAlerts extends Activity {
	/**
	 * Set in onCreate and read by the tasks, the date picker and dpToPx, so none of them may run
	 * before onCreate.
	 */
	public static Context mycontext;
	/**
	 * Taken from the launching intent; while it stays empty, onCreate loads no alerts.
	 */
	private String CURR_LOGGED_USER = "";
	/**
	 * Paths are built by appending a file name straight onto this value, with no separator added.
	 */
	private String TEMP_FOLDER = "";
	/**
	 * sdf1 handles full date-times and sdf2 plain days; getDateTimeFromSqlite also makes sdf2
	 * non-lenient.
	 */
	private SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * True from the listing task's onPreExecute until its onPostExecute; every date and page
	 * control checks it before acting.
	 */
	private boolean PageLoading=false;
	private TextView txtvwusertrackinfolisthdr = null; 
	/**
	 * Formatted from the current time in onCreate, then passed to
	 * Configuration.getTimeDiff as the reference point for each alert's age.
	 */
	private String TodaysDate = ""; //This date is used for getting different between update datetime and now datetime
	/**
	 * Optional day in sdf2 form; when it is empty or does not parse, the screen opens on the
	 * current day.
	 */
	private String TRACKED_DATE="";
	/**
	 * ImageViews still waiting for a downloaded picture; the listing task adds them and
	 * ImageUrlLoad removes each one once its bitmap is shown.
	 */
	private List<ImageView> Image_ListCollector = new ArrayList<ImageView>();
	/**
	 * Size of the queue when the listing finished; ImageUrlLoad compares its own index against
	 * this minus one to spot the last picture.
	 */
	private int Image_ListCollectorSize=0;
	/**
	 * Set when the task for the last queued index finishes while views remain in the queue,
	 * otherwise cleared.
	 */
	private boolean ImageDownloadIncomplete=false;
	/**
	 * Row offset of the current page; only this offset and the page size reach the query, and
	 * showTo is kept as the end of the range.
	 */
	private int showFrom=0;
    private int showTo=0;
    private int iTotalRecords=0;
    /**
     * -1 means the day has not been counted yet, which makes the next listing task fetch the total
     * first.
     */
    private int iNumberOfPages=-1;
    /**
     * -1 before counting, 0 when the day has no alerts, otherwise 1-based.
     */
    private int iCurrentPage=-1;
    private int iResultsPerPage=20;
    private final int NB_PAGES = 10;
	public static final String TAG = "ShowEmergencyAlerts";
	/**
	 * Its resume, pause and destroy calls follow the activity lifecycle below.
	 */
	private AdView mAdView = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.showemergencyalerts);
        mycontext=this;
        
		Bundle b;
		// Extras may be absent, and each key is read only when present.
		b = getIntent().getExtras();
		if (b != null){
			if(b.containsKey("CURR_LOGGED_USER")){CURR_LOGGED_USER=b.getString("CURR_LOGGED_USER");}
			if(b.containsKey("TRACKED_DATE")){TRACKED_DATE=b.getString("TRACKED_DATE");}
		}
		TEMP_FOLDER=MyApplication.getTemporaryStorage();
		
		// Parsed to midnight of the given day, or the current date-time when TRACKED_DATE is empty
		// or invalid.
		Calendar caldate =getDateTimeFromSqlite(TRACKED_DATE,false);
		// Uses the real current time rather than the displayed day, so alert ages are measured
		// from now.
		TodaysDate= sdf1.format(Calendar.getInstance().getTime()); //Today's date with time
		String todaydate= sdf2.format(caldate.getTime());//Today's date without time
		// Stepping back one day and then forward two leaves prevdate one day before the shown day
		// and nextdate one day after it.
		caldate.add(Calendar.DATE,-1);
		String prevdate= sdf2.format(caldate.getTime());//Previous date without time
		caldate.add(Calendar.DATE, 2);
		String nextdate= sdf2.format(caldate.getTime());//next date's date without time
		
        txtvwusertrackinfolisthdr=(TextView) findViewById(R.id.txtvwusertrackinfolisthdr);
        
        ((TextView) findViewById(R.id.txtvwNewsyearlbl)).setText(todaydate);
		((TextView) findViewById(R.id.txtvwNewsyearlbl)).setOnClickListener(btnClickListener);
        
        ((Button) findViewById(R.id.btnLeftnavdate)).setOnClickListener(btnClickListener);
        ((Button) findViewById(R.id.btnLeftnavdate)).setTag(prevdate);
        
        ((Button) findViewById(R.id.btnRightnavdate)).setOnClickListener(btnClickListener);
        ((Button) findViewById(R.id.btnRightnavdate)).setTag(nextdate);
        
        ((Button) findViewById(R.id.btnpgLeftnavdate)).setOnClickListener(btnClickListener);
        ((Button) findViewById(R.id.btnpgRightnavdate)).setOnClickListener(btnClickListener);
        
        ((Button) findViewById(R.id.btnCancel)).setOnClickListener(btnClickListener);
        
      		//setting up the banner advertisement section
          	mAdView = (AdView) findViewById(R.id.ad);    	
            // Both callbacks are empty, so a failed ad load has no effect on the alert list.
            mAdView.setAdListener(new AdListener() {
            	@Override
                public void onAdLoaded() {
                }
            	@Override
                public void onAdFailedToLoad(int errorcode) {
                }
            });
            // The ad request carries the keywords from the app's string resources.
            AdRequest adRequest = new AdRequest.Builder()
            .addKeyword(this.getString(R.string.admob_keywords))
            .build();
            mAdView.loadAd(adRequest);
        //End of advertisement setup
          	
        resetLoadVars();
        
        // With no user given, the screen shows the date controls but never lists anything.
        if(!CURR_LOGGED_USER.equals("")){
        	ShowUserTracks(todaydate,showFrom,iResultsPerPage);
        }
    }
	
	/**
	 * One listener serves every control and dispatches on the view id.
	 */
	private View.OnClickListener btnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.btnCancel:
            	finish();
            	break;
            // This button's tag always holds the day it will show; after showing it, the tag moves
            // one day back and the right button gets the day after, so the pair keeps bracketing
            // the displayed day.
            case R.id.btnLeftnavdate:
            	if(!PageLoading){
            		if(v.getTag()!=null){
	            		// Clearing the paging state sets iNumberOfPages to -1, so the task
	            		// recounts alerts for the new day.
	            		resetLoadVars();
	            		String selectdate=v.getTag().toString();
	            		Calendar prevcaldate=getDateTimeFromSqlite(selectdate,false);
	            		((TextView) findViewById(R.id.txtvwNewsyearlbl)).setText(selectdate);
	            		prevcaldate.add(Calendar.DATE,-1);
	            		v.setTag(sdf2.format(prevcaldate.getTime()));
	            		prevcaldate.add(Calendar.DATE, 2);
	            		((Button) findViewById(R.id.btnRightnavdate)).setTag(sdf2.format(prevcaldate.getTime()));
	            		
	            		ShowUserTracks(selectdate,showFrom,iResultsPerPage);
            		}
            	}else{
            		Toast.makeText(mycontext,"Page being loaded..",Toast.LENGTH_SHORT).show();//Process still running so shud not allow to proceed
            	}
            	break;
            // Tapping the date label opens the picker, whose reply arrives in ondatepickhandler.
            case R.id.txtvwNewsyearlbl:
            	if(!PageLoading){
            		showdatepicker(v);
            	}
            	else{
            		Toast.makeText(mycontext,"Page being loaded..",Toast.LENGTH_SHORT).show();//Process still running so shud not allow to proceed
            	}
            	break;
            case R.id.btnRightnavdate:
            	if(!PageLoading){
	            	if(v.getTag()!=null){
		            	String selectdate=v.getTag().toString();
		            	Calendar nextcaldate=getDateTimeFromSqlite(selectdate,false);
		            	// Parsed days sit at midnight, so today passes this check but any later
		            	// day is refused.
		            	if(nextcaldate.before(Calendar.getInstance())){
			            	resetLoadVars();
			            	((TextView) findViewById(R.id.txtvwNewsyearlbl)).setText(selectdate);
			            	nextcaldate.add(Calendar.DATE,-1);
			            	((Button) findViewById(R.id.btnLeftnavdate)).setTag(sdf2.format(nextcaldate.getTime()));
			            	nextcaldate.add(Calendar.DATE, 2);
			            	v.setTag(sdf2.format(nextcaldate.getTime()));
			            	
			            	ShowUserTracks(selectdate,showFrom,iResultsPerPage);
		            	}else{
		            		Toast.makeText(mycontext,"No tracks available beyond this date",Toast.LENGTH_SHORT).show();
		            	}
	            	}
            	}else{
            		Toast.makeText(mycontext,"Page being loaded..",Toast.LENGTH_SHORT).show();//Process still running so shud not allow to proceed
            	}
            	break;
            case R.id.btnpgLeftnavdate:
            	// Ignored on page 1; at page -1 or 0 handlePagingAction does nothing because the
            	// total is zero.
            	if(!PageLoading && iCurrentPage!=1){
            		handlePagingAction("Prev");
            	}
            	break;
            case R.id.btnpgRightnavdate:
            	// Ignored when already on the last page.
            	if(!PageLoading && iCurrentPage!=iNumberOfPages){
            		handlePagingAction("Next");
            	}
            	break;
            }
        }
	};
	
	/**
	 * Resetting the global vars used in page loading
	 */
	private void resetLoadVars(){
		// Puts paging back to its never-counted state, so the next listing starts on page 1 of a
		// fresh count.
		showFrom=0;
	    showTo=0;
	    iTotalRecords=0;
	    iNumberOfPages=-1;
	    iCurrentPage=-1;
	    
	    (findViewById(R.id.rellytusertrackslist)).setTag(Integer.toString(iCurrentPage));
	}
	

	/**
	 * This function will be called from the AsyncTask-onProgressUpdate function so will update the UI
	 * @param numrecs - to identify the total number of pages
	 */
	public void initializePagination(int numrecs){
		/* Called from Asynchnous progress update thread,
		 * so that the calling thread can update the UI component */
		iTotalRecords=numrecs;
		
		// Rounds up: 45 alerts at 20 per page gives 2 full pages plus 5 left over, so 3 pages.
		iNumberOfPages = iTotalRecords / iResultsPerPage;
  
		if(iTotalRecords % iResultsPerPage != 0) {
			iNumberOfPages++;
		}
		
		// A counted day with alerts opens on page 1; with 45 alerts showFrom is 0 and showTo is
		// 20, and with 7 alerts showTo is capped to 7.
		if(iNumberOfPages>0) { //FIRST time entry
			iCurrentPage=1;
			
			showFrom=(iCurrentPage - 1) * iResultsPerPage;
			if(showFrom<0){showFrom=0;}
			
			//set the showTo variable
			showTo = iCurrentPage * iResultsPerPage;
			if(showTo>=iTotalRecords){
				showTo=iTotalRecords;
			}
		}
		else{//No REcords fetched on first entry
			// With no alerts the label reads page 0 of 0 and both page buttons stay inert.
			iCurrentPage=0;
			showFrom=0;
			showTo=0;
		}
	}
	
	/**
	 * Handling the paging related actions
	 * @param tag - to identify the action say next or previous
	 */
	public void handlePagingAction(String tag){
		//If there is records altogether then we do paging related things
		if(iTotalRecords>0){
			
			if(tag.equalsIgnoreCase("Next")){ //for next page button
				if(iCurrentPage<iNumberOfPages){
					iCurrentPage=iCurrentPage+1;//increment the page by one
				}else{
					String currdatedisplayontext=((TextView) findViewById(R.id.txtvwNewsyearlbl)).getText().toString();
					ShowUserTracks(currdatedisplayontext,showFrom,iResultsPerPage);
				}
			}else if(tag.equalsIgnoreCase("Prev")){ //for prev page button
				// Prev stops at page 1.
				if(iCurrentPage>1){
					iCurrentPage=iCurrentPage-1;//decrement the page by one
				}
			}
			
			//reset the showFrom value and showTo value as needed for the query
			showFrom=(iCurrentPage - 1) * iResultsPerPage;
			if(showFrom<0){showFrom=0;}
			
			//set the showTo variable 
			showTo = iCurrentPage * iResultsPerPage;
			if(showTo>=iTotalRecords){ showTo=iTotalRecords;}
			
			((TextView) findViewById(R.id.txtvwcurrpagelbl)).setText("page "+iCurrentPage + " of "+iNumberOfPages); 
			// The day is taken back from the label text, so that text must stay in sdf2 form.
			String currdatedisplayontext=((TextView) findViewById(R.id.txtvwNewsyearlbl)).getText().toString();
			
			ShowUserTracks(currdatedisplayontext,showFrom,iResultsPerPage);
		}
	}
	
	private void showdatepicker(View v){
    	// PopDatePicker gets the label view and the handler below, which receives its reply.
    	new PopDatePicker(mycontext,v,ondatepickhandler);
    }
	
    private Handler ondatepickhandler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            // An empty reply is ignored, and only a status of OK starts a reload.
            if(!msg.getData().isEmpty()){
                if(msg.getData().getString("status").equals("OK")){
                	resetLoadVars();
                	String date_hypened = msg.getData().getString("date_hypened");
                	// A picked day that fails to parse becomes the current day.
                	Calendar caldate =getDateTimeFromSqlite(date_hypened,false);
                	
                	// The picked day is loaded first, then the left and right tags are reset to
                	// the days around it.
                	ShowUserTracks(sdf2.format(caldate.getTime()),showFrom,iResultsPerPage);
                	
                	caldate.add(Calendar.DATE,-1);
                	((Button) findViewById(R.id.btnLeftnavdate)).setTag(sdf2.format(caldate.getTime()));
                	caldate.add(Calendar.DATE, 2);
                	((Button) findViewById(R.id.btnRightnavdate)).setTag(sdf2.format(caldate.getTime()));
                }
            }
        }
    };
    
    /**
     * AsyncTask instances run once, so each call builds a new task with the given day, row offset
     * and row limit.
     */
    public 	void ShowUserTracks(String sdate, int offset, int maxRows){
	    	//Execute the task to list the alerts of the given date
			new UserTrackListingTask(mycontext,sdate,offset,maxRows).execute();
	}
    
    /**
     * Builds the rows in the background and attaches them on the UI thread; each progress update
     * is an array of row view, layout params, tag and payload.
     */
    class UserTrackListingTask extends AsyncTask<Void, Object, Void> {
		private Context myContext=null;
		private ProgressDialog dialog = null;
		private String selectDate = "";
		private int offset = 0;
		private int rowsLimit = 0;
		
		public UserTrackListingTask(Context cntxt, String sdate, int offset, int rowslmt) {
			myContext=cntxt;
			dialog = new ProgressDialog(myContext);
			selectDate = sdate;
			this.offset = offset;
			this.rowsLimit = rowslmt;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try{
				// Rows get consecutive view ids starting at 50, so each row can be placed below
				// the one before it.
				int vwID = 50 ;
				
				int idcounter=vwID;
				int rowid=idcounter;
				
				Tracks traklst = new Tracks();
				
				// Only a freshly reset day is counted; the total goes into iTotalRecords here, and
				// the page numbers are worked out on the UI thread through the initialize update.
				if(iNumberOfPages == -1){
					//Get the number of records on first entry
					int totaltracks = traklst.getEmergencyAlertCount(selectDate, CURR_LOGGED_USER, "trakdbyid");
					iTotalRecords = totaltracks;
					//initialize the pagination.
				    publishProgress(null,null,"initialize",totaltracks);
				}
				// Fetches at most rowsLimit alerts starting at offset for the day and user.
				ArrayList<Tracks> trackList = traklst.getEmergencyAlertList(selectDate, CURR_LOGGED_USER, "trakdbyid", offset, rowsLimit);
				int numoftracks = trackList.size();
				// Singular wording below two: 0 gives 0 alert, 1 gives 1 alert, 5 gives 5 alerts.
				publishProgress(null,null,"header", selectDate + " (" + (iTotalRecords > 1 ? iTotalRecords + " alerts" : iTotalRecords + " alert") +")");
				// Refreshes the page label; the row count in the payload is not read there.
				publishProgress(null,null,"paginator", numoftracks);
				for (int j=0; j<numoftracks;j++) {
					traklst = trackList.get(j);
					// The tracked date must hold a space before its time; without one this throws,
					// and the outer catch ends the listing with the rows built so far.
					String timeonlyvalue=traklst.getTrackedDate().split(" ")[1];
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					// The first row sits at the top and each later row goes below the previous
					// row's id.
					if (j > 0){lp.addRule(RelativeLayout.BELOW, rowid);}
	                View vi = View.inflate(myContext, R.layout.emergencyalert_list_rows, null);
	                vi.setId(idcounter);
	                String tracinfo=traklst.getTrackedInfo();
	                
	                // A message line is added when either message is present: sent A with received
	                // B shows A-B, received B alone shows B, and sent A alone shows A-; the text
	                // is HTML-escaped because the whole block is rendered as HTML.
	                if(!traklst.getSentMessage().equals("") || !traklst.getRecievedMessage().equals("")){
		                tracinfo=tracinfo+"" +
		                		"<br><font color='black'><b>Message from user:-</b> </font>" +
		                		"<br>" +
		                		"<font color='#6B0256'>" +
		                		TextUtils.htmlEncode(!traklst.getSentMessage().equals("") ? traklst.getSentMessage()+"-"+traklst.getRecievedMessage() : traklst.getRecievedMessage()) +
		                		"</font>";
	                }
	                
	                ((TextView) vi.findViewById(R.id.txtvwUsername)).setText(traklst.getTrackUserName());
	                ((TextView) vi.findViewById(R.id.txtvwUserdob_gender)).setText(traklst.getTrackUserDob()+", "+(traklst.getTrackUserGender().equals("F") ? "Female": "Male"));
	                ((TextView) vi.findViewById(R.id.txtvwUpdated_time)).setText(timeonlyvalue+", "+Configuration.getTimeDiff(traklst.getTrackedDate(),TodaysDate));
	                ((TextView) vi.findViewById(R.id.txtvwUserlocation)).setText(Html.fromHtml(tracinfo));
	                // Numbers are comma-separated; an empty string still splits to one empty
	                // element, so the first element is checked rather than the length.
	                final String[] telenos = traklst.getTrackMobileNo().split(",");
	                if(telenos.length>0){
	                	if(!telenos[0].equals("")){
			                ((TextView) vi.findViewById(R.id.txtvwUserphones)).setText(Html.fromHtml("<font color='black'>Dial Phones: </font> "+traklst.getTrackMobileNo()));
	                		// Only the first two numbers become tappable, each through a ClickSpan
	                		// placed over its first occurrence in the label.
	                		clickify(((TextView) vi.findViewById(R.id.txtvwUserphones)), telenos[0],new ClickSpan.OnClickListener() {
								@Override
								public void onClick() {
									try {
								           	// ACTION_CALL dials directly; any failure to start the
								           	// call, such as a missing permission, is only logged.
								           	Intent intent = new Intent(Intent.ACTION_CALL);
										    intent.setData(Uri.parse("tel:" + telenos[0]));
										    startActivity(intent);
							        } catch (Exception e) {
							        	Log.e("ShowEmergencyAlerts","Failed to invoke call-"+e.toString());
							        }
								}
						    });
						}
	                	// When the first number is empty the label text is never set, so clickify
	                	// finds no match and the second number stays plain.
	                	if(telenos.length>1 && !telenos[1].equals("")){
		                	clickify(((TextView) vi.findViewById(R.id.txtvwUserphones)), telenos[1],new ClickSpan.OnClickListener() {
								@Override
								public void onClick() {
									try {
								           	Intent intent = new Intent(Intent.ACTION_CALL);
										    intent.setData(Uri.parse("tel:" + telenos[1]));
										    startActivity(intent);
							        } catch (Exception e) {
							        	Log.e("ShowEmergencyAlerts","Failed to invoke call-"+e.toString());
							        }
								}
						    });
		                }
	                }

					//Use the cached profile picture when it is already available
	                String TempImgFile="";
	                File imgFile=null;
	                boolean imagedone=false;
	                // The cached picture is looked up as PROFILE_PIC plus user id plus the photo
	                // type as the extension.
	                if(!traklst.getTrackUserPhotoType().equals("")){
		                TempImgFile = TEMP_FOLDER+"PROFILE_PIC"+traklst.getTrackedUserID()+"."+traklst.getTrackUserPhotoType();
						imgFile = new File(TempImgFile);
	                    if(imgFile.exists()){
	                    	imagedone=true;
	                    }
	                }
	                
	                // Otherwise WatchedUserData is asked to write a file for this user into the
	                // temp folder, and the returned path is used if that file exists.
	                if(!imagedone){
	                	WatchedUserData chktrakdusr = new WatchedUserData();
						TempImgFile=chktrakdusr.preparebinaryfile(TEMP_FOLDER,traklst.getTrackedUserID());
						imgFile = new File(TempImgFile);
						if(imgFile.exists()){
		                	imagedone=true;
		                }
	                }
	                
	                if(imagedone && imgFile!=null){
	                	((ProgressBar) vi.findViewById(R.id.prgsbardlg)).setVisibility(View.INVISIBLE);
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inPreferredConfig = Bitmap.Config.ARGB_8888;
						// Found pictures are decoded in full here, and only pictures missing on
						// disk go through the download queue.
						Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath(),options);
						((ImageView) vi.findViewById(R.id.imgvwUserphoto)).setImageBitmap(myBitmap);
	                }else{
	                	// A photo type with no file means a download is needed; the tag holds size
	                	// in dp, user id and file name separated by bars, the format ImageLoad
	                	// splits.
	                	if(!traklst.getTrackUserPhotoType().equals("")){
	                		((ImageView) vi.findViewById(R.id.imgvwUserphoto)).setTag("110|"+traklst.getTrackedUserID()+"|"+traklst.getTrackedUserID()+"."+traklst.getTrackUserPhotoType());
	                		Image_ListCollector.add((ImageView) vi.findViewById(R.id.imgvwUserphoto));
	                    	((ProgressBar) vi.findViewById(R.id.prgsbardlg)).setVisibility(View.VISIBLE);
		                }else{
		                	((ProgressBar) vi.findViewById(R.id.prgsbardlg)).setVisibility(View.INVISIBLE);
		                	((ImageView) vi.findViewById(R.id.imgvwUserphoto)).setImageResource(R.drawable.nophoto);
		                }
	                }
	                
	                ((TextView) vi.findViewById(R.id.trackitem_rowmarker)).setVisibility(View.VISIBLE);
	                // The row is handed to the UI thread, which attaches it to the list container.
	                publishProgress(vi,lp,"items","");
	                
	                // Remembered so the next row's BELOW rule points at this row.
	                rowid=vi.getId();
	    			idcounter++;
				}
				
				trackList.clear();
			}catch(Exception ex){
				Log.e("ShowEmergencyAlerts","Error@UserTrackListingTask- Exception: "+ex.toString());
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			// Set before anything else so clicks are refused while the old rows are cleared and
			// the new page loads.
			PageLoading=true;
			if((ShowEmergencyAlerts.this.findViewById(R.id.rellytusertrackslist)!=null)){
				if(((RelativeLayout)ShowEmergencyAlerts.this.findViewById(R.id.rellytusertrackslist)).getChildCount() > 0){
					((RelativeLayout) ShowEmergencyAlerts.this.findViewById(R.id.rellytusertrackslist)).removeAllViews();
				}
			}
			//To show the progress dialog
			if (dialog != null){
				dialog.setMessage(Html.fromHtml("<font color=white>Listing user tracks...</font>"));
				dialog.setIndeterminate(true);
				dialog.setCancelable(true);
				dialog.show();	
			}
		}

		@Override
		public void onProgressUpdate(Object... result) {
			super.onProgressUpdate(result);
			String tag=(String) result[2];
			// Dispatches on the tag in slot 2; initialize carries the total and header the title
			// text in slot 3.
			if(tag.equals("initialize")){
				initializePagination((Integer) result[3]);
			}else if(tag.equals("header")){
				txtvwusertrackinfolisthdr.setText((String) result[3]);
			}else if(tag.equals("items")){
				if(result[0]!=null){
					View vi=(View) result[0];
					RelativeLayout.LayoutParams lp=(RelativeLayout.LayoutParams) result[1];
					addView(vi,lp);
				}
			}else if(tag.equals("paginator")){
				((TextView) ShowEmergencyAlerts.this.findViewById(R.id.txtvwcurrpagelbl)).setText("page "+iCurrentPage + " of "+iNumberOfPages); 
			}
			// The dialog closes on the first update, and dismissing again in onPostExecute covers
			// a listing that failed before publishing.
			if (dialog != null){
				dialog.dismiss();
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			if (dialog != null){
				dialog.dismiss();
			}
			// Snapshot of the queue before downloads start, used by ImageUrlLoad to spot the last
			// index.
			Image_ListCollectorSize=Image_ListCollector.size();
			loadnewsimages(Image_ListCollector);
			// Cleared as soon as the rows are listed; picture downloads keep running after this.
			PageLoading=false;
		}
	}
	
    /**
	 * Loads the collected images one after another
	 */
	public class ImageLoad extends AsyncTask<Integer, Object, Integer> {
		/**
		 * Each instance handles one index, and its onPostExecute starts a new instance for the
		 * next index, so queued pictures are started one after another.
		 */
		private List<ImageView> follow_img_list=null;
		private int imageindex=0;
		public ImageLoad(List<ImageView> followimglist) {
			follow_img_list=followimglist;
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			if(follow_img_list!=null){
			    imageindex= params[0];
	            if(follow_img_list.get(imageindex)!=null){
	            	//ignoring all the custom view images
	            	if(follow_img_list.get(imageindex).getClass().getSimpleName().equals("ImageView")){
		            	publishProgress(follow_img_list.get(imageindex),imageindex);
		            }
                }
			}
			// Returning the index lets onPostExecute step to the next one.
			return imageindex;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if(follow_img_list!=null){
				imageindex=result+1;//read the next image continuously
				int cnt=follow_img_list.size();
				// The chain stops once the index reaches the current queue size.
				if(imageindex < cnt){//only when the current total image is less than the whole collection continue this
					new ImageLoad(follow_img_list).execute(imageindex);
				}
			}
		}

		@Override
		protected void onPreExecute() {}
		
		@Override
		public void onProgressUpdate(Object... result) {
			super.onProgressUpdate(result);
			try {
				ImageView imageview =(ImageView) result[0];
				int imageindex =(Integer) result[1];
				// A tag of 110|42|42.jpg yields size 110, id 42 and name 42.jpg; any failure here
				// is swallowed, so that picture is skipped and the chain still moves on.
				String[] imgtagsplit=imageview.getTag().toString().split("\\|");
				int imgsz= Integer.parseInt(imgtagsplit[0]);
				String imgid=imgtagsplit[1];
				String imgname=imgtagsplit[2];
				download(imgid,imageview,imgsz,imgname,imageindex);
			}catch (Exception e) {
			}
		}
	}
	
	/**
	 * A white placeholder holding a weak link to the new task is put on the view first, so later
	 * calls and the task itself can tell which task owns the view.
	 */
	public void download(String imgid, ImageView imageView, int sz, String imgname, int imageindex) {
		 if(cancelPotentialDownload(imgid, imageView, sz)) {
		     ImageUrlLoad task = new ImageUrlLoad(imageView, sz, imgname, imageindex);
		     DownloadedDrawable downloadedDrawable = new DownloadedDrawable(task);
		     imageView.setImageDrawable(downloadedDrawable);
		     task.execute(imgid);
		 }
	}
	
    public class ImageUrlLoad extends AsyncTask<String, Void, Bitmap> {
    	private String IMG_URL;
    	private String IMG_ID="";
    	private String IMG_NAME="";
    	/**
    	 * Replaced in the constructor by the pixel size; with a 110 dp tag at density 2.0 it
    	 * becomes 220, and IMAGE_MAX_SIZE 22000.
    	 */
    	private int IMG_SIZE=100;
    	private int IMAGE_MAX_SIZE=IMG_SIZE*100;
		/**
		 * Held weakly so a pending download does not keep a discarded row view in memory.
		 */
		private final WeakReference<ImageView> imageViewReference;
		/**
		 * Zero border and 6 dp corners are converted to pixels for the rounded crop in
		 * onPostExecute.
		 */
		private final int BorderDips=0;
	    private final int CornerDips=6;
	    private int CornerSizePx=0;
	    private int BorderSizePx=0;
	    private int IMG_POS_LIST=-1;
	    private boolean locallyAvailable=false;
		private File ImgFile=null;

	    public ImageUrlLoad(ImageView imageView, int imgsz, String imgname, int imageindex) {
	        imageViewReference = new WeakReference<ImageView>(imageView);
	        BorderSizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) BorderDips, mycontext.getResources().getDisplayMetrics());
	        CornerSizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) CornerDips, mycontext.getResources().getDisplayMetrics());
	        IMG_SIZE=dpToPx(imgsz);//Need to convert the dp to px
	        IMAGE_MAX_SIZE=IMG_SIZE*100;
	        IMG_NAME=imgname;
	        IMG_POS_LIST=imageindex;
	    }

	    @Override
	    protected Bitmap doInBackground(String... params) {
	    	IMG_ID= params[0];
	    	// The request URL carries the user id and the pixel size; IMG_URL stays null until
	    	// this background step begins.
	    	IMG_URL=new API(mycontext,false).getBinaryFeedUrl("getprofileimage",IMG_ID,Integer.toString(IMG_SIZE));
	    	Bitmap b=null;
	    	long downloaded = 0;
	    	
			InputStream input = null;
			OutputStream output = null;
			boolean isdownloadfine=false;
			if (!isCancelled()) {
				try {long startTime = System.currentTimeMillis();
					
			    	WatchedUserData usrphoto=new WatchedUserData(IMG_ID);
			    	// A stored record means no network: the file in the temp folder is reused or
			    	// written out from the store, and locallyAvailable later skips the insert into
			    	// the store.
			    	if(usrphoto.recordExists()){
				    	String Filepath = TEMP_FOLDER+ IMG_NAME;
				    	ImgFile= new File(Filepath);
				    	if(!ImgFile.exists()){
				    		String imgfile=usrphoto.preparebinaryfile(TEMP_FOLDER,IMG_NAME);
							ImgFile = new File(imgfile);
							
							if(ImgFile.exists()){
								locallyAvailable=true;
								
								//Decode the image
								BitmapFactory.Options options = new BitmapFactory.Options();
								options.inPreferredConfig = Bitmap.Config.ARGB_8888;
								b = BitmapFactory.decodeFile(ImgFile.getAbsolutePath(),options);
								
							}
				    	}else{
				    		locallyAvailable=true;
				    		BitmapFactory.Options options = new BitmapFactory.Options();
				    		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				    		b = BitmapFactory.decodeFile(ImgFile.getAbsolutePath(),options);
				    	}
			    	}
			    	
			    	if(!locallyAvailable){
				        URL url = new URL(IMG_URL);
						URLConnection conection = url.openConnection();
						
						
						String Filepath = TEMP_FOLDER+ IMG_NAME;
						ImgFile= new File(Filepath);
						// A partial file left by an earlier attempt is resumed: with 3000 bytes on
						// disk the request asks for bytes=3000- onward.
						if(ImgFile.exists()){
							//resume the partial download
					        downloaded = ImgFile.length();
				            conection.setRequestProperty("Range", "bytes=" + (downloaded) + "-");
						}
						
						conection.connect();
						// Content length is -1 when the server does not report it.
						int lenghtOfFile = conection.getContentLength();
						long endTime = System.currentTimeMillis();
						
						//Check if file already downloaded
						if(!(downloaded==lenghtOfFile && downloaded>0)){
							conection.getHeaderField("Last-Modified");
							
							//File size= rate * time	=> rate = size/time
							float bandwidth= (float) (lenghtOfFile/((endTime-startTime)/1000.0)); //Bps = size/time-seconds
							if(bandwidth<1 || Float.isInfinite(bandwidth) || Float.isNaN(bandwidth)){
								bandwidth=1024;
							}
							if(lenghtOfFile<0){
								bandwidth=1024;
							}
							if(bandwidth<0){
								bandwidth=1024;
							}
							// download the file
				            input = new BufferedInputStream(conection.getInputStream(),8192);
							
				            // Appends to the existing file only when the server sent the asked range
				            // (206); otherwise the file is overwritten.
				            if(downloaded!=0 && ((HttpURLConnection)conection).getResponseCode()==HttpURLConnection.HTTP_PARTIAL){
								output = new FileOutputStream(ImgFile,true);
							}
							else{
								output = new FileOutputStream(ImgFile);
							}
				            byte data[] = new byte[(int) bandwidth];
				            
				            int count=0;
							// downloaded keeps counting from the bytes already on disk, so it ends
							// as the full file size.
							while (( count=input.read(data)) != -1) {
								downloaded+=count;
								// writing data to file
								output.write(data, 0, count);
							}
						}
								
						// Any positive count, including a file that was already complete, marks
						// the download usable, so it is decoded in the finally block.
						if(downloaded>0) {
							isdownloadfine=true;
						}
			    	}
		         } catch (Exception e) {
		        	isdownloadfine=false;
		        	e.printStackTrace();
		         	Log.e("ShowEmergencyAlerts","Error@ImageUrlLoad-doInBackground- Exception= "+ e.toString());
		         }catch (OutOfMemoryError OOM) {
		         	isdownloadfine=false;
		        	Log.e("ShowEmergencyAlerts","Error@ImageUrlLoad-doInBackground-OutOfMemoryError - "+OOM.toString());
		         }finally{
		        	 try {
						if (output != null) { output.flush();output.close(); }
						if (input != null) { input.close(); }
		        	 } catch (IOException e) { Log.e("ShowEmergencyAlerts","Error@ImageUrlLoad-doInBackground-IOException - "+e.toString()); }
		        	 
		        	 try { 
		        		 if(isdownloadfine && ImgFile!=null){
		        			 if(ImgFile.exists()){
		        				//Decode the image
		        				BitmapFactory.Options options = new BitmapFactory.Options();
		        				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		        				b = BitmapFactory.decodeFile(ImgFile.getAbsolutePath(),options);
		        			 }
		        		 }
		        	 } catch(OutOfMemoryError OOM){
			        	Log.e("ShowEmergencyAlerts","Error@ImageUrlLoad-doInBackground_Image Display Process-OutOfMemoryError - "+OOM.toString());
			         } catch (Exception e) {	
		        	    Log.e("ShowEmergencyAlerts","Error@ImageUrlLoad-doInBackground_Image Display Process- Exception= "+ e.toString());
		        	 }
		        }
            }
	        // Null when nothing could be read or decoded, and onPostExecute then leaves the
	        // placeholder in place.
	        return b;
	    }

	    @Override
	    protected void onPostExecute(Bitmap bitmap) {
	        // A cancelled task's result is dropped.
	        if(isCancelled()){bitmap=null;}
	        ImageView imageView = null;
	        if (imageViewReference != null) {
	        	imageView = imageViewReference.get();//imageViewReference.get() will return null if the image view is garbage collected.
	        	// The result is used only if the view still carries this task's placeholder; a
	        	// recycled, re-queued or collected view yields another task or null, and the
	        	// bitmap is discarded.
	        	ImageUrlLoad bitmapDownloaderTask = getImageUrlLoad(imageView,IMAGE_MAX_SIZE);
	            // change bitmap only if this process is still associated with it
	            if (this == bitmapDownloaderTask) {
	                 if (bitmap != null) {
	                	 
		                	try {
								int newImgWidth,newImgHeight;
								
		                		// Pictures that came from the network are saved to the store once,
		                		// so the next listing finds them locally.
		                		if(!locallyAvailable){
									//Insert into db if not exists
		                			WatchedUserData usrphoto=new WatchedUserData();
									if(!usrphoto.isProfilePhotoExist(IMG_ID)){
										usrphoto.insertBin(IMG_ID, ImgFile, false);
									}
		                		}
								
								newImgWidth=IMG_SIZE;
								newImgHeight=IMG_SIZE;
								
								// Crops to an IMG_SIZE square with rounded corners, then releases
								// the full-size original.
								Bitmap scaledBitmap = ImageUtils.createScaledBitmap(bitmap,newImgWidth,newImgHeight,ImageUtils.ScalingLogic.CROP,BorderSizePx,CornerSizePx);
								if (bitmap != null && !bitmap.isRecycled()){bitmap.recycle();System.gc();bitmap=null;}
								
								// The progress bar is hidden only when the view's parent is
								// exactly a FrameLayout.
								if(imageView.getParent()!=null && imageView.getParent().getClass().getSimpleName().equals("FrameLayout")){
					    			if(((FrameLayout) imageView.getParent()).findViewById(R.id.prgsbardlg)!=null){
					    				((ProgressBar) ((FrameLayout) imageView.getParent()).findViewById(R.id.prgsbardlg)).setVisibility(View.GONE);
					    			}
					    		}
								imageView.setImageBitmap(scaledBitmap);
								
								//Remove from the list
			                	synchronized(Image_ListCollector) {
			                		Image_ListCollector.remove(imageView);
						        }
								
							}catch (OutOfMemoryError OOM) {
								// When memory runs out before the original was released, the
								// original is shown unscaled.
								if (bitmap != null) { imageView.setImageBitmap(bitmap); }
								Log.e("ShowEmergencyAlerts","Error@ImageUrlLoad-onPostExecute()-OutOfMemoryError - "+OOM.toString());
							}
	                }
	           }
			}
	        // Only the task for the last queued index decides the flag: with 5 queued pictures
	        // that is index 4, and it decides even when cancelled or failed.
	        if(IMG_POS_LIST==Image_ListCollectorSize-1){
        		if(Image_ListCollector.size()>0){
            		ImageDownloadIncomplete=true;
            	}else{
            		ImageDownloadIncomplete=false;
            	}
        	}
	    }
	    
	}  

    /**
     * White placeholder that links an ImageView weakly to the task loading its picture.
     */
    static class DownloadedDrawable extends ColorDrawable {
	    private final WeakReference<ImageUrlLoad> bitmapDownloaderTaskReference;
	
	    public DownloadedDrawable(ImageUrlLoad bitmapDownloaderTask) {
	        super(Color.WHITE);
	        bitmapDownloaderTaskReference = new WeakReference<ImageUrlLoad>(bitmapDownloaderTask);
	    }
	
	    public ImageUrlLoad getImageUrlLoad() {
	        return bitmapDownloaderTaskReference.get();
	    }
	}
	
    
	/**
	 * Returns true when a new download should start; a task already on the view with a different
	 * IMG_URL is cancelled, and one with an equal IMG_URL is kept and false is returned.
	 */
	private static boolean cancelPotentialDownload(String url, ImageView imageView, int sz) {
		boolean flag=true;
	    ImageUrlLoad bitmapDownloaderTask = getImageUrlLoad(imageView, sz);
	    if (bitmapDownloaderTask != null) {
	        String bitmapUrl = bitmapDownloaderTask.IMG_URL;
	        if ((bitmapUrl == null) || (!bitmapUrl.equals(url))) {
	        	bitmapDownloaderTask.cancel(true);
	        }else{
	        	flag=false;
	        }
	    }
	    return flag;
	}
	
	/**
	 * Scales by display density: 110 dp at density 2.0 gives 220 px, rounded to the nearest pixel.
	 */
	private int dpToPx(int dp) {
	    float density = mycontext.getResources().getDisplayMetrics().density;
	    return Math.round((float) dp * density);
	}

	private int pxToDp(int px) {
	    float densityDpi = (float)mycontext.getResources().getDisplayMetrics().densityDpi;
	    return Math.round((float)px / (densityDpi / 160f));
	}
	
	/**
	 * Returns the task behind a DownloadedDrawable placeholder, or null when the view is null,
	 * shows anything else, or the task has been collected.
	 */
	private static ImageUrlLoad getImageUrlLoad(ImageView imageView, int sz) {
	   if (imageView != null) {
	       Drawable drawable = imageView.getDrawable();
	       if (drawable instanceof DownloadedDrawable) {
	          	DownloadedDrawable downloadedDrawable = (DownloadedDrawable)drawable;
	           	return downloadedDrawable.getImageUrlLoad();
	       }
	   }
	    return null;
	}
	        	
	/**
	 * Starts the picture chain at index 0 only when something is queued.
	 */
	private void loadnewsimages(List<ImageView> followimglist){
		if(followimglist.size()>0){
			new ImageLoad(followimglist).execute(0);
		}
	}
	
	/**
	 * Makes the first occurrence of clickableText in the view's current text tappable; when the
	 * text does not contain it, nothing changes.
	 */
	public static void clickify(TextView view, final String clickableText, final ClickSpan.OnClickListener listener) {
	    CharSequence text = view.getText();
	    String string = text.toString();
	    ClickSpan span = new ClickSpan(listener);

	    int start = string.indexOf(clickableText);
	    int end = start + clickableText.length();
	    if (start == -1) return;
	    	

	    // Spannable text gets the span in place; other text is copied into a SpannableString and
	    // set back on the view.
	    if (text instanceof Spannable) {
	        ((Spannable)text).setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    } else {
	        SpannableString s = SpannableString.valueOf(text);
	        s.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	        view.setText(s);
	    }

	    MovementMethod m = view.getMovementMethod();
	    // Link movement is needed for taps to reach the span, and it is set only when not already
	    // in use.
	    if ((m == null) || !(m instanceof LinkMovementMethod)) {
	        view.setMovementMethod(LinkMovementMethod.getInstance());
	    }
	}
	
	/**
	 * Does nothing if the list container is not in the current layout.
	 */
	public void addView(View vi, RelativeLayout.LayoutParams lp){
      if((ShowEmergencyAlerts.this.findViewById(R.id.rellytusertrackslist)!=null)){
			((RelativeLayout) ShowEmergencyAlerts.this.findViewById(R.id.rellytusertrackslist)).addView(vi,lp); 
		}
	}	
	
	/**
	 * Returns the parsed day or date-time; an empty or unparseable string yields the current
	 * date-time, and setLenient(false) applies only to sdf2, so a day 30 in a 28-day month fails
	 * and falls back to now.
	 */
	private Calendar getDateTimeFromSqlite(String dateTime,boolean withTime){
		Calendar calendar = Calendar.getInstance();
		
		if(!dateTime.equals("")){
			 try {
		          sdf2.setLenient(false); //reject out-of-range dates instead of rolling them over
		          
		          if(withTime){calendar.setTime(sdf1.parse(dateTime));
		          }else{calendar.setTime(sdf2.parse(dateTime));}
		           
			    } catch (ParseException e) {
			    	Log.i("ShowEmergencyAlerts","getDateTimeFromSqlite-Parsing ISO8601 datetime failed-"+e.toString());
			    }
		}
		return calendar;
	}
	
	/**
	 * The ad view is paused and resumed with the activity and destroyed with it.
	 */
	@Override
    protected void onResume() {
        super.onResume();
        mAdView.resume();
    }

    @Override
    protected void onPause() {
        mAdView.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mAdView.destroy();
        super.onDestroy();
    }
}
