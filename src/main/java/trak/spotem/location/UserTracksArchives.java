/*
 * Displays one tracked user's stored location tracks one day at a time, 20 rows per page, below
 * that user's profile details and photo, with a banner ad. onCreate reads the two user ids and the
 * start day from the intent, stores the previous and next days as tags on the day buttons, and
 * calls LoadTrackInfo, which fills the profile header and then calls ShowUserTracks.
 * ShowUserTracks runs UserTrackListingTask, which queries one page in the background and passes
 * the count, the header, the page label and each inflated row to onProgressUpdate on the UI
 * thread. A day change calls resetLoadVars first, so the next task recounts that day's tracks,
 * while a page change keeps the count and only moves the offset. PageLoading is set for the life
 * of each task and makes the day, date-label and page controls do nothing while it is set.
 */
package trak.spotem.location;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import trak.spotem.location.dbclasses.Tracks;
import trak.spotem.location.dbclasses.WatchUsers;
import trak.spotem.location.dbclasses.WatchedUserData;
import trak.spotem.location.utils.Configuration;

/**
 * Shows the tracks archive of a user being tracked, one day at a time, paged.
 */
public class UserTracksArchives extends Activity {

    public static final String TAG = "UserTracksArchives";
    /**
     * Set to this activity in onCreate; used for toasts, the date picker and each listing task.
     */
    public Context mycontext;

    /**
     * Both ids come from the intent; if either stays empty, onCreate skips the initial load.
     */
    private String CURR_LOGGED_USER = "";
    private String TRACKED_USERID = "";
    /**
     * Folder where the profile photo file is looked for or written; filled in onCreate.
     */
    private String TEMP_FOLDER = "";

    /**
     * Date-and-time format used for TodaysDate and for parsing when withTime is true; it is never
     * made strict.
     */
    private SimpleDateFormat sdf1 = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
    /**
     * Date-only format used for the day label, the day-button tags and the date given to the track
     * queries; getDateTimeFromSqlite makes it strict.
     */
    private SimpleDateFormat sdf2 = new SimpleDateFormat ("yyyy-MM-dd");

    /**
     * True from a task's onPreExecute until its onPostExecute; the click handlers check it so a
     * second page is not loaded over the first.
     */
    private boolean PageLoading = false;

    private TextView txtvwusertrackinfolisthdr = null;
    private String TodaysDate = "";
    /**
     * Optional start day from the intent; when empty or unparsable, the current day is shown
     * instead.
     */
    private String TRACKED_DATE = "";
    /**
     * Zero-based offset of the first row of the current page; it is passed to the query as the
     * offset.
     */
    private int showFrom = 0;
    private int showTo = 0;
    private int iTotalRecords = 0;
    /**
     * -1 means the current day has not been counted yet, which makes the next task query the
     * total; after counting it is 0 or more.
     */
    private int iNumberOfPages=-1;
    private int iCurrentPage=-1;
    /**
     * Page size; it is used both as the query row limit and as the divisor in
     * initializePagination.
     */
    private int iResultsPerPage = 20;
    private AdView mAdView = null;

