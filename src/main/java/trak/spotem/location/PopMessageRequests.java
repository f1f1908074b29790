/*
 * Shows a popup list of pending messages sent to the logged-in user and posts the user's replies
 * to the server. ListPendingMessagesTask builds one row per stored message in the background and
 * hands each row to addView on the UI thread. Each row's reply box carries the message keys, which
 * SubmitMessageReplyTask reads for one row or for all rows. That task sends the replies as JSON,
 * stores the cache keys the server returns, deletes answered messages, records join requests and
 * new messages, and broadcasts intents so other screens refresh. Shared preferences hold the
 * window-open flag, the auto-show choice, the last location and the cache keys; after a successful
 * submit the list is rebuilt.
 */
package trak.spotem.location;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import trak.spotem.location.dbclasses.Messages;
import trak.spotem.location.dbclasses.WatchUsers;
import trak.spotem.location.dbclasses.WatchedUserData;
import trak.spotem.location.utils.API;
import trak.spotem.location.utils.SPOTShPreferences;

public class PopMessageRequests extends Activity {
	public static final String TAG = "PopMessageRequests";
	/**
	 * Set in onCreate before the list task starts; photo file paths are built by plain string
	 * concatenation onto it.
	 */
	private static String TEMP_FOLDER = "";
	public Context myContext = null;
	private SPOTShPreferences etsshrdprf = null;
	/**
	 * Read once in onCreate; used as the suffix of per-user preference keys, as the id passed to
	 * the message query and as the sender id in replies.
	 */
	private String CURR_LOGGED_USER = "";
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.poprequestmessages);
        myContext = this;
        // Every preference read and write in this activity and its tasks goes through this one
        // instance, so it must exist before any task starts.
        etsshrdprf = new SPOTShPreferences(myContext);
        // This flag is "Y" while the window is shown. It is reset to "N" on close, pause and
        // destroy, and set again on resume, so that other code can tell whether the list is open.
        etsshrdprf.writePreferences("SPOTEM_REQUESTTRACKMESSAGES_WINDOWOPEN", "Y");
        
        ScrollView scrollvwpendingrequests = (ScrollView) findViewById(R.id.scrollvwpendingrequests);	
	  	// Fixes the scroll area to full width and 300 pixels high; the params type is
	  	// LinearLayout's, matching the layout the scroll view sits in.
	  	LinearLayout.LayoutParams  params =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 300);
	  	scrollvwpendingrequests.setLayoutParams(params);

	  	CURR_LOGGED_USER = etsshrdprf.readPreferences("SPOTEM_LASTLOGGED_USERID", "");
		// Defaults to "Y", so a user with no saved choice sees the auto-show box ticked.
		String autoshowpendingrequestoption = etsshrdprf.readPreferences("SPOTEM_USER_AUTOSHOW_MSGLIST_" + CURR_LOGGED_USER, "Y");
		TEMP_FOLDER = MyApplication.getTemporaryStorage();
		
		((CheckBox) findViewById(R.id.chkbxautoshowoption)).setChecked(autoshowpendingrequestoption.equals("Y") ? true : false);
		((Button) findViewById(R.id.btnSubmitAllReplies)).setOnClickListener(cntrlListener);
		((ImageView)findViewById(R.id.btnclosepopupwindow)).setOnClickListener(cntrlListener);
		
		// Started last in onCreate because the task needs TEMP_FOLDER, CURR_LOGGED_USER and the
		// preference helper to be set already.
		ListPendingMessagesTask listitems = new ListPendingMessagesTask(myContext);
	   	listitems.execute();
    }
	
	/**
	 * One listener serves the close button, the submit-all button and the reply button of every
	 * row; all reply buttons share the id R.id.btnReply and are told apart by their tag.
	 */
	private View.OnClickListener cntrlListener = new View.OnClickListener() {
		public void onClick(View v) {
			String isautoshowpendinglist = "";
			switch(v.getId()) {
				case R.id.btnclosepopupwindow: {
					isautoshowpendinglist = "";
					isautoshowpendinglist = (((CheckBox) findViewById(R.id.chkbxautoshowoption)).isChecked()) ? "Y" : "N";
					// Writes the checkbox state only when it differs from the stored value; the ""
					// default means the first close always writes. Example: stored "Y", box
					// unticked, so "N" is written.
					if (!etsshrdprf.readPreferences("SPOTEM_USER_AUTOSHOW_MSGLIST_" + CURR_LOGGED_USER, "").equals(isautoshowpendinglist))
		  				etsshrdprf.writePreferences("SPOTEM_USER_AUTOSHOW_MSGLIST_" + CURR_LOGGED_USER, isautoshowpendinglist);
					
					// Cleared before finish so the flag reads "N" at once; onPause and onDestroy
					// write "N" again.
					etsshrdprf.writePreferences("SPOTEM_REQUESTTRACKMESSAGES_WINDOWOPEN", "N");
					finish();
					break;
				}
				
				case R.id.btnSubmitAllReplies: {
					isautoshowpendinglist = "";
					isautoshowpendinglist = (((CheckBox) findViewById(R.id.chkbxautoshowoption)).isChecked()) ? "Y" : "N";
					if (!etsshrdprf.readPreferences("SPOTEM_USER_AUTOSHOW_MSGLIST_" + CURR_LOGGED_USER, "").equals(isautoshowpendinglist))
		  				etsshrdprf.writePreferences("SPOTEM_USER_AUTOSHOW_MSGLIST_" + CURR_LOGGED_USER, isautoshowpendinglist);
					
					// Submit-all runs only when the stored internet flag is true; the reply button
					// path below does not check it.
					boolean interneton = etsshrdprf.readPreferences("SPOTEM_INTERNET_ON", false);
					if (interneton) {
						// The 0 argument is not used in multiple mode, which scans every row
						// instead of looking one up.
						new SubmitMessageReplyTask(myContext, CURR_LOGGED_USER, "multiple").execute(0);
					}
					else Toast.makeText(myContext, "Please connect to internet!", Toast.LENGTH_SHORT).show();
					break;
				}
				
				case R.id.btnReply: {
					// The button's tag holds the row view id as a string, set when the row was
					// built, so the task can find that row's reply box.
					new SubmitMessageReplyTask(myContext, CURR_LOGGED_USER, "single").execute(Integer.parseInt(v.getTag().toString()));
					break;
				}
				
				default: break;
			}
		}
	};
	
	/**
	 * Builds the list rows off the UI thread and passes each finished row to onProgressUpdate,
	 * which adds it to the container.
	 */
	class ListPendingMessagesTask extends AsyncTask<Void, Object, Void> {
		private Context mycontext;
		private ProgressDialog prgdialog = null;
		
		public ListPendingMessagesTask(Context mycntxt) {
			mycontext = mycntxt;
			prgdialog = new ProgressDialog(mycontext);
		}
		
	    @Override
	    protected Void doInBackground(Void... url) {
	    	try {
	    		// Row ids start at 50 and rise by one per message; rowid keeps the previous row's
	    		// id. Example: three messages get ids 50, 51 and 52, with 51 placed below 50 and
	    		// 52 below 51.
	    		int vwID = 50, idcounter = vwID, rowid = idcounter;
				Messages msglst = new Messages();
				ArrayList<Messages> messgList = msglst.getRequestMessageList(CURR_LOGGED_USER);
				int cnt = messgList.size();
				for (int j=0; j < cnt; j++) {
					msglst = messgList.get(j);
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					// The first row has no BELOW rule, so it sits at the top of the container.
					if (j > 0) lp.addRule(RelativeLayout.BELOW, rowid);
					View vi = View.inflate(mycontext, R.layout.message_list_rows, null);
					// This id is also written into the reply button's tag. The reply box tag is
					// sentDate_trackedUserID_trackedBy, which the submit task splits on "_" into
					// three parts, so those values must contain no underscore.
					vi.setId(idcounter);
					////////// set user photo ////////
					boolean imagedone = false;
					File imgFile = null;
					String TempImgFile = "";
					// First looks for a cached file named PROFILE_PIC + trackedBy + "." + photo
					// type; an empty photo type skips this check.
					if (!msglst.getTrackUserPhotoType().equals("")) {
						TempImgFile = TEMP_FOLDER + "PROFILE_PIC" + msglst.getTrackedBy() + "." + msglst.getTrackUserPhotoType();
						imgFile = new  File(TempImgFile);
						if (imgFile.exists()) imagedone = true;
					}
					// If no cached file was found, WatchedUserData prepares one and returns its
					// path; if that file is also missing, the row gets the nophoto drawable.
					if (!imagedone) {
						WatchedUserData chktrakdusr = new WatchedUserData();
						TempImgFile = "";
						TempImgFile = chktrakdusr.preparebinaryfile(TEMP_FOLDER, msglst.getTrackedBy());
						imgFile = new  File(TempImgFile);
						if (imgFile.exists()) imagedone = true;
					}

					if (imagedone) {
					    BitmapFactory.Options options = new BitmapFactory.Options();
					    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
					    Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options);
					    ((ImageView) vi.findViewById(R.id.imgvwUserphoto)).setImageBitmap(myBitmap);
					}
					else ((ImageView) vi.findViewById(R.id.imgvwUserphoto)).setImageResource(R.drawable.nophoto);

					((TextView) vi.findViewById(R.id.txtvwUsername)).setText(msglst.getTrackUserName());
					((TextView) vi.findViewById(R.id.txtvwUserdobAndgender)).setText(msglst.getTrackUserDob() + ", " + (msglst.getTrackUserGender().equals("F") ? "Female" : "Male"));
					((TextView) vi.findViewById(R.id.txtvwfromMsg)).setText(msglst.getSentMessage());
					((EditText) vi.findViewById(R.id.edttxtreplyMsg)).setTag(msglst.getSentMessageDate() + "_" + msglst.getTrackedUserID() + "_" + msglst.getTrackedBy());
					((Button) vi.findViewById(R.id.btnReply)).setTag(Integer.toString(idcounter));
					((Button) vi.findViewById(R.id.btnReply)).setOnClickListener(cntrlListener);
					
					((TextView) vi.findViewById(R.id.messgitem_rowmarker)).setVisibility(View.VISIBLE);
					
					// Rows are published in order, so each BELOW rule points at a row already
					// added by the UI thread.
					publishProgress(vi, lp);
					
					rowid = vi.getId();
					idcounter++;
				}
	    	}
	    	catch (Exception e) {
	    		// Any exception ends the loop; rows already published stay in the list.
	    		Log.e(TAG, "ListPendingMessagesTask@doInBackground- Exception= " + e.toString());
	    	}
	    	return null;
	    }
	    
	    @Override
	    protected void onPreExecute() {
	    	RelativeLayout lnrlyt = (RelativeLayout) findViewById(R.id.lnrlytmessagerequests);
	    	// Clears old rows so a rebuild after submit does not add a second set of rows with the
	    	// same ids.
	    	if (lnrlyt.getChildCount() > 0) lnrlyt.removeAllViews();
	    	if (prgdialog != null) {
	    		prgdialog.setMessage(Html.fromHtml("<font color=white>loading pending messages...</font>"));
		    	prgdialog.setIndeterminate(true);
		    	// Not cancelable, so the dialog stays until onPostExecute dismisses it.
		    	prgdialog.setCancelable(false);
		    	prgdialog.show();
	    	}                        
		}

		@Override
		public void onProgressUpdate(Object... result) {
			super.onProgressUpdate(result);
			// Only a non-null view is added; the dialog text changes on every update.
			if (result[0] != null) {
				View vi = (View)result[0];
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)result[1];
				addView(vi, lp);
			}
							
			if (prgdialog != null) {
				prgdialog.setMessage(Html.fromHtml("<font color=white>preparing message listings...</font>"));
			}
		}
	    
	    @Override
	    protected void onPostExecute(Void result) {
	    	// Dismissed whether or not the background loop ended early.
	    	if (prgdialog != null) prgdialog.dismiss();
	    	
		}
	}
	
	/**
	 * Adds a row to the message container; nothing happens if the container is not in the current
	 * layout.
	 */
	public void addView(View vi, RelativeLayout.LayoutParams lp) {
		RelativeLayout rellyt = null;
		if (findViewById(R.id.lnrlytmessagerequests) != null) {
			rellyt = (RelativeLayout) findViewById(R.id.lnrlytmessagerequests);
			rellyt.addView(vi, lp);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MyApplication.activityResumed();
		// Marks the window as open again after a pause.
		etsshrdprf.writePreferences("SPOTEM_REQUESTTRACKMESSAGES_WINDOWOPEN", "Y");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MyApplication.activityPaused();
		// Marks the window as closed while another screen is in front.
		etsshrdprf.writePreferences("SPOTEM_REQUESTTRACKMESSAGES_WINDOWOPEN", "N");

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		etsshrdprf.writePreferences("SPOTEM_REQUESTTRACKMESSAGES_WINDOWOPEN", "N");
	}
	
	/**
	 * Sends reply text to the server in "single" mode (one row found by id) or "multiple" mode
	 * (every row with a non-empty reply), then applies the server's answer to local records.
	 */
	class SubmitMessageReplyTask extends AsyncTask<Integer, Object, String> {
    	private Context myContext = null;
    	private ProgressDialog dialog = null;
    	private String loggedUSR_ID = "";
    	private String submitMode = "";
    	/**
    	 * Set from the length of the server's users_postreplycomplete array and shown in the
    	 * "replies were sent" toast.
    	 */
    	private int loggedUserReplyCnt = 0;

	  	public SubmitMessageReplyTask(Context cntxt, String usrid, String submittyp) {
			myContext = cntxt;
			dialog = new ProgressDialog(myContext);
	    	loggedUSR_ID = usrid;
	    	submitMode = submittyp;
		}

		@Override
		protected String doInBackground(Integer... params) {
			int tagID = 0, ipos = 0;
			boolean loggedUserisAskedbyotherUsers = false, loggedUserisPromptedToReplyotherUsers = false, refreshTab2SubmenuOptionBar = false;
			boolean readyforSubmit = false;
			String errorbeforeSubmit = "";
			String isAllOK = "";
			try{
				tagID = params[0];
				StringBuffer sbtrakusr = new StringBuffer("");
				// The stored keys are a flat JSON object; stripping the braces lets its members be
				// spliced into the request. Example: {"a":1,"b":2} becomes "a":1,"b":2.
				String serverJSONCacheKeys = etsshrdprf.readPreferences("SPOTEM_SERVER_JSON_CACHEKEYS_" + loggedUSR_ID, "");
				if (!serverJSONCacheKeys.equals("")) {
					serverJSONCacheKeys = serverJSONCacheKeys.replace("{", "");
					serverJSONCacheKeys = serverJSONCacheKeys.replace("}", "");
				}
				
				String isinfostale = "", slat = "", slon = "";
				slat = etsshrdprf.readPreferences("SPOTEM_APP_GEO_LAT_" + loggedUSR_ID, "x");
				slon = etsshrdprf.readPreferences("SPOTEM_APP_GEO_LON_" + loggedUSR_ID, "x");
				// Location counts as stale if either coordinate is missing ("x"); stale replies
				// send "-1" for both coordinates.
				isinfostale = (slat.equals("x") || slon.equals("x")) ? "Y" : "N";
				
				if (submitMode.equals("multiple")) {
					RelativeLayout lnrlyt = (RelativeLayout) findViewById(R.id.lnrlytmessagerequests);
			    	int childcnt = lnrlyt.getChildCount();
			    	if (childcnt > 0) {
			    		for(int j=0; j < childcnt; j++) {
			    			View childrellyt = lnrlyt.getChildAt(j);
			    			// Only children whose class name is exactly RelativeLayout are
			    			// scanned, matching the inflated row views.
			    			if (childrellyt.getClass().getSimpleName().equals("RelativeLayout")) {
			    				View editbox = childrellyt.findViewById(R.id.edttxtreplyMsg); 
				    			if (editbox != null) {
				    				String idsTag = ((EditText) editbox).getTag().toString();
				    				String msgText = ((EditText) editbox).getText().toString();
				    				String[] idsTagarr = idsTag.split("_");
						    		// Empty replies are skipped; one non-empty reply is enough to
						    		// allow the submit.
						    		if (!msgText.equals("")) {
						    			sbtrakusr.append("{\"snt_dte\":\"" + idsTagarr[0] + "\", \"trk_uid\":\"" + idsTagarr[1] + "\", \"trk_by\":\"" + idsTagarr[2] +
						    							"\", \"trk_lat\":\"" + ((isinfostale.equals("N")) ? slat : "-1") + "\", \"trk_lon\":\"" + ((isinfostale.equals("N")) ? slon : "-1") + 
						    							"\", \"isinfostale\":\"" + isinfostale + "\",  \"trk_done\":\"Y\", \"recv_msg\":" + JSONObject.quote(msgText) + "},");
						    			errorbeforeSubmit = "";
						    			readyforSubmit = true;
						    		}
				    			}
			    			}
			    		}
			    		// Each object is followed by a comma, so the last one must go. lastIndexOf
			    		// also finds commas inside objects, so the length check cuts only a final
			    		// one. Example: "{..},{..}," becomes "{..},{..}".
			    		ipos = sbtrakusr.toString().lastIndexOf(',');
			    	    if (ipos > 0) {
				    		if ((sbtrakusr.toString().length()-1) == ipos) {
				    			String temp = sbtrakusr.toString().substring(0, ipos);
				    			sbtrakusr.delete(0, sbtrakusr.toString().length());
				    			sbtrakusr = new StringBuffer("");
				    			sbtrakusr.append(temp);
				    		}
			    	    }
			    	}
				}
				else { /////// single mode //////////////			
					RelativeLayout lnrlyt = (RelativeLayout) findViewById(R.id.lnrlytmessagerequests);
		    		if (lnrlyt.getChildCount() > 0) {
		    			// Looks up the row whose id matches the button tag passed to execute.
		    			View rellyt = lnrlyt.findViewById(tagID);
	    				if (rellyt != null) {
	    					String idsTag = ((EditText) rellyt.findViewById(R.id.edttxtreplyMsg)).getTag().toString();
	    					String msgText = ((EditText) rellyt.findViewById(R.id.edttxtreplyMsg)).getText().toString();
	    					String[] idsTagarr = idsTag.split("_");
					    	if (!msgText.equals("")) {
					    		sbtrakusr.append("{\"snt_dte\":\"" + idsTagarr[0] + "\", \"trk_uid\":\"" + idsTagarr[1] + "\", \"trk_by\":\"" + idsTagarr[2] +
	    										"\", \"trk_lat\":\"" + ((isinfostale.equals("N")) ? slat : "-1") + "\", \"trk_lon\":\"" + ((isinfostale.equals("N")) ? slon : "-1") + 
	    										"\", \"isinfostale\":\"" + isinfostale + "\",  \"trk_done\":\"Y\", \"recv_msg\":" + JSONObject.quote(msgText) + "}");
					    		
						    	errorbeforeSubmit = "";
						    	readyforSubmit = true;
					    	}
					    	else {
					    		// This message is shown later through publishProgress, when the
					    		// submit is refused.
					    		errorbeforeSubmit = "No reply found to send";
						    	readyforSubmit = false;
					    	}
	    				}
		    		}
				}
				
				if (readyforSubmit) {
					// Produces {"lastloggeduserid":"U", cached keys if any,
					// "post_messagereplies":[ objects ]}.
					String FinalJson = "{\"lastloggeduserid\":\"" + loggedUSR_ID + "\"," + (((serverJSONCacheKeys.equals("")) ? "" : (serverJSONCacheKeys + ","))
							+ "\"post_messagereplies\":[ " + sbtrakusr.toString() + " ]" + "}");
					sbtrakusr.delete(0, sbtrakusr.toString().length());
					String result = (new API(myContext, false)).executePostMessageReplies(FinalJson);
					// An empty response leaves isAllOK empty, so onPostExecute neither broadcasts
					// nor rebuilds.
					if(!result.equals("")) {
						JSONObject jArray = new JSONObject(result);
						if( jArray!=null ) {
							// Only a status of "OK" leads to any local change.
							if (jArray.getString("status").equals("OK")) {
								///////////// save json tags for the future checks //////////////
								String trkdbyusrs_joinrequest_cachetime = "-1", trksrequest_bywatchers_cachetime = "-1", emergency_trackalerts_cachetime="-1",
										users_trackrequest_cachetime = "-1", pendingusrs_joinrequest_cachetime = "-1";

								trkdbyusrs_joinrequest_cachetime = (jArray.isNull("trkdbyusrs_joinrequest_cachetime")) ? "-1" : 
																			jArray.getString("trkdbyusrs_joinrequest_cachetime");
								
								trksrequest_bywatchers_cachetime = (jArray.isNull("trksrequest_bywatchers_cachetime")) ? "-1" : 
																			jArray.getString("trksrequest_bywatchers_cachetime");
								
								emergency_trackalerts_cachetime = (jArray.isNull("emergency_trackalerts_cachetime")) ? "-1" : 
																			jArray.getString("emergency_trackalerts_cachetime");
								
								users_trackrequest_cachetime = (jArray.isNull("users_trackrequest_cachetime")) ? "-1" : 
																			jArray.getString("users_trackrequest_cachetime");
								
								pendingusrs_joinrequest_cachetime = (jArray.isNull("pendingusrs_joinrequest_cachetime")) ? "-1" : 
																			jArray.getString("pendingusrs_joinrequest_cachetime");
								
								String returnJSONCacheKeys = "{\"trkdbyusrs_joinrequest_cachetime\":"
																+ trkdbyusrs_joinrequest_cachetime + ","
																	+ "\"trksrequest_bywatchers_cachetime\":"
																		+ trksrequest_bywatchers_cachetime + ","
																			+ "\"emergency_trackalerts_cachetime\":"
																				+ emergency_trackalerts_cachetime + ","
																					+ "\"users_trackrequest_cachetime\":"
																						+ users_trackrequest_cachetime + ","
																							+ "\"pendingusrs_joinrequest_cachetime\":"
																								+ pendingusrs_joinrequest_cachetime
																								+ "}";
								etsshrdprf.writePreferences("SPOTEM_SERVER_JSON_CACHEKEYS_" + loggedUSR_ID, returnJSONCacheKeys);
								
								// Set before the rest of the response is handled, so an exception
								// after this point still returns "OK" and the list is rebuilt.
								isAllOK = "OK";
								/////////////// users_postreplycomplete ////////////////
								if (!jArray.isNull("users_postreplycomplete")) {
									JSONArray jsonelements = jArray.getJSONArray("users_postreplycomplete");
									int cnt = loggedUserReplyCnt = jsonelements.length();
									for (int j=0; j < cnt; j++) {
										 JSONObject e = jsonelements.getJSONObject(j);
										 String remoteresonsecode = e.getString("post_done");
										 // Only entries with post_done "Y" delete the stored
										 // message, keyed by trk_uid, trk_tme and trk_by; the
										 // broadcast is sent only if some delete removed a row.
										 if (remoteresonsecode.equals("Y")) {
											 Messages messg = new Messages(e.getString("trk_uid"), e.getString("trk_tme"), e.getString("trk_by"));
											 if (messg.recordExists()) {
												int ires = messg.delete();
												if (ires > 0) refreshTab2SubmenuOptionBar = true; 
											 }
										 }
									}
									
									if (refreshTab2SubmenuOptionBar) publishProgress("resetsuboptionmenubar_msg", "");
								}
								
								/////////////// trackingusers_joinrequest ////////////////
								if (!jArray.isNull("trackingusers_joinrequest")) {
									JSONArray jsonelements = jArray.getJSONArray("trackingusers_joinrequest");
									int cnt = jsonelements.length();
									for (int j=0; j < cnt; j++) {
										 int fnres = 0;
										 JSONObject e = jsonelements.getJSONObject(j);
										 // A watcher's user record is created if absent, then the
										 // watch link; an existing record counts as success, so
										 // the flag can be set without any new insert.
										 WatchedUserData watchdusrdata = new WatchedUserData(e.getString("wch_by"));
										 int res = 0;
										 if (!watchdusrdata.recordExists()) {
											 watchdusrdata.setTrackMobileNo(e.getString("wchr_app_trk_mobnum"));
											 watchdusrdata.setTrackUserStatus(e.getString("wchr_usrstatus"));
											 watchdusrdata.setTrackUserName(e.getString("wchr_name"));
											 watchdusrdata.setTrackUserNetworkCountryCode(e.getString("wchr_network_cntrycode"));
											 watchdusrdata.setTrackUserDOB(e.getString("wchr_dob"));
											 watchdusrdata.setTrackUserGender(e.getString("wchr_gender"));
											 
											 res = watchdusrdata.commit();
										 }
										 else res = 1;
										 if (res > 0) {
											 WatchUsers watch = new WatchUsers(loggedUSR_ID, e.getString("wch_by"));
											 if (!watch.recordExists()) {
												watch.setTrackedUserID(loggedUSR_ID);
												watch.setWatchFlag(e.getString("wch_flag"));
												watch.setWatchedStatus(e.getString("wch_status"));
												watch.setWatchedBy(e.getString("wch_by"));
												watch.setDataOnServer(e.getString("save_onsrvr"));
												fnres = watch.commit();
											 }
											 else fnres = 1;
										 }
										 if (fnres > 0) loggedUserisAskedbyotherUsers = true;
									}
									
									// Sent once after the loop, not once per request.
									if (loggedUserisAskedbyotherUsers) publishProgress("loggedUserisAskedbyotherUsers", "");
								}
								
								/////////////// tracksrequest_bywatchers ////////////////
								if (!jArray.isNull("tracksrequest_bywatchers")) {
									JSONArray jsonelements = jArray.getJSONArray("tracksrequest_bywatchers");
									int cnt = jsonelements.length();
									if (cnt > 0) {
										// Re-reads the location, which may have been stored since
										// the reply was built.
										slat = etsshrdprf.readPreferences("SPOTEM_APP_GEO_LAT_" + loggedUSR_ID, "x");
										slon = etsshrdprf.readPreferences("SPOTEM_APP_GEO_LON_" + loggedUSR_ID, "x");
										long lcurrtimeinmilli = System.currentTimeMillis(); ////// returns in UTC (ie GMT zero offset);
										StringBuffer sbtrakrequests = new StringBuffer("");
										for (int j=0; j < cnt; j++) {
											 JSONObject e = jsonelements.getJSONObject(j);
											 
											 // A non-empty sent_msg is stored as a new message
											 // with status "X"; empty ones are tracking requests
											 // answered below.
											 if (!e.getString("sent_msg").trim().equals("")) { ////// communication from Watcher received through server //////
												 Messages messg = new Messages(loggedUSR_ID, e.getString("trk_tme"), e.getString("trk_by"));
												 if (!messg.recordExists()) {
													 messg.setTrackedUserID(loggedUSR_ID);
													 messg.setSentMessageDate(e.getString("trk_tme"));
													 messg.setTrackedBy(e.getString("trk_by"));
													 messg.setSentMessage(e.getString("sent_msg"));
													 messg.setMessageStatus("X");
													 int res = messg.commit();
													 if (res > 0) loggedUserisPromptedToReplyotherUsers = true; //// msg was received for someone
												 }
											 }
											 else {
												 // With a known location the request is answered at
												 // once with the current coordinates.
												 if (!slat.equals("x") && !slon.equals("x")) {
													 sbtrakrequests.append("{\"trk_tme\":\"" + e.getString("trk_tme") + "\", \"trk_dte\":\"" + e.getString("trk_dte") +
								    							"\", \"trk_by\":\"" + e.getString("trk_by") + "\", \"trk_lat\":\"" + slat + "\", \"trk_lon\":\"" + slon + "\", " +
								    							"\"isinfostale\":\"N\",  \"trk_done\":\"Y\"},");
												 }
												 else { /////////// resend stale flag
													// Without a location, a stale answer is sent only
													// for requests at least 2 minutes old (120000 ms).
													// Example: request at 1000000, now 1150000, gap
													// 150000, so it is sent. An empty trk_tme counts as
													// now, giving a gap of 0, so it is skipped.
													if ((lcurrtimeinmilli - (e.getString("trk_tme").equals("") ? lcurrtimeinmilli : Long.parseLong(e.getString("trk_tme")))) >= (60 * 2 * 1000)) {
														sbtrakrequests.append("{\"trk_tme\":\"" + e.getString("trk_tme") + "\", \"trk_dte\":\"" + e.getString("trk_dte") +
				    							    				"\", \"trk_by\":\"" + e.getString("trk_by") + "\", \"trk_lat\":\"-1\", \"trk_lon\":\"-1\", " +
				    							    				"\"isinfostale\":\"Y\", \"trk_done\":\"Y\"},");  
													}
												 }
											 }
											 // Trims the trailing comma once, after the last
											 // element, as in multiple mode.
											 if (j== (cnt-1)) {
						    					 ipos = 0;
						    					 ipos = sbtrakrequests.toString().lastIndexOf(',');
						    					 if (ipos > 0) {
									    	 		if ((sbtrakrequests.toString().length()-1) == ipos) {
									    	 			String temp = sbtrakrequests.toString().substring(0, ipos);
									    	 			sbtrakrequests.delete(0, sbtrakrequests.toString().length());
									    	 			sbtrakrequests = new StringBuffer("");
									    	 			sbtrakrequests.append(temp);
									    	 		}
								    	 		}
											 }
										}
										
										// Sent whenever the array had entries, even if none
										// produced an answer, which gives an empty list; the
										// response is stored in result but not read again.
										String bundleofjson = "{\"lastloggeduserid\":\"" + loggedUSR_ID + "\"," + "\"locn_trackrequest\":[ " + sbtrakrequests.toString() + " ]" + "}";
										result = (new API(myContext, false)).executeUpdateUserTrackRequests(bundleofjson);
									}
								}
	
								// Refresh the pending message list
								if (loggedUserisPromptedToReplyotherUsers) publishProgress("loggedUserisPromptedToReplyotherUsers", "");
					    	}
						}
					}
				}
				else {
					// Multiple mode uses a fixed prompt; single mode uses the error set when the
					// reply box was empty.
					publishProgress("displayerrmsg", (submitMode.equals("multiple")) ? "Please enter reply message for any of the items." : errorbeforeSubmit);
				}
			}
			catch(JSONException e) {
				Log.e(TAG, "Error@SubmitMessageReplyTask- parsing data " + e.toString());
			}
			catch(Exception e) {Log.e(TAG, "Error@SubmitMessageReplyTask- Exception: " + e.toString());	 }
    		
    		// Returns "" unless the server status was "OK", never null, so onPostExecute can call
    		// equals safely.
    		return isAllOK;
		}
		
		@Override
	    protected void onPreExecute() {
			if (dialog != null) {
		    	dialog.setMessage(Html.fromHtml("<font color=white>" +  "Saving message replies to server..." + "</font>"));
		    	dialog.setIndeterminate(true);
		    	// Unlike the list dialog, this one can be cancelled by the user.
		    	dialog.setCancelable(true);
		    	dialog.show();
			}                        
		}
		
		@Override
		public void onProgressUpdate(Object... result) {
			super.onProgressUpdate(result);
			String tag = (String)result[0];
			
			if (tag.equals("resetsuboptionmenubar_msg")) {
				// Shows the count of entries the server listed, including any whose post_done was
				// not "Y".
				Toast.makeText(myContext, loggedUserReplyCnt + " replies were sent." , Toast.LENGTH_LONG).show();
				Intent intent = new Intent("trak.spotem.location.checkrefreshtab2watchings_class_messagemenubar");
				sendBroadcast(intent);
			}
			else if (tag.equals("loggedUserisAskedbyotherUsers")) { 
				// If the pending-acceptance window is closed and auto-show is "Y", a broadcast
				// asks for that window; if closed with auto-show "N", only the request menu bar is
				// refreshed; if the window is open, nothing is sent.
				if ((etsshrdprf.readPreferences("SPOTEM_PENDINGUSERACCEPTANCE_WINDOWOPEN", "N").equals("N")) &&
					(etsshrdprf.readPreferences("SPOTEM_USER_AUTOSHOW_PENDLIST_" + loggedUSR_ID,"N").equals("Y"))) {  // window auto opens only when showpending wtchreq prf is Y
					Intent intent = new Intent("trak.spotem.location.checkresponsefromserver");
					sendBroadcast(intent);
				}
				else if ((etsshrdprf.readPreferences("SPOTEM_PENDINGUSERACCEPTANCE_WINDOWOPEN", "N").equals("N")) &&
						(etsshrdprf.readPreferences("SPOTEM_USER_AUTOSHOW_PENDLIST_" + loggedUSR_ID,"N").equals("N"))) {
					Intent intent = new Intent("trak.spotem.location.checkrefreshtab2watchings_class_requestmenubar");
					sendBroadcast(intent);
				}
			}
			else if (tag.equals("loggedUserisPromptedToReplyotherUsers")) {
				Intent intent = new Intent("trak.spotem.location.checkrefreshmessagelist");
				sendBroadcast(intent);
			}
			else if (tag.equals("displayerrmsg")) {
				Toast.makeText(myContext, ((String)result[1]) , Toast.LENGTH_LONG).show();
			}
		}
		
		@Override
		protected void onPostExecute(String result) {
			if (dialog != null) dialog.dismiss();
			// On success another screen is told to refresh and this list is rebuilt, with
			// onPreExecute first clearing the old rows.
			if (result.equals("OK")) {
				Intent intent = new Intent("trak.spotem.location.checkrefreshtabsetting_messagerequests");
				sendBroadcast(intent);
				
				ListPendingMessagesTask listitems = new ListPendingMessagesTask(myContext);
			   	listitems.execute();
			}
		}
	}
}
