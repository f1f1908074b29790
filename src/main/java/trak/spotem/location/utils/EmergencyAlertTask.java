/*
 * Sends an emergency alert for the last logged-in user to every contact address stored on that
 * user's record, on a background thread. The first execute parameter is the alert type.
 * doInBackground reads the user id and saved coordinates from preferences and collects the
 * non-empty contact fields. It hands them to sendAlertsToContacts, which sends phone numbers by
 * SMS one at a time, sends all e-mail addresses in one mail, and posts member ids to the server in
 * one call. Each recipient gets a Tracks row keyed by alert time, user id and address. That row is
 * deleted on a delivery report or on server confirmation; for mail it is written only when sending
 * fails. The coordinates, context and alert type sit in static fields, so the newest task
 * overwrites them for every instance.
 */
package trak.spotem.location.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsManager;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import trak.spotem.location.dbclasses.Tracks;
import trak.spotem.location.dbclasses.Users;

/**
 * Parameters are strings (only the first is read), with no progress or result values; the work is
 * done through side effects: messages sent and Tracks rows written or deleted.
 */
public class EmergencyAlertTask extends AsyncTask<String, Void, Void>{

	/**
	 * Tag for every log line written by this class.
	 */
	private static final String TAG ="EmergencyAlertTask";
	/**
	 * Static, so each new task replaces the context that earlier instances use for PendingIntents,
	 * receivers and the API call.
	 */
	public  static Context mycontext;
	/**
	 * Latitude in microdegrees: the stored decimal string is multiplied by 1E6 and truncated
	 * toward zero, so "12.3456789" becomes 12345678. Being static, it keeps an earlier task's
	 * value (or 0) when no coordinates are stored.
	 */
	private static int latitude=0;
	/**
	 * Longitude, scaled like latitude; "-0.5000005" becomes -500000.
	 */
	private static int longitude =0;
	public static String alertType = "";
	/**
	 * Preferences wrapper built from the constructor's context; the user id and coordinates are
	 * read from it.
	 */
	private SPOTShPreferences etsshrdprf = null;
	
	
	
	/**
	 * Must run on a thread with a Looper, because the Handler field below is created during
	 * construction without an explicit Looper.
	 */
	public EmergencyAlertTask(Context cntxt){
		mycontext = cntxt;
		etsshrdprf =new SPOTShPreferences(cntxt);
	}
	
	@Override
	protected Void doInBackground(String... params) {
		
		// execute must get at least one string; with none, this throws before the try below.
		alertType = params[0];
		
		// An empty default means no logged-in user, and then nothing is sent.
		String lastloggedUSR_ID = etsshrdprf.readPreferences("SPOTEM_LASTLOGGED_USERID", "");
			
		if (!lastloggedUSR_ID.equals("")){
			try{
				
				// The coordinate keys carry the user id as a suffix; "x" marks a missing value.
				String slat = etsshrdprf.readPreferences("SPOTEM_APP_GEO_LAT_"+lastloggedUSR_ID, "x");
				String slon = etsshrdprf.readPreferences("SPOTEM_APP_GEO_LON_"+lastloggedUSR_ID, "x");
				        
				// The coordinates are updated only when both values are present. A non-numeric
				// value throws NumberFormatException, which the catch below logs, and the whole
				// alert is dropped.
				if (!slat.equals("x") && !slon.equals("x")){
					latitude = (int)(Double.parseDouble(slat)*1E6d);
					longitude = (int)(Double.parseDouble(slon)*1E6d); 			
				}
				
				// Holds at most four entries, one for each non-empty contact field, in field
				// order.
				ArrayList<String> paramList = new ArrayList<String>(0);
				
				Users usr = new Users(lastloggedUSR_ID);
				
				// Without a stored user record no address is read and nothing is sent.
				if (usr.recordExists()){
					
					if (!usr.getContactAddr1().equals(""))
						paramList.add(usr.getContactAddr1());
					
					if (!usr.getContactAddr2().equals(""))
						paramList.add(usr.getContactAddr2());
					
					if (!usr.getContactAddr3().equals(""))
						paramList.add(usr.getContactAddr3());
					
					if (!usr.getContactAddr4().equals(""))
						paramList.add(usr.getContactAddr4());
								            
					// With all four fields empty, no dispatch happens and no Tracks rows are
					// written.
					if (paramList.size()>0)
						sendAlertsToContacts(paramList,alertType, lastloggedUSR_ID);
								   
				} 
			}catch(Exception e){Log.e(TAG,"ErrorGeoLocationSubmitTask-Exception "+e.toString());}
		}
        
		return null;
	}	
	
	
    /**
     * No setup is needed before the background work.
     */
    @Override
    protected void onPreExecute() {
    }
    
