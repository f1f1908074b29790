/*
 * Runs one location poll per start request in a background service. requestLocation takes a wake
 * lock and starts the service, and each start builds a PollerThread that listens to a GPS and a
 * network provider until a fix arrives, a timer fires or setup fails. Every result goes out as a
 * copy of the caller's template intent, carrying either EXTRA_LOCATION or EXTRA_ERROR with a
 * last-known fix where one exists. The listeners end a poll through quitme and
 * quitbyreflecthandler, whose handler quits the named thread and clears pollthread. GPS
 * availability changes are also mirrored into the SPOTEM_GPS_STATUS preference, followed by a LED
 * refresh broadcast.
 */
package trak.spotem.location;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import java.lang.reflect.Method;

import trak.spotem.location.utils.SPOTShPreferences;

public class LocationPollerService extends Service {
	/**
	 * Tag of the single process-wide wake lock; requestLocation and every service start share the
	 * same lock object.
	 */
	private static final String LOCK_NAME_STATIC="trak.spotem.location.LocationPollReciever";
    /**
     * Two minutes in milliseconds: 2*60*1000 = 120000, used when the start intent has no
     * EXTRA_TIMEOUT.
     */
    private static final int DEFAULT_TIMEOUT=2*60*1000;
    protected static final String TAG ="LocationPollerService";
    /**
     * Static so the listeners can reach it; only requestLocation sets it, never the service
     * itself.
     */
    private static Context mContext = null;
    /**
     * Shared by all poller threads: each handleTask overwrites it, and a thread reads it when it
     * posts its timer in onPreExecute.
     */
    private static int TIMEOUT = DEFAULT_TIMEOUT;
    /**
     * Created lazily by getLock under the class lock; volatile so a reference set by one thread is
     * seen by the others.
     */
    private static volatile PowerManager.WakeLock lockStatic=null;
    /**
     * Preferences used by the GPS listeners; null until requestLocation or onCreate assigns it,
     * which is why most listeners check it.
     */
    private static SPOTShPreferences etsshrdprf = null;
    private LocationManager locMgr=null;
    /**
     * Outer fields, so every PollerThread reads and writes the same pair; the newest onPreExecute
     * decides them for all running threads.
     */
    private boolean gps_enabled = false;
	private boolean network_enabled = false;
	/**
	 * Most recent poller thread, or null once the quit handler has ended it.
	 */
	private PollerThread pollthread = null;
	/**
	 * Created when the service object is constructed, so it is bound to the main thread's looper
	 * and its quits run there, off the poller threads. A "quit" message quits msg.obj through
	 * reflection; a "donequit" message interrupts whatever thread pollthread holds. Messages with
	 * an empty data bundle are ignored.
	 */
	private Handler quitbyreflecthandler = new Handler() {
    	@Override
		public void handleMessage(Message msg) {	    			
			if(!msg.getData().isEmpty())
			{
				if(msg.getData().getString("status").equals("quit")) { //by reflection
		        	// msg.obj is the thread that asked to quit, which may be older than pollthread.
		        	if(msg.obj  != null) {		        		
	        			try {
	        				Boolean objectResult = false;			        					
	        				Class<?> noparams[] = {}; 
	        				Method quitMethod= null;
	        				try {
	        					// Looks up HandlerThread.quit() with no parameters; if the lookup
	        					// fails, quitMethod stays null and nothing is quit.
	        					quitMethod = HandlerThread.class.getDeclaredMethod("quit",noparams );
	        				}
	        				catch(NoSuchMethodException ex) {
	            				Log.i("Error@quitbyreflect() ", "NoSuchMethodException-" + ex.toString());	            				
	            			}
	        				if(quitMethod != null) {
	        					// invoke() throws IllegalArgumentException, caught below, if
	        					// msg.obj is not a HandlerThread.
	        					objectResult = (Boolean) quitMethod.invoke(msg.obj);
	        					// quit() returns false when the thread has no looper; only a
	        					// successful quit of the current thread clears pollthread, so a
	        					// late message from an older thread cannot drop a newer one.
	        					if(objectResult && pollthread == msg.obj)
	        						pollthread = null;
	        				}
	        			}
	        			catch(IllegalArgumentException ex) {
	        				ex.printStackTrace();
	        				Log.i("Error@quitbyreflect() ", "IllegalArgumentException-" + ex.toString());	
	        			}
	        			catch(Exception ex) {
	        				Log.i("Error@quitbyreflect() ", "Exception-" + ex.toString());	
	        			}			        					        				
	        		}
	        }
	        else if(msg.getData().getString("status").equals("donequit")) { //older version
	        	// Interrupts the current thread unless it is already interrupted; in both cases
	        	// pollthread is cleared, so a second "donequit" does nothing.
	        	if(pollthread  != null) {
	        		try {
	        			if(pollthread.isInterrupted())
	        				pollthread = null;
	        			else {
	        				pollthread.interrupt();
	        				pollthread = null;
	        			}		        				
	        		}
	        		catch(Exception ex) {
	        			Log.i(TAG, "Error@quitbyreflect(older version)-Exception-" + ex.toString());
	        		}
	        	}
	        }
			}					
		}
	};
    
