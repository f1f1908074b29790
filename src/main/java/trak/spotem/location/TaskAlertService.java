/*
 * Sends emergency alerts for the last logged-in user to their contacts by SMS, email and
 * server-side member alerts, and resends the ones still pending. Each start request goes through
 * handleTask, which copies intent extras into the static alertType and alertMode and starts one
 * SendAlertTask. That task reads the stored location from SPOTShPreferences, sorts contact
 * addresses into phone, email and member lists, and calls prepareSendSMS, sendMail and
 * sendMemeberAlert. Undelivered alerts are kept as Tracks rows, with an optional Messages row,
 * keyed by time, user id and recipient. Those rows are deleted when an SMS is delivered, a resent
 * mail goes out or the server reports a member alert done.
 */
package trak.spotem.location;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.SmsManager;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import trak.spotem.location.dbclasses.Messages;
import trak.spotem.location.dbclasses.Tracks;
import trak.spotem.location.dbclasses.Users;
import trak.spotem.location.utils.API;
import trak.spotem.location.utils.Configuration;
import trak.spotem.location.utils.GeoUtils;
import trak.spotem.location.utils.Mail;
import trak.spotem.location.utils.SPOTShPreferences;

public class TaskAlertService extends Service {
	private static final String TAG = "TaskAlertService";
	/**
	 * Set in onCreate and then used by the handler's toasts, the preferences, API, GeoUtils and
	 * the PendingIntents, so none of these work before onCreate has run.
	 */
	public static Context mycontext;
	
	
    /**
     * Static, shared state: the background task sets these from stored preferences, and the send
     * helpers read them to build trackinfo. Between runs they keep the last run's values.
     */
    private static double latitude=0.0;
	private static double longitude=0.0;
	/**
	 * Set only when the matching extra is present, so a request without alert_mode keeps the
	 * previous request's mode.
	 */
	public static String alertType="";	
	public static String alertMode="";
	/**
	 * Formatted location text. When it is empty, the senders build trackinfo from coordinates
	 * only, and sendMemeberAlert reports isinfostale as "Y".
	 */
	public static String geoDataInfo="";

	/**
	 * The same action strings are used both to build the PendingIntents in sendSMS and to filter
	 * the two receivers, so they must stay identical.
	 */
	private static String SENT = "SMS_SENT";
	private static String DELIVERED = "SMS_DELIVERED";
	/**
	 * Random for each process. Both receivers drop any broadcast that lacks this token, so only
	 * status intents built by sendSMS in this process are acted on.
	 */
	private static final String ALERT_TOKEN = UUID.randomUUID().toString();

	/**
	 * Recreated on every handleTask call and read by the background task and by sendMemeberAlert.
	 */
	private SPOTShPreferences etsshrdprf=null;
	protected boolean lowBattery=false;
	protected boolean isConnectedviamobile=false;
	/**
	 * Overwritten for every SMS. Each send builds its own pair, keyed by its request code.
	 */
	private PendingIntent sentPI=null;
	private PendingIntent deliveredPI=null;
	private SmsManager smsMngr=null;
	
	private BroadcastReceiver intentSMSSentReceiver = null; 
	private BroadcastReceiver intentSMSDeliveredReceiver = null;
	/**
	 * At most one task is kept. A new request or onDestroy cancels the running one.
	 */
	private SendAlertTask sndalerter=null;	

