/*
 * Registers a new account or updates the profile of the logged-in user, and manages that user's
 * profile picture. onCreate reads the CURR_LOGGED_USER and SENT_FROM_ACTIVITY extras:
 * "LoginActivity" selects register mode, anything else update mode, and showRegister fills the
 * form from the local Users record. Tapping the photo opens PhotoShooter and tapping the terms
 * label opens TermsofService; onActivityResult turns their results into PROFILE_PIC_PATH,
 * IMAGE_CHANGE and TERMSOFSERVICE_READ. The update button validates the form and runs
 * UpdateProfileTask, which sends it through API and writes the reply into Users, preferences and a
 * recurring alarm. LoadProfileImageTask shows the stored picture, or falls back to download(),
 * where a DownloadedDrawable placeholder ties each ImageView to its latest ImageUrlLoad task.
 */
package trak.spotem.location;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import trak.spotem.location.customviews.WbnToggleBar;
import trak.spotem.location.dbclasses.DBAdapter;
import trak.spotem.location.dbclasses.Users;
import trak.spotem.location.utils.API;
import trak.spotem.location.utils.Configuration;
import trak.spotem.location.utils.SPOTShPreferences;

public class RegisterActivity extends Activity {
	public static final String TAG = "RegisterActivity";
	private SPOTShPreferences dmshrdprf=null;
	private ProgressDialog dialog=null;
	/**
	 * Static and reassigned in every onCreate, so it points at the most recently created instance;
	 * the tasks, toasts and API calls below all use it as their Context.
	 */
	public static Context mycontext=null;
	
	/**
	 * Empty means no user is known: the form starts blank, no stored picture is loaded, and the
	 * server receives "" as the current user.
	 */
	private String CURR_LOGGED_USER="";
	private String SENT_FROM_ACTIVITY="";
	/**
	 * "Y" or "N". The update button only submits on "Y", which showRegister sets in update mode
	 * and onActivityResult sets when the terms screen returns RESULT_OK.
	 */
	private String TERMSOFSERVICE_READ="N";
	/**
	 * Becomes true only after PhotoShooter reports a finished picture; SaveUserDetails sends
	 * PROFILE_PIC_PATH only while this is set, otherwise it sends "".
	 */
	private boolean IMAGE_CHANGE=false;
	private String PROFILE_PIC_PATH="";
	
	/**
	 * Holds "M" or "F". It starts as "F" and is changed by the toggle-bar handler or by the stored
	 * user in showRegister.
	 */
	private String Gender="F";
	/**
	 * Pattern used for the birth date label; UpdateProfileTask parses the label back with the same
	 * "MM/dd/yyyy" pattern, so the two must stay in step.
	 */
	private SimpleDateFormat sdf2 = new SimpleDateFormat("MM/dd/yyyy");
	/**
	 * File names are appended directly to this prefix, for example
	 * TEMP_FOLDER+"PROFILE_PIC"+uid+".png", so any path separator has to be part of the value
	 * itself.
	 */
	private String TEMP_FOLDER="";
	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
         
        setContentView(R.layout.register);
        mycontext=this;
       
        dmshrdprf = new SPOTShPreferences(mycontext);
        dialog = new ProgressDialog(this);
        
        // Without extras both fields stay "", which gives update mode with a blank form and terms
        // not yet accepted.
        Bundle b = getIntent().getExtras();
        if(b!=null)
        {
        	if(b.containsKey("CURR_LOGGED_USER"))
        		CURR_LOGGED_USER=b.getString("CURR_LOGGED_USER");
        	if(b.containsKey("SENT_FROM_ACTIVITY"))
        		SENT_FROM_ACTIVITY=b.getString("SENT_FROM_ACTIVITY");
        }
        TEMP_FOLDER=MyApplication.getTemporaryStorage();
        
        // The toggle bar is wired before showRegister runs, because showRegister selects its
        // button from Gender.
        tglbargenderbtn = (WbnToggleBar)findViewById(R.id.tglbargenderbtn);
    	tglbargenderbtn.setTag("Male:Female");
    	// The bar reports selections through tglbareventhandler, which rewrites Gender.
    	tglbargenderbtn.setEventHandler(tglbareventhandler);
        
        showRegister();

		((EditText)findViewById(R.id.edttxtlngname)).setOnFocusChangeListener(textfocuslistener);
		((EditText)findViewById(R.id.edttxtfname)).setOnFocusChangeListener(textfocuslistener);
		((EditText)findViewById(R.id.edttxtlname)).setOnFocusChangeListener(textfocuslistener);
		((EditText)findViewById(R.id.edttxtemail)).setOnFocusChangeListener(textfocuslistener);
		((EditText)findViewById(R.id.edttxtpasswd)).setOnFocusChangeListener(textfocuslistener);
		((EditText)findViewById(R.id.edttxtphone)).setOnFocusChangeListener(textfocuslistener);
	    
        ((Button)findViewById(R.id.btnCancel)).setOnClickListener(btnClickListener); 
        ((Button)findViewById(R.id.btnUpdate)).setOnClickListener(btnClickListener);
        ((TextView)findViewById(R.id.txtvwDob)).setOnClickListener(btnClickListener);
        ((TextView)findViewById(R.id.label_termsandconditions)).setOnClickListener(btnClickListener);
        
