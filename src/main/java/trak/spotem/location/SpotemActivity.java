/*
 * Runs the app's main tabbed screen and keeps it behind a Google Play license check. onCreate
 * reads the cached license state from SPOTShPreferences. If a license was already recorded for the
 * logged-in user, it builds the tabs at once; otherwise it counts Google accounts and starts a
 * LicenseChecker. That checker's callback posts to two Handlers: handlerToProgressUI shows or
 * dismisses the progress dialog, and handlerToBuildUI saves the outcome and builds the screen.
 * onStart then acts on flags from the launching intent, and the static license flags are shared by
 * every instance in the process.
 */
package trak.spotem.location;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ServerManagedPolicy;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

import trak.spotem.location.dbclasses.Users;
import trak.spotem.location.utils.API;
import trak.spotem.location.utils.Configuration;
import trak.spotem.location.utils.SPOTShPreferences;

public class SpotemActivity extends TabActivity {
	public static final String TAG = "SpotemActivity";
	
	/**
	 * Dialog ids understood by showCustomDialog; any other id shows nothing.
	 */
	private static final int DIALOG_RETRY_LICENSECHK = 0;
	private static final int DIALOG_GOTO_MARKET = 1;
	
	/**
	 * These tags serve as TabHost tags, pick each tab's icon, label and target activity, and are
	 * the keys getLocalActivityManager uses to find a tab's activity.
	 */
	private static final String TAB_CURRTRACKS = "spotem_currenttracks";
	private static final String TAB_WATCHLIST = "spotem_watchlist";
	private static final String TAB_SETTINGS = "spotem_settings";
	
	private static final byte[] SALT = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		
	/**
	 * Static, so a value set by one instance lasts for the rest of the process; onCreate only ever
	 * raises licensed to true, so once it is true a later instance skips the online check.
	 */
	static boolean licensed = false;
	static boolean didCheck = false;
	static boolean checkingLicense = false;
	
	/**
	 * Kept in a field so the checker stays referenced while its asynchronous check runs.
	 */
	private LicenseChecker mChecker;
	private LicenseCheckerCallback mLicenseCheckerCallback;
	private ProgressDialog progressDialog;
	private TabHost mTabHost;
	/**
	 * Always this activity; used as the Context for preferences, toasts, dialogs and background
	 * tasks.
	 */
	private Context parentContext;
	
	private GoogleAnalyticsTracker tracker; 
	/**
	 * Filled from MyApplication in onCreate. TEMP_FOLDER is joined directly to image file names,
	 * so it must end with a path separator; TEMP_FOLDER_E is cleared in onDestroy.
	 */
	private String TEMP_FOLDER="";
	private String TEMP_FOLDER_E="";
	/**
	 * Empty when no user id is stored, which also makes the cached-license shortcut in onCreate
	 * fail.
	 */
	private String CURR_LOGGED_USER="";
	private SPOTShPreferences etsshrdprf=null;
	/**
	 * Set by getDeviceUniqueID just before the license checker is built.
	 */
	private String DEVICE_ID="";
	private String BaseVerPackageName="trak.spotem.location";
	/**
	 * Filled by GetServerMsgTask from the server's applinkurl field.
	 */
	private String BaseAppLink="";
	
	private IntentFilter intentFilter=null;
	private BroadcastReceiver intentSmsResponseReceiver=null;

