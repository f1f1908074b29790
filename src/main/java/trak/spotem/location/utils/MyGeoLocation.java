/*
 * Finds the device's location for a caller-supplied Handler, using GPS and network listeners that
 * are backed by a timer. getLocation registers a listener for each enabled provider and starts a
 * fixed-rate timer. If either listener gets a live fix first, it cancels the timer, posts that fix
 * and unregisters both listeners. If the timer fires first, it unregisters the listeners. It then
 * keeps posting the newest last-known fix every interval until releaseAll or another getLocation
 * call cancels it. Every result reaches the caller as a Message carrying a status Bundle, with the
 * Location, or null, in obj.
 */
package trak.spotem.location.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

// Using location listeners


public class MyGeoLocation {
    private static final String TAG = "MyGeoLocation";


    private LocationManager lm;
    private LocationResult locationResult;

     private boolean gps_enabled=false;
    private boolean network_enabled=false;
    private boolean run_in_background=false;
    private Handler handler = new Handler();
    private Timer timer1;
 private Handler _locationlistenerHandler=null;
    private long timespanned=0;
    private long timeInterval=0;
    public static Context mycontext=null;
    public MyGeoLocation(){
    }


    public boolean getLocation(Context context, Handler locationlistenerhandler, boolean runinbkg,long intervaltime) {
        // A value of -1 selects the default of 300000 ms, which is five minutes. Any other value
        // is used as is, as both the timer's first delay and its period.
        timeInterval=intervaltime==-1?300000:intervaltime;
        run_in_background=runinbkg;
        mycontext=context;
        long min_upd_time=0;
        _locationlistenerHandler=locationlistenerhandler;
        // The LocationManager is fetched once and reused on later calls, so the listeners are
        // always registered with and removed from the same manager.
        if(lm==null)
            lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        //exceptions will be thrown if provider is not permitted.
        try{gps_enabled=lm.isProviderEnabled(LocationManager.GPS_PROVIDER);}catch(Exception ex){}
        try{network_enabled=lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);}catch(Exception ex){}

        //don't start listeners if no provider is enabled
        if(!gps_enabled && !network_enabled){
            // With no provider enabled, the handler gets an "ER" message and no listener or timer
            // is started.
            sendGeoDisabledMsg();
            return false;
        }


        // A minimum time of 0 and a minimum distance of 0 ask for every update the provider
        // produces. Only the first update matters, because the listener unregisters itself on it.
        if(gps_enabled)
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, min_upd_time, 0, locationListenerGps);
        if(network_enabled)
            lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, min_upd_time, 0, locationListenerNetwork);

        // Cancelling any earlier timer keeps repeated getLocation calls from leaving several
        // timers posting to the handler.
        if(timer1!=null)
            timer1.cancel();
        timer1=new Timer();
        // The first run comes after timeInterval ms, leaving the listeners that long for a live
        // fix, then it repeats every timeInterval ms. Each run unregisters both listeners and
        // falls back to last known fixes.
        timer1.scheduleAtFixedRate(new GetLastLocation(),timeInterval,timeInterval);



        // True only means the listeners and timer were started, not that a fix was obtained.
        return true;
    }


    /**
     * The first live GPS fix ends the request: the timer stops, the fix is posted, and both
     * listeners are removed so the network listener cannot post a second result.
     */
    LocationListener locationListenerGps = new LocationListener() {
        public void onLocationChanged(Location location) {
            timer1.cancel();
            sendLocator(location);
            lm.removeUpdates(this);
            lm.removeUpdates(locationListenerNetwork);
        }
        public void onProviderDisabled(String provider) {}
        public void onProviderEnabled(String provider) {}
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

    /**
     * Mirrors the GPS listener: whichever provider reports first wins, and the other listener is
     * removed.
     */
    LocationListener locationListenerNetwork = new LocationListener() {
        public void onLocationChanged(Location location) {
            timer1.cancel();
            sendLocator(location);
            lm.removeUpdates(this);
            lm.removeUpdates(locationListenerGps);

        }
        public void onProviderDisabled(String provider) {}
        public void onProviderEnabled(String provider) {}
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

        /**
         * Runs on the Timer's own thread, so the handler, not this thread, decides where the
         * message is processed.
         */
        class GetLastLocation extends TimerTask {
            @Override
            public void run() {
                lm.removeUpdates(locationListenerGps);
                lm.removeUpdates(locationListenerNetwork);

                Location net_loc=null, gps_loc=null;
                if(gps_enabled)
                    gps_loc=lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if(network_enabled)
                    net_loc=lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                //if there are both values use the latest one
                if(gps_loc!=null && net_loc!=null){
                    // The newer fix by getTime wins. On equal times the network fix is sent.
                    if(gps_loc.getTime()>net_loc.getTime())
                        sendLocator(gps_loc);
                    else
                        sendLocator(net_loc);
                    return;
                }

                if(gps_loc!=null){
                    sendLocator(gps_loc);
                    return;
                }
                if(net_loc!=null){
                    sendLocator(net_loc);
                    return;
                }
                // Neither provider had a cached fix, so the handler still gets an "OK" message,
                // but with a null obj.
                sendLocator(null);
            }
        }

    private void sendLocator(Location loc){
        if( _locationlistenerHandler != null) {
            // The counter grows by timeInterval on each message rather than by the real elapsed
            // time. With the default 300000 ms, the third message reports 900000.
            timespanned+=timeInterval;
            Message myMessage = new Message();
                Bundle resBundle = new Bundle();
                resBundle.putString("status", "OK");
                resBundle.putLong("timespanned",timespanned);
                myMessage.setData(resBundle);
                myMessage.obj=loc;
                _locationlistenerHandler.sendMessage(myMessage);
                return;
        }
    }


    /**
     * The "ER" message carries the reason in "msg" and sets no obj.
     */
    private void sendGeoDisabledMsg(){
        if( _locationlistenerHandler != null) {
            timespanned+=timeInterval;
            Message myMessage = new Message();

            Bundle resBundle = new Bundle();
            resBundle.putString("status", "ER");
            resBundle.putString("msg", "GPS/Network is disabled");
            resBundle.putLong("timespanned",timespanned);
            myMessage.setData(resBundle);
            _locationlistenerHandler.sendMessage(myMessage);
            return;

        }
    }


    /**
     * Stops the timer and both listeners. A later getLocation call can start them again, because
     * lm is kept.
     */
    public void releaseAll(){
        if(timer1!=null)
            timer1.cancel();
        if(lm!=null) {
            if(locationListenerGps!=null)
                lm.removeUpdates(locationListenerGps);
            if(locationListenerNetwork!=null)
                lm.removeUpdates(locationListenerNetwork);
        }
    }

    public static abstract class LocationResult{
        public abstract void gotLocation(Location location);
    }

}