    @Override
    public void onProgressUpdate(Void... result) {
    	super.onProgressUpdate(result);
    }

    @Override
    protected void onPostExecute(final Void result) 
    {  	
    	super.onPostExecute(result);
    }
    
    
		
    /**
     * Each entry is either tagged with a trailing "(P)", "(E)" or "(M)", which decides the channel
     * for every comma-separated part without validation, or untagged, where each part is checked
     * as a phone number and then as an e-mail address. SMS go out inside the loop. E-mail and
     * member addresses are gathered and sent in one batch each after the loop.
     */
    private  void sendAlertsToContacts(ArrayList<String> paramList, String alertType, String trackedid){
    	
    	// Index 0, with the user id and the address, keys every track row written for this alert.
    	String []  dateobjects = Configuration.getCurrentDateObjects();
		String currtme_millisec = dateobjects[0];
		String currdtetme = dateobjects[1];
		
    	ArrayList<String> emailList = new ArrayList<String>(0);
    	ArrayList<String> memberList = new ArrayList<String>(0);
    	
    	// Holds the channel letter of the tagged entry being processed. It is set again before any
    	// use, so a value left from an earlier entry is never read.
    	String        endtag = "";
    	
    	for(int m=0; m < paramList.size(); m++){
    		
    		// Addresses keep their input order, and that order sets the order in which SMS are
    		// sent.
    		String   contactaddr = paramList.get(m);
    		
    		// tagged addresses: (P) phone, (E) e-mail, (M) member
    		if (contactaddr.endsWith("(P)")||contactaddr.endsWith("(E)")||contactaddr.endsWith("(M)")){
    			if (contactaddr.endsWith("(P)")||contactaddr.endsWith("(E)")||contactaddr.endsWith("(M)"))
    			{
    				String tempstr="";
    				if (contactaddr.endsWith("(P)"))
    				{
    					// replace drops every "(P)" in the string, not only the trailing one. For
    					// example, "5551234,5559876(P)" becomes "5551234,5559876", and each part
    					// gets its own SMS.
    					tempstr = contactaddr.replace("(P)","");
        				endtag="P";
    				
    				}else if (contactaddr.endsWith("(E)"))
    				{
    					tempstr = contactaddr.replace("(E)","");
        				endtag="E";
    					
    				}else if (contactaddr.endsWith("(M)"))
    				{
    					tempstr = contactaddr.replace("(M)","");
        				endtag="M";
    					
    				}
    				
    				// A bare tag such as "(E)" leaves an empty string and is skipped.
    				if (!tempstr.equals("")){
    					
    					if (tempstr.contains(",")){
				  	            String[] contactaddr1_array = tempstr.split(",");
				  	            
				  				for(int k=0; k < contactaddr1_array.length; k++)
				  				{
				  					if(!contactaddr1_array[k].equals(""))
				  					{
				  						//process contact
				  						if (endtag.equals("P")){
				  							sendSMS(contactaddr1_array[k],alertType,currtme_millisec, currdtetme, trackedid);
				  						}else if (endtag.equals("E")){
				  							//process Email
				  							emailList.add(contactaddr1_array[k]);
				  						}else if (endtag.equals("M")){
				  							//process SPOTEM Member
				  							memberList.add(contactaddr1_array[k]);
				  						}
				  					}
				  				}
				  				
    					}else{
    						
    						if (endtag.equals("P"))
    							sendSMS(tempstr,alertType,currtme_millisec,currdtetme,trackedid);
    						else if (endtag.equals("E"))
    							emailList.add(tempstr);
    						else if (endtag.equals("M"))
    							memberList.add(tempstr);
    					}
    					
    				}
    				
    			}
    			// Tagged entries are finished here, so untagged handling never sees them.
    			continue;
    		}
    		
    			
    		// Untagged parts can only become SMS or e-mail recipients, never members. A part that
    		// passes neither check is dropped without any log line.
    		if (contactaddr.contains(",")){
	            String[] contactaddr1_array = contactaddr.split(",");
			  	            
				for(int k=0; k < contactaddr1_array.length; k++)
				{
					if(!contactaddr1_array[k].equals(""))
				  	{
						//process contact
						if (Configuration.isPhoneValid(contactaddr1_array[k]))
						{
							// The phone check runs first, so a string accepted by both validators
							// is sent as an SMS.
							sendSMS(contactaddr1_array[k],alertType,currtme_millisec,currdtetme,trackedid);
				  					
						}else if (Configuration.eMailValidation(contactaddr1_array[k]))
							{
								//process Email
								emailList.add(contactaddr1_array[k]);
				  			} 
						
				  			
				  	}
				  	
				}
				
			  	        
            }else{
					
					if (Configuration.isPhoneValid(contactaddr)){
						sendSMS(contactaddr,alertType,currtme_millisec,currdtetme,trackedid);
				  					
					}else if (Configuration.eMailValidation(contactaddr)){
						//process Email
						emailList.add(contactaddr);
				  	} 
			}//END IF ELSE					
                
    							
    	
    	}//END FOR
    	
    	// This empties the caller's list; doInBackground does not use it afterwards.
    	paramList.clear();
    	
    	// All e-mail recipients share one mail, sent after every SMS has been started.
    	if (emailList.size()>0)
    		sendMail(emailList,alertType,currtme_millisec, currdtetme, trackedid);
    	
    	if(memberList.size()>0)
    		sendMemeberAlert(memberList,alertType,currtme_millisec, currdtetme, trackedid);
    	
    }
    
    
    /**
     * Writes a Tracks row for each member, lists the newly committed members in a JSON request and
     * posts it to the server. It then deletes the rows that the server reports as alerted. Rows
     * that the server does not confirm stay in the database.
     */
    private void sendMemeberAlert(ArrayList<String> memberList, String alertType, String curtme_millisec, String curdtetme,String trakdid){
    				
			    
		    	    try{
		    				
		    	    	String msgdata = "";
		    		    String message = "";
				    	   
				    	   	// Suffix by alert type: "shutdown_alert" adds " -Device was shutdown",
				    	   	// "simchange_alert" adds " -Device sim changed", and "manual_alert" or
				    	   	// any other type adds nothing.
				    	   	if (!alertType.equals("manual_alert")){
				    	   			if (alertType.equals("shutdown_alert")){
				    	   				msgdata = " -Device was shutdown";
				    	   	  		}else 
				    	   				if (alertType.equals("simchange_alert")){
				    	   					msgdata = " -Device sim changed";
				    	   				}
				    	   	}
				    		
				  		    // With latitude 12345678, longitude -1234567 and a shutdown alert,
				  		    // this gives "12345678lt/-1234567ln -Device was shutdown".
				  		    message = latitude+"lt/"+longitude+"ln" + msgdata;
			   	  		
				  		
			   	  		
			   	  		
			   	  		StringBuffer sbtrakusr = new StringBuffer("");
			   	  		
			   	  		int cnt = memberList.size();
			   	  		
			   	  		for(int m=0; m < cnt; m++){
			   	  			
			    	  			// The key is alert time, tracked user and member id, the same key
			    	  			// the server echoes back for deletion.
			    	  			Tracks trak1 = new Tracks(curtme_millisec, trakdid, memberList.get(m));
			    	  			
			    	  			// A row that already exists is neither rewritten nor added to the
			    	  			// request list.
			    	  			if (!trak1.recordExists())
			    	  			{
			    	  				trak1.setTrackedUserID(trakdid);
			    	  				trak1.setTrackTime(curtme_millisec);
			    					trak1.setTrackedDate(curdtetme);
			    					trak1.setTrackedLat(latitude);
			    					trak1.setTrackedLon(longitude);
			    					trak1.setTrackedInfo(message);
			    					trak1.setTrackedBy(memberList.get(m));
			    					trak1.setTrackedBySMS("M"); // to slect record queries
			    					trak1.setTrackDataComplete("Y"); // To select record queries
			    					trak1.setTrackUpdateDate(curdtetme); // To select record queries
			    					trak1.setTrackType("E");
			    						
			    						
			    					// Only members whose row was inserted (commit above 0) go into
			    					// the request, each followed by a comma.
			    					if (trak1.commit() > 0)
			    					{
			    						sbtrakusr.append("{\"trk_by\":\"" + memberList.get(m) + "\"},");
			    					}	
			    					
			    						
			    	  			}
			    	  				
			    	  				
			   	  				// strip the trailing comma after the last entry
			   	  				if (m == (cnt-1))
			   	  				{
			   	  					// Runs once, on the last iteration, even if that member added
			   	  					// nothing. For example, `{"trk_by":"a"},{"trk_by":"b"},`
			   	  					// becomes `{"trk_by":"a"},{"trk_by":"b"}`. An empty buffer
			   	  					// gives pos -1 and stays untouched.
			   	  					int pos = sbtrakusr.toString().lastIndexOf(',');
			   	  					
			   	  					if (pos > 0)
			   	  					{
			   	  						// The comma is removed only when it is the last character,
			   	  						// so commas inside entries are never cut.
			   	  						if ((sbtrakusr.toString().length()-1) == pos)
			   	  				  		{
			   	  						
			   	  							String temp = sbtrakusr.toString().substring(0, pos);
			   	  				 
			   	  							sbtrakusr.delete(0, sbtrakusr.toString().length());
			   	  							sbtrakusr =  new StringBuffer("");
			   	  							sbtrakusr.append(temp); 
			   	  				  		}
			   	  					}
			   	  				}
			   	  				
			   	  			
			   	  		}
					   
			   	  		// The request carries the alert time, date, user, coordinates and message,
			   	  		// with bysms "N" and trk_done "Y". When no rows were inserted, the member
			   	  		// array is empty but the request is still posted.
			   	  		String FinalJSON = "{\"trk_tme\":\"" + curtme_millisec + "\", \"trk_dte\":\"" + curdtetme + "\", \"lastloggeduserid\":\"" + trakdid +"\","+
			  			  "  \"trk_lat\":\"" + latitude +"\", \"trk_lon\":\"" + longitude + "\", \"trk_info\":\"" + message + "\", \"bysms\":\"N\", "+
			  			  "\"trk_done\":\"Y\", "+"\"emergency_alerts\":[ " +sbtrakusr.toString()+ " ]" + "}";
			   	  				
			  			sbtrakusr.delete(0, sbtrakusr.toString().length());
			   	  		
	    				
			   	  		// The operation name "sendemergencyalert" selects the server action. An
			   	  		// empty result means no response to act on.
			   	  		String result = new API(mycontext,false).executeAlertMembers(FinalJSON, "sendemergencyalert");

			   	  		Log.d(TAG, "-check@sendMemeberAlert[this.lastloggedUSR_ID="+trakdid+"]"+
			   	    						 "- result data="+result);
				    	   
				   	  		if(!result.equals(""))
				   	  		{
				   	  			// A response that is not JSON, or that lacks "status", throws
				   	  			// JSONException, which the catch below logs. Rows written above
				   	  			// are kept.
				   	  			JSONObject jArray = new JSONObject(result);
	    		    			    		
			   	    			if (null != jArray && jArray.getString("status").equals("OK")) 
			   	    			{
			   	    				// The response key is spelled "emeregency_alerts_status" and
			   	    				// must match the server exactly. When it is absent, no rows
			   	    				// are deleted.
			   	    				if (!jArray.isNull("emeregency_alerts_status"))
			   	    				{
			   	    					JSONArray jsonelements = jArray.getJSONArray("emeregency_alerts_status");
	    			    			    
			   	    					int numofusrs = jsonelements.length();
			   	    					for (int j=0; j < numofusrs; j++) { // iterate through jsonArray
			   	    						JSONObject e = jsonelements.getJSONObject(j);
	    			     			    	   
			   	    						// Only entries marked "Y" delete their row; any other
			   	    						// value leaves it for a later attempt.
			   	    						if (e.getString("alert_done").equals("Y")){
			   	    							Tracks trak1 = new Tracks(e.getString("trk_tme"), e.getString("trk_uid"), e.getString("trk_by"));
		  			  			    			if (trak1.recordExists()){
		  			  			    				trak1.delete();
		  			  			    			}
	    			  			    		}
	    			     			    	    	
	    			    			    }
	    					    }
	    					}
				   	  		}
				   	  		
				   	    memberList.clear();
	    		    		
	    				}catch(JSONException e){
	    					// Only JSON errors are handled here; other exceptions reach the catch
	    					// in doInBackground.
	    					Log.e(TAG,"Error@sendMemeberAlert-JSONException- parsing data "+e.toString());
	    	    		}
    	
    	}
    
    
    /**
     * Stores a Tracks row for this number, then registers sent and delivered receivers and sends
     * the text. The row is deleted only when a delivery report comes back as RESULT_OK.
     */
    private void sendSMS(String phoneNumber, String alertType, String curtme_millisec, String curdtetme, String trakdid)
    {	
    	  String msgdata = "";
    	  String message = "";
	   	   
	   	   	if (!alertType.equals("manual_alert")){
	   	   			if (alertType.equals("shutdown_alert")){
	   	   				msgdata = " -Device was shutdown";
	   	  		}else 
	   	  			if (alertType.equals("simchange_alert")){
	   	  				msgdata = " -Device sim changed";
	   	  			}
	   	   	}
	    	   
	    	message = latitude+"lt/"+longitude+"ln" + msgdata; 
    		
    	   
    	   	// The same key is used later by the handler to find and delete this row.
    	   	Tracks trak1 = new Tracks(curtme_millisec, trakdid, phoneNumber);
  					
  			// An existing row is kept as it is, but the SMS is still sent.
  			if (!trak1.recordExists())
  			{
				trak1.setTrackedUserID(trakdid);
				trak1.setTrackTime(curtme_millisec);
				trak1.setTrackedDate(curdtetme);
				trak1.setTrackedLat(latitude);
				trak1.setTrackedLon(longitude);
				trak1.setTrackedInfo(message);
				trak1.setTrackedBy(phoneNumber);
				trak1.setTrackedBySMS("P"); // to slect record queries
				trak1.setTrackDataComplete("Y"); // To select record queries
				trak1.setTrackUpdateDate(curdtetme); // To select record queries
				trak1.setTrackType("E");
					
				//insert into database	
				trak1.commit();
			}
    			    	 
    			    	 // Every SMS uses these same two actions, so every registered receiver
    			    	 // gets every report and must filter by extras.
    			    	 String SENT = "SMS_SENT";
    			         String DELIVERED = "SMS_DELIVERED";

    			         // One request code per SMS row, so each SMS keeps its own extras.
    			         int requestCode = (phoneNumber+"|"+curtme_millisec+"|"+trakdid).hashCode();
    			         // The sent and delivered PendingIntents share a request code but have
    			         // different actions, so they stay separate. FLAG_UPDATE_CURRENT puts this
    			         // SMS's extras on any matching intent.
    			         PendingIntent sentPI = PendingIntent.getBroadcast(mycontext, requestCode,
    			             new Intent(SENT).putExtra("phoneNumber", phoneNumber).putExtra("curtme_millisec", curtme_millisec), PendingIntent.FLAG_UPDATE_CURRENT);

    			         PendingIntent deliveredPI = PendingIntent.getBroadcast(mycontext, requestCode,
    			             new Intent(DELIVERED).putExtra("phoneNumber", phoneNumber).putExtra("curtme_millisec", curtme_millisec), PendingIntent.FLAG_UPDATE_CURRENT);

    			         //---when the SMS has been sent---
    			         mycontext.registerReceiver(new BroadcastReceiver(){
    			             // One receiver is registered for each SMS sent. It stays registered
    			             // until a report with its own number and time arrives.
    			             @Override
    			             public void onReceive(Context arg0, Intent arg1) {
    			                 // Each receiver answers the report of its own SMS alone, once.
    			                 if (!phoneNumber.equals(arg1.getStringExtra("phoneNumber")) || !curtme_millisec.equals(arg1.getStringExtra("curtme_millisec")))
    			                     return;
    			                 // The receiver removes itself before acting, so it neither acts
    			                 // twice nor stays registered.
    			                 arg0.unregisterReceiver(this);
    			                 switch (getResultCode())
    			                 {
    			                     // A successful send changes nothing; the row waits for the
    			                     // delivery report.
    			                     case Activity.RESULT_OK:
    			                         break;
    			                     // Failures are passed to the handler, which ignores every
    			                     // status except "SMS delivered", so the row stays.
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
    			         }, new IntentFilter(SENT));

    			         //---when the SMS has been delivered---
    			         mycontext.registerReceiver(new BroadcastReceiver(){
    			             // This receiver is paired with deliveredPI and filters by the same
    			             // extras as the sent receiver.
    			             @Override
    			             public void onReceive(Context arg0, Intent arg1) {
    			                 if (!phoneNumber.equals(arg1.getStringExtra("phoneNumber")) || !curtme_millisec.equals(arg1.getStringExtra("curtme_millisec")))
    			                     return;
    			                 arg0.unregisterReceiver(this);
    			                 switch (getResultCode())
    			                 {
    			                     // Only this status leads to deletion of the stored row.
    			                     case Activity.RESULT_OK:
    			                    	 SMSSentListener("SMS delivered",phoneNumber,curtme_millisec,trakdid);
    			                         break;
    			                     // An undelivered SMS keeps its row.
    			                     case Activity.RESULT_CANCELED:
    			                    	 SMSSentListener("SMS not delivered",phoneNumber,curtme_millisec,trakdid);
    			                         break;                        
    			                 }
    			             }
    			         }, new IntentFilter(DELIVERED));        

    			         SmsManager sms = SmsManager.getDefault();
    			         // A null service centre address makes SmsManager use the default one. The
    			         // text is the coordinate message, which has no sender name.
    			         sms.sendTextMessage(phoneNumber, null, message, sentPI, deliveredPI); 
    	
    	
    	
    }
    
    
    /**
     * Bound to the Looper of the thread that built the task, so the row deletion runs there and
     * not on the background thread.
     */
    private Handler handlerto_smslistener = new Handler(){
		@Override
		public void handleMessage(Message msg){
				// Messages without data are ignored.
				if (!msg.getData().isEmpty()){
					String SMSSentStatus = msg.getData().getString("SMSSentStatus");
						
					// Statuses other than "SMS delivered" are dropped, so failed or undelivered
					// SMS leave their rows in place.
					if (SMSSentStatus.equals("SMS delivered")){//delete sms record from database
								
								String phoneNumber = msg.getData().getString("phoneNumber");
								String curtme_millisec = msg.getData().getString("curtme_millisec");
								String trakdid = msg.getData().getString("trakdid");
	  		    					
	  		    					
					   	    	// Built from the bundle values that sendSMS stored, so it finds
					   	    	// the row written for that SMS.
					   	    	Tracks trak1 = new Tracks(curtme_millisec, trakdid, phoneNumber);
					   	    				
					   	    	if (trak1.recordExists()){
					   	    		trak1.delete();  	  					
					   				 
					   	    	}	
										    	  				
				   		}  	  	
					}
			}
	};
    
    /**
     * Packs the status and the row key (number, alert time, user id) into a bundle and queues it
     * for the handler.
     */
    private void SMSSentListener(String resmsg,String phoneNumber,String curtme_millisec, String trakdid)
	{
		Message myMessage=new Message();
		Bundle resBundle = new Bundle();
		     	
		resBundle.putString("SMSSentStatus", resmsg);
		resBundle.putString("phoneNumber", phoneNumber);
		resBundle.putString("curtme_millisec", curtme_millisec);
		resBundle.putString("trakdid", trakdid);
		     	
		myMessage.setData(resBundle);
		myMessage.obj=null;
		handlerto_smslistener.sendMessage(myMessage);	
     	
	}
	
	
	/**
	 * Sends one mail to all addresses. A track row per recipient (type "E") is written only when
	 * send() returns false or throws; a throw is logged too. The computed message goes into those
	 * rows.
	 */
	public void sendMail(ArrayList<String> emailList, String alertType, String curtme_millisec, String curdtetme, String trakdid){
		
				// The same suffix rules as the SMS and member messages; the text is stored only in
				// the failure rows.
				String msgdata = "";
	    	    String message = "";
		    	   
		    	   	if (!alertType.equals("manual_alert")){
		    	   			if (alertType.equals("shutdown_alert")){
		    	   				msgdata = " -Device was shutdown";
		    	   	  		}else 
		    	   				if (alertType.equals("simchange_alert")){
		    	   					msgdata = " -Device sim changed";
		    	   				}
		    	   	}
		    		
		  		    message = latitude+"lt/"+longitude+"ln" + msgdata;
	    	   
		  			Mail m = new Mail();
				
			    	// Passing a presized array makes toArray fill it and return the same array, in
			    	// list order.
			    	String[] tomails = new String[emailList.size()];
			    	tomails = emailList.toArray(tomails);
				      
				    m.setTo(tomails);
				    m.setFrom("alerts@sender.example");
				    m.setSubject("This is an email sent using my Mail JavaMail wrapper from an Android device.");
				    m.setBody("Email body.");
				 
			  		try{ 
			  			
			  			// Starts false, so a thrown exception is treated like a false result and
			  			// failure rows are written.
			  			boolean sent=false;
			  			try{
			  				sent=m.send();
			  			}catch(Exception e) {
			  				Log.e(TAG, "Could not send email", e);
			  			}
					    if(sent) {
					      // success.
					    }else {
					      // failure: keep a track record for each recipient
					      for(int k=0; k < tomails.length; k++)
				    	  {
				    	    	// Keyed by each recipient, so every address gets its own row even
				    	    	// though one mail covered them all.
				    	    	Tracks trak1 = new Tracks(curtme_millisec, trakdid, tomails[k]);
		  					
		  		  			if (!trak1.recordExists())
		  		  			{
		  		  				trak1.setTrackedUserID(trakdid);
		  		  				trak1.setTrackTime(curtme_millisec);
		  						trak1.setTrackedDate(curdtetme);
		  						trak1.setTrackedLat(latitude);
		  						trak1.setTrackedLon(longitude);
		  						trak1.setTrackedInfo(message);
		  						trak1.setTrackedBy(tomails[k]);
		  						trak1.setTrackedBySMS("E"); // to slect record queries
		  						trak1.setTrackDataComplete("Y"); // To select record queries
		  						trak1.setTrackUpdateDate(curdtetme); // To select record queries
		  						trak1.setTrackType("E");
		  						
		  						//insert into database	
		  					    trak1.commit();
		  					}
				    	  }
					 }
					   
			  		}catch(Exception e) { 
					      // Reached when writing the failure rows throws; rows already committed
					      // stay.
					      Log.e(TAG, "Could not keep the email alerts", e); 
					} 
			
			  		// Empties the caller's list after the attempt.
			  		emailList.clear();
     	
     	}
	
}