	@SuppressWarnings("deprecation")
	synchronized private static PowerManager.WakeLock getLock(Context context) {
		if (lockStatic==null) {
			PowerManager mgr=
					(PowerManager)context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
			lockStatic=mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,LOCK_NAME_STATIC);
			lockStatic.setReferenceCounted(true);
		}
		return(lockStatic);
	}
	
	/**
	 * Entry point for callers: reads the two provider names and the template intent from the
	 * extras. Only when all three are present does it acquire the wake lock (count +1) and start
	 * the service with the same intent; otherwise nothing is started and no lock is taken.
	 */
	public static void requestLocation(Context ctxt, Intent i) {		
		String gps_provider = i.getStringExtra("trak.spotem.location.EXTRA_GPSPROVIDER");
		String network_provider = i.getStringExtra("trak.spotem.location.EXTRA_NETWORKPROVIDER");
		Intent toBroadcast=(Intent)i.getExtras().get("trak.spotem.location.EXTRA_INTENT");
		
		// Static state used by the listeners. A service restarted by redelivery in a new process
		// never passes here, so onCreate() sets etsshrdprf as well.
		mContext = ctxt;
		etsshrdprf = new SPOTShPreferences(mContext);
		
		if (gps_provider!=null && 
				network_provider!=null &&  
				toBroadcast!=null) {
			getLock(ctxt.getApplicationContext()).acquire();
			// Points the caller's intent at this service so its extras reach handleTask unchanged.
			i.setClass(ctxt, LocationPollerService.class);
			ctxt.startService(i);
		}
	}
	
	@Override
	public void onCreate() {
		locMgr=(LocationManager)getSystemService(LOCATION_SERVICE);		
		etsshrdprf = new SPOTShPreferences(this);
	}

	@Override
	public IBinder onBind(Intent i) {
		return(null);
	}

	/**
	 * Older-platform start path; it acquires only when the lock is not held, because
	 * requestLocation has normally taken it already.
	 */
	@Override
	public void onStart(Intent intent, int startId) { 		
		PowerManager.WakeLock lock=getLock(getApplicationContext());
		if (!lock.isHeld()) 
			lock.acquire();
		handleTask(intent,lock);
	}
	
	@SuppressLint("Wakelock")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) { 
		PowerManager.WakeLock lock=getLock(getApplicationContext());      
		// A fresh start finds the lock held by requestLocation and adds nothing: requestLocation
		// acquires (count 1), this check skips, count stays 1. A redelivery always acquires,
		// because requestLocation did not run for that delivery, and a start in a new process
		// finds the lock unheld.
		if (!lock.isHeld() || (flags&START_FLAG_REDELIVERY)!=0) {
			lock.acquire();
		}
		handleTask(intent,lock);
		// Asks the system to restart the service with the same intent if the process is killed
		// before this start is finished.
		return(START_REDELIVER_INTENT);
	}

	/**
	 * Starts a new poller thread for each start intent; earlier threads keep running until they
	 * quit on their own.
	 */
	protected void handleTask(Intent intent,PowerManager.WakeLock lock) {
		String gps_provider = intent.getStringExtra("trak.spotem.location.EXTRA_GPSPROVIDER");
		String network_provider = intent.getStringExtra("trak.spotem.location.EXTRA_NETWORKPROVIDER");
		Intent toBroadcast=(Intent)intent.getExtras().get("trak.spotem.location.EXTRA_INTENT");
		// EXTRA_TIMEOUT is read as a long and cast to int; when it is absent the value is 120000
		// ms.
		TIMEOUT = (int)intent.getLongExtra("trak.spotem.location.EXTRA_TIMEOUT", DEFAULT_TIMEOUT);
		toBroadcast.setPackage(getPackageName()); //resolve implicit intents
		// Only the newest thread is kept here; each quit message names the thread it quits.
		pollthread = new PollerThread(lock, locMgr, gps_provider, network_provider, toBroadcast);
		pollthread.start();
	}
	
		
	/**
	 * One poll built on WakefulThread with the service's wake lock. onPreExecute registers the
	 * listeners and a timer, whichever of a fix, the timer or a setup error comes first sends the
	 * result and quits, and onPostExecute removes the listeners.
	 */
	private class PollerThread extends WakefulThread {
		private LocationManager locMgr=null;
		private String gps_provider=null, network_provider=null;
		private Intent intentTemplate=null;
		private Runnable timeout=null;
		
		/**
		 * GPS listener: a fix cancels the timer so no "Timeout!" result follows, then sends the
		 * fix and quits. Its provider callbacks only keep SPOTEM_GPS_STATUS up to date.
		 */
		private LocationListener gps_listener=new LocationListener() {
			public void onLocationChanged(Location location) {
				handler.removeCallbacks(timeout);
				
				Intent toBroadcast = new Intent(intentTemplate); //broadcast
				toBroadcast.putExtra("trak.spotem.location.EXTRA_LOCATION", location);			
				sendBroadcast(toBroadcast);
				
				quitme(quitbyreflecthandler); //by reflection	
			}
			
			public void onProviderDisabled(String provider) {						
				if(etsshrdprf != null) {
					// Writes and broadcasts only when the stored value changes: with "enabled"
					// stored, a disabled call writes "disabled" and sends one refresh; a second
					// disabled call sends nothing.
					if(!etsshrdprf.readPreferences("SPOTEM_GPS_STATUS", "").equals("disabled")) {
						etsshrdprf.writePreferences("SPOTEM_GPS_STATUS", "disabled");
						//refresh led signals
						Intent refreshintent = new Intent("trak.spotem.location.checkrefreshledsignals");
						sendBroadcast(refreshintent);
					}
				} 		
			}
			
			public void onProviderEnabled(String provider) {			
				if(etsshrdprf != null) {
					if(!etsshrdprf.readPreferences("SPOTEM_GPS_STATUS", "").equals("enabled")) {
						etsshrdprf.writePreferences("SPOTEM_GPS_STATUS", "enabled");
						//refresh led signals
						Intent refreshintent = new Intent("trak.spotem.location.checkrefreshledsignals");
						sendBroadcast(refreshintent);
					}						
				} 	
			}
			
			public void onStatusChanged(String provider,
										int status,
										Bundle extras) {
				// Any status other than AVAILABLE, such as out of service or temporarily
				// unavailable, counts as disabled.
				if(status == android.location.LocationProvider.AVAILABLE) {
					if(etsshrdprf != null) {
						if(!etsshrdprf.readPreferences("SPOTEM_GPS_STATUS", "").equals("enabled")) {
							etsshrdprf.writePreferences("SPOTEM_GPS_STATUS", "enabled");
							//refresh led signals
							Intent refreshintent = new Intent("trak.spotem.location.checkrefreshledsignals");
							sendBroadcast(refreshintent);
						}						
					} 				
				}
				else {
					if(etsshrdprf != null) {
						if(!etsshrdprf.readPreferences("SPOTEM_GPS_STATUS", "").equals("disabled")) {
							etsshrdprf.writePreferences("SPOTEM_GPS_STATUS", "disabled");
							//refresh led signals
							Intent refreshintent = new Intent("trak.spotem.location.checkrefreshledsignals");
							sendBroadcast(refreshintent);
						}						
					} 				
				}
			}
		};
		
		/**
		 * Network listener: only a fix matters; it ends the poll the same way as the GPS listener,
		 * and its other callbacks do nothing.
		 */
		private LocationListener net_listener=new LocationListener() {
			public void onLocationChanged(Location location) {
				handler.removeCallbacks(timeout);
				
				Intent toBroadcast=new Intent(intentTemplate); //broadcast
				toBroadcast.putExtra("trak.spotem.location.EXTRA_LOCATION", location);	
				sendBroadcast(toBroadcast);
				
				quitme(quitbyreflecthandler); //by reflection	
			}
			
			public void onProviderDisabled(String provider) {									
			}
			
			public void onProviderEnabled(String provider) {				
			}
			
			public void onStatusChanged(String provider,
										int status,
										Bundle extras) {				
			}
		};
		
		/**
		 * Reports the GPS engine starting or stopping as an error-style result with
		 * EXTRA_ERROR_PROV_DISABLED false or true. Unlike a fix, it neither cancels the timer nor
		 * quits, so the poll keeps waiting; other event codes are ignored.
		 */
		GpsStatus.Listener gpsStatusListener = new GpsStatus.Listener() {
			@Override
			public void onGpsStatusChanged(int arg) { 	
				Location gps_loc = null, net_loc = null; 
				
			    if(arg == GpsStatus.GPS_EVENT_STARTED) { //if GPS provider was disabled, now is enabled
			    	if(!etsshrdprf.readPreferences("SPOTEM_GPS_STATUS", "").equals("enabled")) {
			    		etsshrdprf.writePreferences("SPOTEM_GPS_STATUS", "enabled");
			    		//refresh led signals
			    		Intent refreshintent = new Intent("trak.spotem.location.checkrefreshledsignals");
			    		sendBroadcast(refreshintent);	
			    	}	    			    	
			    	
			    	Intent toBroadcast = new Intent(intentTemplate); //broadcast
			    	toBroadcast.putExtra("trak.spotem.location.EXTRA_ERROR", "Location Provider enabled!");
					toBroadcast.putExtra("trak.spotem.location.EXTRA_ERROR_PROV_DISABLED", false);
					// Last-known fixes come only from providers that were enabled at onPreExecute.
					if(gps_enabled)
						gps_loc = locMgr.getLastKnownLocation(gps_provider);
					if(network_enabled)
						net_loc = locMgr.getLastKnownLocation(network_provider);
					
					// The last-known location of an enabled provider is attached; when both have
					// one, the newer wins. Example: gps at 5000 and net at 3000 picks gps. Equal
					// times pick net.
					if(gps_loc != null || net_loc != null) {
						if(net_loc == null || (gps_loc != null && gps_loc.getTime() > net_loc.getTime()))
							toBroadcast.putExtra("trak.spotem.location.EXTRA_LASTKNOWN", gps_loc);
						else
							toBroadcast.putExtra("trak.spotem.location.EXTRA_LASTKNOWN", net_loc);
					}
										
					sendBroadcast(toBroadcast);
			    }
			    else if(arg == GpsStatus.GPS_EVENT_STOPPED) {		
			    	if(!etsshrdprf.readPreferences("SPOTEM_GPS_STATUS", "").equals("disabled")) {
			    		etsshrdprf.writePreferences("SPOTEM_GPS_STATUS", "disabled");
			    		//refresh led signals
			    		Intent refreshintent = new Intent("trak.spotem.location.checkrefreshledsignals");
			    		sendBroadcast(refreshintent);	
			    	}
			    	
			    	Intent toBroadcast = new Intent(intentTemplate); //broadcast
			    	toBroadcast.putExtra("trak.spotem.location.EXTRA_ERROR", "Location Provider disabled!");
					toBroadcast.putExtra("trak.spotem.location.EXTRA_ERROR_PROV_DISABLED", true);
					if(gps_enabled)
						gps_loc = locMgr.getLastKnownLocation(gps_provider);
					if(network_enabled)
						net_loc = locMgr.getLastKnownLocation(network_provider);
					
					// Same newest-wins choice as in the started branch.
					if(gps_loc != null || net_loc != null) {
						if(net_loc == null || (gps_loc != null && gps_loc.getTime() > net_loc.getTime()))
							toBroadcast.putExtra("trak.spotem.location.EXTRA_LASTKNOWN", gps_loc);
						else
							toBroadcast.putExtra("trak.spotem.location.EXTRA_LASTKNOWN", net_loc);
					}
					sendBroadcast(toBroadcast);
			    }
			}
		};
		
		/**
		 * Created in the constructor, which runs on the thread calling handleTask, so the timer
		 * runs on that thread's looper.
		 */
		private Handler handler=new Handler();
				
		PollerThread(PowerManager.WakeLock lock,
				LocationManager locMgr,
				String gpsprovider, String networkprovider,
				Intent intentTemplate) {
			super(lock, "LocationPollReciever-PollerThread");
			this.locMgr=locMgr;
			this.gps_provider=gpsprovider;
			this.network_provider=networkprovider;
			this.intentTemplate=intentTemplate;
		}
	
		/**
		 * Checks both providers first; an exception leaves that flag at its previous value.
		 */
		@Override
		protected void onPreExecute() {				
			try { gps_enabled=locMgr.isProviderEnabled(gps_provider); } catch (Exception e) {}
			try { network_enabled=locMgr.isProviderEnabled(network_provider); } catch (Exception e) {}
			
			// With neither provider on, no updates are requested: a provider-disabled error is
			// sent at once and the thread quits.
			if (!gps_enabled && !network_enabled) {
				Intent toBroadcast = new Intent(intentTemplate); //broadcast
				toBroadcast.putExtra("trak.spotem.location.EXTRA_ERROR", "Location Provider disabled!");
				toBroadcast.putExtra("trak.spotem.location.EXTRA_ERROR_PROV_DISABLED", true);
				Location gps_loc = null, net_loc = null;
				
				if(gps_enabled)
					gps_loc = locMgr.getLastKnownLocation(gps_provider);
				if(network_enabled)
					net_loc = locMgr.getLastKnownLocation(network_provider);
				
				if(gps_loc != null && net_loc != null) {
					if(gps_loc.getTime() > net_loc.getTime())
						toBroadcast.putExtra("trak.spotem.location.EXTRA_LASTKNOWN", gps_loc);
					else
						toBroadcast.putExtra("trak.spotem.location.EXTRA_LASTKNOWN", net_loc);
				}
				sendBroadcast(toBroadcast);
				
				quitme(quitbyreflecthandler);	//by reflection	
			}
			else { 
				// Timer result: a "Timeout!" error with the newest last-known fix of the enabled
				// providers, then quit.
				timeout=new Runnable() {
					@Override
					public void run() {
						Intent toBroadcast = new Intent(intentTemplate); //broadcast
						toBroadcast.putExtra("trak.spotem.location.EXTRA_ERROR", "Timeout!");
						toBroadcast.putExtra("trak.spotem.location.EXTRA_ERROR_PROV_DISABLED", false);
						Location gps_loc = null, net_loc = null;
						
						if(gps_enabled)
							gps_loc = locMgr.getLastKnownLocation(gps_provider);
						if(network_enabled)
							net_loc = locMgr.getLastKnownLocation(network_provider);
						
						if(gps_loc != null || net_loc != null) {
							if(net_loc == null || (gps_loc != null && gps_loc.getTime() > net_loc.getTime()))
								toBroadcast.putExtra("trak.spotem.location.EXTRA_LASTKNOWN", gps_loc);
							else
								toBroadcast.putExtra("trak.spotem.location.EXTRA_LASTKNOWN", net_loc);
						}
						sendBroadcast(toBroadcast);
						
						quitme(quitbyreflecthandler); //by reflection							
					}
				};
				
				// Posted before the requests, so even a provider that never answers ends the poll
				// after TIMEOUT ms.
				handler.postDelayed(timeout, TIMEOUT);
				
				// Requesting a provider that is off still lets it deliver if it is switched on
				// during the poll.
				try { //request both either enabled or not
					locMgr.requestLocationUpdates(gps_provider, 0, 0.0f, gps_listener);
					locMgr.requestLocationUpdates(network_provider, 0, 0.0f, net_listener);
					locMgr.addGpsStatusListener(gpsStatusListener);
				}
				catch (IllegalArgumentException e) {
					// An unknown or null provider name lands here; the timer is cancelled so no
					// timeout result follows the quit.
					Log.w(getClass().getSimpleName(),
							"Exception requesting updates -- may be emulator issue",
							e);	
					handler.removeCallbacks(timeout);
					quitme(quitbyreflecthandler); //by reflection	
				}
			}			
		}
	
		@Override
		protected void onPostExecute() {
			// Unregisters all three listeners so no result arrives after the poll has ended, then
			// lets the base class finish.
			locMgr.removeUpdates(gps_listener);
			locMgr.removeUpdates(net_listener);
			locMgr.removeGpsStatusListener(gpsStatusListener);
			super.onPostExecute();
		}
		
		@Override
		protected void onUnlocked() {
			stopSelf();
		}
	}
}
