/*
 * Lets the logged-in user, passed in as the CURR_LOGGED_USER extra, edit up to four emergency
 * contacts and three Y/N alert flags stored on their Users record. showEmergencyDetail fills the
 * form from the record when the screen opens. Contact 1 is filled from the member picker activity,
 * whose reply arrives in onActivityResult; contacts 2 to 4 are typed or picked through a
 * PopContacts dialog. Contact 1 keeps its stored value in the view's tag and only display names in
 * its text. saveEmergencyDetail validates each non-empty contact, commits the record and mirrors
 * the SIM-change flag into preferences, while a banner ad follows the activity's resume, pause and
 * destroy calls.
 */
package trak.spotem.location;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import trak.spotem.location.dbclasses.Users;
import trak.spotem.location.dbclasses.WatchedUserData;
import trak.spotem.location.utils.Configuration;
import trak.spotem.location.utils.SPOTShPreferences;

public class EmergencySetting extends Activity {
	public static final String TAG = "EmergencySetting";

	private SPOTShPreferences etsshrdprf = null;
	/**
	 * Stays empty when the extra is missing. showEmergencyDetail then shows a blank form, and
	 * saveEmergencyDetail builds Users from the empty id.
	 */
	private String CURR_LOGGED_USER = "";
	private Context mContext;
	private AdView mAdView = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.emergencysetting);

		mContext = this;
		etsshrdprf = new SPOTShPreferences(mContext);		
		
		Bundle b = getIntent().getExtras();
		if (b != null) {
			if (b.containsKey("CURR_LOGGED_USER")) {
				CURR_LOGGED_USER = b.getString("CURR_LOGGED_USER");
			}
		}

		//Button Click Listener
        ((Button)this.findViewById(R.id.btnCancel)).setOnClickListener(btnClickListener);
        ((Button)this.findViewById(R.id.btnUpdate)).setOnClickListener(btnClickListener);
        ((Button)this.findViewById(R.id.btn1PickfromMemebers)).setOnClickListener(btnClickListener);
        ((Button)this.findViewById(R.id.btn1PickfromMemebers)).setTag(this.findViewById(R.id.edttxtcontactaddr1));
        ((Button)this.findViewById(R.id.btn2PickfromContacts)).setOnClickListener(btnClickListener);
        ((Button)this.findViewById(R.id.btn2PickfromContacts)).setTag(this.findViewById(R.id.edttxtcontactaddr2));
        ((Button)this.findViewById(R.id.btn3PickfromContacts)).setOnClickListener(btnClickListener);
        ((Button)this.findViewById(R.id.btn3PickfromContacts)).setTag(this.findViewById(R.id.edttxtcontactaddr3));
        ((Button)this.findViewById(R.id.btn4PickfromContacts)).setOnClickListener(btnClickListener);
        ((Button)this.findViewById(R.id.btn4PickfromContacts)).setTag(this.findViewById(R.id.edttxtcontactaddr4));
        
		//Google ad view
		mAdView = (AdView) findViewById(R.id.ad); 
		// The loaded and failed callbacks take no action, and the request below carries the
		// keyword string from resources.
		mAdView.setAdListener(new AdListener(){
			
			@Override
			public void onAdLoaded() {
				
			}
			
			public void onAdFailedToLoad(int errorcode)
			{
				
			}
		});
		AdRequest adRequest = new AdRequest.Builder().addKeyword(getString(R.string.admob_keywords)).build();
		mAdView.loadAd(adRequest);

    	//load emergency details        
    	showEmergencyDetail();
	}

	/**
	 * Buttons 2 to 4 carry their target text field as a tag, set in onCreate, so one handler can
	 * route each pick to the right field. Button 1 opens the member picker instead, and its result
	 * is written in onActivityResult.
	 */
	private View.OnClickListener btnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch(v.getId()) {                
            case R.id.btnCancel:
            	EmergencySetting.this.finish();            
                break;
            case R.id.btnUpdate:
            	saveEmergencyDetail();
            	break;
            case R.id.btn1PickfromMemebers:            	
            	popmembers(1);
            	break;
            case R.id.btn2PickfromContacts:
            	if (v.getTag() != null) {
            		popcontacts((View) v.getTag());
				}                
            	break;
            case R.id.btn3PickfromContacts:
            	if (v.getTag() != null) {
            		popcontacts((View) v.getTag());
				}                
            	break;
            case R.id.btn4PickfromContacts:
            	if (v.getTag() != null) {
            		popcontacts((View) v.getTag());
				}   
            	break;
            default:
            	break;
            }
        }
    };
	    
    /**
     * Opens the contact dialog with no preset values, telling it which view to fill and that the
     * caller is EmergencySetting.
     */
    private void popcontacts(View v) {
		Object[] cntctVls;
		cntctVls = null;
				
		PopContacts csdialog = new PopContacts(this, cntctVls);
		csdialog.setDestinationView(v);
		csdialog.setCallerTag("EmergencySetting");
		csdialog.show();
    }
    
    /**
     * index is sent as VIEW_INDEX, and the user id goes with it to the picker. The reply arrives
     * in onActivityResult under ACTIVITY_REQUEST_CODE_SRCHMEMBER.
     */
    private void popmembers(int index) {
		Intent intent = new Intent();
		Bundle b = new Bundle();
    	// Bundle name variable to save View type(which view should be updated).
		
    	intent.setClass(EmergencySetting.this, PopSpotemMembers.class);
		b.putInt("VIEW_INDEX", index);
		b.putString("CURR_LOGGED_USER", CURR_LOGGED_USER);
		intent.putExtras(b);
		startActivityForResult(intent, Configuration.ACTIVITY_REQUEST_CODE_SRCHMEMBER);
	}

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		String MEMBERIDs = "";
		String MEMEBERNAMES = "";
		boolean isMEMBERSELECTED = false;
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case Configuration.ACTIVITY_REQUEST_CODE_SRCHMEMBER:
			// Only a confirmed pick with data updates the field. A cancel or a missing
			// isMEMBERSELECTED leaves contact 1 as it was.
			if (resultCode == Activity.RESULT_OK && data != null) {
				if (data.hasExtra("isMEMBERSELECTED")) {
					isMEMBERSELECTED = data.getBooleanExtra("isMEMBERSELECTED",
							false);
				}
			// The text gets names and the tag gets ids, both with the (M) suffix. For ids "12,34"
			// the tag becomes "12,34(M)", which saveEmergencyDetail stores and validationResult
			// passes without email or phone checks.
			if (isMEMBERSELECTED) {
				if (data.hasExtra("VIEW_INDEX")) {
					int _viewindex = data.getIntExtra("VIEW_INDEX", -1);
				}
				if (data.hasExtra("MEMBERIDs")) {
					MEMBERIDs = data.getStringExtra("MEMBERIDs");
				}
				if (data.hasExtra("MEMEBERNAMES")) {
					MEMEBERNAMES = data.getStringExtra("MEMEBERNAMES");
				}					
				((TextView)this.findViewById(R.id.edttxtcontactaddr1)).setText(MEMEBERNAMES+"(M)");
				((TextView)this.findViewById(R.id.edttxtcontactaddr1)).setTag(MEMBERIDs+"(M)");			
			}
			}
			break;
		default:
			break;
		}
	}    
    
    /**
     * Function to show already stored Emergency details
     */
    public void showEmergencyDetail() {
    	String cnctaddr1="";
    	String cnctaddr2="";
    	String cnctaddr3="";
    	String cnctaddr4="";
    	String alertshutdown="N";
    	String alertsimchange="N";
    	String alertmanual="N";
    	String cnctaddr1names="";
    	
    	// With no user id, or no record for it, the form shows empty contacts and unchecked boxes
    	// from these defaults.
    	if (!CURR_LOGGED_USER.equals("")) {
			Users usr = new Users(CURR_LOGGED_USER);
			if (usr.recordExists()) {
				cnctaddr1=usr.getContactAddr1();
				// Only a value ending in (M) gets display names. Any other stored contact 1 leaves
				// the text empty, while the tag below still keeps the raw value, so saving writes
				// it back unchanged.
				if (cnctaddr1.endsWith("(M)")) {
					String tempstr = cnctaddr1;
					tempstr = tempstr.replace("(M)", "");
					// Each id is resolved to a name through WatchedUserData, and empty pieces from
					// doubled or trailing commas are skipped. For "12,34(M)" the text becomes the
					// two names, each followed by ", ", including a trailing one.
					if (tempstr.contains(",")) {
						String[] contactaddr1_array = tempstr.split(",");
						String tmpcontact = "";
						for (int k = 0; k < contactaddr1_array.length; k++) {
							tmpcontact = contactaddr1_array[k];
							if(!tmpcontact.equals("")) {
								WatchedUserData wtchusr = new WatchedUserData(tmpcontact);
								cnctaddr1names += wtchusr.getTrackUserName()+", ";
							}
						}
					}
					else {
						WatchedUserData wtchusr = new WatchedUserData(tempstr);
						cnctaddr1names += wtchusr.getTrackUserName()+", ";
					}
				}
				
			// These reads sit inside the recordExists branch, so a missing record keeps the
			// defaults.
			cnctaddr2=usr.getContactAddr2();
			cnctaddr3=usr.getContactAddr3();
			cnctaddr4=usr.getContactAddr4();
			alertshutdown=usr.getAlertShutdown();
			alertsimchange=usr.getAlertSimchange();
			alertmanual=usr.getAlertManual();
			}
		}
    	((TextView)this.findViewById(R.id.edttxtcontactaddr1)).setText(cnctaddr1names);
    	((TextView)this.findViewById(R.id.edttxtcontactaddr1)).setTag(cnctaddr1);
		((EditText)this.findViewById(R.id.edttxtcontactaddr2)).setText(cnctaddr2);
		((EditText)this.findViewById(R.id.edttxtcontactaddr3)).setText(cnctaddr3);
		((EditText)this.findViewById(R.id.edttxtcontactaddr4)).setText(cnctaddr4);
		
		((CheckBox)this.findViewById(R.id.chkbxalertshutdown)).setChecked(alertshutdown.equals("Y"));
		((CheckBox)this.findViewById(R.id.chkbxalertsimchange)).setChecked(alertsimchange.equals("Y"));
		((CheckBox)this.findViewById(R.id.chkbxalertmanual)).setChecked(alertmanual.equals("Y"));
    }
    
    /**
     * Function to save Emergency details to database.
     */
    protected void saveEmergencyDetail() {
    	boolean savedemergencydetailok = false;
    	String isOK = "";
    	 	
    	// Contact 1 is read from the tag, not the text, because the text holds display names while
    	// the tag holds the stored ids or raw value.
    	String contactaddr1=((TextView)this.findViewById(R.id.edttxtcontactaddr1)).getTag().toString();
    	String contactaddr2=((EditText)this.findViewById(R.id.edttxtcontactaddr2)).getText().toString();
    	String contactaddr3=((EditText)this.findViewById(R.id.edttxtcontactaddr3)).getText().toString();
    	String contactaddr4=((EditText)this.findViewById(R.id.edttxtcontactaddr4)).getText().toString();
    	String alertshutdown="N";
    	String alertsimchange="N";
    	String alertmanual="N";
    	
    	// At least one contact is required; otherwise an error dialog is shown and nothing is
    	// saved.
    	if(contactaddr1.equals("") && contactaddr2.equals("") && contactaddr3.equals("") && contactaddr4.equals(""))
    	{
    		Configuration.showErrorAlert(mContext, "Please enter/select value for emergency contacts.");
    	}else {    			
    		// Each check runs only while isOK is still empty, so the first failing contact, in
    		// order 1 to 4, supplies the message shown.
    		if(!contactaddr1.equals("") && isOK.equals("")) {    			
    			isOK = validationResult(contactaddr1, 1);    			
    		}
    		if(!contactaddr2.equals("") && isOK.equals("")) {
    			isOK = validationResult(contactaddr2, 2);
    		}
    		if(!contactaddr3.equals("") && isOK.equals("")) {
    			isOK = validationResult(contactaddr3, 3);
    		}
    		if(!contactaddr4.equals("") && isOK.equals("")) {
    			isOK = validationResult(contactaddr4, 4);
    		}
    					
    		if (isOK.equals("")) {
    			if (((CheckBox)this.findViewById(R.id.chkbxalertshutdown)).isChecked()) {
    				alertshutdown = "Y";
    			}
    			if (((CheckBox)this.findViewById(R.id.chkbxalertsimchange)).isChecked()) {
    				alertsimchange = "Y";
    			}
    			if (((CheckBox)this.findViewById(R.id.chkbxalertmanual)).isChecked()) {
    				alertmanual = "Y";
    			}
        					
    			// If no record exists for the user, nothing is written, savedemergencydetailok
    			// stays false and the failure toast is shown.
    			Users usr = new Users(CURR_LOGGED_USER);
    			if (usr.recordExists()) {
    				usr.setContactAddr1(contactaddr1);
    				usr.setContactAddr2(contactaddr2);
    				usr.setContactAddr3(contactaddr3);
    				usr.setContactAddr4(contactaddr4);
    				usr.setAlertShutdown(alertshutdown);
    				usr.setAlertSimchange(alertsimchange);
    				usr.setAlertManual(alertmanual);
        						
    				// A return value greater than zero counts as a successful save.
    				int res = usr.commit();
    				if (res > 0) {
    					savedemergencydetailok = true;
					}				
					else {
						savedemergencydetailok = false;
					}
    			}
        					
				if (savedemergencydetailok){
					// The SIM-change flag is also kept in preferences under a per-user key.
					// BootCompletedIntentReceiver reads it at boot to decide whether to compare
					// the SIM.
					etsshrdprf.writePreferences("SPOTEM_USER_SIMCHANGENOTIFY_ENABLED_"+CURR_LOGGED_USER, alertsimchange);
					Toast.makeText(mContext, "Saved emergency details.", Toast.LENGTH_LONG).show();
					EmergencySetting.this.finish();
				} else {
					Toast.makeText(mContext, "Failed to save emergency details.", Toast.LENGTH_LONG).show();
				}
        						        					
			} else {
				Configuration.showErrorAlert(mContext, isOK);
			}
    	}
    }
    
    /**
     * Function to return validationResult
     * 
     * @param contactaddr
     * @param i
     * @return
     */
    private String validationResult(String contactaddr, int i) {
    	String endtag = "";
    	String isOK = "";
    	
    	if (!contactaddr.endsWith("(P)") && !contactaddr.endsWith("(E)")
				&& !contactaddr.endsWith("(M)")) {
			// Validation: For Email/Phone only.
			if (contactaddr.contains(",")) {
				String[] contactaddr1_array = contactaddr.split(",");
				String tmpcontact = "";
				for (int k = 0; k < contactaddr1_array.length; k++) {
					tmpcontact = contactaddr1_array[k].trim();
					if(!tmpcontact.equals("")) {
						if (!Configuration.isPhoneValid(tmpcontact)
								&& !Configuration.eMailValidation(tmpcontact)) {
							isOK = "Contact"+i+" data has an invalid email/phone entry.";
							break;
						}
					}
				}
			} else {
				if (!Configuration.isPhoneValid(contactaddr.trim())
						&& !Configuration.eMailValidation(contactaddr.trim())) {
					isOK = "Contact"+i+" data has an invalid email/phone entry.";
				} else {
					isOK = "";
				}
			}
		} else {
			// Validation: For Phone/Email and Member.
			if (contactaddr.endsWith("(P)") || contactaddr.endsWith("(E)")) {
				String tempstr = "";
				if (contactaddr.endsWith("(P)")) {
					tempstr = contactaddr.replace("(P)", "");
					endtag = "P";
				} else if (contactaddr.endsWith("(E)")) {
					tempstr = contactaddr.replace("(E)", "");
					endtag = "E";
				}
				// A value that is only the suffix, such as "(P)", leaves tempstr empty and passes.
				if (!tempstr.equals("")) {
					if (tempstr.contains(",")) {
						String[] contactaddr1_array = tempstr.split(",");
						String tmpcontact = "";
						for (int k = 0; k < contactaddr1_array.length; k++) {
							tmpcontact = contactaddr1_array[k].trim();
							if (!tmpcontact.equals("")) {
								if (endtag.equals("P")) {
									if (!Configuration.isPhoneValid(tmpcontact)) {
										isOK = "Contact"+i+" data has an invalid phone entry.";
									} else {
										isOK = "";
									}
								} else {
									if (!Configuration.eMailValidation(tmpcontact)) {
										isOK = "Contact"+i+" data has an invalid email entry.";
									} else {
										isOK = "";
									}
								}
								// isOK is reset for each valid entry, so breaking on the first
								// invalid one is what keeps its message.
								if (!isOK.equals("")) {
									break;
								}
							}
						}
					} else {
						tempstr = tempstr.trim();
						if (endtag.equals("P")) {
							if (!Configuration.isPhoneValid(tempstr)) {
								isOK = "Contact"+i+" data has an invalid phone entry.";
							} else {
								isOK = "";
							}
						} else {
							if (!Configuration.eMailValidation(tempstr)) {
								isOK = "Contact"+i+" data has an invalid email entry.";
							} else {
								isOK = "";
							}
						}
					}
				}
			}
		}
    	return isOK;    	
	}
    
    @Override
	protected void onResume() {
		super.onResume();
		// The ad view is resumed after the activity, paused before it, and destroyed with it.
		mAdView.resume();
	}
    
    @Override
	protected void onPause() {
		mAdView.pause();
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		mAdView.destroy();
		super.onDestroy();
	}
}
