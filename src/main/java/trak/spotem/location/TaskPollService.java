/*
 * Runs one server event check for the stored logged user each time the service handles a start. It
 * builds a usereventcheck request from the stored cache times and the user's unfinished track
 * requests, and sends it. On status "OK" it stores the returned cache times and applies five
 * returned lists to the local tables. Each list raises a flag when it finds work, and after
 * processing the flags become broadcasts that refresh screens or open popups. The location request
 * list and the alert list also send a reply to the server. Errors are only logged, and a failure
 * ends the rest of the poll.
 */
package trak.spotem.location;

import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;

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
 * Polls the server (usereventcheck) for the logged user, as Watchings' tracking request task
 * does, but sends no new track request: only the stored cache times and the unfinished requests.
 * Started by PollRequestReceiver (alarm) and Watchings' poll button after acquireStaticLock; the
 * base class releases the wake lock and stops the service when the work returns.
 */
public class TaskPollService extends WakefulIntentService {
	private static final String TAG = "TaskPollService";
	/**
	 * Created anew on each doWakefulWork, before pollUserEvents uses it.
	 */
	private SPOTShPreferences etsshrdprf = null;

	public TaskPollService() {
		super("TaskPollService");
	}

	@Override
	protected void doWakefulWork(Intent intent) {
		etsshrdprf = new SPOTShPreferences(this);
		String lastloggedUSR_ID = etsshrdprf.readPreferences("SPOTEM_USERID", "");
		
		// When no user id is stored, the service does nothing and the base class still releases
		// the lock.
		if(!lastloggedUSR_ID.equals("")){
			pollUserEvents(lastloggedUSR_ID);
		}
	}

