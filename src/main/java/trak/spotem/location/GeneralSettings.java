/*
 * Lets the signed-in user edit their tracking settings and returns what changed to the screen that
 * opened it. onCreate reads five per-user values from SPOTShPreferences, using keys suffixed with
 * the stored user id, and shows them in a radio group, three SliderControl views and a beep
 * checkbox. It also keeps a copy of the loaded values. The listeners update the fields as the user
 * edits. Save writes everything back through saveToPreferences, compares the new values with the
 * copies, and returns the resulting change flags as the activity result.
 */
package trak.spotem.location;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import trak.spotem.location.customviews.SliderControl;
import trak.spotem.location.utils.SPOTShPreferences;

public class GeneralSettings extends Activity {
	private Context myContext;
	/**
	 * Stored in milliseconds but shown in minutes, so the default 60000 ms appears on the slider
	 * as 1.
	 */
	private int POLLING_TIME = (1000 * 60 * 1); // in milliseconds
	private int GEOPULLING_TIME = ( 60 * 0);	
	private int TRACKSBY_NOFDAYS = 1;
	private String POLLING_TYPE = "A";
	/**
	 * These copies are taken right after loading, before any edit, so Save can tell which values
	 * the user changed.
	 */
	private int OLD_POLLING_TIME, OLD_GEOPULLING_TIME, OLD_TRACKSBY_NOFDAYS;
	private String OLD_USERBEEP_OPTION = "";
	private String USERBEEP_OPTION = "";
	private RadioGroup trackingtype_radio_group = null;
	private SPOTShPreferences etsshrdprf = null;
	private View slidercntrl_pollingtime = null;
	private View slidercntrl_geopullingtime = null;
	private View slidercntrl_showtracksbydays = null;
	private String CURR_LOGGED_USER = "";
	private static final String TAG = "GeneralSettings";
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.general_settings);
		
		// The preferences helper must exist before any read below, and the user id must be read
		// before the other keys, because each key ends with that id.
		myContext = this;
		etsshrdprf = new SPOTShPreferences(myContext);		
		slidercntrl_pollingtime = findViewById(R.id.slidercntrl_pollingtime);
		slidercntrl_geopullingtime = findViewById(R.id.slidercntrl_geopullingtime);
		slidercntrl_showtracksbydays = findViewById(R.id.slidercntrl_showtracksbydays);
		
		((Button) findViewById(R.id.btnCancel)).setOnClickListener(btnClickListener);
		((Button) findViewById(R.id.btnSave)).setOnClickListener(btnClickListener);		
		trackingtype_radio_group = (RadioGroup) findViewById(R.id.trackingtype_radio_group);
		trackingtype_radio_group.setOnCheckedChangeListener(onRadioClickListener);		
		
		CURR_LOGGED_USER = etsshrdprf.readPreferences("SPOTEM_USERID", "");
		POLLING_TYPE = etsshrdprf.readPreferences("SPOTEM_TRACKINGTYPE_"+CURR_LOGGED_USER, POLLING_TYPE);
		POLLING_TIME = etsshrdprf.readPreferences("SPOTEM_POLLING_TIME_"+CURR_LOGGED_USER, POLLING_TIME);
		GEOPULLING_TIME = etsshrdprf.readPreferences("SPOTEM_GEOPULLING_TIME_"+CURR_LOGGED_USER, GEOPULLING_TIME);
		TRACKSBY_NOFDAYS = etsshrdprf.readPreferences("SPOTEM_USERTRACKS_BYNOFDAYS_"+CURR_LOGGED_USER, TRACKSBY_NOFDAYS);
		
		//Get Old Params and save as Global Values Here
		OLD_GEOPULLING_TIME = GEOPULLING_TIME;
		OLD_POLLING_TIME = POLLING_TIME;
		OLD_TRACKSBY_NOFDAYS = TRACKSBY_NOFDAYS;
		
		// Any stored type other than "A" selects the manual button. The group listener is already
		// attached, so this call fires it and sets POLLING_TYPE to the value it already has.
		if( POLLING_TYPE.equals("A")){	
			( (RadioButton)  (trackingtype_radio_group.findViewById(R.id.tracktypeauto_radbtn)) ).setChecked(true);
		} else {
			( (RadioButton)  (trackingtype_radio_group.findViewById(R.id.tracktypemanually_radbtn)) ).setChecked(true);
		}
		// Stored milliseconds are divided by 60000 to get whole minutes for the slider, so 300000
		// ms shows as 5. Integer division drops any remainder below one minute.
		if (slidercntrl_pollingtime != null) {
			((SliderControl) slidercntrl_pollingtime).ControlSettingsOnChangeByType();
			((SliderControl) slidercntrl_pollingtime).setControlValue( (POLLING_TIME/(1000 * 60)) );
		}
		if (slidercntrl_geopullingtime != null) {
			((SliderControl) slidercntrl_geopullingtime).ControlSettingsOnChangeByType();			
			((SliderControl) slidercntrl_geopullingtime).setControlValue( (GEOPULLING_TIME/(1000 * 60)) );			
		}
		if (slidercntrl_showtracksbydays != null) {
			((SliderControl) slidercntrl_showtracksbydays).ControlSettingsOnChangeByType();
			((SliderControl) slidercntrl_showtracksbydays).setControlValue(TRACKSBY_NOFDAYS);
		}
		
		//Load Userbeep Options
		USERBEEP_OPTION = etsshrdprf.readPreferences("SPOTEM_USERBEEP_ON_"+CURR_LOGGED_USER, "Y");
		// The checkbox listener is attached only after setChecked, so setting the initial state
		// does not trigger it.
		OLD_USERBEEP_OPTION = USERBEEP_OPTION;
		( (CheckBox) findViewById(R.id.chkbxmapalertsoundoption) ).setChecked( ((USERBEEP_OPTION.equals("Y")) ? true : false) );
		( (CheckBox) findViewById(R.id.chkbxmapalertsoundoption) ).setText( 
				( (USERBEEP_OPTION.equals("Y")) ? getString(R.string.label_beep) : getString(R.string.label_donotbeep) ) );
		( (CheckBox) findViewById(R.id.chkbxmapalertsoundoption) ).setOnCheckedChangeListener(checkboxListener);
		
		//Save the current values if any of the user's preferences is missing
		if( !CURR_LOGGED_USER.equals("")){			
			// Only runs when a user id is known. If any one of the five keys is missing, all five
			// are written from the values now on screen, which fills in the defaults.
			if( !etsshrdprf.isPreferencesExist("SPOTEM_TRACKINGTYPE_"+CURR_LOGGED_USER) ||
					!etsshrdprf.isPreferencesExist("SPOTEM_POLLING_TIME_"+CURR_LOGGED_USER) ||
					!etsshrdprf.isPreferencesExist("SPOTEM_GEOPULLING_TIME_"+CURR_LOGGED_USER) ||
					!etsshrdprf.isPreferencesExist("SPOTEM_USERBEEP_ON_"+CURR_LOGGED_USER) ||
					!etsshrdprf.isPreferencesExist("SPOTEM_USERTRACKS_BYNOFDAYS_"+CURR_LOGGED_USER)) {
				saveToPreferences();
			}
		}
	}
	
	
	/**
	 * Reads the current slider values back into the fields and then writes all five per-user keys.
	 * The Save button calls this before it compares against the OLD_ copies.
	 */
	protected void saveToPreferences(){		
		int ipolltime_in_min, igeopulltime_in_min;
		String spolltime_in_min = ((SliderControl) slidercntrl_pollingtime).getControlValue();
		// An empty slider value counts as 0 minutes. Otherwise minutes are turned into
		// milliseconds, so "5" becomes 5 * 60000 = 300000.
		if( spolltime_in_min.equals("") ) {
			ipolltime_in_min = 0;
		} else {
			ipolltime_in_min = Integer.parseInt(spolltime_in_min);			
		}
		POLLING_TIME = (ipolltime_in_min * (1000 * 60));
		
		String sgeopulltime_in_min = ((SliderControl) slidercntrl_geopullingtime).getControlValue();
		if( sgeopulltime_in_min.equals("") ) {
			igeopulltime_in_min = 0;
		} else {
			igeopulltime_in_min = Integer.parseInt(sgeopulltime_in_min);
		}
		GEOPULLING_TIME = (igeopulltime_in_min * (1000 * 60));
		
		String stracks_by_day = ((SliderControl) slidercntrl_showtracksbydays).getControlValue();
		// An empty day count falls back to 1 day rather than 0.
		TRACKSBY_NOFDAYS = (stracks_by_day.equals("")) ? 1 : Integer.parseInt(stracks_by_day);
		
		//Store in shared prefereces synonymous to the particular user
		etsshrdprf.writePreferences("SPOTEM_TRACKINGTYPE_"+CURR_LOGGED_USER, POLLING_TYPE);
		etsshrdprf.writePreferences("SPOTEM_POLLING_TIME_"+CURR_LOGGED_USER, POLLING_TIME);
		etsshrdprf.writePreferences("SPOTEM_GEOPULLING_TIME_"+CURR_LOGGED_USER, GEOPULLING_TIME);
		etsshrdprf.writePreferences("SPOTEM_USERBEEP_ON_"+CURR_LOGGED_USER, USERBEEP_OPTION);
		etsshrdprf.writePreferences("SPOTEM_USERTRACKS_BYNOFDAYS_"+CURR_LOGGED_USER, TRACKSBY_NOFDAYS);
	}
	
	
	private RadioGroup.OnCheckedChangeListener onRadioClickListener = new RadioGroup.OnCheckedChangeListener() {		 
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Only the tracking-type group is handled. A checked id that matches neither button
			// leaves POLLING_TYPE unchanged.
			switch (group.getId()) {				
				case R.id.trackingtype_radio_group:
					if( checkedId == R.id.tracktypeauto_radbtn ){
						POLLING_TYPE = "A";
					} else if( checkedId == R.id.tracktypemanually_radbtn ){
						POLLING_TYPE = "M";
					}
					break;
			}
		}
    };
    
    
    private CompoundButton.OnCheckedChangeListener checkboxListener = new CompoundButton.OnCheckedChangeListener() {         
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The flag and the label always change together, so the text always matches the saved
            // "Y"/"N" value.
            if(isChecked){
            	USERBEEP_OPTION = "Y";
            	buttonView.setText(getString(R.string.label_beep));
            } else {
            	USERBEEP_OPTION = "N" ;

            	buttonView.setText(getString(R.string.label_donotbeep));
            }            
        }
    };

    
    private View.OnClickListener btnClickListener = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {			
			switch( v.getId() ) {
				// Cancel finishes without setting a result, and nothing is written unless onCreate
				// already saved missing defaults.
				case R.id.btnCancel:	
					finish();
					break;					
				case R.id.btnSave:
					saveToPreferences();
					
					//Intent Here Enabling Poll Update or disable Poll and service Changes Here
					Intent resultIntent = new Intent();
					
					// RESTART_SRVC is added only in auto mode. For example, an old value of 60000
					// and a new value of 300000 give true. In manual mode only isAUTO_POLL=false
					// is sent for polling.
					if ( POLLING_TYPE.equals("A") ) {
						resultIntent.putExtra("isAUTO_POLL", true);
						resultIntent.putExtra("AUTO_POLL_TIME", POLLING_TIME);
						
						 if ( OLD_POLLING_TIME != POLLING_TIME ) {
							 resultIntent.putExtra("RESTART_SRVC", true);							 	
						} else {
							resultIntent.putExtra("RESTART_SRVC", false);	
						}					
					} else {
						resultIntent.putExtra("isAUTO_POLL", false);
					}
					
					// Each of the remaining flags is a plain comparison with the value captured at
					// load time.
					if ( OLD_GEOPULLING_TIME != GEOPULLING_TIME ) {						
						resultIntent.putExtra("RESET_GEOPULLSRVC", true);							
					} else {
						resultIntent.putExtra("RESET_GEOPULLSRVC",false);	
					}					
					
					if ( ! OLD_USERBEEP_OPTION.equals(USERBEEP_OPTION) ) {						
						resultIntent.putExtra("USERBEEP_OPTION_CHANGED", true);
					} else {
						resultIntent.putExtra("USERBEEP_OPTION_CHANGED", false);	
					}		
					
					if ( OLD_TRACKSBY_NOFDAYS != TRACKSBY_NOFDAYS ) {						
						resultIntent.putExtra("TRACKSBY_NOFDAYS_CHANGED", true);
					} else {
						resultIntent.putExtra("TRACKSBY_NOFDAYS_CHANGED", false);	
					}					
					
					// The result is set before finish() so the calling activity receives it along
					// with RESULT_OK.
					setResult(Activity.RESULT_OK, resultIntent);
					finish();					
					break;				
			}			
		}
	};
}