    private View.OnClickListener btnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                // The left day button's tag holds the day before the shown one.
                case R.id.btnLeftnavdate: {
                    if (!PageLoading) {
                        if (v.getTag() != null) {
                            // Resetting first leaves iNumberOfPages at -1, so the task started
                            // below recounts the new day.
                            resetLoadVars();
                            String selectdate = v.getTag().toString();
                            Calendar prevcaldate = getDateTimeFromSqlite(selectdate, false);
                            ((TextView) findViewById(R.id.txtvwNewsyearlbl)).setText(selectdate);
                            // The same Calendar is moved -1 and then +2 days, so this tag becomes
                            // the day before the selected one and the right button's tag becomes
                            // the day after it.
                            prevcaldate.add(Calendar.DAY_OF_MONTH, -1);
                            v.setTag(sdf2.format(prevcaldate.getTime()));
                            prevcaldate.add(Calendar.DAY_OF_MONTH, 2);
                            ((Button) findViewById(R.id.btnRightnavdate)).setTag(sdf2.format(prevcaldate.getTime()));
                            ShowUserTracks(selectdate, showFrom, iResultsPerPage);
                        }
                    }
                    else {
                        Toast.makeText(mycontext, "Page being loaded..", Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                // Tapping the date label opens PopDatePicker; the picked day comes back through
                // ondatepickhandler.
                case R.id.txtvwNewsyearlbl: {

                    if (!PageLoading) {
                        showdatepicker(v);
                    }
                    else {
                        Toast.makeText(mycontext, "Page being loaded..", Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                case R.id.btnRightnavdate: {

                    if (!PageLoading) {
                        if (v.getTag() != null) {
                            String selectdate = v.getTag().toString();
                            Calendar nextcaldate = getDateTimeFromSqlite(selectdate, false);

                            // A date parsed without a time is midnight of that day. So today
                            // (midnight already past) is allowed, while tomorrow's midnight is
                            // still ahead and is refused, keeping the shown page and its paging.
                            if (nextcaldate.before(Calendar.getInstance())) {
                                // The reset happens only after the date check, so a refused day
                                // leaves the current page and its counts untouched.
                                resetLoadVars();
                                ((TextView) findViewById(R.id.txtvwNewsyearlbl)).setText(selectdate);
                                nextcaldate.add(Calendar.DAY_OF_MONTH, -1);
                                ((Button) findViewById(R.id.btnLeftnavdate)).setTag(sdf2.format(nextcaldate.getTime()));
                                nextcaldate.add(Calendar.DAY_OF_MONTH, 2);
                                v.setTag(sdf2.format(nextcaldate.getTime()));
                                ShowUserTracks(selectdate, showFrom, iResultsPerPage);
                            }
                            else {
                                Toast.makeText(mycontext, "No tracks available beyond this date", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    else {
                        Toast.makeText(mycontext, "Page being loaded..", Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                // Page 1 has no previous page. With zero records iCurrentPage is 0, so this call
                // goes through, but handlePagingAction does nothing when iTotalRecords is 0.
                case R.id.btnpgLeftnavdate: {

                    if (PageLoading) {
                        break;
                    }
                    if (iCurrentPage ==1) {
                        break;
                    }
                    handlePagingAction("Prev");
                    break;
                }
                case R.id.btnpgRightnavdate: {

                    if (PageLoading) {
                        break;
                    }
                    // With zero records both values are 0, so Next stops here as well.
                    if (iCurrentPage == iNumberOfPages){
                        break;
                    }
                    handlePagingAction("Next");
                    break;
                }
                case R.id.btnCancel:{
                    finish();
                    break;
                }
                // Opens PopReportOptions; its result is handled in onActivityResult under the same
                // request code.
                case R.id.btnReport: {
                    showReportOption();
                    break;
                }
            }
        }
    };

    /**
     * Receives the result of PopDatePicker. Only a bundle whose status is "OK" changes the day; an
     * empty bundle or any other status leaves the screen as it is.
     */
    private Handler ondatepickhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!msg.getData().isEmpty()) {
                String status = msg.getData().getString("status");
                if (status.equals("OK")) {
                    resetLoadVars();
                    String date_hypened = msg.getData().getString("date_hypened");
                    Calendar caldate = getDateTimeFromSqlite(date_hypened, false);
                    // Parsing and reformatting with sdf2 gives the yyyy-MM-dd form the queries
                    // use; an unparsable string yields the current day. The tags are set after the
                    // task starts, but the listing is asynchronous and does not read them.
                    ShowUserTracks(sdf2.format(caldate.getTime()), showFrom, iResultsPerPage);
                    caldate.add(Calendar.DAY_OF_MONTH, -1);
                    ((Button) findViewById(R.id.btnLeftnavdate)).setTag(sdf2.format(caldate.getTime()));
                    caldate.add(Calendar.DAY_OF_MONTH, 2);
                    ((Button) findViewById(R.id.btnRightnavdate)).setTag(sdf2.format(caldate.getTime()));
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.usertracksarchives);
        mycontext = this;

        // Every extra is optional; a missing key leaves its field as the empty string.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            if (b.containsKey("CURR_LOGGED_USER")) {
                CURR_LOGGED_USER = b.getString("CURR_LOGGED_USER");
            }
            if (b.containsKey("TRACKED_USERID")) {
                TRACKED_USERID = b.getString("TRACKED_USERID");
            }
            if (b.containsKey("TRACKED_DATE")) {
                TRACKED_DATE = b.getString("TRACKED_DATE");
            }
        }

        TEMP_FOLDER = MyApplication.getTemporaryStorage();
        // With an empty or unparsable TRACKED_DATE, this Calendar holds the current moment, so the
        // current day is listed.
        Calendar caldate = getDateTimeFromSqlite(TRACKED_DATE, false);
        // TodaysDate is the reference for each row's time difference: the current date and time,
        // whichever day is shown.
        TodaysDate = sdf1.format(Calendar.getInstance().getTime());
        String todaydate = sdf2.format(caldate.getTime());
        // One Calendar is stepped -1 and then +2 days to get the neighbouring days for the two
        // button tags.
        caldate.add(Calendar.DAY_OF_MONTH, -1);
        String prevdate = sdf2.format(caldate.getTime());
        caldate.add(Calendar.DAY_OF_MONTH, 2);
        String nextdate = sdf2.format(caldate.getTime());

        txtvwusertrackinfolisthdr = (TextView) findViewById(R.id.txtvwusertrackinfolisthdr);
        ((TextView) findViewById(R.id.txtvwNewsyearlbl)).setText(todaydate);
        ((TextView) findViewById(R.id.txtvwNewsyearlbl)).setOnClickListener(btnClickListener);
        ((Button) findViewById(R.id.btnLeftnavdate)).setOnClickListener(btnClickListener);
        ((Button) findViewById(R.id.btnLeftnavdate)).setTag(prevdate);
        ((Button) findViewById(R.id.btnRightnavdate)).setOnClickListener(btnClickListener);
        ((Button) findViewById(R.id.btnRightnavdate)).setTag(nextdate);
        ((Button) findViewById(R.id.btnpgLeftnavdate)).setOnClickListener(btnClickListener);
        ((Button) findViewById(R.id.btnpgRightnavdate)).setOnClickListener(btnClickListener);
        ((Button) findViewById(R.id.btnCancel)).setOnClickListener(btnClickListener);
        ((Button) findViewById(R.id.btnReport)).setOnClickListener(btnClickListener);

        //Initialise Google ADMOB AD BUIlD's object
        mAdView= (AdView) findViewById(R.id.ad);
        // Both ad callbacks are empty, so a failed ad load changes nothing on screen.
        mAdView.setAdListener(new AdListener(){
            @Override
            public void onAdLoaded() {
            }
            @Override
            public void onAdFailedToLoad(int errorcode) {
            }
        });
        //Initiate a generic request to load it with an ad
        AdRequest adRequest = new AdRequest.Builder().addKeyword(getString(R.string.admob_keywords)).build();
        //Load ads into Banner AD-Views
        mAdView.loadAd(adRequest);

        // The reset makes iNumberOfPages -1, so the first listing task also counts the day's
        // tracks.
        resetLoadVars();

        if (!CURR_LOGGED_USER.equals("") && !TRACKED_USERID.equals("")){
            LoadTrackInfo(todaydate);
        }
    }

    /**
     * Returns the paging state to "not counted": offsets 0, total 0, and both page numbers -1. The
     * next UserTrackListingTask then calls initializePagination again.
     */
    private void resetLoadVars() {
        showFrom = 0;
        showTo = 0;
        iTotalRecords = 0;
        iNumberOfPages = -1;
        iCurrentPage = -1;
        // The list layout's tag is set to the text "-1", matching the reset iCurrentPage.
        findViewById(R.id.rellytusertrackslist).setTag(Integer.toString(iCurrentPage));
    }

    // from the total record count, find number of pages and current page..
    public void initializePagination(int numrecs){
      // Example: 45 records at 20 per page give 45/20 = 2 pages, and the remainder 5 adds one, so
      // 3 pages; page 1 then covers showFrom 0 to showTo 20. Exactly 40 records give 2 pages with
      // no extra.
      iTotalRecords = numrecs;
      iNumberOfPages= (iTotalRecords/ iResultsPerPage); //rounds down to nearest integer
      if (iTotalRecords % iResultsPerPage != 0) iNumberOfPages++ ; // +1 to include the last page with less than iResultsPerPage records.
      if (iNumberOfPages > 0) { // atleast 1 record found, though not more than 1 page
          iCurrentPage=1;
          showFrom = ((iCurrentPage - 1) * iResultsPerPage);
          if (showFrom < 0) showFrom = 0;
          showTo = (iCurrentPage * iResultsPerPage);
          if (showTo >= iTotalRecords) showTo = iTotalRecords;
      }
      else {
          // No records: page 0 of 0, which the Prev and Next click checks both treat as having
          // nowhere to go.
          iCurrentPage=0;
          showFrom = 0;
          showTo = 0;
      }
    }

   /**
    * Moves one page forward or back, recomputes the offsets, updates the page label and reloads.
    * Since iNumberOfPages is no longer -1, the reload does not recount.
    */
   public void handlePagingAction(String tag) {
        // With no records, paging does nothing.
        if (iTotalRecords > 0){
            // clicked/tapped on NEXT link
            if (tag.equalsIgnoreCase("Next")){
                // See if there is a page number greater than the current page number:
                if (iCurrentPage < iNumberOfPages) {
                    iCurrentPage = iCurrentPage + 1;
                }
                else {
                    //if the current page is the last page, refresh it
                    String currdatedisplayontext = ((TextView) findViewById(R.id.txtvwNewsyearlbl)).getText().toString();
                    // At the last page, Next reloads the current page with the unchanged offset.
                    ShowUserTracks(currdatedisplayontext, showFrom, iResultsPerPage);
                }
            }
            else if(tag.equalsIgnoreCase("Prev")){
                // See if there is a page number greater than 1:
                if (iCurrentPage > 1) {
                    iCurrentPage = iCurrentPage -  1;  }
            }
            // Example: from page 2 of 3 with 45 records, Next gives page 3, so showFrom = 40 and
            // showTo = 60, which is cut to 45; the query fetches up to 20 rows from offset 40.
            showFrom = ((iCurrentPage - 1) *  iResultsPerPage);
            if (showFrom < 0) showFrom = 0;
            showTo = (iCurrentPage *  iResultsPerPage);
            if (showTo >= iTotalRecords) showTo = iTotalRecords;

            ((TextView) findViewById(R.id.txtvwcurrpagelbl)).setText("page " + iCurrentPage + " of " + iNumberOfPages);

            String currdatedisplayontext = ((TextView) findViewById(R.id.txtvwNewsyearlbl)).getText().toString();
            // The day comes from the label text, which the day buttons keep in yyyy-MM-dd form.
            ShowUserTracks(currdatedisplayontext, showFrom, iResultsPerPage);

        }
   }

    /**
     * This method retrieves information about a user as well as his most latest track details from the database,
     * and display in the UI.
     */
    public void LoadTrackInfo(String showbydate) {

        // imagedone becomes true once a photo file is found on disk, whether cached or newly
        // written.
        boolean imagedone=false;
        // Never cleared, so the tracks are listed even when the user records are missing or an
        // error occurs above.
        boolean showusertracks=true;

        try {

            // The header is filled only when a watch record exists for this tracked user and
            // logged-in user pair and the tracked user's own record also exists.
            WatchUsers watchitem = new WatchUsers(TRACKED_USERID, CURR_LOGGED_USER);
            if (watchitem.recordExists()) {

                WatchedUserData watchuserinfo = new WatchedUserData(TRACKED_USERID);
                if (watchuserinfo.recordExists()) {

                    String userstatusdisplay = "";
                    // Flag "A" with watched status "N" shows as inactive, and flag "A" alone as
                    // active; any other flag leaves the status line empty.
                    if (watchitem.getWatchFlag().equals("A") && watchitem.getWatchedStatus().equals("N")) {
                        userstatusdisplay = "status: User tracking temporarily inactivated";
                    } else if (watchitem.getWatchFlag().equals("A") ) {
                        userstatusdisplay = "status: User tracking active";
                    }

                    Tracks traklst = new Tracks();
                    String trackinfo = traklst.getLatestTrackInfoByUserId(TRACKED_USERID);

                    ((TextView) findViewById(R.id.txtvwUsername)).setText(watchuserinfo.getTrackUserName());
                    ((TextView) findViewById(R.id.txtvwUserdob_gender)).setText(watchuserinfo.getTrackUserDOB() + ", " +  ((watchuserinfo.getTrackUserGender().equals("F")) ? "Female" : "Male")  );
                    ((TextView) findViewById(R.id.txtvwUserlocation)).setText("last updated: " + trackinfo);
                    ((TextView) findViewById(R.id.txtvwUserstatus)).setText(userstatusdisplay);

                    String TempImgFile = "";
                    File imgFile = null;
                    WatchedUserData chktrakdusr;

                    // The cached photo file is named "PROFILE_PIC", then the user id, then "." and
                    // the stored photo type. An empty photo type skips this lookup.
                    if (!watchuserinfo.getTrackUserPhotoType().equals("")) {
                        TempImgFile = TEMP_FOLDER + "PROFILE_PIC" + watchuserinfo.getTrackUserID() + "." + watchuserinfo.getTrackUserPhotoType();
                        imgFile = new File(TempImgFile);
                        if (imgFile.exists()) {
                            imagedone = true;
                        }
                    }

                    // prepare binary photo file
                    if (!imagedone) {
                        // If no cached file was found, preparebinaryfile is asked for a file in
                        // TEMP_FOLDER, and the returned path is checked on disk.
                        chktrakdusr = new WatchedUserData();
                        TempImgFile = chktrakdusr.preparebinaryfile(TEMP_FOLDER, watchuserinfo.getTrackUserID());
                        imgFile = new File(TempImgFile);
                        if (imgFile.exists()) {
                            imagedone = true;
                        }
                    }

                    // In both branches the spinner is hidden; without a photo file the placeholder
                    // image is shown.
                    if (imagedone && imgFile != null) {
                        ((ProgressBar) findViewById(R.id.prgsbardlg)).setVisibility(View.INVISIBLE);

                        // Decodes at 4 bytes per pixel; a large photo can run out of memory, which
                        // the catch below logs.
                        BitmapFactory.Options options=new BitmapFactory.Options();
                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options);

                        ((ImageView) findViewById(R.id.imgvwUserphoto)).setImageBitmap(myBitmap);
                    } else {
                        ((ProgressBar) findViewById(R.id.prgsbardlg)).setVisibility(View.INVISIBLE);
                        ((ImageView) findViewById(R.id.imgvwUserphoto)).setImageResource(R.drawable.nophoto);
                    }

                }

            }
        }catch (OutOfMemoryError e) {
            // Memory errors are logged and the method goes on to list the tracks.
            Log.e(TAG, "Error@LoadTrackInfo Image Display Process-OutOfMemoryError - " + e.toString());
        }
        catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Error@LoadTrackInfo Image Display Process- Exception= " + e.toString());
        }

        if (showusertracks) {
            ShowUserTracks(showbydate, showFrom, iResultsPerPage);
        }

    }

    private void showdatepicker(View v) {
        new PopDatePicker(mycontext, v , ondatepickhandler);
    }

    private void showReportOption() {
        Intent intent = new Intent();
        intent.setClass(UserTracksArchives.this, PopReportOptions.class);
        intent.putExtra("CURR_LOGGED_USER", CURR_LOGGED_USER);
        intent.putExtra("TRACKED_USERID", TRACKED_USERID);
        startActivityForResult(intent, Configuration.ACTIVITY_REQUEST_CODE_SENDREPORT);
    }

    /**
     * Opens a report PDF in an external viewer. A missing file, including an empty path, shows
     * "File not found!"; a device with no PDF viewer gets a toast instead of a crash.
     */
    private void LaunchPDFViewer(String fpath) {

        File pdfFile = new File(fpath);
        if(pdfFile.exists()) {
            Uri path = Uri.fromFile(pdfFile);
            Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
            pdfIntent.setDataAndType(path, "application/pdf");
            pdfIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            try{
                startActivity(pdfIntent);
            }catch(ActivityNotFoundException e){
                Toast.makeText(UserTracksArchives.this, "No external viewer available for this file type.", Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(mycontext, "File not found!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Loads one page of tracks for the given date in the background.
     */
    public void ShowUserTracks (String sdate, int offset, int maxRows) {

        // A new task is created on each call, since an AsyncTask instance can run only once. The
        // offset and row limit are fixed when the task is built.
        new UserTrackListingTask(mycontext, sdate, offset, maxRows).execute();

    }

    /**
     * Loads one page of one day's tracks off the UI thread and builds a row view for each track.
     * All results reach the screen through publishProgress, each as an array of view, layout
     * params, tag and payload.
     */
    class UserTrackListingTask extends AsyncTask<Void, Object, Void> {

        private Context myContext = null;
        private ProgressDialog dialog = null;
        private String selectDate = "";
        private int offset = 0;
        private int rowsLimit = 0;

        public UserTrackListingTask(Context cntxt, String sdate, int offset, int rowslmt) {

            myContext = cntxt;
            // The progress dialog is built with the caller's context when the task is created and
            // is shown in onPreExecute.
            dialog = new ProgressDialog(myContext);
            selectDate = sdate;
            this.offset = offset;
            rowsLimit = rowslmt;
        }

        @Override
        protected Void doInBackground(Void... params) {

            View vi = null;
            RelativeLayout.LayoutParams lp = null;

            try {
              int idcounter, rowid;
              // Row view ids start at 50 and go up by one per row, so each row can be positioned
              // below the previous one by id.
              int vwID = 50;

              idcounter =  vwID;
              rowid =  vwID;

              int totaltracks, numoftracks;
              Tracks traklst = new Tracks();

              //Get Total DB count if called the first time
              if (iNumberOfPages == -1) {
                  // The day's total is counted only when the paging state was reset; paging
                  // reloads skip this query.
                  totaltracks = traklst.getTrackListCountByDate (selectDate, CURR_LOGGED_USER, TRACKED_USERID);
                  // This update must come before "header" and "paginator", which read the totals
                  // and page numbers that initializePagination sets.
                  publishProgress(null, null, "initialize" , totaltracks);
              }

              //get records in Array
              ArrayList<Tracks> trackList = traklst.getTrackListByDate (selectDate, CURR_LOGGED_USER, TRACKED_USERID, offset, rowsLimit);
              numoftracks = trackList.size();

              publishProgress(null, null, "header" , selectDate);
              // The paginator update ignores its payload and shows iCurrentPage and
              // iNumberOfPages.
              publishProgress(null, null, "paginator" , numoftracks);

              for (int j =0; j <numoftracks; j++){

                  Tracks traklst1 = trackList.get(j);
                  // The tracked date is split at the space between date and time, so the time is
                  // the second part.
                  String [] parts = traklst1.getTrackedDate().split(" "); //using substring then becomes a bad idea..!
                  // A date with no space throws here; the catch below logs it and no further rows
                  // are added.
                  String timeonlyvalue = parts[1];

                  lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT , RelativeLayout.LayoutParams.WRAP_CONTENT);
                  // The first row has no rule and sits at the top of the RelativeLayout; each
                  // later row is placed below the row added before it.
                  if (j>0){
                      lp.addRule(RelativeLayout.BELOW, rowid);
                  }
                  vi = View.inflate(myContext, R.layout.track_list_rows, null);
                  vi.setId(idcounter);
                  // Tracks of type "E" get a red background.
                  if (traklst1.getTrackType().equals("E")){
                      vi.setBackgroundResource(R.color.txtgradred);
                  }
                  ((TextView) vi.findViewById(R.id.txtvwgeopoints)).setText(traklst1.getTrackedLat() + "lt / " + traklst1.getTrackedLon() + "ln " + "(" + timeonlyvalue + ")");
                  ((TextView) vi.findViewById(R.id.txtvwupdatetime)).setText(Configuration.getTimeDiff (traklst1.getTrackedDate(), TodaysDate)) ;

                  ((TextView) vi.findViewById(R.id.txtvwgeoaddress)).setText(traklst1.getTrackedInfo());

                  // A track with a sent message shows the indicator and the sent and received
                  // text; otherwise the details line is removed from the layout with GONE.
                  if (!traklst1.getSentMessage().equals("")) {
                      ((ImageView ) vi.findViewById(R.id.imgvwtrackmessageindicator)).setVisibility(View.VISIBLE);
                      ((TextView) vi.findViewById(R.id.txtvwmessagedetails)).setText(Html.fromHtml("<b>Sent message: </b>" + traklst1.getSentMessage() + "<br><b>Recieved message: </b>" + traklst1.getRecievedMessage() ));
                  }
                  else {
                      ((ImageView ) vi.findViewById(R.id.imgvwtrackmessageindicator)).setVisibility(View.INVISIBLE);
                      ((TextView) vi.findViewById(R.id.txtvwmessagedetails)).setVisibility(View.GONE);
                  }

                  ((TextView) vi.findViewById(R.id.trackitem_rowmarker)).setVisibility(View.VISIBLE); //INSTRUCTION TO VIEW ON TAP

                  // Rows are inflated here but added to the list only in onProgressUpdate, on the
                  // UI thread.
                  publishProgress(vi, lp, "items", "");
                  rowid = vi.getId();
                  idcounter ++;
             }
             trackList.clear();

            }catch (Exception e) {
               // Any error ends the listing; the rows already published stay on screen, and
               // onPostExecute still clears PageLoading.
               Log.e(TAG, "Error@UserTrackListingTask- Exception: " + e.toString());
            }
            return null;
        }

        @Override
        protected void onPreExecute() {

            // Set before the background work starts, so clicks during the query are refused.
            PageLoading = true;

            // Clears the previous page's rows before the new page is listed.
            if ((findViewById(R.id.rellytusertrackslist) != null)) {
                if (((RelativeLayout )findViewById(R.id.rellytusertrackslist)).getChildCount() > 0) {
                    ((RelativeLayout) findViewById(R.id.rellytusertrackslist)).removeAllViews();
                }
            }

            if (dialog != null) {
                dialog.setMessage(Html.fromHtml("<font color=white>Listing user tracks...</font>"));
                dialog.setIndeterminate(true);
                dialog.setCancelable(true);
                dialog.show();
            }
        }

        @Override
        public void onProgressUpdate(Object... result) {
            super.onProgressUpdate(result);

            View vi = null;
            RelativeLayout.LayoutParams lp = null;
            // Index 2 holds the update kind and index 3 its payload; indexes 0 and 1 are used only
            // by "items".
            String tag = (String) result[2];
            if (tag.equals("initialize")) {
                initializePagination((Integer) result[3]);
            }
            else if (tag.equals("header")) {
                // iTotalRecords is read here, after "initialize" has set it on this thread.
                txtvwusertrackinfolisthdr.setText((String) result[3] + " (" + ((iTotalRecords > 1) ? iTotalRecords + " tracks" : iTotalRecords + " track") + ")");
            }
            else if (tag.equals("items")) {
                if (result[0] != null) {
                    vi = (View) result[0];
                    lp = (RelativeLayout.LayoutParams) result[1];
                    addView(vi, lp);
                }
            }
            else if (tag.equals("paginator")) {
                ((TextView) findViewById(R.id.txtvwcurrpagelbl)).setText("page " + iCurrentPage + " of " + iNumberOfPages);
            }
            // The dialog is dismissed after the first update of any kind, so it is usually gone
            // before the rows are added.
            if (dialog != null) {
                dialog.dismiss();
            }

        }

        @Override
        protected void onPostExecute(Void result) {

            // This also covers runs that published no update, such as a failure before the header.
            if (dialog != null) {
                dialog.dismiss();
            }
            // Cleared only here, after all queued progress updates have run.
            PageLoading=false;

        }
    }//end async class task to display user tracks

    /**
     * Adds one row to the track list layout; if that layout is not in the current content view,
     * the row is dropped.
     */
    public void addView(View vi, RelativeLayout.LayoutParams lp) {
      RelativeLayout rel = null;
        if ((findViewById(R.id.rellytusertrackslist) !=null)){
           rel = ((RelativeLayout) findViewById(R.id.rellytusertrackslist));
           rel.addView(vi, lp);
        }
    }

    /**
     * Parses a date (or date and time) string into a Calendar; falls back to now if empty or unparsable.
     */
    private Calendar getDateTimeFromSqlite(String dateTime, boolean withTime) {
        // Starts from the current moment, which is returned unchanged for an empty or unparsable
        // string.
        Calendar calendar = Calendar.getInstance();

        if (!dateTime.equals("")) {
            try {
                // Strict parsing rejects an impossible day of the month instead of rolling it into
                // the next month; only sdf2 is made strict.
                sdf2.setLenient(false);
                if (withTime) {
                    calendar.setTime(sdf1.parse(dateTime));
                } else {
                    calendar.setTime(sdf2.parse(dateTime));
                }
            } catch (ParseException e) {
                // On failure only a log line is written, and the caller gets the current date and
                // time.
                Log.i(TAG, "getDateTimeFromSqlite-Parsing ISO8601 datetime failed-" + e.toString());
            }
        }

        return calendar;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        String s = "";
        String f = "";
        boolean ReportFileAvailable = false;
        super.onActivityResult(requestCode, resultCode, data);

        // check if the requestCode matches the one we used
        switch(requestCode) {
            case Configuration.ACTIVITY_REQUEST_CODE_SENDREPORT : {
                if (resultCode == Activity.RESULT_OK) {
                    if (data!=null) {
                        // Without the "ReportFileAvailable" extra, no viewer is opened.
                        if (data.hasExtra("ReportFileAvailable")){
                            ReportFileAvailable = data.getBooleanExtra("ReportFileAvailable", false);
                        }
                        if (ReportFileAvailable) {
                            // A missing path becomes the empty string, which LaunchPDFViewer
                            // reports as file not found.
                            f = (data.hasExtra("ReportFilePath")) ? data.getStringExtra("ReportFilePath") : "";
                            LaunchPDFViewer(f);
                        }
                        // The email status is shown as a toast even when the extra is absent, in
                        // which case the text is empty.
                        s = (data.hasExtra("EmailStatus")) ? data.getStringExtra("EmailStatus") : "";
                        Toast.makeText(mycontext,s,Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The banner ad is resumed and paused along with the activity, and destroyed in onDestroy.
        mAdView.resume();
    }

    @Override
    protected void onPause(){
        mAdView.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mAdView.destroy();
        super.onDestroy();
    }

}