        ((ImageView)findViewById(R.id.imgvwuserphoto)).setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes ACTION_DOWN, so the view also receives the later UP or
				// CANCEL event. Both of those clear the tint and open the photo picker, so a
				// cancelled gesture opens the picker too.
				switch(event.getAction())
				{
					case MotionEvent.ACTION_DOWN:
					{
						ImageView view = (ImageView) v;
						 // Tints the current drawable with the given ARGB color while the finger
						 // is down; clearColorFilter below removes it.
						 view.getDrawable().setColorFilter(0x77000000,PorterDuff.Mode.SRC_ATOP);
		                 view.invalidate();
						break;
					}
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP:
					{
						ImageView view = (ImageView) v;
						view.getDrawable().clearColorFilter();
		                view.invalidate();
		                
		                TakePhoto();
		                break;
					}
				}
				return true;
			}        	
        });    
    }
	
	private WbnToggleBar tglbargenderbtn;
	/**
	 * Messages with an empty bundle are ignored and only status "OK" changes anything. A tagval of
	 * "Male" gives "M", and any other value gives "F".
	 */
	private Handler tglbareventhandler = new Handler(){
		@Override
	  	public void handleMessage(Message msg)
		{
	  		if(!msg.getData().isEmpty())
	    	{
	  			if(msg.getData().getString("status").equals("OK"))
	  	    	{
	  				if(msg.getData().getString("tagval").equals("Male"))
	      				Gender="M";
	      			else
	      				Gender="F";
	  	    	}
	    	}
	  	}
	};
	
	/**
	 * While the first-name or last-name field has focus the terms label is hidden; any other
	 * focused field, or any loss of focus, shows it again.
	 */
	private View.OnFocusChangeListener textfocuslistener = new View.OnFocusChangeListener(){
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if(hasFocus){
				if(v.getId()==R.id.edttxtfname || v.getId()==R.id.edttxtlname)
					((TextView)findViewById(R.id.label_termsandconditions)).setVisibility(View.INVISIBLE);
				else 
					((TextView)findViewById(R.id.label_termsandconditions)).setVisibility(View.VISIBLE);
			}else{
				((TextView)findViewById(R.id.label_termsandconditions)).setVisibility(View.VISIBLE);
			}
		}		
	};
	       
    private View.OnClickListener  btnClickListener= new View.OnClickListener(){
    	@Override
		public void onClick(View v) {
    		switch(v.getId())
    		{
				case R.id.btnCancel:
					RegisterActivity.this.finish(); 
					break;
				case R.id.btnUpdate:
			    {
					// The acceptance flag is set by the terms screen result or by
					// update mode. The internet flag is read from preferences, not from the
					// network.
					if(TERMSOFSERVICE_READ.equals("Y"))
					{		        	   
						// Besides the preference flag, SaveUserDetails applies its own field
						// checks before any request goes out.
						boolean interneton = dmshrdprf.readPreferences("SPOTEM_INTERNET_ON", false);
	        		   if(interneton)
	        		   {
	        			   SaveUserDetails();
	        		   }else {
						   Toast.makeText(mycontext, "Please connect to internet!", Toast.LENGTH_SHORT).show();
					   }		        	   
					}
					else
					{
						((EditText)findViewById(R.id.edttxtlngname)).requestFocus();
						((TextView)findViewById(R.id.label_termsandconditions)).setVisibility(View.VISIBLE);
						Configuration.showErrorAlert(mycontext, "Please read & accept the terms of service");
					}		    
			    	break;
			    }
				case R.id.txtvwDob:
					showdatepicker(v);
					break;
				// The result of this screen arrives in onActivityResult under
				// ACTIVITY_REQUEST_CODE_AGREEONTERMS, where it sets or clears TERMSOFSERVICE_READ.
				case R.id.label_termsandconditions:
				{
					Intent intent  = new Intent();
	    	        intent.setClass(RegisterActivity.this, TermsofService.class);
	    	        startActivityForResult(intent, Configuration.ACTIVITY_REQUEST_CODE_AGREEONTERMS); 
					break;
				}
    		}
    	}        
    };
    
    private void showdatepicker(View v)
	 {
		 // The tapped date label is handed to the picker; SaveUserDetails later reads the date
		 // back from that same label's text.
		 new PopDatePicker(mycontext,v,null);
	}      
     
    public void showRegister()
    {    
    	RelativeLayout rellytregisterscreen=(RelativeLayout)findViewById(R.id.rellytregisterscreen);
    	boolean userexist=false;
    	String lngname="",fname="",lname="",email="",passwd="",autolog="N",dob="",phone="";
    	// Register mode always starts with terms unaccepted, and the ">>" marker is stripped from
    	// the register title string.
    	if(SENT_FROM_ACTIVITY.equals("LoginActivity")){
    		TERMSOFSERVICE_READ="N";
    		((TextView)findViewById(R.id.lblhdrtitle)).setText(getString(R.string.label_register).replace(">>",""));
    	}else{
    		((TextView)findViewById(R.id.lblhdrtitle)).setText(getString(R.string.label_profileupdate));
    		// In update mode an existing user is treated as having accepted the terms. The fields
    		// are copied from the Users object even when recordExists is false; userexist only
    		// controls the date display and the locking of the login name below.
    		if(!CURR_LOGGED_USER.equals("")){
    			TERMSOFSERVICE_READ="Y";
    			Users usr=new Users(CURR_LOGGED_USER);
	  			if(usr.recordExists())
	  				userexist=true;
				fname=usr.getFirstName();
				lname=usr.getLastName();
				lngname=usr.getLoginName();
				email=usr.getEmail();
				passwd=usr.getPassWord();
				autolog=usr.getRememberLogin();
				Gender=usr.getGender();
				dob=usr.getDob();
				phone=usr.getRegnPhoneNum();
    		}
    	}
    	((EditText)rellytregisterscreen.findViewById(R.id.edttxtlngname)).setText(lngname);
    	((EditText)rellytregisterscreen.findViewById(R.id.edttxtfname)).setText(fname);
		((EditText)rellytregisterscreen.findViewById(R.id.edttxtlname)).setText(lname);
		((EditText)rellytregisterscreen.findViewById(R.id.edttxtemail)).setText(email);
		((EditText)rellytregisterscreen.findViewById(R.id.edttxtpasswd)).setText(passwd);
		((EditText)rellytregisterscreen.findViewById(R.id.edttxtphone)).setText(phone);
		((CheckBox)rellytregisterscreen.findViewById(R.id.chkbxautologin)).setChecked(((autolog.equals("Y"))?true:false));
		
		// Button index 0 is chosen for "M" and index 1 for any other value, matching the
		// "Male:Female" tag order.
		if(tglbargenderbtn!=null)
      		tglbargenderbtn.setOnButton(Gender.equals("M")?0:1);
		
		if(!CURR_LOGGED_USER.equals(""))
		{
			if(userexist)
			{
				// "0000-00-00" and "" both mean no stored date and fall back to today's date. A
				// real stored date such as 1990-05-21 is converted from yyyy-MM-dd into the
				// slashed form shown in the label.
				if(!dob.equals("0000-00-00") && !dob.equals("")){					
					dob=DBAdapter.getForwardslashedDate(dob,"yyyy-MM-dd");
					((TextView)rellytregisterscreen.findViewById(R.id.txtvwDob)).setText(dob);
				}else{
					((TextView)rellytregisterscreen.findViewById(R.id.txtvwDob)).setText(sdf2.format(Calendar.getInstance().getTime()));
				}
				
				((EditText)rellytregisterscreen.findViewById(R.id.edttxtlngname)).setEnabled(false);
				((EditText)rellytregisterscreen.findViewById(R.id.edttxtlngname)).requestFocus();
			}
			// The picture is loaded for any non-empty user id, even if no local record exists; on
			// that path the task falls through to a download.
			new LoadProfileImageTask(mycontext, CURR_LOGGED_USER).execute();
		}else{
			((EditText)findViewById(R.id.edttxtlngname)).requestFocus();
			((TextView)rellytregisterscreen.findViewById(R.id.txtvwDob)).setText(sdf2.format(Calendar.getInstance().getTime()));		}
		
		
		
    }
   
    /**
     * The progress bar is hidden before the picker starts. The sender tag and user id are passed
     * along, and the result returns under ACTIVITY_REQUEST_CODE_IMGPICK.
     */
    private void TakePhoto()
	{
		((ProgressBar)findViewById(R.id.prgsbardlg)).setVisibility(View.INVISIBLE);
    	Intent intentshoot = new Intent();
    	Bundle b=new Bundle();
    	intentshoot.setClass(mycontext, PhotoShooter.class);
    	b.putString("SENT_FROM_ACTIVITY", TAG);
    	b.putString("CURR_LOGGED_USER", CURR_LOGGED_USER);
    	intentshoot.putExtras(b);
		startActivityForResult(intentshoot, Configuration.ACTIVITY_REQUEST_CODE_IMGPICK);	
	} 
    
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	super.onActivityResult(requestCode,resultCode, data);
    	switch(requestCode)
		{
			// A new picture counts only when the result is RESULT_OK and the imgPIC_DONE extra is
			// true. If the path extra is missing, PROFILE_PIC_PATH stays "" and no picture is
			// uploaded.
			case Configuration.ACTIVITY_REQUEST_CODE_IMGPICK:
			{
				((ProgressBar)findViewById(R.id.prgsbardlg)).setVisibility(View.INVISIBLE);
				if(resultCode == Activity.RESULT_OK)
				{
					boolean imgPIC_DONE=false;
					if(data!=null)
					{
						if(data.hasExtra("imgPIC_DONE"))
    		    			imgPIC_DONE=data.getBooleanExtra("imgPIC_DONE", false);
					}
					
					if(imgPIC_DONE)
					{
						PROFILE_PIC_PATH="";
		    			if(data.hasExtra("imgPIC_PATH"))
		    				PROFILE_PIC_PATH=data.getStringExtra("imgPIC_PATH");
		    			IMAGE_CHANGE=true;
		    			// The preview is decoded from the same file that is later uploaded;
		    			// SetProfileImageTask passes "" as the path, so this file is not deleted
		    			// at display time.
		    			new SetProfileImageTask(PROFILE_PIC_PATH).execute();
					}
				}
				break;
			}
			
			// Any result other than RESULT_OK, including backing out of the terms screen, resets
			// acceptance to "N", even in update mode.
			case Configuration.ACTIVITY_REQUEST_CODE_AGREEONTERMS:
	    	{
				if(resultCode == Activity.RESULT_OK)
				{
					TERMSOFSERVICE_READ="Y";
				}else{
					TERMSOFSERVICE_READ="N";
				}
		        break;
	    	}
		}		
    }
    
    private void SaveUserDetails()    
    {
    	String isOK="";
    	// Every field is trimmed, so input made only of spaces counts as blank.
    	String logname=((EditText)findViewById(R.id.edttxtlngname)).getText().toString().trim();
    	String fname=((EditText)findViewById(R.id.edttxtfname)).getText().
	    		toString().trim();
	    String lname=((EditText)findViewById(R.id.edttxtlname)).getText().
	    		toString().trim();
	    String email=((EditText)findViewById(R.id.edttxtemail)).getText().
	    		toString().trim();
	    String passwd=((EditText)findViewById(R.id.edttxtpasswd)).getText().
	    		toString().trim();
	    String phone = ((EditText)findViewById(R.id.edttxtphone)).getText().
   			toString().trim();
	    String isautologin="";
	    if(((CheckBox)findViewById(R.id.chkbxautologin)).isChecked())
	    	isautologin="Y";
	    else
	    	isautologin="N";
	    
		String dob = ((TextView)findViewById(R.id.txtvwDob)).getText().
	    		toString().trim();
		
	    // The login name is checked before the email. When both are blank, only "Loginname cannot
	    // be  blank!" is shown.
	    if(logname.equals("") || email.equals(""))
	    {
	    	if(logname.equals(""))
	    		isOK="Loginname cannot be  blank!";
	    	else if(email.equals(""))
	    		isOK="Email cannot be  blank!";
	    	Configuration.showErrorAlert(mycontext, isOK);	
	    }else{
	    	if(!Configuration.eMailValidation(email))
				isOK="Email address is invalid!";    		
				
			if(isOK.equals("")){
				((Button)findViewById(R.id.btnUpdate)).setEnabled(false);
				// The date is passed as the label text in MM/dd/yyyy form, and the picture path
				// only if a new picture was taken.
				new UpdateProfileTask(logname, fname, lname, email, passwd, isautologin, 
		    			(IMAGE_CHANGE)?PROFILE_PIC_PATH:"" , Gender, dob,phone).execute();
			}else{
				Configuration.showErrorAlert(mycontext, isOK);
			}
	    }
    }
    
    /**
     * Returns five entries in a fixed order: line number, device id, SIM serial, network country
     * ISO and phone type. Any exception is logged and leaves the entries not yet read as "". A
     * phone type other than NONE, GSM or CDMA gives "". Entries can be null when the manager
     * itself returns null.
     */
    public String[] getPhoneParameters()
	{
		String mPhoneNumber = "", phoneImeiNo="", simSerielNo="", networkCountryCode="",phoneType="";
		
		try
		{
			TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
			mPhoneNumber = tm.getLine1Number();
			phoneImeiNo = tm.getDeviceId();
			simSerielNo=tm.getSimSerialNumber();
			networkCountryCode=tm.getNetworkCountryIso();
			
			int iphoneType=tm.getPhoneType();
			switch(iphoneType)
			{
				case TelephonyManager.PHONE_TYPE_NONE:
					phoneType="NONE";
					break;
				case TelephonyManager.PHONE_TYPE_GSM:
					phoneType="GSM";
					break;    
				case TelephonyManager.PHONE_TYPE_CDMA:
					phoneType="CDMA";
					break;
			}
		}catch(Exception e){
			Log.e(TAG,"Error@getPhoneParameters-Failed to get device info "+ e.toString());					    	
		}
		return new String[]{mPhoneNumber,phoneImeiNo,simSerielNo,networkCountryCode,phoneType};
	}
    
    class UpdateProfileTask extends AsyncTask<Void, Void, JSONObject>
	{   
    	private String sLogname="",sFname="",sLname="",sEmail="",sPaswd="",sAutologin="";
	    private String sProfilePic="",sDob="",sGender="";
	    
    	/**
    	 * The device fields below are filled only in register mode. They stay "" for updates and
    	 * are written only when no local Users record exists yet.
    	 */
    	private String sRegPhone="";
    	private String sPhoneNumber="";
    	private String sPhoneImeiNo="";
    	private String sSimSerielNo="";
    	private String sNetworkCountryCode="";
    	private String sPhoneType="";
    	    	
    	
	    public UpdateProfileTask(String logname,String fname,String lname,String email,String passwd,String isautologin,String profilepic,String gender,String dob,String phone)
    	{
	    	sLogname=logname;
			sFname=fname;
			sLname=lname;
			sEmail=email;
			sPaswd=passwd;
			sAutologin=isautologin;
			sProfilePic=profilepic;
			sGender=gender;
			sDob=dob;
			sRegPhone=phone;
    	}
    	@Override
		protected JSONObject doInBackground(Void... params)
		{
			JSONObject jArray = null;
			try
			{
				// Converts the label date from MM/dd/yyyy to the hyphenated form; the converted
				// value is both sent and stored locally in onPostExecute.
				sDob=DBAdapter.getHypenedDate(sDob,"MM/dd/yyyy");
				
				String qaction="";
				// The action name picks the server operation: "register" from the login screen,
				// "updateuser" otherwise. Device details are collected only when registering.
				if(SENT_FROM_ACTIVITY.equals("LoginActivity")){
					qaction = "register";	
					String phPara[]=getPhoneParameters();
					sPhoneNumber=phPara[0];
					sPhoneImeiNo=phPara[1];
					sSimSerielNo=phPara[2];
					sNetworkCountryCode=phPara[3];
					sPhoneType=phPara[4];
				}else{
					qaction = "updateuser";
				}
				
				API api_object = new API(mycontext,false);
				// In register mode CURR_LOGGED_USER is normally "", so the server identifies the
				// account from the returned reply rather than from this value.
				String result = api_object.executeUpdateProfile(qaction,CURR_LOGGED_USER,sLogname,sFname,sLname,sEmail,sPaswd,sAutologin,sProfilePic,
							sPhoneNumber,sPhoneImeiNo,sSimSerielNo,sNetworkCountryCode,sPhoneType,sGender,sDob,sRegPhone);

				Log.e(TAG,"check@RegisterTask- result data ="+result+", sProfilePic="+sProfilePic);
				// An empty reply leaves jArray null, which onPostExecute reports as no server
				// response. Only JSONException is caught here.
				if(!result.equals(""))
					jArray = new JSONObject(result);
			}catch(JSONException e){
				Log.e(TAG,"Error@UpdateProfileTask- parsing data "+ e.toString());					    	
			}		    
			return jArray;
		}

		@Override
		protected void onPreExecute()
		{
			// This is the activity-wide dialog created in onCreate. Its message depends on the
			// mode, and the user can cancel it with back.
			if (dialog != null)
			{
				if(SENT_FROM_ACTIVITY.equals("LoginActivity"))
					dialog.setMessage(Html.fromHtml("<font color=white>trying to register...</font>"));
				else
					dialog.setMessage(Html.fromHtml("<font color=white>trying to update...</font>"));
				dialog.setIndeterminate(true);
				dialog.setCancelable(true);
	        	dialog.show();        
			}
		     
		}
		
		@Override
		public void onProgressUpdate(Void... result)
		{
			super.onProgressUpdate(result);
			
			if(dialog!=null)
			{
				if(SENT_FROM_ACTIVITY.equals("LoginActivity"))
					dialog.setMessage(Html.fromHtml("<font color=white>registering...</font>"));
				else
					dialog.setMessage(Html.fromHtml("<font color=white>updating...</font>"));
			}
		}
		    
		@Override
		protected void onPostExecute(JSONObject json)
		{
	    	// The dialog is dismissed and the button re-enabled before the reply is examined, so
	    	// every outcome leaves the form usable again.
	    	if (dialog != null)
	           	dialog.dismiss();
	 
	    	((Button)findViewById(R.id.btnUpdate)).setEnabled(true);
	    	if(json != null)
	        {
	        	try
	        	{
	        		String status=json.getString("status");
	        		// The status is compared without regard to case, so "OK" and "ok" both
	        		// succeed. Any other value shows the server's "msg" text.
	        		if(status.toLowerCase().equals("ok"))
	    			{
	    				// The returned user id becomes both the last-logged and the current user
	    				// in preferences before the local record is written.
	    				dmshrdprf.writePreferences("SPOTEM_LASTLOGGED_USERID",json.getString("userid"));
	    				dmshrdprf.writePreferences("SPOTEM_USERID",json.getString("userid"));	    					 
	    				
	    				Users usr=new Users(json.getString("userid"));
	    				
	    				// Only a newly created local record gets the device details and a fresh
	    				// alarm id; an existing record keeps its own.
	    				if(!usr.recordExists())
		    			{
		    				usr.setUserID(json.getString("userid"));
		    				usr.setTrackedMobileNo(sPhoneNumber);
							usr.setPhoneImeiNo(sPhoneImeiNo);
							usr.setSimSerielNo(sSimSerielNo);
							usr.setNetworkCountryCode(sNetworkCountryCode);
							usr.setPhoneType(sPhoneType);
							usr.setAlarmID(Integer.toString(Configuration.getUniqueAlarmID()));
		    			}
	    				
	    				usr.setLoginName(sLogname);
	    				usr.setFirstName(sFname);
	    				usr.setLastName(sLname);
	    				usr.setEmail(sEmail);
	    				usr.setPassWord(sPaswd);
	    				usr.setRememberLogin(sAutologin);
	    				// Each key read from the reply must be present. A missing one throws
	    				// JSONException, which jumps to the catch below, skipping the commit and
	    				// the finish while the preference writes above remain.
	    				usr.setCountOfWatchers(json.getInt("countofwatchers"));
						usr.setCountOfTrackedUsers(json.getInt("countoftrackedusers"));
						
	    				usr.setDob(sDob);
	    				usr.setGender(sGender);
	    				usr.setRegnPhoneNum(sRegPhone);
	    				
	    				usr.setContactAddr1(json.getString("contactaddr1"));
	    				usr.setContactAddr2(json.getString("contactaddr2"));
	    				usr.setContactAddr3(json.getString("contactaddr3"));
	    				usr.setContactAddr4(json.getString("contactaddr4"));
	    				usr.setAlertShutdown(json.getString("alertshutdown"));
	    				usr.setAlertSimchange(json.getString("alertsimchange"));
	    				usr.setAlertManual(json.getString("alertmanual"));
	    				
	    				usr.setNofGroupsAllowed(json.getInt("nofgroups_allowed"));
	    				usr.setNofWatchesAllowed(json.getInt("nofwatches_allowed"));
							    				
	    				// An empty or negative stored alarm id is replaced with a new unique id
	    				// before the record is committed.
	    				int alarmid=(!usr.getAlarmID().equals(""))?Integer.parseInt(usr.getAlarmID()):-1;
						if(alarmid<0){
							usr.setAlarmID(Integer.toString(Configuration.getUniqueAlarmID()));							
						}					    					
						
	    				// A commit result above zero is required before the watch limit, the alarm
	    				// preference, the alarm itself and the picture are handled. The activity
	    				// finishes whether or not the commit succeeded.
	    				int res=usr.commit();
	    			    if(res>0)
	    			    {
	    			    	MyApplication.setMaxAllowedWatches(usr.getNofWatchesAllowed());
	    			    	dmshrdprf.writePreferences("SPOTEM_USER_ALARM_ID_"+json.getString("userid"), usr.getAlarmID());
	    			    	// The recurring alarm is created only if none exists for this action
	    			    	// and alarm id. The interval is the user's stored polling time, or
	    			    	// 60000 when none is stored.
	    			    	if(!Configuration.isAlarmsExists(mycontext, "trak.spotem.location.checkrequesttoserver",
	    			    			Integer.parseInt(usr.getAlarmID()))){
	    			    		int currUserPollTime=dmshrdprf.readPreferences("SPOTEM_POLLING_TIME_"+json.getString("userid"), 60000);
	    			    		Configuration.setRecurringAlarm(mycontext, "trak.spotem.location.checkrequesttoserver", false,
	    			    				Integer.parseInt(usr.getAlarmID()), currUserPollTime);
	    			    	}
	    			    	if(!sProfilePic.equals("")){
	    			    		File f=new File(sProfilePic);
	    			    		// The picked picture is copied into the local database, and the
	    			    		// temporary file is deleted only when that insert returns a
	    			    		// positive result.
	    			    		res=usr.insertBin(json.getString("userid"), f, false);
								Log.i(TAG,"insert sProfilePic -res="+res);
								if(res>0)
									f.delete();
	    			    	}
	    			    }
	    			    
	    			    Intent resultIntent = new Intent();
	    				// RESULT_OK is set before finishing so the caller sees success. In
	    				// register mode SpotemActivity is started afterwards, which works even
	    				// though this activity is already finishing.
	    				setResult(Activity.RESULT_OK, resultIntent);
	    				RegisterActivity.this.finish();
	    				
	    				if(SENT_FROM_ACTIVITY.equals("LoginActivity"))
	    				{
	    					Intent intent = new Intent();
	    					intent.setClass(RegisterActivity.this, SpotemActivity.class);
	    					RegisterActivity.this.startActivity(intent);
	    				}
	    			}else{
	    				Configuration.showErrorAlert(mycontext, json.getString("msg"));	    				
	    			}
	        	}catch (JSONException e){
	        		 Log.e(TAG, "RegisterTask@doInBackground- JSONException= " + e.toString());
	        	}catch (Exception e){
	        		 Log.e(TAG, "RegisterTask@doInBackground- Exception= " + e.toString());
	        	}
	        }else{
	        	Configuration.showErrorAlert(mycontext, "No server response, please try again.");
	        }
		}
	}
	
    /**
     * Fetches an author's profile and publishes it as pairs of key and display text through
     * onProgressUpdate. It uses its own dialog, separate from the activity-wide one.
     */
    class AuthorProfileViewTask extends AsyncTask<Void, Object, Void>
	{   
	    private ProgressDialog dialog=null;
	    private Context myContext=null; 
	    private String sAuthorID="";
	    
	    public AuthorProfileViewTask(Context cntxt,String authid)
    	{
	    	myContext=cntxt;
	    	sAuthorID=authid;
	    	dialog = new ProgressDialog(myContext);
    	}
		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				API api_object = new API(mycontext,false);
				String result = api_object.executeAuthorProfileFetch(sAuthorID);
				JSONObject jsobj = new JSONObject(result);
				
				String sStatus="";
		        if(jsobj!=null)
				{
		        	sStatus=jsobj.getString("status");
		        	// Unlike UpdateProfileTask, the status here must be exactly "OK".
		        	if(sStatus.equals("OK"))
					{                            
		        		
		        		// An authorstatus of "Y" is shown as Active and any other value as
		        		// Inactive.
		        		publishProgress("authorstatus","Status: "+((jsobj.getString("authorstatus").equals("Y"))?"Active":"Inactive"));
		        		publishProgress("follows","Follows: "+jsobj.getString("follows"));
		        		publishProgress("followers","Followings: "+jsobj.getString("followers"));
		        		publishProgress("publishings","Articles Published: "+jsobj.getString("publishings"));
					}
				}
			}catch(JSONException e){
				Log.e(TAG,"Error@AuthorProfileViewTask- parsing data "+ e.toString());					    	
			}catch (Exception e) {
	            Log.e(TAG,"Error@AuthorProfileViewTask@doInBackground- Exception= " + e.toString());				     
	        }
	        return null;
		}

		@Override
		protected void onPreExecute()
		{
			if (dialog != null)
			{
				dialog.setMessage(Html.fromHtml("<font color=white>loading profile details...</font>"));
				dialog.setIndeterminate(true);
				dialog.setCancelable(true);
			    dialog.show();
			}    
		}
		
		@Override
		public void onProgressUpdate(Object... result)
		{
			super.onProgressUpdate(result);
			if(result[0]!=null)
	        {			    		
	    		String s=(String)result[0];
	    		String s1=(String)result[1]; 
	        }
		}
		    
		@Override
		protected void onPostExecute(Void result)
		{
	    	if (dialog != null)
	           	dialog.dismiss();	 
		}
	}
    
    /**
     * Load profile image from DB
     *
     */
    public class LoadProfileImageTask extends AsyncTask<Void, Object, String>
    {   
        private String sUID="";
        private Context myContext=null;
        /**
         * Outcome code: "ER" for failure, "NOIMG" when the database holds no photo, and "OK" when
         * a bitmap was published. onPostExecute reads this field rather than its argument, which
         * carries the same value.
         */
        private String ImgLoadOK="";
        private String TempImgFile="";
        private String ImgExtension="png";
        
    	public LoadProfileImageTask(Context myCntxt,String uid)
    	{
    		sUID=uid;
    		myContext=myCntxt;
    	}
    	@Override
        protected String doInBackground(Void... param)
        {
    		// Starting at "ER" means any exception or undecodable file ends with the default
    		// image.
    		ImgLoadOK="ER";   		
    		boolean imagedone=false;
    		File imgFile=null;
    		try{
    			Users chkusr=new Users();
		        if(!chkusr.isProfilePhotoExist(sUID)){
		        	ImgLoadOK="NOIMG";
		        	return ImgLoadOK;
		        }else{
			        ImgExtension=chkusr.getPhotoType();		        	
			        // The cached file is named PROFILE_PIC<uid>.<ext>, for example
			        // PROFILE_PIC42.png. It is reused if present, otherwise preparebinaryfile
			        // writes it out of the database.
			        TempImgFile=TEMP_FOLDER+"PROFILE_PIC"+sUID+"."+ImgExtension;
			        imgFile=new  File(TempImgFile);			        
		        	if(imgFile.exists())
		        		imagedone=true;
		        	
		        	if(imagedone==false){
		        		 TempImgFile=chkusr.preparebinaryfile(TEMP_FOLDER,sUID);
		        		 imgFile=new  File(TempImgFile);
		        		 if(imgFile.exists())
		        			 imagedone=true;
		        	}
		        }
		        
		        if(imagedone)
		        {
		        	Bitmap myBitmap=null;
		            BitmapFactory.Options options=new BitmapFactory.Options();
					options.inPreferredConfig = Bitmap.Config.ARGB_8888;					
		            myBitmap=BitmapFactory.decodeFile(imgFile.getAbsolutePath(),options);								        	
		            if(myBitmap!=null)
		            {
		            	ImgLoadOK="OK";
		            	// The bitmap and the file path are handed to the UI thread;
		            	// setProfileImageBitmap shows the bitmap and then deletes the file.
		            	publishProgress(myBitmap,TempImgFile);
		            }else{
		            	ImgLoadOK="ER";
		            }
		        }
        	}catch (Exception e) {
        		Log.e(TAG,"Error@LoadProfileImageTask-Exception- reading profile image-"+ e.toString());				     
            }catch (OutOfMemoryError oe) {
            	Log.i(TAG,"Error@LoadProfileImageTask-doBackground- OutOfMemoryError: "+ oe.toString());
	        }
            return ImgLoadOK;
        }
       
       @Override
       public void onProgressUpdate(Object... result)
       {
           super.onProgressUpdate(result);
           if((Bitmap)result[0]!=null)
           {
        	   setProfileImageBitmap((Bitmap) result[0],(String)result[1]);
           }
       }
       
       @Override
       protected void onPreExecute()
       {              
           
       } 
           
       @Override
       protected void onPostExecute(String result){
    	   // "ER" shows the default picture. "NOIMG" shows a toast, makes the progress bar visible
    	   // and downloads at 110 dp into the same file name pattern. "OK" needs nothing more,
    	   // because the bitmap was already set during progress.
    	   if(ImgLoadOK.equals("ER"))
    		   SetProfileDefaultImage();
    	   else if(ImgLoadOK.equals("NOIMG"))
    	   {
    		   Toast.makeText(myContext, "Failed to load profile image", Toast.LENGTH_LONG).show();
	   			((ProgressBar)findViewById(R.id.prgsbardlg)).setVisibility(View.VISIBLE);
			   download(sUID,(ImageView)findViewById(R.id.imgvwuserphoto),110,"PROFILE_PIC"+sUID+"."+ImgExtension);		        	
	   	   }
       }
   }
    /**
     * Download the specified image from the Internet
     *
     */
    public class ImageUrlLoad extends AsyncTask<String, Void, Bitmap> {
        /**
         * The task holds the view only weakly, so a view whose screen has gone away can still be
         * collected while the download runs.
         */
        private final WeakReference<ImageView> imageViewReference;        
        private final int BorderDips = 0;
        private final int CornerDips = 6;
        private int CornerSizePx=0;
        private int BorderSizePx=0;
        private String IMG_URL;
        private String IMG_NAME="";
        private String IMG_ID;
        private File IMG_FILE;
        private int IMG_SIZE=100;
        /**
         * The size is in pixels after conversion: for 110 dp at density 2.0, IMG_SIZE is 220 and
         * IMAGE_MAX_SIZE is 22000.
         */
        private int IMAGE_MAX_SIZE=IMG_SIZE*100;
        
        public ImageUrlLoad(ImageView imageView,int imgsz,String imgname) {
	        // Use a WeakReference to ensure the ImageView can be garbage collected
	        imageViewReference = new WeakReference<ImageView>(imageView);
	        
	        BorderSizePx = ((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, BorderDips,getResources().getDisplayMetrics()));
	        CornerSizePx =((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, CornerDips,getResources().getDisplayMetrics()));
	        
	        IMG_SIZE=dpToPx(imgsz);
	        IMAGE_MAX_SIZE=IMG_SIZE*100;
	        IMG_NAME=imgname;
	        IMG_ID="";
	        IMG_FILE=null;	        
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // params[0] is the user id. It is used to build the feed URL and as the database key
            // when the picture is stored.
            IMG_ID = params[0];
            
            IMG_URL = new API(mycontext,false).getBinaryFeedUrl("getprofileimage", IMG_ID, Integer.toString(IMG_SIZE));
            
			Bitmap b=null;
			long total=0;
        	InputStream input = null;
        	OutputStream output = null;
        	boolean isdownloadfine=false;
            if (!isCancelled()){
            	try
            	{
            		long startTime = System.currentTimeMillis();
            		URL url = new URL(IMG_URL);
            		URLConnection conection = url.openConnection();            		
            		// The target file uses the name passed in, matching the cache name
            		// LoadProfileImageTask looks for.
            		String Filepath=TEMP_FOLDER+IMG_NAME;
            		IMG_FILE=new  File(Filepath);
            		// resume from the partially downloaded file
            		if(IMG_FILE.exists()){
            			total = IMG_FILE.length();           			
            			conection.setRequestProperty("Range", "bytes="+total+"-");
            		}            		
            		conection.connect();            		
                    int lenghtOfFile = conection.getContentLength();
                    long endTime = System.currentTimeMillis();                    
                    // A partial file whose length equals the reported content length, and is not
                    // empty, is taken as finished without reading the stream.
                    if(total==lenghtOfFile && total>0)
                    {
                    	isdownloadfine=true;
                    }else{
                    	// The buffer is sized to about one second of transfer at the rate seen
                    	// while connecting. For example, 50000 bytes after 0.5 s gives a
                    	// 100000-byte buffer. An unknown length (-1), a result below one byte
                    	// or a reply within the same millisecond falls back to 1024.
                    	float bandwidth=(lenghtOfFile<0)?1024:(float)(lenghtOfFile/((endTime - startTime)/1000.00));
                    	if(bandwidth<1 || Float.isInfinite(bandwidth) || Float.isNaN(bandwidth)) bandwidth=1024;
                    	input = new BufferedInputStream(conection.getInputStream(), 8192);
                    	// Appends to a partial file only when the server sent the asked range
                    	// (206). Otherwise the file is rewritten from the start.
                    	if((total!=0 && ((HttpURLConnection)conection).getResponseCode()==HttpURLConnection.HTTP_PARTIAL)){
                    		output = new FileOutputStream(IMG_FILE, true);
                    	}else{
                    		output = new FileOutputStream(IMG_FILE);
                    	}
                        // The read buffer is as large as the estimated one-second rate, so a very
                        // large estimate means a very large array; OutOfMemoryError is caught
                        // below.
                        byte data[] = new byte[(int)bandwidth];
                        int count=0;                    
                        while ((count = input.read(data)) != -1) 
                        {
                            total += count;                            
                            output.write(data, 0, count);                            
                        }                
                        // Reaching the end of the stream marks success. Any exception or Error on
                        // the way marks failure and skips decoding in the finally block.
                        isdownloadfine=true;
                    }
                }catch (Exception e) {
                	isdownloadfine=false;
                	Log.e("RegisterActivity", "Error@ImageUrlLoad-doInBackground- Exception= "+ e.toString());				     
                }catch (OutOfMemoryError ome) {
                	isdownloadfine=false;
                	Log.e("RegisterActivity", "Error@ImageUrlLoad-doInBackground-OutOfMemoryError - "+ ome.toString());
                }finally{
                	// The streams are flushed and closed before decoding, so the decoder sees the
                	// whole file.
                	try {
                        if (output != null) {
                        	output.flush();
                        	output.close();
                        }
                        if (input != null) {
                        	input.close();
                        }
                    } catch (IOException e) {                        
                    	 Log.e("RegisterActivity", "Error@ImageUrlLoad-doInBackground.download_section-IOException - "+ e.toString());
                    }
                	try
            		{
            			// Only a fully read file that decodes to a bitmap is stored in the
            			// database. The file is deleted when the insert returns a positive result,
            			// while the decoded bitmap is still returned.
            			if(isdownloadfine && IMG_FILE!=null && IMG_FILE.exists())
            			{
		    				BitmapFactory.Options options=new BitmapFactory.Options();
							options.inPreferredConfig = Bitmap.Config.ARGB_8888;
							b=BitmapFactory.decodeFile(IMG_FILE.getAbsolutePath(), options);
		    				if(b!=null)
		    				{	    			    
			    				 Users usr=new Users();
			    				 total=usr.insertBin(IMG_ID,IMG_FILE, false);
				    			 if(total>0)
				    			 	IMG_FILE.delete(); 
		    				}
            			}
            		}catch(OutOfMemoryError oome){
            			Log.e("RegisterActivity", "Error@ImageUrlLoad-doInBackground_Image Save Process-OutOfMemoryError - "+ oome.toString());
            		}catch(Exception e){
            			Log.e("RegisterActivity", "Error@ImageUrlLoad-doInBackground_Image Save Process- Exception= "+ e.toString());
            		}
                }
            }
            return b;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A cancelled task never sets a bitmap, though it still hides the progress bar.
            if (isCancelled()) {
                bitmap = null;
            }

            if (imageViewReference != null) {
                ImageView imageView = imageViewReference.get();
                // The progress bar is hidden only when the parent's simple class name is exactly
                // "FrameLayout"; a subclass of FrameLayout does not match.
                if(imageView!=null && imageView.getParent()!=null )
                	if(imageView.getParent().getClass().getSimpleName().equals("FrameLayout"))
	    			{
                		if(((FrameLayout)imageView.getParent()).findViewById(R.id.prgsbardlg)!=null)
	    	            ((ProgressBar) ((FrameLayout)imageView.getParent()).findViewById(R.id.prgsbardlg)).setVisibility(View.GONE);
	    			}
                
                // The bitmap is applied only if the view's placeholder still points at this task,
                // so when a newer download has replaced the placeholder, the older result is
                // dropped.
                ImageUrlLoad bitmapDownloaderTask = getImageUrlLoad(imageView,IMAGE_MAX_SIZE);
                if (this == bitmapDownloaderTask) {
                	if(bitmap!=null)
                	{
                		try{
                			imageView.setImageBitmap(bitmap);
                		}catch(OutOfMemoryError oome){
		    				if(bitmap!=null)
		    					imageView.setImageBitmap(bitmap);
		    			}                		
                	}
                }
            }
        }     
		
    }

	/*
	 * Placeholder drawable that keeps a weak reference to its download task
	 */
    static class DownloadedDrawable extends ColorDrawable {
        /**
         * A weak reference, so the placeholder does not keep a finished or cancelled task alive.
         * get() may then return null.
         */
        private final WeakReference<ImageUrlLoad> bitmapDownloaderTaskReference;

        public DownloadedDrawable(ImageUrlLoad bitmapDownloaderTask) {
            // While a download runs, the placeholder shows plain white.
            super(Color.WHITE);
            bitmapDownloaderTaskReference =
                new WeakReference<ImageUrlLoad>(bitmapDownloaderTask);
        }

        public ImageUrlLoad getImageUrlLoad() {
            return bitmapDownloaderTaskReference.get();
        }
    }
    
    /**
     * The placeholder is installed before execute, so getImageUrlLoad can already find this task
     * for later calls on the same view.
     */
    public void download(String imgid, ImageView imageView,int sz,String imgname) {
        if (cancelPotentialDownload(imgid, imageView,sz)) {
        	ImageUrlLoad task = new ImageUrlLoad(imageView,sz,imgname);
            DownloadedDrawable downloadedDrawable = new DownloadedDrawable(task);
            imageView.setImageDrawable(downloadedDrawable);
            task.execute(imgid);
        }
    }
    
    /**
     * Returns false, skipping a new download, only when the attached task's IMG_URL equals the
     * given string. Otherwise it cancels the attached task and returns true, and it also returns
     * true when no task is attached. IMG_URL stays null until that task's doInBackground has run.
     */
    private static boolean cancelPotentialDownload(String url, ImageView imageView,int sz) {
        ImageUrlLoad bitmapDownloaderTask = getImageUrlLoad(imageView,sz);
        if (bitmapDownloaderTask != null) {
        	String bitmapUrl = bitmapDownloaderTask.IMG_URL;
        	if ((bitmapUrl != null) && (bitmapUrl.equals(url))) {
        		return false;
            } else {
            	bitmapDownloaderTask.cancel(true);
            }
        }
        return true;
    }
    
    /**
     * Rounds to the nearest pixel: for example, 110 dp at density 1.5 gives 165 px.
     */
    private int dpToPx(int dp) {
        return Math.round(dp * getApplicationContext().getResources().getDisplayMetrics().density);
    }
    
    /**
     * Returns null when the view is null, when its drawable is not a download placeholder, or when
     * the placeholder's task has been collected.
     */
    private static ImageUrlLoad getImageUrlLoad(ImageView imageView,int sz) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof DownloadedDrawable) {
                DownloadedDrawable downloadedDrawable = (DownloadedDrawable)drawable;
                return downloadedDrawable.getImageUrlLoad();
            }
        }
        return null;
    }
    
    /*
	 * Update profile photo in the layout
	*/
	private void setProfileImageBitmap(Bitmap bmap,String imagepath)
	{
		try
		{
			// A null bitmap leaves the current picture in place. Any exception is swallowed, so a
			// failed delete is never reported.
			SetProfileImage(bmap);
			File imgPICFile=null;
			// An empty path keeps the file; SetProfileImageTask relies on this so the picked
			// picture survives until it is uploaded.
			if(!imagepath.equals("")){
				imgPICFile= new File(imagepath);
				if(imgPICFile!=null && imgPICFile.exists())
					imgPICFile.delete();
			}	
		}catch(Exception e){
		}
	}
	
	protected void SetProfileImage(Bitmap bmap)
	{
		if(findViewById(R.id.imgvwuserphoto) != null)
		{
			// A null bitmap is ignored rather than clearing the view.
			if(bmap!=null)	
				((ImageView)findViewById(R.id.imgvwuserphoto)).setImageBitmap(bmap);
		}
	}
	
	protected void SetProfileDefaultImage()
    {
        if(findViewById(R.id.imgvwuserphoto) != null)
        {
        	((ImageView)findViewById(R.id.imgvwuserphoto)).setImageResource(R.drawable.nophoto);
        }
    }
    
    /**
     * Decodes the picked picture file off the UI thread. A null result, caused by a failed decode
     * or an Error, leaves the current picture unchanged.
     */
    public class SetProfileImageTask extends AsyncTask<Void, Void, Bitmap>
    {
    	private String TempImgFile="";
    	public SetProfileImageTask(String path)
    	{
    		TempImgFile=path; 
    	}
		@Override
		protected Bitmap doInBackground(Void... params)
		{
			Bitmap bitmap=null;
			try
			{			
				bitmap=BitmapFactory.decodeFile(TempImgFile);
			}catch (Exception e){
				Log.i(TAG,"Error@SetProfileImageTask- Exception-"+e.toString());
			}catch(OutOfMemoryError oe){
				Log.i(TAG,"Error@SetProfileImageTask- OutOfMemoryError - "+ oe.toString());
	        }
			return bitmap;
		}
		@Override
		protected void onPostExecute(Bitmap result) 
		{
			if(result!=null)
				setProfileImageBitmap(result,"");
		}
    	
    }
    
    @Override
	public void onResume()
	{
	    super.onResume();
	}
	
	@Override
	public void onPause()
	{
	    super.onPause();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Only the photo view is released, since it is the view that receives decoded bitmaps
		// here.
		clearViews(findViewById(R.id.imgvwuserphoto));
	}
	
	private void clearViews(View view) {
		unbindDrawables(view);
	    // After the drawables are unbound, the VM is asked to collect garbage; this is a request,
	    // not a guarantee.
	    System.gc();		
	}

	/**
	 * Detaches drawable callbacks so the drawables no longer refer back to the view, then clears
	 * the image and background and repeats for every child of a ViewGroup.
	 */
	private void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			 view.getBackground().setCallback(null);
		}	
		if (view instanceof ImageView) {					    
			if(((ImageView) view).getDrawable() != null)
			{
				// A bitmap that is not already recycled is recycled. After that, any other holder
				// of the same bitmap can no longer draw it.
				if(((ImageView) view).getDrawable() instanceof BitmapDrawable && ((BitmapDrawable)((ImageView) view).getDrawable()).getBitmap()!=null && 
					!((BitmapDrawable)((ImageView) view).getDrawable()).getBitmap().isRecycled() 
				)
					((BitmapDrawable)((ImageView) view).getDrawable()).getBitmap().recycle();

					((ImageView) view).getDrawable().setCallback(null);
			}
			((ImageView) view).setImageBitmap(null);
			((ImageView) view).setBackgroundResource(0);				
		}
		
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
		}	
	}
}
