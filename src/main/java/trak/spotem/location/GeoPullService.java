/*
 * Runs location requests in the background and saves each outcome into shared preferences for the
 * user who last logged in. onStartCommand asks MyGeoLocation for a fix and hands it
 * locationlistenerhandler. The handler turns each message into a GPS status of "no data",
 * "enabled" or "disabled", plus per-user latitude and longitude strings, with "x" meaning no
 * position. It sends a broadcast only when the stored status changes to "enabled" or "disabled".
 */
package trak.spotem.location;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import trak.spotem.location.utils.MyGeoLocation;
import trak.spotem.location.utils.SPOTShPreferences;

public class GeoPullService extends Service {
	private static boolean _runinBackground = true;
	/**
	 * Read again for each result, so a user who logs in while the service runs gets the fixes.
	 */
	private static String LOGGED_USR_ID = "";
	private SPOTShPreferences etsshrdprf = null;
	private MyGeoLocation mylocator = null;
	private static Context mycontext;
	private static final String TAG = "GeoPullService";
	
    // Binder given to clients
    private final IBinder mBinder = new LocalBinder();
    
    
	/**
	 * Lets a client that binds in the same process get the running service instance directly.
	 */
	public class LocalBinder extends Binder {
        GeoPullService getService() {
            return GeoPullService.this;
        }
    }
    
    
    @Override
	public void onCreate() {
		super.onCreate();
		mycontext = this;
		etsshrdprf = new SPOTShPreferences(mycontext);		
		mylocator = new MyGeoLocation();
	}
	
	
	//Manual Poller or Auto Polling Pull Service
    @Override
    public int onStartCommand( Intent intent, int flags, int startId) {    	
    	// Each start command issues a new request. START_STICKY asks the system to recreate the
    	// service if it is killed.
    	mylocator.getLocation(mycontext, locationlistenerhandler, _runinBackground, -1L);
    	return Service.START_STICKY;
    }

	
    
    /**
     * The no-argument Handler attaches to the looper of the thread that creates the service, so
     * messages are handled on that thread.
     */
    public Handler locationlistenerhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {         	
        	LOGGED_USR_ID = etsshrdprf.readPreferences("SPOTEM_LASTLOGGED_USERID", "");
        	// If the bundle is empty or no user is logged in, the status is "no data" and the
        	// coordinates are "x". With an empty id, these keys have nothing after the prefix.
        	if( msg.getData().isEmpty() || LOGGED_USR_ID.equals("") ) {
        		etsshrdprf.writePreferences("SPOTEM_GPS_STATUS", "no data");
				etsshrdprf.writePreferences("SPOTEM_APP_GEO_LAT_"+LOGGED_USR_ID, "x");	
				etsshrdprf.writePreferences("SPOTEM_APP_GEO_LON_"+LOGGED_USR_ID, "x");				
            } else {            	
            	// The bundle is expected to hold a "status" string here. Any status other than
            	// "OK" or "ER" is ignored.
            	if( msg.getData().getString("status").equals("OK") ) {
            		if( msg.obj != null ){            	
                    	Location l = (Location) msg.obj;
                    	Log.d(TAG, "magic location. " + l);
                    	
                    	// The stored status is checked before it is overwritten, so the broadcast
                    	// goes out only on a change into "enabled".
                    	if( !etsshrdprf.readPreferences("SPOTEM_GPS_STATUS", "").equals("enabled") ) {
                    		//Only update on GPS changes
                    		sendBroadcast(new Intent("trak.spotem.location.checkrefreshledsignals"));	
                    	}                    					
                    	etsshrdprf.writePreferences("SPOTEM_GPS_STATUS", "enabled");
                    	
                    	if( l!= null ) {
                    		etsshrdprf.writePreferences("SPOTEM_APP_GEO_LAT_"+LOGGED_USR_ID, Double.toString( l.getLatitude() ) );	
                    		etsshrdprf.writePreferences("SPOTEM_APP_GEO_LON_"+LOGGED_USR_ID, Double.toString( l.getLongitude() ) );	
                    	}
                	}                
            	} else if( msg.getData().getString("status").equals("ER") ) {
            		// Only this exact error text changes the stored state. Any other "ER" message
            		// leaves the status and coordinates as they were.
            		if( msg.getData().getString("msg").equals("GPS/Network is disabled") ){      	
            			if( !etsshrdprf.readPreferences("SPOTEM_GPS_STATUS", "").equals("disabled") ) {
                			//Only update on GPS changes
                			sendBroadcast(new Intent("trak.spotem.location.checkrefreshledsignals"));	
                		}
            			etsshrdprf.writePreferences("SPOTEM_GPS_STATUS", "disabled");	
            			etsshrdprf.writePreferences("SPOTEM_APP_GEO_LAT_"+LOGGED_USR_ID, "x");	
            			etsshrdprf.writePreferences("SPOTEM_APP_GEO_LON_"+LOGGED_USR_ID, "x");		
                	}                	            		 
            	}         
            }     
        }
    };
    
    
    private void showGPSDisabledAlertToUser(){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage("GPS is disabled in your device. Would you like to enable it?")
        .setCancelable(false)
        .setPositiveButton("Goto Settings Page To Enable GPS",
                new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int id){
                Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(callGPSSettingIntent);
            }
        });
        alertDialogBuilder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int id){
                dialog.cancel();
            }
        });
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

	
	
    @Override
    public void onDestroy() { 
    	// Releases the locator's resources when the service is destroyed.
    	if (mylocator != null) {    		
    		mylocator.releaseAll();
    	}    	
    }

    
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	


}
