/*
 * Sends a password reset request for a username or email and, on success, returns to the login
 * screen. SubmitPasswordReset checks the input, disables the submit button and starts
 * PasswordResetFromRemote. That task calls the API off the UI thread and parses the reply as JSON.
 * onPostExecute re-enables the button and either saves the returned password to the local user
 * record and opens LoginActivity, or shows the server's message in an alert.
 */
package trak.spotem.location;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import trak.spotem.location.dbclasses.Users;
import trak.spotem.location.utils.API;

public class ResetPasswordActivity extends Activity {

	public static final String TAG = "ResetPasswordActivity"; 
	private Context mycontext = null;
	private String REDIRECTED_BY = "";
	private ProgressDialog prgdialog = null;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forgotpassword);
        mycontext = ResetPasswordActivity.this;
        
        // Created once here and reused by every PasswordResetFromRemote run for its show and
        // dismiss.
        prgdialog  = new ProgressDialog(mycontext);

        Bundle b = getIntent().getExtras();
		if(b != null){
			if(b.containsKey("REDIRECTED_BY")){
				REDIRECTED_BY = b.getString("REDIRECTED_BY");
			}
		}        
		RelativeLayout rellyt_forgotpaswd_screen = ((RelativeLayout) findViewById(R.id.rellyt_forgotpaswd_screen));
        ((Button) rellyt_forgotpaswd_screen.findViewById(R.id.btnSubmit)).setOnClickListener(btnClickListener);
        ((TextView) rellyt_forgotpaswd_screen.findViewById(R.id.spotem_label_login)).setOnClickListener(btnClickListener);
        
		((EditText) rellyt_forgotpaswd_screen.findViewById(R.id.txtloginid)).setText("");
		((EditText) rellyt_forgotpaswd_screen.findViewById(R.id.txtlnemail)).setText("");

    }
    
    private View.OnClickListener btnClickListener = new View.OnClickListener() {
    	public void onClick(View v) {
    		switch((v).getId()) {
    			case R.id.btnSubmit:
	    			SubmitPasswordReset();
    				break;
    			// Returns to LoginActivity with SENT_FROM_ACTIVITY set to this class name, then
    			// finishes so this screen is not left behind it.
    			case R.id.spotem_label_login:
    				Intent intent = new Intent();
    				intent.setClass(ResetPasswordActivity.this, LoginActivity.class);

		  		    Bundle b = new Bundle();
		  		    b.putString("SENT_FROM_ACTIVITY", "ResetPasswordActivity"); 
		  			intent.putExtras(b);
		  			startActivity(intent);
		  			finish();
    				break;
    			default:
    		}
    	}
    };
    
    private void SubmitPasswordReset(){
	    String loginid = ((EditText) ((RelativeLayout) findViewById(R.id.rellyt_forgotpaswd_screen)).findViewById(R.id.txtloginid)).getText().toString();
	    String email = ((EditText) ((RelativeLayout) findViewById(R.id.rellyt_forgotpaswd_screen)).findViewById(R.id.txtlnemail)).getText().toString();
	    // Only both fields empty is rejected; either one alone is sent, and the other goes to the
	    // API as an empty string.
	    if(loginid.equals("") && email.equals("")){
	    	showErrorAlert("Please enter either username or email!");
	    }else{
	    	//pass the details to the API for execution
		    ((Button) findViewById(R.id.btnSubmit)).setEnabled(false);
		    new PasswordResetFromRemote(mycontext, loginid, email).execute();
	    }
    }
    
    
	public void showErrorAlert(String errorMessage) {
		  
  			//render alert dialog
	    	new AlertDialog.Builder(ResetPasswordActivity.this)
	    	.setTitle("DMDialog")
	    	.setMessage(errorMessage)
	    	.setNeutralButton("Close", 
	    			new DialogInterface.OnClickListener() {
	                	// Left empty because the neutral button already closes the dialog.
	                	public void onClick(DialogInterface dialog, int whichButton) {
	
	                	}
	                })
	        .show();
	
	}
	
    public void onResume() {
    	super.onResume();
    }
    
	public void onPause() {
		super.onPause();
    }
    
	class PasswordResetFromRemote extends  AsyncTask<Void,Void,JSONObject>{
		private Context myContext = null;
		private String login_uid = "";
		private String login_email = "";
		
		
        public PasswordResetFromRemote(Context cntxt, String uid, String email) {
        	//constructor to initialize variables
        	myContext = cntxt;
        	//data to carry
        	login_uid = uid;
        	login_email = email;
			
		}
        @Override 
        protected JSONObject doInBackground(Void... params ) {
        //request the password reset in background thread
			API myAPI =  null;
			JSONObject jArray = null;
			try{
				//instantiate the api without additional content as this is one of the first access ,when 
				//no user information has been fetched 
				myAPI = new API(mycontext, false);
				// If the reply is not valid JSON, jArray stays null and onPostExecute shows the
				// generic failure alert.
				String result = myAPI.executePasswordReset(login_uid, login_email);
	            jArray = new JSONObject(result);
			}catch(JSONException e){
        		Log.e(TAG, "Error@PasswordResetFromRemote- parsing data "+e.toString());
				
			}
	   		return  jArray;
			
    	  }
    	  
          protected void onPreExecute() {
      		if(prgdialog!=null){
    			prgdialog.setMessage(Html.fromHtml("<font color=white>Requesting for password reset...</font>"));
    			prgdialog.setIndeterminate(true);
    			// Cancelable, so the user can close the dialog with back while the request keeps
    			// running.
    			prgdialog.setCancelable(true);
      			prgdialog.show();
      		}
    	  }
          
    	  @Override
    	  public void onProgressUpdate(Void... result) {
    		  super.onProgressUpdate(result);
      		if(prgdialog!=null)
    			prgdialog.setMessage(Html.fromHtml("<font color=white>reseting...</font>"));
    	  }
    	  
		protected void onPostExecute(JSONObject json) {
			 
      		if(prgdialog!=null)
      			prgdialog.dismiss();

			((Button) findViewById(R.id.btnSubmit)).setEnabled(true);
      		if(json!=null){
				try{
			    	//Display the data in UI		
					String status = json.getString("status");
	            	// Compared in lower case, so "OK" and "ok" both count as success; any other
	            	// status shows the reply's msg.
	            	if(status.toLowerCase().equals("ok")){
						//reset phone password and redirect to the login screen
	            		Users usr = new Users(json.getString("userid"));
						// The new password is saved only if a local record already exists for the
						// returned userid; login still opens either way.
						if(usr.recordExists()){
							usr.setPassWord(json.getString("passwd"));
							usr.commit();
						}
						finish();
						
					   	Intent intent = new Intent();
					   	intent.setClass(ResetPasswordActivity.this, LoginActivity.class);
					   	startActivity(intent);

						// The server's msg is shown as the confirmation toast after LoginActivity
						// has been started.
						Toast.makeText(myContext, json.getString("msg"), Toast.LENGTH_LONG).show();	    		   		
	            	}
	            	else{
	            		//render error dialog
	            		showErrorAlert(json.getString("msg"));
	            	}
			
				}catch(JSONException e){
					// A reply that lacks status, userid, passwd or msg lands here and shows the
					// generic failure alert.
					Log.e(TAG, "Error@PasswordResetFromRemote- reading reply "+e.toString());
					showErrorAlert("Failed to reset password!");
				}catch(Exception e){
					// Any other failure is only logged, so the screen stays open with the button
					// enabled and no alert.
					Log.e(TAG, "LoginFromRemote@doInBackground- Exception= " + e.toString());
				}
    		  }
      		else
      			showErrorAlert("Failed to reset password!");
       }
    }
}