	/**
	 * Built while the service is constructed, so its messages run on the main thread. A "SMS
	 * delivered" status deletes that SMS's Tracks row and then its Messages row, so the alert is
	 * not resent. Every other status leaves the row pending and is only shown as a toast.
	 */
	private Handler handlerto_smslistener = new Handler() {
		public void handleMessage(Message msg) { 
			if(!msg.getData().isEmpty()){
				String SMSSentStatus=msg.getData().getString("SMSSentStatus");	
				if(SMSSentStatus.equals("SMS delivered")){
					String phoneNumber=msg.getData().getString("phoneNumber");
					String curtme_millisec=msg.getData().getString("curtme_millisec");
					String trakdid=msg.getData().getString("trakdid");
					// Tracks takes (time, user id, recipient), while Messages takes (user id,
					// time, recipient). The same three values identify both rows.
					Tracks trak1=new Tracks(curtme_millisec,trakdid,phoneNumber);
		    		if(trak1.recordExists()){

		    			int delres=trak1.delete();
		    			if(delres>0){
		    				Messages messg=new Messages(trakdid,curtme_millisec,phoneNumber);
		    				if(messg.recordExists()){
		    					messg.delete();
		    				}
		    			}
		    		}
				}
				Toast.makeText(mycontext,SMSSentStatus, Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Returns null, so clients cannot bind; the service works only through start requests.
	 */
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mycontext=this;
		
		// Created once per service instance and reused for every SMS sent by sendSMS.
		smsMngr=SmsManager.getDefault();
		//---when the SMS has been sent---
		intentSMSSentReceiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intentsent) {
				if (intentsent == null || !ALERT_TOKEN.equals(intentsent.getStringExtra("alert_token"))){
					return;
				}
				
				String phoneNumber="";
				String curtme_millisec="";
				String trakdid="";
				if (intentsent != null){
					// Missing extras become empty strings, so the later Tracks lookups and Bundle
					// values never carry null.
					phoneNumber=(intentsent.hasExtra("phoneNumber"))?intentsent.getStringExtra("phoneNumber"):"";
					curtme_millisec=(intentsent.hasExtra("curtme_millisec"))?intentsent.getStringExtra("curtme_millisec"):"" ;
					trakdid=(intentsent.hasExtra("trakdid"))?intentsent.getStringExtra("trakdid"):"";
				}
				
				
				switch (getResultCode())
				{
				case Activity.RESULT_OK:
					break;
				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
					SMSSentListener("Generic failure",phoneNumber,curtme_millisec,trakdid); 
					break;
				case SmsManager.RESULT_ERROR_NO_SERVICE: 
					SMSSentListener("No service",phoneNumber,curtme_millisec,trakdid); 
					break;
				case SmsManager.RESULT_ERROR_NULL_PDU:
					SMSSentListener("Null PDU",phoneNumber,curtme_millisec,trakdid);
					break; 
				case SmsManager.RESULT_ERROR_RADIO_OFF:
					SMSSentListener("Radio off",phoneNumber,curtme_millisec,trakdid); 
					break; 
				} 
			} 
		}
		;
		// Registered for the whole life of the service and unregistered in onDestroy.
		mycontext.registerReceiver(intentSMSSentReceiver, new IntentFilter(SENT));

		//---when the SMS has been delivered---
		intentSMSDeliveredReceiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context arg0, Intent intentdelivered) {
				if (intentdelivered == null || !ALERT_TOKEN.equals(intentdelivered.getStringExtra("alert_token"))){
					return;
				}
				
				String phoneNumber="";
				String curtme_millisec="";
				String trakdid="";
				if (intentdelivered != null){
					phoneNumber=(intentdelivered.hasExtra("phoneNumber"))?intentdelivered.getStringExtra("phoneNumber"):"";
					curtme_millisec=(intentdelivered.hasExtra("curtme_millisec"))?intentdelivered.getStringExtra("curtme_millisec"):"" ;
					trakdid=(intentdelivered.hasExtra("trakdid"))?intentdelivered.getStringExtra("trakdid"):"";
				}
				
				
				switch (getResultCode())
				{
				// Only RESULT_OK leads to the row being deleted in the handler. RESULT_CANCELED is
				// only shown as a toast, and the row stays for resend.
				case Activity.RESULT_OK:
					SMSSentListener("SMS delivered",phoneNumber,curtme_millisec,trakdid);
					break;
				case Activity.RESULT_CANCELED:
					SMSSentListener("SMS not delivered",phoneNumber,curtme_millisec,trakdid); 
					break;
				}
			}
		};
		mycontext.registerReceiver(intentSMSDeliveredReceiver, new IntentFilter(DELIVERED));
	}

	@Override
	public void onStart(Intent intent,int startId){
		// Both start entry points route to handleTask.
		handleTask(intent);
	}
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId){
		handleTask(intent);	
		// The service is not recreated after being killed, so handleTask never runs with a null
		// intent from a restart. A null intent would throw at getExtras().
		return START_NOT_STICKY;
	}

	/**
	 * manual_listofids is read only when alert_type is "manual_alert". Otherwise paramList stays
	 * empty, and for "new_alert" the task fills it with the user's stored contacts.
	 */
	protected void handleTask(Intent intent){
		etsshrdprf=new SPOTShPreferences(mycontext);
		String alertTitle="";
		String alertMsg="";
		boolean IS_manual_listofids=false;
		ArrayList<String> paramList=new ArrayList<String>(0);
		Bundle b=intent.getExtras();
		if(b!=null){
			if(b.containsKey("alert_type")){
				alertType=b.getString("alert_type");
				if(alertType.equals("manual_alert")){
					if(b.containsKey("manual_listofids")){
						paramList=b.getStringArrayList("manual_listofids");			
						IS_manual_listofids=true;
					}
				}
			}
			if(b.containsKey("alert_mode")){
				alertMode=b.getString("alert_mode");			
			}
			if(b.containsKey("alert_title")){
				alertTitle=b.getString("alert_title");			
			}
			if(b.containsKey("alert_msg")){
				alertMsg=b.getString("alert_msg");			
			}
		}
		// cancel(true) only stops the earlier task. Any SMS, mail or rows it already produced are
		// kept.
		if(sndalerter!=null){
			sndalerter.cancel(true);
			sndalerter=null;
		}
		sndalerter=new SendAlertTask(IS_manual_listofids,alertTitle,alertMsg);
		// The list arrives in doInBackground as params[0].
		sndalerter.execute(paramList);
	}

	/**
	 * Returns "done", "failed" or "failednetwork". It returns an empty string when no user is
	 * logged in or the task was cancelled before starting.
	 */
	class SendAlertTask extends AsyncTask<Object,Object,String>{ 
		private ArrayList<String> paramList=new ArrayList<String>(0);
		private String AlertTitle="";
		private String AlertMsg="";
		private boolean IS_manual_listofids=false;
		private String statusreport="";
		/**
		 * Set only by the new_alert path. The final status block uses them to pick "done",
		 * "failed" or "failednetwork".
		 */
		private boolean sms_recipient_available=false;
		private boolean EM_recipient_available=false;
		//constructor
		public SendAlertTask(boolean ismanlstofids,String alerttitle,String alertmsg){
			this.IS_manual_listofids=ismanlstofids;
			this.AlertTitle=alerttitle;
			this.AlertMsg=alertmsg;
		}

		protected String doInBackground(Object... params){
			if(!isCancelled()){
				try{
					paramList=(ArrayList<String>)params[0];
					publishProgress("working");
					
					// With no logged-in user nothing is sent, and the empty status is broadcast as
					// a progress status by onPostExecute.
					String lastloggedUSR_ID=etsshrdprf.readPreferences("SPOTEM_LASTLOGGED_USERID","");
					if(!lastloggedUSR_ID.equals("")){
						
						//get the last stored geo location of the user
						String slat=etsshrdprf.readPreferences("SPOTEM_APP_GEO_LAT_"+lastloggedUSR_ID,"x");
						String slon=etsshrdprf.readPreferences("SPOTEM_APP_GEO_LON_"+lastloggedUSR_ID,"x");
						// "x" is the default returned when no location is stored. If either
						// coordinate is missing, both are reset to zero below.
						if(!slat.equals("x")&&!slon.equals("x")){
							latitude=Double.parseDouble(slat)*1E0;
							longitude=Double.parseDouble(slon)*1E0;
							String[] GeoACCPDetail=new GeoUtils(mycontext).GetGeoACCCPPDetails(latitude,longitude);
							// Joins entries 2 and 3 in parentheses, followed by entries 5, 0, 1
							// and 4, separated by commas. An array shorter than six entries
							// throws, and the status becomes "failed".
							geoDataInfo="("+GeoACCPDetail[2]+":"+GeoACCPDetail[3]+"), "+ GeoACCPDetail[5]+", "+GeoACCPDetail[0]+", "+GeoACCPDetail[1]+", "+GeoACCPDetail[4];
						}
						else{
							//no stored location: send none rather than an earlier alert's
							latitude=0.0;
							longitude=0.0;
							geoDataInfo="";
						}
						// "new_alert" sends a fresh alert. Any other mode, including an empty one,
						// resends the user's pending alerts.
						if(alertMode.equals("new_alert")){
							
							// A manual list replaces the stored contacts. Each of the four contact
							// addresses is added only if it is non-empty.
							if(!IS_manual_listofids){
								//retrieve owner contacts
								Users usr=new Users(lastloggedUSR_ID);
								if(usr.recordExists()){
									if(!usr.getContactAddr1().equals(""))
										paramList.add(usr.getContactAddr1());
									if(!usr.getContactAddr2().equals(""))
										paramList.add(usr.getContactAddr2());
									if(!usr.getContactAddr3().equals(""))
										paramList.add(usr.getContactAddr3());
									if(!usr.getContactAddr4().equals(""))
										paramList.add(usr.getContactAddr4());
								}
							}
							// With no addresses nothing is sent, both flags stay false, and the
							// run ends as "failed".
							if(paramList.size()>0){

								// Element 0, the time in milliseconds, becomes part of every row
								// key for this alert. Element 1 is stored as the date text.
								String[] dateobjects=Configuration.getCurrentDateObjects();
								String currtme_millisec=dateobjects[0];
								String currdtetme=dateobjects[1];

								String trackedid=lastloggedUSR_ID;
								ArrayList<String> emailList=new ArrayList<String>(0);
								ArrayList<String> memberList=new ArrayList<String>(0);
								String endtag="";
								for(int m=0;m<paramList.size();m++){
									String contactaddr=paramList.get(m);
									// Untagged addresses are split on commas, and each part is
									// classified on its own. A phone-valid part is sent by SMS at
									// once, an email-valid part joins emailList, and anything else
									// is dropped. Untagged addresses never produce member alerts.
									if( !( contactaddr.endsWith("(P)") || contactaddr.endsWith("(E)") || contactaddr.endsWith("(M)") ) ){
										//we use comma to separate multiple recipient of same distribution group
										if(contactaddr.contains(",")){										
											String[] contactaddr1_array=contactaddr.split(",");
											for(int k=0;k<contactaddr1_array.length;k++){
												if(!contactaddr1_array[k].equals("")){
													if(Configuration.isPhoneValid(contactaddr1_array[k])){
														sms_recipient_available=true;
														prepareSendSMS(contactaddr1_array[k],alertType,currtme_millisec,currdtetme,trackedid,geoDataInfo,AlertTitle,AlertMsg);
													}
													else{
														if(Configuration.eMailValidation(contactaddr1_array[k])){
															emailList.add(contactaddr1_array[k]);
														}
													}
												}
											}
										}else{
											if(Configuration.isPhoneValid(contactaddr)){
												sms_recipient_available=true;
												prepareSendSMS(contactaddr,alertType,currtme_millisec,currdtetme,trackedid,geoDataInfo,AlertTitle,AlertMsg);
											}
											else{
												if(Configuration.eMailValidation(contactaddr)){
													emailList.add(contactaddr);
												}
											}
										}
									}

									else{
										//the attach identifiers P,M,E notify which contact address collections.distinct from each other.
										if(contactaddr.endsWith("(P)")||contactaddr.endsWith("(E)") || contactaddr.endsWith("(M)")){
											String tempstr="";
											if(contactaddr.endsWith("(P)")){
												tempstr=contactaddr.replace("(P)", "");
												endtag="P";
											}
											else if(contactaddr.endsWith("(E)")){
												tempstr=contactaddr.replace("(E)", "");
												endtag="E";	
											}
											else if(contactaddr.endsWith("(M)")){
												tempstr=contactaddr.replace("(M)", "");
												endtag="M";	
											}

											// A bare "(P)", "(E)" or "(M)" leaves tempstr empty
											// and is skipped.
											if(!tempstr.equals("")){
												//we use comma to separate multiple recipient of same distribution group
												if(tempstr.contains(",")){										
													String[] contactaddr1_array=tempstr.split(",");
													for(int k=0;k<contactaddr1_array.length;k++){
														if(!contactaddr1_array[k].equals("")){
															if(endtag.equals("P")){
																sms_recipient_available=true;
																prepareSendSMS(contactaddr1_array[k],alertType,currtme_millisec,currdtetme,trackedid,geoDataInfo,AlertTitle,AlertMsg);
															}
															else if(endtag.equals("E")){
																emailList.add(contactaddr1_array[k]);
															}
															else if(endtag.equals("M")){
																memberList.add(contactaddr1_array[k]);
															}
														}
													}
												}
												else{
													if(endtag.equals("P")){
														sms_recipient_available=true;
														prepareSendSMS(tempstr,alertType,currtme_millisec,currdtetme,trackedid,geoDataInfo,AlertTitle,AlertMsg);
													}
													else if(endtag.equals("E")){
														emailList.add(tempstr);
													}
													else if(endtag.equals("M")){
														memberList.add(tempstr);
													}
												}
											}
										}
									}	
								}//end for loop
								// Empties the list passed in from handleTask or built above.
								paramList.clear();

								// The flag is set even without internet, so the final status can
								// report "failednetwork" rather than "failed".
								if(emailList.size()>0||memberList.size()>0){
									EM_recipient_available=true;
									// Email and member alerts need the internet preference, while
									// the SMS were already handed to SmsManager above without it.
									if(etsshrdprf.readPreferences("SPOTEM_INTERNET_ON",false)){

										if(emailList.size()>0){
											sendMail(emailList,alertType,currtme_millisec,currdtetme,trackedid,geoDataInfo,AlertTitle,AlertMsg);
										}
										if(memberList.size()>0){
											sendMemeberAlert(memberList,alertType,currtme_millisec,currdtetme,trackedid,geoDataInfo,AlertTitle,AlertMsg);
										}

									}
									else{
										statusreport="failednetwork";
										publishProgress("nointernet");
									}
								}
							}
						}
						//resend the pending emergency alerts
						else{
							StringBuffer sbtrakusr=new StringBuffer("");
							// Loads the user's pending Tracks rows. Each row is resent on the
							// channel given by getTrackedBySMS.
							ArrayList<Tracks> trakList=new Tracks().getEmergencyAlertList("",lastloggedUSR_ID, "trakdid",0,50);
							int cnt=trakList.size();
							if(cnt>0){
								boolean internet_on=etsshrdprf.readPreferences("SPOTEM_INTERNET_ON",false);
								for(int k=0;k<cnt;k++){
									Tracks traklst=trakList.get(k);

									// Uses sendSMS directly rather than prepareSendSMS, so no new
									// row is written. The existing row is deleted by the delivery
									// receiver. smsdata is rebuilt in the same format
									// prepareSendSMS uses: stored trackinfo, then "msg:
									// title-message".
									if(traklst.getTrackedBySMS().equals("P")){				

										String smsdata=traklst.getTrackedInfo();
										if(!traklst.getSentMessage().equals("")||!traklst.getRecievedMessage().equals(""))
										smsdata+="msg: "+((!traklst.getSentMessage().equals(""))?traklst.getSentMessage()+"-":"")+((!traklst.getRecievedMessage().equals(""))?traklst.getRecievedMessage():"");

										sendSMS(traklst.getTrackedBy(),traklst.getTrackTime(),traklst.getTrackedUserID(),smsdata);
									}
									else if(traklst.getTrackedBySMS().equals("E")&&internet_on){
										ResendMail(traklst.getTrackedBy(),traklst.getTrackTime(),traklst.getTrackedUserID(),traklst.getTrackedInfo(),traklst.getSentMessage(),traklst.getRecievedMessage());
									}
									//alerts to Spotem members (M) are resent through the server; SMS need no internet
									else if(traklst.getTrackedBySMS().equals("M")&&internet_on){
										// Member rows are collected into one JSON array for a
										// single server call. Only the two message texts go
										// through JSONObject.quote; the other fields are inserted
										// as they are.
										sbtrakusr.append("{\"trk_tme\":\""+traklst.getTrackTime()+"\", \"trk_dte\":\""+traklst.getTrackedDate()+"\", \"trk_uid\":\""+traklst.getTrackedUserID()+"\", \"trk_lat\":\""+traklst.getTrackedLat()+"\", \"trk_lon\":\""+traklst.getTrackedLon()+"\", \"trk_info\":\""+traklst.getTrackedInfo()+"\", \"trk_by\":\""+traklst.getTrackedBy()+"\", \"bysms\":\""+traklst.getTrackedBySMS()+"\", \"trk_done\":\""+traklst.getTrackDataComplete()+"\", \"trk_typ\":\""+traklst.getTrackType()+"\", \"sent_msg\":"+JSONObject.quote(traklst.getSentMessage())+", \"recv_msg\":"+JSONObject.quote(traklst.getRecievedMessage())+"},");
									}
								}
									
								if(internet_on){
									if(!sbtrakusr.equals("")){
										// Drops the trailing comma, so "{a},{b}," becomes
										// "{a},{b}". An empty buffer gives pos -1 and is left
										// unchanged, and an empty array is sent.
										int pos = sbtrakusr.toString().lastIndexOf(',');
										if(pos>0){
											if(sbtrakusr.toString().length()-1==pos){
												String temp=sbtrakusr.toString().substring(0, pos);
												sbtrakusr.delete(0, sbtrakusr.toString().length());
												sbtrakusr=new StringBuffer("");
												sbtrakusr.append(temp);
											}
										}
									
										String FinalJSON="{\"lastloggeduserid\":\""+lastloggedUSR_ID+"\", "
												          +"\"resend_emergency_alerts\":[ "+sbtrakusr.toString()+" ]"
												  +"}";
										sbtrakusr.delete(0, sbtrakusr.toString().length());
									    String result= new API(mycontext,false).executeAlertMembers(FinalJSON,"resendemergencyalert");
										if(!result.equals("")){

											// Only a reply whose status is "OK" is acted on. Rows
											// reported with alert_done "Y" are deleted, and the
											// rest stay pending.
											JSONObject jArray = new JSONObject(result);
											if(jArray!=null){
												String status=jArray.getString("status");
												if(status.equals("OK")){

													if(!jArray.isNull("emeregency_alerts_status")){
														JSONArray jsonelements = jArray.getJSONArray("emeregency_alerts_status");
														//delete the track records the server reported as alerted

														int numofusrs=jsonelements.length();
														for(int j=0;j<numofusrs;j++){
															JSONObject e = jsonelements.getJSONObject(j);
															if(e.getString("alert_done").equals("Y")){
																Tracks trak1=new Tracks(e.getString("trk_tme"),e.getString("trk_uid"),e.getString("trk_by"));
																if(trak1.recordExists()){
																	trak1.delete();
																}
															}
														}
														jArray.remove("emeregency_alerts_status");
													}
													// The count covers every pending row for the user,
													// so unsent SMS or email rows keep the flag at "Y".
													if((new Tracks().getEmergencyAlertCount("",lastloggedUSR_ID,"trakdid"))>0){
														etsshrdprf.writePreferences("SPOTEM_PENDING_EMERGENCYALERT_"+lastloggedUSR_ID,"Y");
													}
													else{
														etsshrdprf.writePreferences("SPOTEM_PENDING_EMERGENCYALERT_"+lastloggedUSR_ID,"N");
													}
													etsshrdprf.writePreferences("SPOTEM_LASTTIME_EMERGENCYALERTED_"+lastloggedUSR_ID,System.currentTimeMillis());
												}
											}
										}
									}
								}
								else{
									statusreport="failednetwork";
									publishProgress("nointernet");
								}
							}
							else{
								//no pending alerts left, clear the pending flag
								etsshrdprf.writePreferences("SPOTEM_PENDING_EMERGENCYALERT_"+lastloggedUSR_ID,"N");
								etsshrdprf.writePreferences("SPOTEM_LASTTIME_EMERGENCYALERTED_"+lastloggedUSR_ID,System.currentTimeMillis());
							}
						}
						
						// Only the new_alert path sets these flags. For example, one phone
						// recipient plus emails without internet gives "done", while only emails
						// without internet gives "failednetwork". The resend path always ends here
						// as "failed".
						if(!sms_recipient_available){
							if( statusreport.equals("failednetwork") && EM_recipient_available ){
								statusreport="failednetwork";
							}
							else{
								if(EM_recipient_available){
									statusreport="done";	
								}
								else{
									statusreport="failed";
								}	
							}
						}
						else{
							statusreport="done";	
						}
					}
				}
				catch(Exception e){ 
					statusreport="failed";
					Log.e(TAG, "Error@SendAlertTask- Exception: "+e.toString());
				}
			}
			return statusreport;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Tells listeners an alert has started before the background work runs.
			BroadcastProgressStatus("startalert");
		}

		public void onProgressUpdate(Object... result) {
			super.onProgressUpdate(result);
			// Tags published from doInBackground are "working" and "nointernet", and each is
			// rebroadcast as a progress status.
			String tag=(String) result[0];
			BroadcastProgressStatus(tag);
		}

		@Override
		protected void onPostExecute(String result){ 		
			// Only "done" sends the completion broadcast. Every other status, including an empty
			// one, is rebroadcast as a progress status instead.
			if(result.equals("done")){
				sendBroadcast(new Intent("trak.spotem.location.emergencyalert_done"));
			}
			else {
				BroadcastProgressStatus(result);
			}
		}
	}
	
	/**
	 * All progress goes out on a single action, with the status in the "progress_status" extra.
	 */
	private void BroadcastProgressStatus(String status){
		Intent pushIntent = new Intent("trak.spotem.location.showprogressbar");
		pushIntent.putExtra("progress_status",status);
		sendBroadcast(pushIntent);
	}

	/**
	 * Runs on the task's background thread. A Tracks row tagged "M" is written for each member
	 * before the server call, so it stays pending if the call fails. Only rows newly committed
	 * here are listed in emergency_alerts, and the server reply decides which are deleted.
	 */
	private void sendMemeberAlert(ArrayList<String> memberList,String alertType,String curtme_millisec,String curdtetme,String trakdid,String geodatainfo,String alertTitle,String alertMsg){
		try {
			String msgdata="";
			if(alertType.equals("manual_alert"))
				msgdata=" -Emergency alerted by user";
			else if(alertType.equals("shutdown_alert"))
				msgdata=" -Device was shutdown";
			else if(alertType.equals("simchange_alert"))
				msgdata=" -Device sim changed";
			// With no address text and zero coordinates, a shutdown alert gives "0.0lt/0.0ln
			// -Device was shutdown". With address text G, it gives "G{0.0lt/0.0ln -Device was
			// shutdown}".
			String trackinfo=(geodatainfo.equals(""))?(latitude+"lt/"+longitude+"ln"+msgdata):(geodatainfo+"{"+latitude+"lt/"+longitude+"ln"+msgdata+"}");
			String isinfostale=(geodatainfo.equals(""))?"Y":"N";

			StringBuffer sbtrakusr=new StringBuffer("");
			int cnt=memberList.size();
			for(int m=0;m<cnt;m++){
				Tracks trak1=new Tracks(curtme_millisec,trakdid,memberList.get(m));
				// A member who already has a row for this time and user is skipped and is not
				// reported to the server again.
				if(!trak1.recordExists()){
					trak1.setTrackedUserID(trakdid);    	
					trak1.setTrackTime(curtme_millisec);    	
					trak1.setTrackedDate(curdtetme);
					trak1.setTrackedLat(latitude);
					trak1.setTrackedLon(longitude);
					trak1.setTrackedInfo(trackinfo);
					trak1.setTrackedBy(memberList.get(m));
					trak1.setTrackedBySMS("M");
					trak1.setTrackDataComplete("Y");
					trak1.setTrackUpdateDate(curdtetme);
					trak1.setTrackType("E");

					if(trak1.commit()>0){
						// A Messages row is written only when there is a title or a message. An
						// existing row is updated instead of being created.
						if(!alertTitle.equals("")||!alertMsg.equals("")){

							Messages messg=new Messages(trak1.getTrackedUserID(),trak1.getTrackTime(),trak1.getTrackedBy());
							if(!messg.recordExists()){
								messg.setTrackedUserID(trak1.getTrackedUserID());
								messg.setSentMessageDate(trak1.getTrackTime());
								messg.setTrackedBy(trak1.getTrackedBy());		
							}
							messg.setSentMessage(alertTitle);
							messg.setRecievedMessage(alertMsg);
							messg.commit();
						}

						sbtrakusr.append("{\"trk_by\":\""+memberList.get(m)+"\", \"bysms\":\""+trak1.getTrackedBySMS()+"\"},");
					}
				}
				// Trims the trailing comma once, on the last member. An empty memberList skips the
				// loop and sends an empty array.
				if(m==cnt-1){
					int pos = sbtrakusr.toString().lastIndexOf(',');
					if(pos>0){
						if(sbtrakusr.toString().length()-1==pos){
							String temp=sbtrakusr.toString().substring(0, pos);
							sbtrakusr.delete(0, sbtrakusr.toString().length());
							sbtrakusr=new StringBuffer("");
							sbtrakusr.append(temp);
						}
					}
				}
			}

			// trackinfo is inserted without quoting, while the title and message go through
			// JSONObject.quote.
			String FinalJSON="{\"trk_tme\":\""+curtme_millisec+"\", \"trk_dte\":\""+curdtetme+"\", \"lastloggeduserid\":\""+trakdid+"\",  "
					+"\"trk_lat\":\""+latitude+"\", \"trk_lon\":\""+longitude+"\", \"isinfostale\":\""+isinfostale+"\", "
					+"\"trk_info\":\""+trackinfo+"\", \"trk_done\":\"Y\", \"sent_msg\":"+JSONObject.quote(alertTitle)+", \"recv_msg\":"+JSONObject.quote(alertMsg)+", "
					+"\"emergency_alerts\":[ "+sbtrakusr.toString()+" ]"
					+"}";
			sbtrakusr.delete(0, sbtrakusr.toString().length());
			String result= new API(mycontext,false).executeAlertMembers(FinalJSON,"sendemergencyalert");
			if(!result.equals("")){

				JSONObject jArray = new JSONObject(result);
				if(jArray!=null){
					String status=jArray.getString("status");
					if(status.equals("OK")){

						if(!jArray.isNull("emeregency_alerts_status")){
							JSONArray jsonelements = jArray.getJSONArray("emeregency_alerts_status");
							//delete the track records the server reported as alerted

							int numofusrs=jsonelements.length();
							for(int j=0;j<numofusrs;j++){
								JSONObject e = jsonelements.getJSONObject(j);
								if(e.getString("alert_done").equals("Y")){
									Tracks trak1=new Tracks(e.getString("trk_tme"),e.getString("trk_uid"),e.getString("trk_by"));
									if(trak1.recordExists()){
										trak1.delete();
									}
								}
							}
							jArray.remove("emeregency_alerts_status");
						}
						// Recomputes the pending flag from every row the user has left, in the
						// same way as the resend path.
						if((new Tracks().getEmergencyAlertCount("",trakdid,"trakdid"))>0){
							etsshrdprf.writePreferences("SPOTEM_PENDING_EMERGENCYALERT_"+trakdid,"Y");
						}
						else{
							etsshrdprf.writePreferences("SPOTEM_PENDING_EMERGENCYALERT_"+trakdid,"N");
						}
						etsshrdprf.writePreferences("SPOTEM_LASTTIME_EMERGENCYALERTED_"+trakdid,System.currentTimeMillis());
					}
				}
			}
			// Clears the caller's list.
			memberList.clear();
		} catch (JSONException e) {
			Log.e(TAG, "Error@sendMemeberAlert-JSONException- parsing data "+e.toString()); 
		}
	}
	
	/**
	 * Writes the pending row before sending, so an undelivered SMS can be resent later. The SMS is
	 * sent even if the row already existed or the commit returned zero. For title "Help" and
	 * message "Fall", the text is trackinfo followed by "msg: Help-Fall", with no separator
	 * between the two parts.
	 */
	private void prepareSendSMS(String phoneNumber,String alertType,String curtme_millisec,String curdtetme,String trakdid,String geodatainfo,String alertTitle,String alertMsg){	
		String smsdata="";
		String msgdata="";
		if(alertType.equals("manual_alert"))
			msgdata=" -Emergency alerted by user";
		else if(alertType.equals("shutdown_alert"))
			msgdata=" -Device was shutdown";
		else if(alertType.equals("simchange_alert"))
			msgdata=" -Device sim changed";
		String trackinfo=(geodatainfo.equals(""))?(latitude+"lt/"+longitude+"ln"+msgdata):(geodatainfo+"{"+latitude+"lt/"+longitude+"ln"+msgdata+"}");
		smsdata=trackinfo;
		if(!alertTitle.equals("")||!alertMsg.equals("")){
			smsdata+="msg: "+((!alertTitle.equals(""))?alertTitle+"-":"")+((!alertMsg.equals(""))?alertMsg:"");
		}
		Tracks trak1=new Tracks(curtme_millisec,trakdid,phoneNumber);
		if(!trak1.recordExists()){

			trak1.setTrackedUserID(trakdid);    	
			trak1.setTrackTime(curtme_millisec);    	
			trak1.setTrackedDate(curdtetme);
			trak1.setTrackedLat(latitude);
			trak1.setTrackedLon(longitude);
			trak1.setTrackedInfo(trackinfo);
			trak1.setTrackedBy(phoneNumber);
			trak1.setTrackedBySMS("P");
			trak1.setTrackDataComplete("Y");
			trak1.setTrackUpdateDate(curdtetme);
			trak1.setTrackType("E");

			int res=trak1.commit();
			if(res>0){
				if(!alertTitle.equals("")||!alertMsg.equals("")){
					Messages messg=new Messages(trak1.getTrackedUserID(),trak1.getTrackTime(),trak1.getTrackedBy());
					if(!messg.recordExists()){
						messg.setTrackedUserID(trak1.getTrackedUserID());
						messg.setSentMessageDate(trak1.getTrackTime());
						messg.setTrackedBy(trak1.getTrackedBy());		
					}
					messg.setSentMessage(alertTitle);
					messg.setRecievedMessage(alertMsg);
					messg.commit();
				}
			}							
		}
		sendSMS(phoneNumber,curtme_millisec,trakdid,smsdata);								
	}
	
	/**
	 * The extras let the receivers find the matching Tracks row for this SMS. The token makes the
	 * receivers accept the broadcast.
	 */
	private void sendSMS(String phoneNumber,String curtme_millisec,String trakdid,String message) {
		Intent intentSent = new Intent(SENT);
		intentSent.putExtra("curtme_millisec", curtme_millisec);
		intentSent.putExtra("trakdid", trakdid);
		intentSent.putExtra("phoneNumber", phoneNumber);
		intentSent.putExtra("alert_token", ALERT_TOKEN);
		Intent intentDelivered = new Intent(DELIVERED);
		intentDelivered.putExtra("curtme_millisec", curtme_millisec);
		intentDelivered.putExtra("trakdid", trakdid);
		intentDelivered.putExtra("phoneNumber", phoneNumber);
		intentDelivered.putExtra("alert_token", ALERT_TOKEN);
		// One request code per SMS row, so each SMS keeps its own extras.
		int requestCode=(phoneNumber+"|"+curtme_millisec+"|"+trakdid).hashCode();
		// Each (phone, time, user) triple gets its own request code, so FLAG_UPDATE_CURRENT only
		// updates that SMS's own PendingIntent. Resending the same row reuses and updates its
		// PendingIntent.
		sentPI = PendingIntent.getBroadcast(mycontext, requestCode,intentSent, PendingIntent.FLAG_UPDATE_CURRENT);
		deliveredPI = PendingIntent.getBroadcast(mycontext, requestCode,intentDelivered, PendingIntent.FLAG_UPDATE_CURRENT);
		smsMngr.sendTextMessage(phoneNumber, null, message, sentPI, deliveredPI);
	} 

	//Hand the SMS sent/delivered status over to the handler
	private void SMSSentListener(String resmsg,String phoneNumber,String curtme_millisec,String trakdid){
		// Both receivers call this. The status is packed into a Bundle whose keys are the ones
		// handlerto_smslistener reads.
		Message myMessage=new Message();
		Bundle resBundle = new Bundle();
		resBundle.putString("SMSSentStatus",resmsg);
		resBundle.putString("phoneNumber",phoneNumber);
		resBundle.putString("curtme_millisec",curtme_millisec);
		resBundle.putString("trakdid",trakdid);
		myMessage.setData(resBundle);
		myMessage.obj=null;				
		handlerto_smslistener.sendMessage(myMessage);
	}

	/**
	 * The title becomes the subject, and only a non-empty alertMsg is added to the body. Rows
	 * tagged "E" are written only when sending returns false or throws, so ResendMail can retry
	 * later; a successful send stores nothing. The caller's list is cleared at the end.
	 */
	public void sendMail(ArrayList<String> emailList,String alertType,String curtme_millisec,String curdtetme,String trakdid,String geodatainfo,String alertTitle,String alertMsg){
		String msgdata="";
		if(alertType.equals("manual_alert"))
			msgdata=" -Emergency alerted by user";
		else if(alertType.equals("shutdown_alert"))
			msgdata=" -Device was shutdown";
		else if(alertType.equals("simchange_alert"))
			msgdata=" -Device sim changed";
		String trackinfo=(geodatainfo.equals(""))?(latitude+"lt/"+longitude+"ln"+msgdata):(geodatainfo+"{"+latitude+"lt/"+longitude+"ln"+msgdata+"}");

		String message=trackinfo;
		if(!alertMsg.equals("")){
			message+="msg: "+((!alertMsg.equals(""))?alertMsg:"");
		}
		Mail m = new Mail();
		String[] tomails=emailList.toArray(new String[emailList.size()]);  
		m.setTo(tomails); 
		m.setFrom("admin@mailer.example"); 
		m.setSubject(alertTitle); 
		m.setBody(message);
		try { 
			//a mail that throws is kept for resend like one that returns false
			boolean sent=false;
			try {
				sent=m.send();
			} catch(Exception e) {
				Log.e(TAG, "Could not send email", e);
			}
			if(!sent) { 
				for(int k=0;k<tomails.length;k++){
					Tracks trak1=new Tracks(curtme_millisec,trakdid,tomails[k]);
					if(!trak1.recordExists()){

						trak1.setTrackedUserID(trakdid);    	
						trak1.setTrackTime(curtme_millisec);    	
						trak1.setTrackedDate(curdtetme);
						trak1.setTrackedLat(latitude);
						trak1.setTrackedLon(longitude);
						trak1.setTrackedInfo(trackinfo);
						trak1.setTrackedBy(tomails[k]);
						trak1.setTrackedBySMS("E");
						trak1.setTrackDataComplete("Y");
						trak1.setTrackUpdateDate(curdtetme);
						trak1.setTrackType("E");

						int res=trak1.commit();
						if(res>0){
							if(!alertTitle.equals("")||!alertMsg.equals("")){
								Messages messg=new Messages(trak1.getTrackedUserID(),trak1.getTrackTime(),trak1.getTrackedBy());
								if(!messg.recordExists()){
									messg.setTrackedUserID(trak1.getTrackedUserID());
									messg.setSentMessageDate(trak1.getTrackTime());
									messg.setTrackedBy(trak1.getTrackedBy());		
								}
								messg.setSentMessage(alertTitle);
								messg.setRecievedMessage(alertMsg);
								messg.commit();
							}														
						}					
					}
				}
			}
		} catch(Exception e) { 
			Log.e(TAG, "Could not keep the email alerts", e); 
		}
		emailList.clear();
	}

	/**
	 * Called from the resend path for a single stored address. The Tracks row and its Messages row
	 * are deleted only when send returns true, and a failure or exception leaves them pending.
	 */
	public void ResendMail(String toemail,String curtme_millisec,String trakdid,String trackinfo,String alertTitle,String alertMsg){
		String message=trackinfo;
		if(!alertMsg.equals("")){
			message+="msg: "+((alertMsg.equals(""))?"":alertMsg);
		}
		Mail m = new Mail();
		m.setTo(new String[]{toemail});   
		m.setFrom("admin@mailer.example"); 
		m.setSubject(alertTitle); 
		m.setBody(message);
		try { 
			if(m.send()) { 
				Tracks trak1=new Tracks(curtme_millisec,trakdid,toemail);
				if(trak1.recordExists()){
					
					int res=trak1.delete();
					if(res>0){
						Messages messg=new Messages(trakdid,curtme_millisec,toemail);
						if(messg.recordExists()){
							messg.delete();
						}
					}							
				}
			}
		} catch(Exception e) { 
			Log.e(TAG, "Could not send email", e); 
		}
	}

	@Override 
	public void onDestroy() { 
		// Unregisters both receivers, so a sent or delivered status arriving later is never
		// handled.
		if(intentSMSSentReceiver!=null){
			unregisterReceiver(intentSMSSentReceiver);
			intentSMSSentReceiver=null;
		}
		if(intentSMSDeliveredReceiver!=null){
			unregisterReceiver(intentSMSDeliveredReceiver);
			intentSMSDeliveredReceiver=null;
		}
		Log.i(TAG, "in onDestroy() sending broadcast as BROADCAST_ALERT_DONE");
		// Sends the completion broadcast whenever the service stops, even if the task is still
		// running or failed. The task is cancelled only after super.onDestroy.
		sendBroadcast(new Intent("trak.spotem.location.emergencyalert_done"));
		super.onDestroy(); 
		if(sndalerter!=null){
			sndalerter.cancel(true);
			sndalerter=null;
		}
	} 	
}
