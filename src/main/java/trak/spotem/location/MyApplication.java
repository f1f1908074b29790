/*
 * Keeps app-wide state in static fields that other classes read through static getters: the
 * notification and alarm managers, screen width in pixels, two temporary folder paths, a watch
 * limit, an activity-visible flag and the database handle. onCreate fills them once at process
 * start, so the getters return their zero or null defaults if used before it runs. Activities
 * report visibility through activityResumed and activityPaused, and onTerminate closes the
 * database if it is open.
 */
package trak.spotem.location;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import trak.spotem.location.dbclasses.DBAdapter;
import trak.spotem.location.utils.Configuration;

public class MyApplication extends Application {
	private static final String TAG = "MyApplication";
	
	private static Context MainActivitycontext = null; //singleton shared by all to retrieve the last running activity's context 
	private static NotificationManager mNotificationManager = null;
	private static AlarmManager mgrAlarmer = null;
	
	/**
	 * Null unless the database existed and opened at startup.
	 */
	private static DBAdapter myDbHelper = null;
	private static boolean appDBExists = false;
	
	private static int DISPLAY_WIDTH = 0;
	/**
	 * Stays at one until setMaxAllowedWatches changes it; it is not stored, so every new process
	 * starts at one.
	 */
	private static int MAX_ALLOWED_WATCHES = 1;
	private static String TEMP_FOLDER_I = "";
	private static String TEMP_FOLDER_E = "";
	
	/**
	 * Only as accurate as the activities' calls to activityResumed and activityPaused; with no
	 * call it stays false.
	 */
	private static boolean activityVisible;
	   
	@Override
    public void onCreate() {
        super.onCreate();  
        activityVisible = false;
        
        mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        mgrAlarmer = (AlarmManager)getSystemService(ALARM_SERVICE);
        
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);
        // Width in pixels of the default display at startup; nothing here updates it later.
        DISPLAY_WIDTH = metrics.widthPixels;
        
        TEMP_FOLDER_I = Configuration.getDBFolderpath("internal", "tempuser");
        TEMP_FOLDER_E = Configuration.getDBFolderpath("external", "tempuser");
        
        // The database is opened only if it already exists. Any exception leaves getDBExist()
        // false. getDBHandle() returns null whenever the database was absent or failed to open
        // at startup.
        try {
    		appDBExists = new DBAdapter(getApplicationContext()).getDBExist();
        	if(appDBExists == true) {
        		myDbHelper = new DBAdapter();    		            	
        		myDbHelper.openDB();
        	}
        }
        catch(Exception e) {
        	Log.e(TAG, "Opening the database failed: " + e.toString());
        	appDBExists = false;
        	myDbHelper = null;
        }
    }

	public static Context getMaincontext() { return MainActivitycontext; }
	public static int getDisplayWidth() { return DISPLAY_WIDTH; }
	public static DBAdapter getDBHandle() { return myDbHelper; }
	public static boolean getDBExist() { return appDBExists; }
	public static String getTemporaryStorage() { return TEMP_FOLDER_I; }
	public static String getTemporaryStorageE() { return TEMP_FOLDER_E; }
	public static int getMaxAllowedWatches() { return MAX_ALLOWED_WATCHES; }
	
	public static void setMaincontext(Context cntxt) { MainActivitycontext = cntxt; }		
	public static void setMaxAllowedWatches(int i) { MAX_ALLOWED_WATCHES = i; }
	public static NotificationManager getNotificationManager() { return mNotificationManager; }
	public static AlarmManager getAlarmManager() { return mgrAlarmer; }
	
	/**
	 * Does nothing if the manager was never obtained.
	 */
	protected static void clearnotification(int NOTIFICATION_ID) {
		if(mNotificationManager != null)
			mNotificationManager.cancel(NOTIFICATION_ID);
	}
   
   public static boolean isActivityVisible() {
        return activityVisible;
   }

   public static void activityResumed(){
	   activityVisible = true;
   }

   public static void activityPaused(){
	   activityVisible = false;
   }
   
   @Override
   public void onTerminate() {	 
	   // Close errors are ignored so termination still reaches the log and the super call.
	   if(myDbHelper != null) {
		   try {
			   if(myDbHelper.isOpen())
				   myDbHelper.close();
		   }
		   catch(Exception e) {}
	   }
	   Log.e(TAG, "::onTerminate::");
	   super.onTerminate();  		   
   }
}