	/**
	 * @brief sends the pending events check and processes what the server returns
	 */
	private void pollUserEvents(String lastloggedUSR_ID)
	{
		String result="";
		
		boolean loggedUserTrackInfoReady=false, loggedUserisAskedbyotherUsers=false, 
		loggedUserisAllowedbyotherUsers=false, loggedUserisPromptedToReplyotherUsers=false, 
		loggedUserEmergencyAlertisAvailable=false;
		
		try
		{
			// The first element returned by Configuration.getCurrentDateObjects() is passed to
			// getListByTracker as its time argument.
			String currtme_millisec=Configuration.getCurrentDateObjects()[0];
			
			StringBuffer FinalJSON = new StringBuffer("");
			String serverJSONCacheKeys=etsshrdprf.readPreferences("SPOTEM_SERVER_JSON_CACHEKEYS_"
					+lastloggedUSR_ID,"");
			if(!serverJSONCacheKeys.equals("")){
				// The stored value is a JSON object such as
				// {"trkdbyusrs_joinrequest_cachetime":-1,...}. Stripping the braces lets its
				// members be spliced into the request right after lastloggeduserid.
				serverJSONCacheKeys=serverJSONCacheKeys.replace("{", "");
				serverJSONCacheKeys=serverJSONCacheKeys.replace("}", "");
			}
			
			//1. unfinished track requests of the logged user are sent again
			StringBuffer sbtrakusr=new StringBuffer("");
			// Each Tracks row returned for this tracker with "N" becomes one object in
			// users_oldtrackrequest, always with an empty sent_msg.
			ArrayList<Tracks> trakList=new Tracks().getListByTracker(lastloggedUSR_ID,"N",currtme_millisec);
			for(int j = 0; j < trakList.size(); j++)
			{
				Tracks traks1=trakList.get(j);
				// A comma goes only before the second and later entries, so no trailing comma has
				// to be removed here.
				if(j>0){
					sbtrakusr.append(",");
				}
				sbtrakusr.append("{\"trk_tme\":\""+traks1.getTrackTime()+"\", \"trk_dte\":\""+traks1.getTrackedDate()+"\""
						+", \"trk_uid\":\""+traks1.getTrackedUserID()+"\", \"trk_by\":\""+lastloggedUSR_ID+"\""
						+", \"bysms\":\""+traks1.getTrackedBySMS()+"\", \"trk_done\":\""+traks1.getTrackDataComplete()+"\", " +
						"\"trk_typ\":\""+traks1.getTrackType()+"\", \"sent_msg\":\"\"}");
			}
			
			// The request ends up shaped like {"lastloggeduserid":"7",<cache
			// members>,"users_newtrackrequest":[  ],"users_oldtrackrequest":[ {...},{...}
			// ],"pendingusers_joinrequest":[  ]}.
			FinalJSON.append("{\"lastloggeduserid\":\""+lastloggedUSR_ID+"\",");
			if(!serverJSONCacheKeys.equals("")){
				FinalJSON.append(serverJSONCacheKeys+",");
			}
			//2. no new track request and an empty join request list
			FinalJSON.append("\"users_newtrackrequest\":[  ],");
			FinalJSON.append("\"users_oldtrackrequest\":[ "+sbtrakusr.toString()+" ],");
			FinalJSON.append("\"pendingusers_joinrequest\":[  ]");
			FinalJSON.append("}");
			sbtrakusr.delete(0, sbtrakusr.length());
			
			//------------------------------------
			result=new API(this, false).executeUserEventCheck(FinalJSON.toString());
			// With an empty response nothing is stored, no last-polled time is written and no
			// broadcast is sent.
			if(!result.equals(""))
			{
				JSONObject jArray=new JSONObject(result);
				FinalJSON.delete(0, FinalJSON.length());
				
				// On any other status all five lists are skipped, but the last-polled time is
				// still written and the pending emergency alert check below still runs.
				if(jArray.getString("status").equals("OK"))
				{
					// A missing or null cache time is stored as -1.
					String trkdbyusrs_joinrequest_cachetime=(jArray.isNull("trkdbyusrs_joinrequest_cachetime") ? "-1":
						jArray.getString("trkdbyusrs_joinrequest_cachetime"));
					String trksrequest_bywatchers_cachetime=(jArray.isNull("trksrequest_bywatchers_cachetime") ? "-1":
						jArray.getString("trksrequest_bywatchers_cachetime"));
					String emergency_trackalerts_cachetime=(jArray.isNull("emergency_trackalerts_cachetime") ? "-1":
						jArray.getString("emergency_trackalerts_cachetime"));
					String users_trackrequest_cachetime=(jArray.isNull("users_trackrequest_cachetime") ? "-1":
						jArray.getString("users_trackrequest_cachetime"));
					String pendingusrs_joinrequest_cachetime=(jArray.isNull("pendingusrs_joinrequest_cachetime") ? "-1":
						jArray.getString("pendingusrs_joinrequest_cachetime"));
					
					//the cache times are stored unquoted and sent back with the next check
					String returnJSONCacheKeys="{\"trkdbyusrs_joinrequest_cachetime\":"
							+trkdbyusrs_joinrequest_cachetime+","
							+"\"trksrequest_bywatchers_cachetime\":"
							+trksrequest_bywatchers_cachetime+","
							+"\"emergency_trackalerts_cachetime\":"
							+emergency_trackalerts_cachetime+","
							+"\"users_trackrequest_cachetime\":"
							+users_trackrequest_cachetime+","
							+"\"pendingusrs_joinrequest_cachetime\":"
							+pendingusrs_joinrequest_cachetime+"}";
					// Stored per user; the next poll reads these members back and sends them
					// unchanged.
					etsshrdprf.writePreferences("SPOTEM_SERVER_JSON_CACHEKEYS_"
							+lastloggedUSR_ID, returnJSONCacheKeys);
					
					JSONArray jsonelements;
					JSONObject e;
					
					//---------------------------------------------
					//1. other users asking to watch the logged user
					if(!jArray.isNull("trackingusers_joinrequest"))
					{
						jsonelements = jArray.getJSONArray("trackingusers_joinrequest");
						for (int j = 0; j < jsonelements.length(); j++) 
						{
							e = jsonelements.getJSONObject(j);
							int res=0, fnres=0;
							// A requester's profile row is created only when it is absent. An
							// existing row counts as success (res=1) and is not updated.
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
							
							// The watch row is written only after the profile exists or has just
							// been saved. If the profile commit fails, fnres stays 0 and this
							// request raises no flag.
							if(res>0)
							{
								WatchUsers watch=new WatchUsers(lastloggedUSR_ID,e.getString("wch_by"));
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
							
							// Rows that already existed also raise the flag, so each poll that
							// returns the request broadcasts again.
							if(fnres>0){
								loggedUserisAskedbyotherUsers=true;
							}
						}
					}
					
					//---------------------------------
					//2. watch requests of the logged user that the other users accepted ('A')
					if(!jArray.isNull("pendingusers_joinrequest"))
					{
						jsonelements = jArray.getJSONArray("pendingusers_joinrequest");
						for (int j = 0; j < jsonelements.length(); j++) 
						{
							e = jsonelements.getJSONObject(j);
							// Only entries marked "A" are used. Only rows that already exist
							// locally, with the other user as the watched user and the logged user
							// as the watcher, are updated.
							if(e.getString("trk_accept").equals("A"))
							{
								WatchUsers watch = new WatchUsers(e.getString("trk_uid"), lastloggedUSR_ID);
								if(watch.recordExists())
								{
									watch.setWatchFlag("A");
									watch.setWatchedStatus(e.getString("watch_status"));
									if(watch.commit()>0){
										loggedUserisAllowedbyotherUsers=true;
									}
								}
							}
						}
					}
					
					//---------------------------------
					//3. location requests of the logged user that the watched users answered
					if(!jArray.isNull("users_trackrequestcomplete"))
					{
						jsonelements = jArray.getJSONArray("users_trackrequestcomplete");
						for (int j = 0; j < jsonelements.length(); j++) 
						{
							e = jsonelements.getJSONObject(j);
							// Matched by request time, tracked user and tracker; entries with no
							// local row are skipped. A non-numeric trk_lat or trk_lon ends the
							// whole poll at the outer catch.
							Tracks trakedt=new Tracks(e.getString("trk_tme"), e.getString("trk_uid"), lastloggedUSR_ID);
							if(trakedt.recordExists())
							{	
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
									// The message row is created when it is missing, and its sent
									// and received text are overwritten in either case.
									if(!e.getString("sent_msg").trim().equals(""))
									{
										Messages messg=new Messages(e.getString("trk_uid"),e.getString("trk_tme"),
												lastloggedUSR_ID);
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
									// Set after a successful track commit, whether or not a
									// message came with it.
									loggedUserTrackInfoReady=true;
								}
							}
						}
					}
					
					//---------------------------------
					//4. watchers asking for the logged user's location
					if(!jArray.isNull("tracksrequest_bywatchers"))
					{
						jsonelements = jArray.getJSONArray("tracksrequest_bywatchers");
						int numoftrakrequests=jsonelements.length();
						// An empty list sends no update.
						if(numoftrakrequests>0)
						{
							StringBuffer sbtrakrequests=new StringBuffer("");
							long lcurrtimeinmilli=System.currentTimeMillis();
							// "x" is the default that marks no stored position, for either
							// coordinate.
							String slat=etsshrdprf.readPreferences("SPOTEM_APP_GEO_LAT_"+lastloggedUSR_ID,"x");
							String slon=etsshrdprf.readPreferences("SPOTEM_APP_GEO_LON_"+lastloggedUSR_ID,"x");
							
							for (int j = 0; j < numoftrakrequests; j++) 
							{
								e = jsonelements.getJSONObject(j);
								//a message awaits the logged user's reply
								if(!e.getString("sent_msg").trim().equals(""))
								{
									Messages messg = new Messages(lastloggedUSR_ID,e.getString("trk_tme"),
											e.getString("trk_by"));
									// A new message is saved with status "X". A message that
									// already exists also raises the reply flag.
									if(!messg.recordExists())
									{
										messg.setTrackedUserID(lastloggedUSR_ID);
										messg.setSentMessageDate(e.getString("trk_tme"));
										messg.setTrackedBy(e.getString("trk_by"));
										messg.setSentMessage(e.getString("sent_msg"));
										messg.setMessageStatus("X");
										if(messg.commit()>0){
											loggedUserisPromptedToReplyotherUsers=true;
										}
									}
									else{
										loggedUserisPromptedToReplyotherUsers=true;
									}
								}
								//answered at once with the stored position
								else if(!slat.equals("x") && !slon.equals("x"))
								{
									sbtrakrequests.append("{\"trk_tme\":\""+e.getString("trk_tme")+"\", \"trk_dte\":\""+
											e.getString("trk_dte")+"\", \"trk_by\":\""+e.getString("trk_by")+"\", \"trk_lat\":\""+
											slat+"\", \"trk_lon\":\""+slon+"\", \"isinfostale\":\"N\",  \"trk_done\":\"Y\"},");
								}
								//no position: flagged stale once the request is 2 mins old
								else if((lcurrtimeinmilli-(e.getString("trk_tme").equals("") ? 
										lcurrtimeinmilli:Long.parseLong(e.getString("trk_tme"))))>=120000L)
								{
									sbtrakrequests.append("{\"trk_tme\":\""+e.getString("trk_tme")+"\", \"trk_dte\":\""+
											e.getString("trk_dte")+"\", \"trk_by\":\""+e.getString("trk_by")+"\", " +
											"\"trk_lat\":\"-1\", \"trk_lon\":\"-1\", \"isinfostale\":\"Y\", \"trk_done\":\"Y\"},");
								}
							}
							
							// This is sent whenever the list had entries, even if none produced
							// output; the array is then "[  ]". The response is not checked.
							String bundleofjson="{\"lastloggeduserid\":\""+lastloggedUSR_ID+"\","
									+"\"locn_trackrequest\":[ "+stripLastComma(sbtrakrequests)+" ]}";
							result=new API(this, false).executeUpdateUserTrackRequests(bundleofjson);
						}
					}
					
					//---------------------------------
					//5. emergency alerts sent to the logged user, acknowledged to the server
					if(!jArray.isNull("emergency_trackalerts"))
					{
						jsonelements = jArray.getJSONArray("emergency_trackalerts");
						StringBuffer sbalertsrecvd=new StringBuffer("");
						
						for (int j = 0; j < jsonelements.length(); j++) 
						{
							e = jsonelements.getJSONObject(j);
							Tracks trakalert=new Tracks();
							// A new alert is stored with type "E". Both a newly committed alert
							// and one already stored are acknowledged; a failed commit adds no
							// acknowledgement.
							if(trakalert.isAlertExist(e.getString("trk_tme"), e.getString("trk_uid"), lastloggedUSR_ID)==false)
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
									// The message row is created only if it is missing; an
									// existing message is left unchanged.
									if(!e.getString("sent_msg").trim().equals("") || 
											!e.getString("recv_msg").trim().equals(""))
									{
										Messages messg=new Messages(e.getString("trk_uid"),e.getString("trk_tme"),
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
						}
						
						// The acknowledgement is sent even when the list was empty, as "[  ]", and
						// its response is not checked.
						String bundleofjson="{\"lastloggeduserid\":\""+lastloggedUSR_ID+"\","
								+"\"alerts_recievedstatus\":[ "+stripLastComma(sbalertsrecvd)+" ]}";
						result=new API(this, false).executeUpdateUserAlertsStatus(bundleofjson);
					}
				}
				// Written for every non-empty response, whether or not the status was OK.
				etsshrdprf.writePreferences("SPOTEM_LAST_POLLED_TIME_"+lastloggedUSR_ID,System.currentTimeMillis());
				
				//UserInputReceiver relays these to the open screens
				if(loggedUserisAskedbyotherUsers)
				{
					// The popup is opened only when it is not already showing and auto-show is
					// "Y"; an unset auto-show preference counts as "N" here. Otherwise only the
					// counts are refreshed.
					if(etsshrdprf.readPreferences("SPOTEM_PENDINGUSERACCEPTANCE_WINDOWOPEN","N").equals("N") 
					&& etsshrdprf.readPreferences("SPOTEM_USER_AUTOSHOW_PENDLIST_"+lastloggedUSR_ID,"N").equals("Y"))
					{
						//opens the pending requests popup and refreshes the request counts
						sendBroadcast(new Intent("trak.spotem.location.checkresponsefromserver"));
					}
					else{
						sendBroadcast(new Intent("trak.spotem.location.checkrefresh_statusforpendingrequests"));
					}
				}
				
				if(loggedUserTrackInfoReady){
					sendBroadcast(new Intent("trak.spotem.location.checkrefreshtab2watchings_class_trackrecieved"));
				}
				
				if(loggedUserisPromptedToReplyotherUsers)
				{
					//the message popup opens by itself only when closed and auto-show is on
					Intent i_b=new Intent("trak.spotem.location.checkrefreshmessagelist");
					// The boolean extra applies the same rule to the message window: not open, and
					// auto-show "Y".
					i_b.putExtra("launchmessages", 
							etsshrdprf.readPreferences("SPOTEM_REQUESTTRACKMESSAGES_WINDOWOPEN","N").equals("N") 
							&& etsshrdprf.readPreferences("SPOTEM_USER_AUTOSHOW_MSGLIST_"+lastloggedUSR_ID,"N").equals("Y"));
					sendBroadcast(i_b);
				}
				
				if(loggedUserisAllowedbyotherUsers){
					sendBroadcast(new Intent("trak.spotem.location.checkrefreshtab2watchings_class_list"));
				}
				
				if(loggedUserEmergencyAlertisAvailable){
					sendBroadcast(new Intent("trak.spotem.location.showemergencyalerts"));
				}
				
				//alerts TaskAlertService could not send are sent again
				if(etsshrdprf.readPreferences("SPOTEM_PENDING_EMERGENCYALERT_"+lastloggedUSR_ID,"N").equals("Y")){
					sendBroadcast(new Intent("trak.spotem.location.checkpendingemergencyalerts"));
				}
			}
		}catch (JSONException e) {
			Log.e(TAG,"Error@pollUserEvents - parsing data- "+e.toString());
		}catch (Exception e) {
			Log.e(TAG,"Error@pollUserEvents - processing data- "+e.toString());
		}
	}

	/**
	 * Drops the comma left after the last entry: "{a},{b}," gives "{a},{b}".
	 */
	private String stripLastComma(StringBuffer sbentries)
	{
		int pos=sbentries.lastIndexOf(",");
		if(pos>0 && (sbentries.length()-1)==pos){
			sbentries.deleteCharAt(pos);
		}
		return sbentries.toString();
	}
}