	/**
	 * Set from intent extras in onCreate; stays false when an extra is absent.
	 */
	private boolean OpenedFromNotificationBar=false;
	private boolean UserRequiresDataSyncing=false;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
		parentContext=this;
		etsshrdprf=new SPOTShPreferences(parentContext);
		// Created up front so handlerToProgressUI has a dialog to show as soon as a check starts.
		progressDialog = new ProgressDialog(parentContext);
		// getExtras returns null when the activity is started without extras, hence the guard.
		Bundle b = getIntent().getExtras();
		if(b!=null){
			if(b.containsKey("OpenedFromNotificationBar")){
				OpenedFromNotificationBar=b.getBoolean("OpenedFromNotificationBar");
			}
			if(b.containsKey("UserRequiresDataSyncing")){
				UserRequiresDataSyncing=b.getBoolean("UserRequiresDataSyncing");
			}
		}
		TEMP_FOLDER=MyApplication.getTemporaryStorage();
		TEMP_FOLDER_E=MyApplication.getTemporaryStorageE();
		CURR_LOGGED_USER = etsshrdprf.readPreferences("SPOTEM_USERID","");
		String FS_ISLICENSED=etsshrdprf.readPreferences("SPOTEM_ISLICENSED","N");
		String FS_LICENSEID=etsshrdprf.readPreferences("SPOTEM_LICENSEID","");
		// Marks the app as running; onDestroy sets the same key back to true.
		etsshrdprf.writePreferences("SPOTEM_APP_HAS_EXITED", false);
		// All three must hold: the stored flag is "Y", a user id is stored, and the stored license
		// id equals the current publiclicense_key resource. Changing that resource therefore
		// forces a fresh online check even for a user whose flag is "Y".
		if(FS_ISLICENSED.equals("Y")&&(!CURR_LOGGED_USER.equals(""))&&FS_LICENSEID.equals(getString(R.string.publiclicense_key))){
			licensed=true;
			didCheck = true;
		}
		if(licensed){
			System.out.println("This app is successfuly licensed with this device");
			setupMainScreen();
		}else{
			System.out.println("This app is not licensed with this device, going for checkup...");
			// Only exactly zero accounts stops here with a toast and no content view; -1, meaning
			// the accounts could not be read, still goes on to the check.
			int numAccounts = getAccountsByType(parentContext);
			if(numAccounts==0){
				Toast toast = Toast.makeText(parentContext,"Found no google account, please add/create one!", Toast.LENGTH_LONG);
				toast.show();
			}else{
				LoadLicenseChecker(getString(R.string.publiclicense_key));
			}
		}
	}
	
    // Counts the device's Google accounts through reflection; -1 when they cannot be read.
    public static int getAccountsByType(Context context) {
    	// Stays -1 when the platform is below API 7 or any reflective step throws.
    	int numAccounts=-1;
    	// AccountManager exists from API 7, and reaching it through reflection avoids any direct
    	// reference to those classes.
    	if (Build.VERSION.SDK_INT >= 7) {
			try {
				final Class<?> accountManager = Class.forName("android.accounts.AccountManager");
				// Throws ClassNotFoundException when Account is missing, which lands in the catch
				// and leaves -1.
				Class.forName("android.accounts.Account");
				if(accountManager!=null){
					Method get = accountManager.getMethod("get", Context.class);
					if(get!=null){
						// get is static, so invoke ignores the receiver argument here.
						Object accountManagerInstance = get.invoke(accountManager, context);
						Method getAccountsByType = accountManager.getMethod("getAccountsByType", String.class);
						if(getAccountsByType!=null){
							Object[] accountObject = (Object[]) getAccountsByType.invoke(accountManagerInstance, "com.google");
							// The returned array's length is the count of accounts of type
							// com.google.
							numAccounts = Array.getLength(accountObject);
						}
					}
				}
			} catch (Exception e) {
				Log.i(TAG, e.getMessage()+"----"+e.getCause());
			}
		}
		return numAccounts;
    }

	/**
	 * Reached from onCreate when the cached license holds and from handlerToBuildUI after a
	 * successful check; it starts an analytics session with a dispatch period of 10.
	 */
	private void setupMainScreen(){
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.startNewSession(getString(R.string.googleanalytic_id), 10, this);
		// The layout must be set first, because getTabHost in setupTabHost looks up the TabHost
		// inside it.
		setContentView(R.layout.main);
		intentFilter = new IntentFilter();
		intentFilter.addAction("SMS_RECEIVED_ACTION");
		// Tabs are built only when MyApplication reports the database exists; otherwise the layout
		// stays without tabs.
		if(MyApplication.getDBExist()){
			setupTabHost();
		}else{
			Toast toast = Toast.makeText(parentContext,"Android Database does not exists",Toast.LENGTH_LONG);
			toast.show();
		}
		
		intentSmsResponseReceiver=new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent){
			}
		};
		
		// The receiver exists only when this method ran, which is why onDestroy checks it for null
		// before unregistering.
		this.registerReceiver(intentSmsResponseReceiver, intentFilter);
    }
    
    private void setupTabHost(){
		mTabHost = getTabHost();
		// Clears the backgrounds of any children already in the widget; the tabs added below take
		// their background from createTabView.
		clearTabItems();
		// This order fixes the indices 0, 1 and 2 that setCurrentTab and getChildAt rely on below
		// and in RefreshNewsDeskTab.
		setupTab(TAB_CURRTRACKS);
		setupTab(TAB_WATCHLIST);
		setupTab(TAB_SETTINGS);
		// When the app is opened for data syncing, the watch-list tab is shown first.
		if(UserRequiresDataSyncing){
			mTabHost.setCurrentTab(1);
		}else{
			mTabHost.setCurrentTab(0);
		}
		mTabHost.getTabWidget().setGravity(Gravity.CENTER_HORIZONTAL);
		// Each listener replaces the default tab click and switches only when another tab is
		// current, so tapping the current tab does nothing.
		mTabHost.getTabWidget().getChildAt(0).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				if(!mTabHost.getCurrentTabTag().equals(TAB_CURRTRACKS)){
					mTabHost.setCurrentTab(0);
				}
			}
		});
		mTabHost.getTabWidget().getChildAt(1).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				if(!mTabHost.getCurrentTabTag().equals(TAB_WATCHLIST)){
					mTabHost.setCurrentTab(1);
				}
			}
		});
		mTabHost.getTabWidget().getChildAt(2).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				if(!mTabHost.getCurrentTabTag().equals(TAB_SETTINGS)){
					mTabHost.setCurrentTab(2);
				}
			}
		});
    }
    
    private void clearTabItems(){
    	final TabWidget tabWidget = mTabHost.getTabWidget();
		for (int i = 0; i < tabWidget.getChildCount(); i++) {  
		    final View tabLayout = tabWidget.getChildAt(i);  
		    tabLayout.setBackgroundDrawable(null);  
		    tabLayout.setBackgroundResource(0);
		 }
    }
    
    /**
     * A tag other than the three known ones creates an indicator view but adds no tab.
     */
    private void setupTab(final String tag){
    	View tabview=null;
    		tabview= createTabView(mTabHost.getContext(), tag);
        if(tag.equals(TAB_CURRTRACKS)){
        	Intent intent = new Intent();
			intent.setClass(this, TracksMapper.class);
			TabHost.TabSpec setContent = mTabHost.newTabSpec(tag).setIndicator(tabview).setContent(intent);
			mTabHost.addTab(setContent);
        }else if(tag.equals(TAB_WATCHLIST)){
        	Intent intent = new Intent();
			intent.setClass(this, Watchings.class);
			TabHost.TabSpec setContent = mTabHost.newTabSpec(tag).setIndicator(tabview).setContent(intent);
			mTabHost.addTab(setContent);
        }else if(tag.equals(TAB_SETTINGS)){
        	Intent intent = new Intent();
			intent.setClass(this, SpotSetting.class);
			TabHost.TabSpec setContent = mTabHost.newTabSpec(tag).setIndicator(tabview).setContent(intent);
			mTabHost.addTab(setContent);
        }
  	}
    
    /**
     * Inflates tabs_bg and sets the background and label matching the tag; an unknown tag keeps
     * the layout's defaults.
     */
    private View createTabView(final Context context, final String text){
    	View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
    	TextView tv = (TextView) view.findViewById(R.id.tabsText);
		// TO CHANGE THE TAB BACKGROUND AND TEXT
		if(text.equals(TAB_CURRTRACKS)){
			view.setBackgroundResource(R.drawable.ic_tab_icon_trackmap);
			tv.setText(getString(R.string.tabmappedtracks));
		}else if(text.equals(TAB_WATCHLIST)){
			view.setBackgroundResource(R.drawable.ic_tab_icon_watchlist);
			tv.setText(getString(R.string.tabcreatewatch));
		}else if(text.equals(TAB_SETTINGS)){
			view.setBackgroundResource(R.drawable.ic_tab_icon_settings);
			tv.setText(getString(R.string.tabsettings));
		}
		return view;
    }
    
    protected void RefreshNewsDeskTab(){
		// Finds the embedded activity by its tab tag; it is null until that tab's activity has
		// been created.
		final Activity aClient = getLocalActivityManager().getActivity(TAB_CURRTRACKS);
		if(aClient!=null){
			// Switches back to tab 0 only when the tracks activity exists and is a TracksMapper.
			if(aClient.getClass().getSimpleName().equals("TracksMapper")){
				if(!mTabHost.getCurrentTabTag().equals(TAB_CURRTRACKS)){
					mTabHost.setCurrentTab(0);
				}
			}
		}
	}
    
    public void showSelectedNumber(int type, String name, String number) {
        // Joins the three values with colons; for example, type 2, name "Home" and number "555"
        // show "2: Home: 555".
        Toast.makeText(this, ""+type+": "+name+": "+number, Toast.LENGTH_LONG).show();
    }

	@Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.spotem, menu);
        return true;
    }
    
    /**
     * Concatenates the IMEI and a 15-character build fingerprint, hashes the result with MD5 and
     * returns 32 uppercase hex characters. Any exception returns a fixed fallback string instead.
     */
    private String getDeviceUniqueID(){
		try{
			String m_szLongID="";
		    String m_szImei="";
		    String m_szDevIDShort="35";
		    String m_szAndroidID="";
		    TelephonyManager TelephonyMgr = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE); 
		    // A device without an IMEI contributes an empty string, so "null" never enters the
		    // hashed text.
		    if(TelephonyMgr.getDeviceId()==null){
		    	m_szImei="";
		    }else{
		    	m_szImei = TelephonyMgr.getDeviceId();  // Requires READ_PHONE_STATE
		    }
		    Log.d(TAG,"SaveReminderTolocalDB@m_szImei="+m_szImei);
		    // Each term is one digit from 0 to 9, giving "35" plus 13 digits. For example, a
		    // 7-character BOARD adds 7 and a 12-character MODEL adds 2.
		    m_szDevIDShort = m_szDevIDShort + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) + (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10) + (Build.DISPLAY.length() % 10) + (Build.HOST.length() % 10) + (Build.ID.length() % 10) + (Build.MANUFACTURER.length() % 10) + (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10) + (Build.TAGS.length() % 10) + (Build.TYPE.length() % 10) + (Build.USER.length() % 10); //13 digits
		    Log.d(TAG,"SaveReminderTolocalDB@m_szDevIDShort="+m_szDevIDShort);
		    m_szAndroidID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID); 
		    Log.d(TAG,"SaveReminderTolocalDB@m_szAndroidID="+m_szAndroidID);  
		    m_szLongID=m_szImei+m_szDevIDShort;
		    MessageDigest m = null;
			try {
				m = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
		    m.update(m_szLongID.getBytes(),0,m_szLongID.length());
		    byte p_md5Data[] = m.digest();
		    String m_szUniqueID = new String();
		    // Masking with 0xFF turns the signed byte into 0–255, and values up to 0xF get a
		    // leading zero. For example, byte -1 becomes "ff" and byte 10 becomes "0a", so 16
		    // bytes always give 32 characters.
		    for (int i=0;i<p_md5Data.length;i++) {
		        int b =  (0xFF & p_md5Data[i]);
		        if (b <= 0xF)  m_szUniqueID+="0";
		        m_szUniqueID+=Integer.toHexString(b);
		       }  
		    m_szUniqueID=m_szUniqueID.toUpperCase();
		    return m_szUniqueID;
		}catch(Exception e){
			Log.e(TAG,"Error@getDeviceUniqueID-Failed to get device unique id "+ e.toString());
			return "00000000000000000000000000000000";
		}
	}
    
    /**
     * Builds and shows a new AlertDialog on each call. Retry reruns LoadLicenseChecker with the
     * same key, and Quit finishes the activity.
     */
    protected void showCustomDialog(int id) { 
    	if(id==DIALOG_RETRY_LICENSECHK){
    		AlertDialog.Builder builder = new AlertDialog.Builder(parentContext);
    		builder.setTitle(R.string.check_license_dialog_title);
    		builder.setMessage(R.string.check_license_dialog_body);
    		builder.setIcon(R.drawable.ic_launcher);
    		builder.setCancelable(true);
    		final AlertDialog dlg = builder.create();
    		// A window feature must be requested before the dialog's content is installed, so this
    		// comes before show.
    		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
    		dlg.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.retry_button),new DialogInterface.OnClickListener(){
    			@Override
    			public void onClick(DialogInterface dialog, int id) {
    				LoadLicenseChecker(getString(R.string.publiclicense_key));
    			}
    		});
    		dlg.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.quit_button),new DialogInterface.OnClickListener(){
    			@Override
    			public void onClick(DialogInterface dialog, int id) {
    				finish();
    			}
    		});
    		dlg.show();
    		Button buttonOk;
    		// AlertDialog creates its buttons only once it is shown, so the heights are set after
    		// show and each button is checked for null.
    		buttonOk = dlg.getButton(AlertDialog.BUTTON_NEGATIVE);
    		if(buttonOk!=null){
    			buttonOk.setHeight(50);
    		}
    		Button buttonGoogleMrkt;
    		buttonGoogleMrkt = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
    		if(buttonGoogleMrkt!=null){
    			buttonGoogleMrkt.setHeight(50);
    		}
    	}else if(id==DIALOG_GOTO_MARKET) {		
    		AlertDialog.Builder builder = new AlertDialog.Builder(parentContext);
    		builder.setTitle(R.string.unlicensed_dialog_title);
    		builder.setMessage(R.string.unlicensed_dialog_body);
    		builder.setIcon(R.drawable.ic_launcher);
    		builder.setCancelable(true);
    		AlertDialog dlg = builder.create();
    		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
    		dlg.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.Launch_Google_Market),new DialogInterface.OnClickListener(){
    			@Override
    			public void onClick(DialogInterface dialog, int id) {
    				Uri uri = Uri.parse("https://play.google.com/store/apps/details?id="+BaseVerPackageName);
    				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    				startActivity(intent);
    			}
    		});
    		dlg.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.quit_button),new DialogInterface.OnClickListener(){
    			@Override
    			public void onClick(DialogInterface dialog, int id) {
    				finish();
    			}
    		});
    		dlg.show();
    		Button buttonOk;
    		buttonOk = dlg.getButton(AlertDialog.BUTTON_NEGATIVE);
    		if(buttonOk!=null){
    			buttonOk.setHeight(50);
    		}
    		Button buttonGoogleMrkt;
    		buttonGoogleMrkt = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
    		if(buttonGoogleMrkt!=null){
    			buttonGoogleMrkt.setHeight(50);
    		}
    	}
    }
    
    public void LoadLicenseChecker(String BASE64_PUBLIC_KEY){
    	// Posts status "OK" to handlerToProgressUI, which shows the progress dialog when the main
    	// looper processes the message.
    	Message myMsg=new Message();
    	Bundle myBundle = new Bundle();
    	myBundle.putString("status", "OK");
	    myMsg.setData(myBundle);
	    handlerToProgressUI.sendMessage(myMsg);
	    DEVICE_ID=getDeviceUniqueID();
		mLicenseCheckerCallback=new MyLicenseCheckerCallback();
    	mChecker = new LicenseChecker(this, 
                new ServerManagedPolicy(this,
                        new AESObfuscator(SALT, getPackageName(), DEVICE_ID)),
                        BASE64_PUBLIC_KEY);
		// Runs asynchronously; the result arrives through MyLicenseCheckerCallback. Each retry
		// builds a new checker and callback.
		mChecker.checkAccess(mLicenseCheckerCallback);
	}
    
    /**
     * Reports the outcome through the two Handlers, which are bound to the looper of the thread
     * that created the activity, rather than touching preferences or the screen directly.
     */
    private class MyLicenseCheckerCallback implements LicenseCheckerCallback{
        @Override
        public void allow(int reason){
            if(isFinishing()){
                // Don't update UI if Activity is finishing.
                return;
            }
            // Records the result in the shared static flags and then sends "ER", which dismisses
            // the progress dialog.
            licensed=true;
            checkingLicense=false;
            didCheck = true;
            
            Message myMsg=new Message();
        	Bundle myBundle = new Bundle();
    		myBundle.putString("status","ER");
    		myMsg.setData(myBundle);
    		handlerToProgressUI.sendMessage(myMsg);
            // Should allow user access.
            if(licensed){
            	System.out.println("This app has now got licensed with this device, details saved in shared preference");
            	Message myMessage=new Message();
            	Bundle resBundle = new Bundle();
            	resBundle.putString("status","OK");
            	resBundle.putString("SPOTEM_ISLICENSED","Y");
            	resBundle.putString("SPOTEM_LICENSEID",getString(R.string.publiclicense_key));
			    myMessage.setData(resBundle);
			    myMessage.obj = null;
			    handlerToBuildUI.sendMessage(myMessage);
            }
        }

        @Override
        public void dontAllow(int reason){
            licensed=false;
            checkingLicense=false;
            didCheck = true;
            Message myMsg=new Message();
        	Bundle myBundle = new Bundle();
    		myBundle.putString("status","ER");
    		myMsg.setData(myBundle);
    		handlerToProgressUI.sendMessage(myMsg);
    		// Any reason other than Policy.RETRY is labelled NOT_LICENSED in this log line.
    		System.out.println("This app has not been licensed with this device, please purchase it from market-reason: "+((Policy.RETRY==reason)?"Policy.RETRY":"Policy.NOT_LICENSED"));
            // Both branches send "ER" to handlerToBuildUI, which clears the stored license. They
            // differ only in which dialog follows: retry for RETRY, Google Play for anything else.
            if(reason ==Policy.RETRY){
            	Message myMessage=new Message();
            	Bundle resBundle = new Bundle();
            	resBundle.putString("status","ER");
			    myMessage.setData(resBundle);
			    myMessage.obj = null;
			    handlerToBuildUI.sendMessage(myMessage);
                // Give the user a chance to retry the license check.
				showCustomDialog(DIALOG_RETRY_LICENSECHK);
            } else {
                // Not licensed: offer to open Google Play or quit.
				Message myMessage=new Message();
            	Bundle resBundle = new Bundle();
            	resBundle.putString("status","ER");
			    myMessage.setData(resBundle);
			    myMessage.obj = null;
			    handlerToBuildUI.sendMessage(myMessage);
				showCustomDialog(DIALOG_GOTO_MARKET);
            }
        }

        @Override
        public void applicationError(int errorCode){
            if(isFinishing()){
                // Don't update UI if Activity is finishing.
                return;
            }
            // This path sends nothing to handlerToBuildUI, so the stored license preferences are
            // left as they were.
            licensed=false;
            Message myMsg=new Message();
        	Bundle myBundle = new Bundle();
    		myBundle.putString("status","ER");
    		myMsg.setData(myBundle);
    		handlerToProgressUI.sendMessage(myMsg);
            checkingLicense=false;
            didCheck = true;
            // Treated like an unlicensed result: offer to open Google Play or quit.
			showCustomDialog(DIALOG_GOTO_MARKET);
        }
    }
    
    /**
     * Any status other than "OK" dismisses the dialog. Every message with a non-empty bundle must
     * carry a "status" string, because it is compared without a null check.
     */
    private Handler handlerToProgressUI = new Handler(){
        @Override
        public void handleMessage(Message msg){
        	if(!msg.getData().isEmpty()){
            	if(msg.getData().getString("status").equals("OK")){
        			if(progressDialog!=null){
        				progressDialog.setTitle("License Verification");
        				progressDialog.setMessage(Html.fromHtml("<font color='#FFFFFF'>Checking for a valid license...</font>"));
        				progressDialog.setIndeterminate(true);
        				progressDialog.show();
        			}
        		}else{
        			if(progressDialog!=null){
        				progressDialog.dismiss();
        			}
        		}
        	}
        }
    };
    
    /**
     * On "OK", writes the two values carried in the message and builds the main screen; otherwise
     * it resets them to "N" and empty, so the next onCreate runs the online check again.
     */
    private Handler handlerToBuildUI = new Handler(){
        @Override
        public void handleMessage(Message msg){
            if(!msg.getData().isEmpty()){
            	if(msg.getData().getString("status").equals("OK")){
					etsshrdprf.writePreferences("SPOTEM_ISLICENSED",msg.getData().getString("SPOTEM_ISLICENSED"));
					etsshrdprf.writePreferences("SPOTEM_LICENSEID",msg.getData().getString("SPOTEM_LICENSEID"));
	            	setupMainScreen();
            	}else{
            		etsshrdprf.writePreferences("SPOTEM_ISLICENSED","N");
					etsshrdprf.writePreferences("SPOTEM_LICENSEID","");
            	}
            }
        }
    };
    
    /**
     * Fetches the server message for CURR_LOGGED_USER off the main thread; onPostExecute stores
     * applinkurl in memory and preferences only when the reply's status is "OK".
     */
    public class GetServerMsgTask extends AsyncTask<Void, Void, String>{
    	private Context myContext=null;
    	public GetServerMsgTask(Context cntxt){
    		myContext=cntxt;
    	}
    	
    	@Override
        protected String doInBackground(Void... params){
    		String result=new API(myContext,false).executeMsgFetch(CURR_LOGGED_USER);
    		Log.d(TAG,"-check@GetServerMsgTask- result data="+result);
    		return result;
    	}
    	
    	@Override
        protected void onPostExecute(String result){
    		try{
    			JSONObject jArray=new JSONObject(result);
    			if(jArray!=null){
    				if(jArray.getString("status").equals("OK")){
    					BaseAppLink=jArray.getString("applinkurl");
        				etsshrdprf.writePreferences("SPOTEM_APP_LINK",BaseAppLink);
    				}
    			}
			}catch(JSONException e){
				// A null or malformed reply, or one missing status or applinkurl, ends here and
				// leaves BaseAppLink unchanged.
				Log.e(TAG,"Error@GetServerMsgTask- parsing data "+ e.toString());
			}catch(Exception e){
				Log.e(TAG,"Error@GetServerMsgTask- Exception "+ e.toString());
			}
    	}
    }
    
    private int dpToPx(int dp){
        float density = getApplicationContext().getResources().getDisplayMetrics().density;
        // Scales dp by the screen density and rounds; 110 dp gives 165 px at density 1.5 and 220
        // px at 2.0.
        return Math.round((float)dp * density);
    }
    
    /**
     * Downloads a user's profile image into TEMP_FOLDER and saves it against that user's id
     * through Users.insertBin.
     */
    public class ImagedownLoader extends AsyncTask<String, Void, Void>{
		private String IMG_URL;
		private String IMG_ID="";
		private String IMG_NAME="";
		private int IMG_SIZE=100;
		
		public ImagedownLoader(int imgsz,String imgname){
			// Converted to pixels here, so the size sent in the image request is in screen pixels.
			IMG_SIZE=dpToPx(imgsz);
			IMG_NAME= imgname;
		}
		
		@Override
		protected Void doInBackground(String... params){
			InputStream input = null;
		    OutputStream output = null;
		    File imgFile=null;
			long downloaded=0L;
			long lenghtOfFile=0L;
			boolean isdownloadfine=false;
			
			// params[0] is the user id; it selects the image in the request and keys the row
			// stored afterwards.
			IMG_ID=params[0];
			IMG_URL=new API(parentContext,false).getBinaryFeedUrl("getprofileimage",IMG_ID,Integer.toString(IMG_SIZE));
			Log.i(TAG,"check@ImagedownLoader- IMG_URL="+IMG_URL);
			
			if(!isCancelled()){
				try{
					long startTime = System.currentTimeMillis();
					String Filepath=TEMP_FOLDER+IMG_NAME;
					imgFile = new File(Filepath);
					HttpGet httpRequest=null;
					httpRequest=new HttpGet(IMG_URL);
					HttpClient httpclient=new DefaultHttpClient();
					if(!httpRequest.containsHeader("Accept-Encoding")){
						// Offers compressed encodings; the decoder below is chosen from the
						// Content-Encoding the server actually returns.
						httpRequest.addHeader("Accept-Encoding", "bzip2,gzip,deflate");
					}
					HttpResponse bMapResponse=httpclient.execute(httpRequest);
					HttpEntity httpEntityResponse=bMapResponse.getEntity();
					lenghtOfFile=httpEntityResponse.getContentLength();
					long endTime = System.currentTimeMillis();
					// Estimates bytes per second from Content-Length and the time taken to receive
					// the response. For example, 20480 bytes after 500 ms gives 40960, which
					// becomes the read buffer size; an unknown length (-1) gives 1024.
					float bandwidth=(lenghtOfFile<0)?1024:(float)(lenghtOfFile/((endTime - startTime)/1000.0));
					// A zero elapsed time yields infinity or NaN, and a zero length yields 0; each
					// of these falls back to 1024.
					bandwidth=(bandwidth<1 || Float.isInfinite(bandwidth) || Float.isNaN(bandwidth))?1024:bandwidth;
					// A response without a Content-Type header throws here, and the generic catch
					// below treats that as a failed download.
					String contentType=httpEntityResponse.getContentType().getValue();
					Log.i(TAG,"Filepath[lenghtOfFile:"+lenghtOfFile+", bandwidth:"+bandwidth+", contentType="+contentType+"]="+Filepath);
					// Only these image types are written to disk; any other type leaves
					// isdownloadfine false, so nothing is stored.
					if(contentType.equals("image/png")||contentType.equals("image/gif")||contentType.equals("image/jpeg")||contentType.equals("image/jpg")||contentType.equals("image/pjpeg")){
				    	String contentEncoding="";
				    	if(httpEntityResponse.getContentEncoding()==null){
				    		contentEncoding="";
				    	}else{
				    		contentEncoding=httpEntityResponse.getContentEncoding().getValue();
				    	}
				        BufferedHttpEntity bufHttpEntity =new BufferedHttpEntity(httpEntityResponse);
				        if(contentEncoding.equals("gzip")){
				        	input=new BufferedInputStream(new GZIPInputStream(bufHttpEntity.getContent()));
				        }else if(contentEncoding.equals("bzip2")){
				        	input=new BufferedInputStream(new BZip2CompressorInputStream(bufHttpEntity.getContent()));
				        }else if(contentEncoding.equals("deflate")){
				        	input=new BufferedInputStream(new InflaterInputStream(bufHttpEntity.getContent(), new Inflater()));
				        }else{
				        	input=new BufferedInputStream(bufHttpEntity.getContent(),8192);
				        }
				        if(downloaded!=0 && (downloaded<=lenghtOfFile)){
				        	output = new FileOutputStream(imgFile,true);
						}else{
				        	output = new FileOutputStream(imgFile);
				        }
				        // The buffer takes its size from the bandwidth estimate, so faster
				        // responses are read in larger chunks.
				        byte data[] = new byte[(int)bandwidth];
				            
				        while(true){
				            int count = input.read(data);
				            // End of stream is the only way to mark success; any exception on the
				            // way leaves the flag false.
				            if(count==-1){
				            	isdownloadfine=true;
								break;
				            }
				            downloaded+=count;
							output.write(data, 0, count);
				        }
					}else{
						isdownloadfine=false;
					}
				}catch(IOException e){
					isdownloadfine=false;
					Log.e(TAG,"Error@ImagedownLoader-doInBackground- IOException= "+e.toString());
				}catch(Exception e){
					isdownloadfine=false;
					Log.e(TAG,"Error@ImagedownLoader-doInBackground- Exception= "+e.toString());
				}catch(OutOfMemoryError e){
					isdownloadfine=false;
					Log.e(TAG,"Error@ImagedownLoader-doInBackground-OutOfMemoryError - "+ e.toString());
				}finally{
					// The streams are flushed and closed before the file is handed to
					// Users.insertBin, so the stored file is complete on disk.
					try{
						if(output!=null){
							output.flush();
							output.close();
						}
						if(input!=null){
							input.close();
						}
					}catch(IOException e){
						Log.e(TAG,"Error@ImagedownLoader-doInBackground-IOException - "+e.toString());
					}
			     
					try{
						// Only a download that ended normally with an accepted image type is saved
						// for IMG_ID.
						if(isdownloadfine&&imgFile.exists()){
							Users usr = new Users();
							usr.insertBin(IMG_ID,imgFile,false);
						}
					}catch(OutOfMemoryError e){
						Log.e(TAG,"Error@ImagedownLoader-doInBackground_Image Save Process-OutOfMemoryError - "+ e.toString());
					}catch(Exception e){
						Log.e(TAG,"Error@ImagedownLoader-doInBackground_Image Save Process- Exception= "+e.toString());
					}
				}
			}
			return null;
		}
	}
    
	@Override
	protected void onStart(){
		super.onStart();
		// onStart runs on every return to the foreground, and these flags are never cleared, so
		// each start repeats the actions below.
		if(OpenedFromNotificationBar){
			Intent pushIntent = new Intent(parentContext,ShowEmergencyAlerts.class);
			// NEW_TASK is set on the intent that starts the alerts activity; it receives the
			// current user id under CURR_LOGGED_USER.
			pushIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			pushIntent.putExtra("CURR_LOGGED_USER",CURR_LOGGED_USER);
			startActivity(pushIntent);
		}
		if(UserRequiresDataSyncing){
			// Fetches a 110 dp picture; for user "42" the file is PROFILE_PIC42.png in
			// TEMP_FOLDER.
			new ImagedownLoader(110,"PROFILE_PIC"+CURR_LOGGED_USER+".png").execute(CURR_LOGGED_USER);
			sendBroadcast(new Intent("trak.spotem.location.syncingdataforloggeduser"));
		}
	}
	
	@Override
    protected void onResume(){
        super.onResume();
        // Registers this activity as the main context with MyApplication on every resume.
        MyApplication.setMaincontext(parentContext);
    }

    @Override
    protected void onPause(){
        super.onPause();
    }
    
	@Override
	protected void onDestroy(){
		// The receiver exists only if setupMainScreen ran, which does not happen when the license
		// check fails.
		if(intentSmsResponseReceiver!=null){
			unregisterReceiver(intentSmsResponseReceiver);
			intentSmsResponseReceiver=null;
		}
		super.onDestroy();
		// Marks the app as exited and deletes the PDF reports in TEMP_FOLDER_E once the activity
		// is torn down.
		etsshrdprf.writePreferences("SPOTEM_APP_HAS_EXITED", true);
		Configuration.DeletePDFReports(TEMP_FOLDER_E);
	}
}
