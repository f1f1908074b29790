/*
 * Shows the signed-in user's members as selectable rows in a popup and returns the ticked members
 * to the caller. onCreate reads the caller's extras, fixes the list height and starts
 * ListMembersTask. That task builds one row per member with photo, name, DOB, country code and
 * gender, and hands each row to the UI thread through publishProgress, where addView attaches it.
 * Tapping a row toggles its tick and updates two static comma-terminated strings of IDs and names.
 * The accept button returns those strings in the result Intent, and both buttons clear them before
 * finishing.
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

import java.io.File;
import java.util.ArrayList;

import trak.spotem.location.dbclasses.WatchUsers;
import trak.spotem.location.dbclasses.WatchedUserData;
import trak.spotem.location.utils.SPOTShPreferences;

public class PopSpotemMembers extends Activity {

	public static final String TAG = "PopSpotemMembers";
	public Context myContext = null;
	private SPOTShPreferences etsshrdprf = null;
	/**
	 * Passed to getMemeberList to choose whose members are listed; stays empty if the caller sends
	 * no CURR_LOGGED_USER extra.
	 */
	private String CURR_LOGGED_USER = "";
	/**
	 * Sent back unchanged in the result so the caller can tell which of its slots the selection
	 * belongs to; -1 when not supplied.
	 */
	private int VIEW_INDEX = -1;
  	/**
  	 * Static, so the selection outlives this instance; it is reset here in onCreate and again on
  	 * close and accept. Every ID is followed by a comma, e.g. "12,34,".
  	 */
  	protected static String ArrayofRemoteUserIDs = "";
  	/**
  	 * Built in step with the IDs, one name plus a comma per ticked row, in the same order.
  	 */
  	protected static String ArrayofRemoteUserNames = "";
  	private static String TEMP_FOLDER = "";
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popuprequestpending);
        //Get the activity context
        myContext = PopSpotemMembers.this;
        // Clears any selection left in the static strings by an earlier popup before rows can be
        // ticked.
        ArrayofRemoteUserIDs = "";
        ArrayofRemoteUserNames = "";
        
        // Initialize shared preferences
    	etsshrdprf = new SPOTShPreferences(myContext);
    	
        //read the extras passed by the caller
    	Bundle b = getIntent().getExtras();
		// Each extra is read only if present, so the field defaults above remain in force when the
		// caller omits it.
		if(b != null){
			if(b.containsKey("CURR_LOGGED_USER")){
				CURR_LOGGED_USER = b.getString("CURR_LOGGED_USER");
			}
			if(b.containsKey("VIEW_INDEX")){
				VIEW_INDEX = b.getInt("VIEW_INDEX");
			}
		}
		//Fix the height of the member list scroll window
        
		ScrollView scrollvwpendingrequests = (ScrollView) findViewById(R.id.scrollvwpendingrequests);
        LinearLayout.LayoutParams params;
  		
    	// Width fills the parent and the height is a fixed 300 pixels, so long member lists scroll
    	// inside the popup.
    	params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 300);
  		scrollvwpendingrequests.setLayoutParams(params);
  		
  		//media - temporary conatainer folder 
  		TEMP_FOLDER = MyApplication.getTemporaryStorage();
    	
		((TextView) findViewById(R.id.txtvwheader)).setText(getString(R.string.label_spotem_members));
		((CheckBox) findViewById(R.id.chkbxautoshowoption)).setVisibility(View.INVISIBLE);
		((Button) findViewById(R.id.btnAcceptrequest)).setOnClickListener(new cntrlListener());
		((ImageView) findViewById(R.id.btnclosepopupwindow)).setOnClickListener(new cntrlListener());
  		
  		// Started last so the header, hidden checkbox and listeners are in place before the first
  		// row is attached.
  		new ListMembersTask(myContext).execute();
 
    }

	/**
	 * Rows are built in doInBackground and passed as (View, LayoutParams) pairs to
	 * onProgressUpdate, which attaches them on the UI thread.
	 */
	class ListMembersTask extends  AsyncTask<Void,Object,Void>{
		private Context mycontext = null;
		private ProgressDialog prgdialog = null;
		public ListMembersTask(Context mycntxt) {
			mycontext = mycntxt;
			prgdialog  = new ProgressDialog(mycontext);
		}
        @Override
        protected Void doInBackground(Void... params) {
        	try{
                // Create the member rows at run-time and hand them to the RelativeLayout lnrlytpendingrequests
 				WatchUsers wtchlst = null;
 				// Row view IDs start at 50 and increase by one per member; rowid holds the
 				// previous row's ID so the next row can be placed below it.
 				int vwID = 50;
	        	int idcounter = vwID;
	        	int rowid = idcounter;
	        	boolean imagedone = false;
	        	
        		wtchlst = new WatchUsers();
                // An exception here or anywhere outside the photo try block goes to the outer
                // catch and stops the remaining rows from being built.
                ArrayList<WatchUsers> userList = wtchlst.getMemeberList(CURR_LOGGED_USER);  
    	 	    int wtchcnt = userList.size();
               		
	 	        //loop through each users and render them in the view
	       		for(int j=0; j < wtchcnt; j++){
	       	 			imagedone = false;
       					wtchlst = userList.get(j);

	       	            RelativeLayout.LayoutParams lp = null;
	       	            lp = new RelativeLayout.LayoutParams(
	       	                    RelativeLayout.LayoutParams.FILL_PARENT, 
	       	                    RelativeLayout.LayoutParams.WRAP_CONTENT);
	       	     		// The first row has no BELOW rule and sits at the top; e.g. row 1 (ID 51)
	       	     		// is placed below row 0 (ID 50).
	       	     		if(j > 0)
	       	     			lp.addRule(RelativeLayout.BELOW, rowid);
	       	     		            
	       	            View vi = View.inflate(mycontext, R.layout.remoteuser_list_rows, null);
	       	            vi.setId(idcounter);
						try{
				 			WatchedUserData chktrakdusr = new WatchedUserData();
				 			if(chktrakdusr.isProfilePhotoExist(wtchlst.getTrackedUserID())){
				 				// The cached photo name is TEMP_FOLDER + "PROFILE_PIC" + tracked
				 				// user ID + "." + photo type, so each user's photo is written once
				 				// and reused.
				 				String Filepath = TEMP_FOLDER + "PROFILE_PIC" + wtchlst.getTrackedUserID() +"." + wtchlst.getPhotoType();
				 				File imgFile = new  File(Filepath);
				 				// When the cached file is missing, preparebinaryfile writes it
				 				// into TEMP_FOLDER and the returned path replaces imgFile.
				 				if(!imgFile.exists()){
					 				//create file
					 				String TempImgFile = chktrakdusr.preparebinaryfile(TEMP_FOLDER, wtchlst.getTrackedUserID());
					 				imgFile = new  File(TempImgFile);
				 				}
				 				// Checked again because the file may still be absent after
				 				// preparebinaryfile; in that case imagedone stays false.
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
				        	// OutOfMemoryError is caught separately because it is not an
				        	// Exception; either failure leaves imagedone false, so the row falls
				        	// back to the placeholder image.
				        	Log.e(TAG, "Error@ListMembersTask-doInBackground_Image Display Process-OutOfMemoryError - " + e.toString());
				 		} catch (Exception e) {
				 			Log.e(TAG, "Error@ListMembersTask-doInBackground_Image Display Process- Exception= " + e.toString());
				 		}
	       	   		// The spinner is hidden in both branches; only the failure branch also sets
	       	   		// the nophoto image.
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
	       	 		   ((RelativeLayout) vi.findViewById(R.id.rellyt_useritem)).setTag(wtchlst.getMemberID());
	       	 		   ((RelativeLayout) vi.findViewById(R.id.rellyt_useritem)).setOnClickListener(lItemClickListener);
	       	  		   ((TextView) vi.findViewById(R.id.useritem_rowmarker)).setVisibility(View.VISIBLE);
	       	 			
	       	            // Passes the row and its layout rules to onProgressUpdate as result[0] and
	       	            // result[1].
	       	            publishProgress(vi,lp);
	       	            
	       				//store View 'ID' for reference &  progress dialog
	       				rowid = vi.getId();
	       				idcounter++;
	       		}
        	}catch(Exception e){
		 		Log.e(TAG, "ListMembersTask@doInBackground- Exception= " + e.toString());
        	}
        	
            return null;
        }

		@Override
		protected void onPreExecute() {
    		// Clears rows left over from an earlier run so members are not listed twice.
    		RelativeLayout lnrlyt = (RelativeLayout) findViewById(R.id.lnrlytpendingrequests);
    		if(lnrlyt.getChildCount() > 0)
    			lnrlyt.removeAllViews();
    		
			if(prgdialog!=null){
				prgdialog.setMessage("loading members...");
				prgdialog.setIndeterminate(true);
				prgdialog.setCancelable(false);
				prgdialog.show();
			}
		}

		@Override
		public void onProgressUpdate(Object... result) {
			super.onProgressUpdate(result);
			// Rows are added only when a view is supplied; the dialog text then changes once the
			// first row arrives.
			if(result[0]!=null){
				View vi = (View) result[0];
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) result[1];
				addView(vi, lp);
			}
			
			if(prgdialog!=null)
				prgdialog.setMessage("preparing member listings...");
		}

		@Override
		protected void onPostExecute(final Void none) {
			if(prgdialog!=null)
				prgdialog.dismiss();

		}
	}

    /**
     * Toggles a row's selection, using the tick image's tag ("tick" or "") as the selected state.
     */
    private View.OnClickListener lItemClickListener = new View.OnClickListener() 
    {
 	    public void onClick(View v) {
 	    	if (v.getTag() != null) {
 	            // The view was clicked. The view tag contains the object id
 	    		ImageView imgvw = ((ImageView) ((RelativeLayout) v).findViewById(R.id.imgvwuserselecttickoption));
 	    		TextView txtvwUsername = ((TextView) ((RelativeLayout) v).findViewById(R.id.txtvwUsername));
 	    		if(imgvw.getTag().toString().equals("tick")){
 	    			// Wrapping with leading and trailing commas matches whole IDs only, so "2,"
 	    			// does not match inside "12,". Trace: ",12,34," with ",12," replaced by ","
 	    			// gives ",34,", and substring(1) leaves "34,".
 	    			if((","+ArrayofRemoteUserIDs).contains(","+v.getTag().toString() +  ",")){
 	    				ArrayofRemoteUserIDs = (","+ArrayofRemoteUserIDs).replace(","+v.getTag().toString() +  ",", ",").substring(1);
 	    			}
 	    			// removes one copy of the name: two members may share a name
 	    			int namepos = (","+ArrayofRemoteUserNames).indexOf(","+txtvwUsername.getText().toString() +  ",");
 	    			// namepos is found in the comma-prefixed string, so in the unprefixed string
 	    			// it is where the name starts. For "Ann,Bob," and Bob, namepos is 4, and 0..4
 	    			// joined with the text from 4+3+1 gives "Ann,".
 	    			if(namepos >= 0){
 	    				ArrayofRemoteUserNames = ArrayofRemoteUserNames.substring(0, namepos) + ArrayofRemoteUserNames.substring(namepos + txtvwUsername.getText().length() + 1);
 	    			}
 	    			imgvw.setTag("");
 	    			imgvw.setBackgroundResource(0);
 	    			txtvwUsername.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
 	    		}else{
 	    			// The duplicate check keeps each ID at most once, so the name list gains an
 	    			// entry only when its ID does.
 	    			if(!(","+ArrayofRemoteUserIDs).contains(","+v.getTag().toString() +  ",")){
 	    				ArrayofRemoteUserIDs += v.getTag().toString() +  ",";
 	    				ArrayofRemoteUserNames += txtvwUsername.getText().toString() +  ",";
 	    			}
 	    			//make it tick
 	    			imgvw.setTag("tick");
 	    			imgvw.setBackgroundResource(R.drawable.tick_on);
 	    			txtvwUsername.setTypeface(Typeface.DEFAULT_BOLD);
 	    		}
 			}//if (v.getTag() != null)
 	    }//onClick
    };//lItemClickListener!!
    

	private class cntrlListener implements  View.OnClickListener {
        @Override
        public void onClick(View v) {
        	switch(v.getId()){
        	case R.id.btnclosepopupwindow:
        		// Closing discards the selection and finishes without setResult, so the caller
        		// gets RESULT_CANCELED.
        		ArrayofRemoteUserIDs = "";
        		ArrayofRemoteUserNames = "";
        		finish();
        		break;
        	case R.id.btnAcceptrequest:
         		// A result is set only when at least one member is ticked; with nothing ticked the
         		// popup closes as a cancel.
         		if(!ArrayofRemoteUserIDs.equals("")){
	        	    Intent resultIntent = new Intent();
	        	    resultIntent.putExtra("isMEMBERSELECTED", true);
	        	    resultIntent.putExtra("MEMBERIDs",ArrayofRemoteUserIDs );
	        	    resultIntent.putExtra("MEMEBERNAMES",ArrayofRemoteUserNames );
	        	    resultIntent.putExtra("VIEW_INDEX",VIEW_INDEX );
	        	    setResult(Activity.RESULT_OK, resultIntent);
         		}
        		// Cleared after the result Intent has received copies of the strings, so the next
        		// popup starts empty.
        		ArrayofRemoteUserIDs = "";
        		ArrayofRemoteUserNames = "";
         	    finish();
        		break;
        	default:
        	}
        }
    }

	/**
	 * Does nothing if the row container is not in the current layout.
	 */
	public void addView(View vi, RelativeLayout.LayoutParams lp) {
		if(findViewById(R.id.lnrlytpendingrequests) != null)
			((RelativeLayout) findViewById(R.id.lnrlytpendingrequests)).addView(vi, lp);
	}
}
