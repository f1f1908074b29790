/*
 * Shows a popup that lists the users whose watch requests on the logged user are still flagged
 * 'R'; the user ticks some of them and accepts them. onCreate reads the logged user id and the
 * auto-show choice, wires the two buttons and starts ListRequestsTask. That task builds one row
 * view per requester in the background and passes each row to the UI thread through
 * publishProgress, where addView stacks it. Row clicks toggle a tick and keep ArrayofRemoteUserIDs
 * in step with the ticks. The accept button hands that list to AcceptRequestsTask, which updates
 * the server and then the local watch rows.
 */
package trak.spotem.location;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import trak.spotem.location.dbclasses.WatchUsers;
import trak.spotem.location.dbclasses.WatchedUserData;
import trak.spotem.location.utils.API;
import trak.spotem.location.utils.SPOTShPreferences;

public class PopPendingRequests extends Activity {

	public static final String TAG = "PopPendingRequests";
	public Context myContext = null;
	private SPOTShPreferences etsshrdprf = null;
	private String CURR_LOGGED_USER = "";
  	/**
  	 * Ids of the ticked rows, each followed by a comma, such as "12,34,"; the empty string means
  	 * nothing is ticked. Every path that closes the popup through a button or a successful accept
  	 * clears it.
  	 */
  	private String ArrayofRemoteUserIDs = "";
  	/**
  	 * Static, and set again on every onCreate. It is joined directly to "PROFILE_PIC" when cached
  	 * photo paths are built, with no separator added.
  	 */
  	private static String TEMP_FOLDER = "";
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popuprequestpending);
        //Get the activity context
        myContext = PopPendingRequests.this;
        
        // Initialize shared preferences
    	etsshrdprf = new SPOTShPreferences(myContext);
    	
    	// All the per-user preference keys below, and the join request query, are built from this
    	// id.
    	CURR_LOGGED_USER = etsshrdprf.readPreferences("SPOTEM_USERID", "");
    	
		//Fix the height of the request list scroll window
		ScrollView scrollvwpendingrequests = (ScrollView) findViewById(R.id.scrollvwpendingrequests);
        LinearLayout.LayoutParams params;
  		
    	// Fixes the scroll window at 300 pixels high and full width, however many rows are added;
    	// longer lists scroll inside it.
    	params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 300);
  		scrollvwpendingrequests.setLayoutParams(params);
  		
  		//media - temporary conatainer folder 
  		TEMP_FOLDER = MyApplication.getTemporaryStorage();
  		
  		// Auto-show defaults to "Y" when the user never saved a choice.
  		String autoshowpendingrequestoption = etsshrdprf.readPreferences("SPOTEM_USER_AUTOSHOW_PENDLIST_" + CURR_LOGGED_USER, "Y");
    	
		((TextView) findViewById(R.id.txtvwheader)).setText(getString(R.string.label_requests_pending));
		((CheckBox) findViewById(R.id.chkbxautoshowoption)).setChecked(autoshowpendingrequestoption.equals("Y") ? true : false);
		((Button) findViewById(R.id.btnAcceptrequest)).setOnClickListener(new cntrlListener());
		((ImageView) findViewById(R.id.btnclosepopupwindow)).setOnClickListener(new cntrlListener());
  		
  		// Started on every onCreate. Its onPreExecute empties the row container first, so a second
  		// run does not stack duplicate rows.
  		new ListRequestsTask(myContext).execute();
 
    }

	/**
	 * Reads the join requests from the local watch table and publishes one (row View,
	 * LayoutParams) pair per requester; this is why Progress is typed Object. Errors are only
	 * logged.
	 */
	class ListRequestsTask extends  AsyncTask<Void,Object,Void>{
		private Context mycontext = null;
		private ProgressDialog prgdialog = null;
		public ListRequestsTask(Context mycntxt) {
			mycontext = mycntxt;
			prgdialog  = new ProgressDialog(mycontext);
		}
        @Override
        protected Void doInBackground(Void... params) {
        	try{
                // Create the request rows at run-time and hand them to the RelativeLayout lnrlytpendingrequests
 				WatchUsers wtchlst = null;
 				// Row view ids start at 50 and go up by one per row, and each row is anchored
 				// below the previous id. For example, the first row gets id 50 and sits at the
 				// top, and the second gets 51 with a BELOW rule on 50.
 				int vwID = 50;
	        	int idcounter = vwID;
	        	int rowid = idcounter;
	        	boolean imagedone = false;
	        	
        		wtchlst = new WatchUsers();
        		// who asked to watch the logged user: watch_tbl rows still flagged 'R'
                ArrayList<WatchUsers> userList = wtchlst.getListOfJoinRequests(CURR_LOGGED_USER, "R");  
    	 	    int wtchcnt = userList.size();
               		
	 	        //loop through each requester and render them in the view
	       		for(int j=0; j < wtchcnt; j++){
	       	 			imagedone = false;
       					wtchlst = userList.get(j);

	       	            RelativeLayout.LayoutParams lp = null;
	       	            lp = new RelativeLayout.LayoutParams(
	       	                    RelativeLayout.LayoutParams.FILL_PARENT, 
	       	                    RelativeLayout.LayoutParams.WRAP_CONTENT);
	       	     		// The first row has no BELOW rule, so it is placed at the top of the
	       	     		// RelativeLayout.
	       	     		if(j > 0)
	       	     			lp.addRule(RelativeLayout.BELOW, rowid);
	       	     		            
	       	            View vi = View.inflate(mycontext, R.layout.remoteuser_list_rows, null);
	       	            vi.setId(idcounter);
						// Photo failures, including OutOfMemoryError, are caught per row. The row
						// then keeps the default picture and the loop goes on to the next
						// requester.
						try{
				 			WatchedUserData chktrakdusr = new WatchedUserData();
				 			if(chktrakdusr.isProfilePhotoExist(wtchlst.getWatchedBy())){
				 				// A cached file named TEMP_FOLDER + "PROFILE_PIC" + requester id +
				 				// "." + photo type is reused when it is already on disk. Otherwise
				 				// preparebinaryfile writes the file and returns its path.
				 				String Filepath = TEMP_FOLDER + "PROFILE_PIC" + wtchlst.getWatchedBy() +"." + wtchlst.getPhotoType();
				 				File imgFile = new  File(Filepath);
				 				if(!imgFile.exists()){
					 				//create file
					 				String TempImgFile = chktrakdusr.preparebinaryfile(TEMP_FOLDER, wtchlst.getWatchedBy());
					 				imgFile = new  File(TempImgFile);
				 				}
				 				// Checked again because the path returned by preparebinaryfile may
				 				// still not exist, and then the fallback picture is used.
				 				if(imgFile.exists()){
					 				//render to imageview
				 	  		   	    BitmapFactory.Options options = new BitmapFactory.Options();
				 	  		   	    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				 	  		   	  	Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath(),options);
				 	  		   		((ImageView) vi.findViewById(R.id.imgvwUserphoto)).setImageBitmap(myBitmap); 
				 	  		   		imagedone = true;
				 				}
				 			}
				        } catch (OutOfMemoryError e) {
				        	Log.e(TAG, "Error@ListRequestsTask-doInBackground_Image Display Process-OutOfMemoryError - " + e.toString());
				 		} catch (Exception e) {
				 			Log.e(TAG, "Error@ListRequestsTask-doInBackground_Image Display Process- Exception= " + e.toString());
				 		}
	       	   		// The spinner is hidden in both cases; only a row with no decoded photo gets
	       	   		// the nophoto drawable.
	       	   		if(imagedone)
	       	   			((ProgressBar) vi.findViewById(R.id.prgsbardlg)).setVisibility(View.INVISIBLE);
					else{
	       	            ((ProgressBar) vi.findViewById(R.id.prgsbardlg)).setVisibility(View.INVISIBLE);
	       	 			((ImageView) vi.findViewById(R.id.imgvwUserphoto)).setImageResource(R.drawable.nophoto); 
					}
	       	 		   ((TextView) vi.findViewById(R.id.txtvwUsername)).setText(wtchlst.getTrackedUserName());	
	       	 		   ((TextView) vi.findViewById(R.id.txtvwUserdob)).setText(wtchlst.getTrackedUserDOB());
	       	 		   ((TextView) vi.findViewById(R.id.txtvwUserlocation)).setText(wtchlst.getTrackedUserNetworkCountryCode());
	       	 		   ((TextView) vi.findViewById(R.id.txtvwUsergender)).setText((wtchlst.getTrackedUserGender().equals("F"))?"Female":"Male");
	       	 		   ((RelativeLayout) vi.findViewById(R.id.rellyt_useritem)).setTag(wtchlst.getWatchedBy());
	       	 		   ((RelativeLayout) vi.findViewById(R.id.rellyt_useritem)).setOnClickListener(lItemClickListener);
	       	  		   ((TextView) vi.findViewById(R.id.useritem_rowmarker)).setVisibility(View.VISIBLE);
	       	 			
	       	            // onProgressUpdate runs on the UI thread and attaches the row there
	       	            // through addView.
	       	            publishProgress(vi,lp);
	       	            
	       				//store View 'ID' for reference &  progress dialog
	       				rowid = vi.getId();
	       				// rowid now holds this row's id, so the next row is laid out below it.
	       				idcounter++;
	       		}
        	}catch(Exception e){
		 		Log.e(TAG, "ListRequestsTask@doInBackground- Exception= " + e.toString());
        	}
        	
            return null;
        }

		@Override
		protected void onPreExecute() {
    		// Runs on the UI thread before doInBackground and clears any rows from an earlier run.
    		RelativeLayout lnrlyt = (RelativeLayout) findViewById(R.id.lnrlytpendingrequests);
    		if(lnrlyt.getChildCount() > 0)
    			lnrlyt.removeAllViews();
    		
			if(prgdialog!=null){
				prgdialog.setMessage("loading pending requests...");
				prgdialog.setIndeterminate(true);
				prgdialog.setCancelable(false);
				prgdialog.show();
			}
		}

		@Override
		public void onProgressUpdate(Object... result) {
			super.onProgressUpdate(result);
			// result[1] is read only when a view came with it; both are always sent together by
			// doInBackground.
			if(result[0]!=null){
				View vi = (View) result[0];
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) result[1];
				addView(vi, lp);
			}
			
			// The message changes after the first row arrives and stays the same afterwards.
			if(prgdialog!=null)
				prgdialog.setMessage("preparing request listings...");
		}

		@Override
		protected void onPostExecute(final Void none) {
			if(prgdialog!=null)
				prgdialog.dismiss();

		}
	}

	/**
	 * Returns "OK" only when the server reports status "OK"; every other outcome returns "" and
	 * leaves the popup open with its ticks unchanged.
	 */
	class AcceptRequestsTask extends  AsyncTask<Void,String,String>{
		private Context mycontext = null;
		private ProgressDialog prgdialog = null;
		private String loggedUSR_ID = "";
		private String acceptedUserIDs = "";
		public AcceptRequestsTask(Context mycntxt, String usrid, String userids) {
			mycontext = mycntxt;
			prgdialog  = new ProgressDialog(mycontext);
			loggedUSR_ID = usrid;
			acceptedUserIDs = userids;
		}
        @Override
        protected String doInBackground(Void... params) {
        	String isAllOK = "";
        	try{
        		// "id1,id2," is sent as "id1|id2"
        		String[] useridarr = acceptedUserIDs.split(",");
        		StringBuffer sbpipedids = new StringBuffer("");
        		for(int j=0; j < useridarr.length; j++){
        			if(!useridarr[j].equals("")){
        				if(sbpipedids.length() > 0)
        					sbpipedids.append("|");
        				sbpipedids.append(useridarr[j]);
        			}
        		}
        		
        		// An empty response skips all processing, so the task returns "" and nothing is
        		// changed locally.
        		String result = new API(mycontext, false).executeUpdateUserRequestsToWatch(loggedUSR_ID, sbpipedids.toString());
        		if(!result.equals("")){
        			JSONObject jArray = new JSONObject(result);
        			// For each ticked id, the local row with the logged user as the watched user
        			// and that id as the watcher is set to 'A', but only if the row exists.
        			// Missing rows are not created.
        			if(jArray.getString("status").equals("OK")){
        				isAllOK = "OK";
        				//the requesters now watch the logged user
        				for(int j=0; j < useridarr.length; j++){
        					if(!useridarr[j].equals("")){
        						WatchUsers watch = new WatchUsers(loggedUSR_ID, useridarr[j]);
        						if(watch.recordExists()){
        							watch.setWatchFlag("A");
        							watch.commit();
        						}
        					}
        				}
        			}
        			else{
        				// The server's message is shown as a Toast through onProgressUpdate, and
        				// the task then returns "".
        				publishProgress(jArray.getString("msg"));
        			}
        		}
        	}catch(JSONException e){
		 		Log.e(TAG, "AcceptRequestsTask@doInBackground- parsing data= " + e.toString());
        	}catch(Exception e){
		 		Log.e(TAG, "AcceptRequestsTask@doInBackground- Exception= " + e.toString());
        	}
        	
            // A JSON or other exception also leads here with "", after being logged.
            return isAllOK;
        }

		@Override
		protected void onPreExecute() {
			if(prgdialog!=null){
				// The message is passed through Html.fromHtml so the font colour markup is applied
				// to the dialog text.
				prgdialog.setMessage(Html.fromHtml("<font color=white>accepting requests...</font>"));
				prgdialog.setIndeterminate(true);
				prgdialog.setCancelable(false);
				prgdialog.show();
			}
		}

		@Override
		public void onProgressUpdate(String... result) {
			super.onProgressUpdate(result);
			Toast.makeText(mycontext, result[0], Toast.LENGTH_LONG).show();
		}

		@Override
		protected void onPostExecute(String result) {
			if(prgdialog!=null)
				prgdialog.dismiss();
			
			// Only on success: two broadcasts ask other screens to refresh, the selection is
			// cleared, the window flag is written "N" and the popup closes.
			if(result.equals("OK")){
				//refresh request menubar
				sendBroadcast(new Intent("trak.spotem.location.checkrefreshtab2watchings_class_requestmenubar"));
				//refresh pendingrequests count
				sendBroadcast(new Intent("trak.spotem.location.checkrefreshtabsetting_pendingrequests"));
				
				ArrayofRemoteUserIDs = "";
				etsshrdprf.writePreferences("SPOTEM_PENDINGUSERACCEPTANCE_WINDOWOPEN", "N");
				finish();
			}
		}
	}

    /**
     * Toggles a row between ticked and unticked. The tick image's tag is the row's state, and
     * ArrayofRemoteUserIDs is changed to match it.
     */
    private View.OnClickListener lItemClickListener = new View.OnClickListener() 
    {
 	    public void onClick(View v) {
 	    	if (v.getTag() != null) {
 	            // The view was clicked. The view tag contains the requester's id
 	    		ImageView imgvw = ((ImageView) ((RelativeLayout) v).findViewById(R.id.imgvwuserselecttickoption));
 	    		TextView txtvwUsername = ((TextView) ((RelativeLayout) v).findViewById(R.id.txtvwUsername));
 	    		// A tag of "tick" means the row is ticked now, so this click unticks it.
 	    		if(imgvw.getTag().toString().equals("tick")){
 	    			// Putting a comma in front makes every id bounded by commas, so "1" does not
 	    			// match inside "12,". Example: list "12,1," and id "1" give ",12,1,", which
 	    			// contains ",1,"; the replace gives ",12," and substring(1) gives "12,".
 	    			if((","+ArrayofRemoteUserIDs).contains(","+v.getTag().toString() +  ",")){
 	    				ArrayofRemoteUserIDs = (","+ArrayofRemoteUserIDs).replace(","+v.getTag().toString() +  ",", ",").substring(1);
 	    			}
 	    			imgvw.setTag("");
 	    			imgvw.setBackgroundResource(0);
 	    			txtvwUsername.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
 	    		}else{
 	    			// The id is appended only when it is absent, so each id appears once however
 	    			// the clicks are ordered.
 	    			if(!(","+ArrayofRemoteUserIDs).contains(","+v.getTag().toString() +  ",")){
 	    				ArrayofRemoteUserIDs += v.getTag().toString() +  ",";
 	    			}
 	    			//make it tick
 	    			imgvw.setTag("tick");
 	    			imgvw.setBackgroundResource(R.drawable.tick_on);
 	    			txtvwUsername.setTypeface(Typeface.DEFAULT_BOLD);
 	    		}
 			}//if (v.getTag() != null)
 	    }//onClick
    };//lItemClickListener!!
    

	/**
	 * Handles both popup buttons. The auto-show choice is saved first, so it persists whether the
	 * user closes the popup or accepts.
	 */
	private class cntrlListener implements  View.OnClickListener {
        @Override
        public void onClick(View v) {
        	saveAutoShowOption();
        	switch(v.getId()){
        	case R.id.btnclosepopupwindow:
        		ArrayofRemoteUserIDs = "";
        		etsshrdprf.writePreferences("SPOTEM_PENDINGUSERACCEPTANCE_WINDOWOPEN", "N");
        		finish();
        		break;
        	case R.id.btnAcceptrequest:
         		// Accepting with nothing ticked just closes the popup, without a server call.
         		if(!ArrayofRemoteUserIDs.equals("")){
         			// The popup stays open until the task reports "OK"; the task finishes the
         			// activity itself.
         			new AcceptRequestsTask(myContext, CURR_LOGGED_USER, ArrayofRemoteUserIDs).execute();
         		}
         		else{
         			etsshrdprf.writePreferences("SPOTEM_PENDINGUSERACCEPTANCE_WINDOWOPEN", "N");
         			finish();
         		}
        		break;
        	default:
        	}
        }
    }

	/**
	 * Stores the auto-show checkbox as "Y"/"N", written only when it differs from the stored value.
	 */
	private void saveAutoShowOption() {
		// The value is compared against "" as the default, so the first save always writes.
		String isautoshowpendinglist = (((CheckBox) findViewById(R.id.chkbxautoshowoption)).isChecked()) ? "Y" : "N";
		if (!etsshrdprf.readPreferences("SPOTEM_USER_AUTOSHOW_PENDLIST_" + CURR_LOGGED_USER, "").equals(isautoshowpendinglist))
			etsshrdprf.writePreferences("SPOTEM_USER_AUTOSHOW_PENDLIST_" + CURR_LOGGED_USER, isautoshowpendinglist);
	}

	/**
	 * Called from onProgressUpdate on the UI thread. The row is dropped when the container view
	 * cannot be found.
	 */
	public void addView(View vi, RelativeLayout.LayoutParams lp) {
		if(findViewById(R.id.lnrlytpendingrequests) != null)
			((RelativeLayout) findViewById(R.id.lnrlytpendingrequests)).addView(vi, lp);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Paired with activityPaused in onPause.
		MyApplication.activityResumed();
		// "Y" while the window is shown, so the pollers do not ask to open it again; reset to "N"
		// on close, pause and destroy.
		etsshrdprf.writePreferences("SPOTEM_PENDINGUSERACCEPTANCE_WINDOWOPEN", "Y");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MyApplication.activityPaused();
		// Leaving the foreground clears the window flag, so a poll that runs meanwhile may ask to
		// open the popup again.
		etsshrdprf.writePreferences("SPOTEM_PENDINGUSERACCEPTANCE_WINDOWOPEN", "N");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Written again here because finish() can be reached without a button writing the flag.
		etsshrdprf.writePreferences("SPOTEM_PENDINGUSERACCEPTANCE_WINDOWOPEN", "N");
	}
}
