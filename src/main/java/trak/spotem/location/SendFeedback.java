/*
 * Shows a prefilled feedback form and hands the typed message to an email app the user picks. The
 * click listener sends Send presses to SendMail, which checks the fixed recipient array and the
 * message, appends the logged-in user's name and calls sendReport. sendReport opens a chooser and
 * then closes the screen. A banner ad is loaded in onCreate and follows the activity's resume,
 * pause and destroy.
 */
package trak.spotem.location;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SendFeedback extends Activity {
    private static final String TAG = "SendFeedback";
    private Context mycontext;
    /**
     * Defaults to empty, so the body ends in "Sent by " when the launching intent carries no user
     * extra.
     */
    private String CURR_LOGGED_USER="";
    private String APP_LINK="";
    private boolean isExternalStorageAvailable = false;
	private AdView mAdView = null;

    private View.OnClickListener btnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnCancel:
                    finish();
                    break;
                case R.id.btnSendEmail:
                    SendMail();
                    break;
                default:
                    break;
            }
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.send_email_tofrnd);
        
        mycontext = this;      

        // Extras are optional, and each key is read only when present, so missing keys keep the
        // empty defaults.
        Bundle b = getIntent().getExtras();
        if(b!=null)
        {
            if (b.containsKey("CURR_LOGGED_USER")) CURR_LOGGED_USER = b.getString("CURR_LOGGED_USER");

            if (b.containsKey("APP_LINK")) APP_LINK = b.getString("APP_LINK");

        }
        // Set Recipient
        ((EditText) findViewById(R.id.edttxtemailTo)).setText("feedback@mail.example");
        // Set Subject
        ((EditText) findViewById(R.id.edttxtemailSubject)).setText("Feedback Regarding Spot'em");
        // Set Message
        ((EditText) findViewById(R.id.edttxtemailMessage)).setText("");

        ((Button) findViewById(R.id.btnCancel)).setOnClickListener(btnClickListener);
        ((Button) findViewById(R.id.btnSendEmail)).setOnClickListener(btnClickListener);

		 // The lifecycle methods below use this field without a null check, so the layout must
		 // contain this ad view.
		 mAdView = (AdView) findViewById(R.id.ad);
		 
			mAdView.setAdListener(new AdListener() {
	            @Override
	            public void onAdLoaded() {
	            }
	
	            @Override
	            public void onAdFailedToLoad(int errorcode) {
	            }
			});
	
			AdRequest adRequest = new AdRequest.Builder()
			.addKeyword(getString(R.string.admob_keywords))
			.build();
			
			mAdView.loadAd(adRequest);
    }

    private void SendMail() {
        try {
            // Collects validation messages; an empty string at the end means every check passed.
            String OK = "";

            // The mail goes to this fixed array, not to the text placed in the recipient field in
            // onCreate.
            String[] emailtoarrays = {"developer@mail.example"};
            String emailsubject = ((EditText) findViewById(R.id.edttxtemailSubject)).getText().toString();
            String emailmsg = ((EditText) findViewById(R.id.edttxtemailMessage)).getText().toString();

            if (emailtoarrays.length == 0)
                OK += "Email recipient(s) address missing!\n";
            else if (emailtoarrays.length > 0) {
                for (int e = 0; e < emailtoarrays.length; e++) {
                    if (!eMailValidation(emailtoarrays[e])) {
                        OK += "Email recipient address[ " + emailtoarrays[e] + " ] invalid!\n";
                    }
                }
            }
            // Only an exactly empty message is rejected; a message of spaces alone passes.
            if (emailmsg.equals("")) {
                OK += "Please enter a feedback!";
            }

            if (OK.equals("")) {
                if (emailsubject.equals("")) emailsubject = "Feedback Regarding Spot'em";
                // The body is sent as HTML, so the break tag separates the message from the
                // sender, e.g. "Hi" from user "bob" becomes "Hi<br>Sent by bob".
                sendReport(emailtoarrays, emailsubject, emailmsg + "<br>Sent by " + CURR_LOGGED_USER);
            } else Toast.makeText(mycontext, OK, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Log.i(TAG, "Error@SendMail- Exception " + e.toString());
        }
    }

    public boolean eMailValidation(String emailstring) {
        Pattern emailPattern = Pattern.compile(".+@.+\\.[a-z]+");
        Matcher emailMatcher = emailPattern.matcher(emailstring);
        return emailMatcher.matches();
    }

    private void sendReport(String[] EmailTos, String Subject, String Msg) {
        Intent emailSession = new Intent(Intent.ACTION_SEND);
        emailSession.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        emailSession.putExtra(Intent.EXTRA_SUBJECT, Subject);
        emailSession.setType("text/html");
        emailSession.putExtra(android.content.Intent.EXTRA_TEXT, Msg);
        emailSession.putExtra(Intent.EXTRA_EMAIL, EmailTos);

        // The chooser lets the user pick the mail app; if nothing can take it, the catch below
        // shows the error instead.
        emailSession = Intent.createChooser(emailSession, "Email:");
        try {
            mycontext.startActivity(emailSession);
        } catch (ActivityNotFoundException e) {
            //cannot send email for some reason
            Toast.makeText(mycontext, "Error Sending Mail:: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }

        // Create the intent that will be returned
        Intent resultIntent = new Intent();
        // RESULT_OK is set and the screen closes whether or not the chooser started.
        setResult(RESULT_OK, resultIntent);
        finish();
    }

	@Override
	protected void onResume() {
		super.onResume();
		mAdView.resume();
	}
	
	@Override
	protected void onPause() {
		// The ad is paused before the superclass runs, while onResume resumes it after the
		// superclass.
		mAdView.pause();
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		mAdView.destroy();
		super.onDestroy();
	}
}
