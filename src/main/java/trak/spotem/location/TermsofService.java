/*
 * Shows the terms-of-service page in a WebView and closes with RESULT_OK on accept or
 * RESULT_CANCELED on decline, with an empty result intent either way. The page comes from
 * Configuration.getTermsOfService(true), with JavaScript off and no caching, saved passwords or
 * saved form data.
 */
package trak.spotem.location;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import java.lang.reflect.Method;

import trak.spotem.location.utils.Configuration;

public class TermsofService extends Activity {
	public static final String TAG = "TermsofService";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.termsofservice);
		
		Button btnDecline = (Button) findViewById(R.id.btnDecline);
		btnDecline.setOnClickListener(btnClickListener);
		Button btnAccept = (Button) findViewById(R.id.btnAccept);
		btnAccept.setOnClickListener(btnClickListener);
		
		WebView docloader = (WebView) findViewById(R.id.webviewloader);
		// Clearing history and cache here, together with LOAD_NO_CACHE below, makes each opening
		// fetch the page fresh.
		docloader.clearHistory();
		docloader.clearCache(true);
		docloader.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		setWebviewScrollbarFade(docloader, true);
		
		WebSettings webSettings = docloader.getSettings();
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(false);
		webSettings.setJavaScriptEnabled(false);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		docloader.loadUrl(Configuration.getTermsOfService(true));		
	}
	
	public void setWebviewScrollbarFade(WebView docloader, boolean fadeEnabled) {
	    // Called via reflection; skipped below Eclair
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ECLAIR) {
		    try {
		    	Method m = docloader.getClass().getMethod("setScrollbarFadingEnabled", boolean.class);
		    	if(m != null)
		    		m.invoke(docloader, fadeEnabled);
		    } catch (NoSuchMethodException e) {
		    	Log.i(TAG, "Error@setWebviewScrollbarFade - NoSuchMethodException: " + e.toString());
		    } catch(Exception e) {
		    	Log.i(TAG, "Error@setWebviewScrollbarFade - Exception: " + e.toString());
		    }
		}
	}	

	private View.OnClickListener btnClickListener = new View.OnClickListener() { 
		@Override
		public void onClick(View v) {
			// Only the result code tells the caller whether the terms were accepted; the intent
			// carries no extras.
			Intent resultIntent = new Intent();
			switch(v.getId()) {
				case R.id.btnDecline:
					setResult(RESULT_CANCELED, resultIntent);
					finish();
					break;
				case R.id.btnAccept:
					setResult(RESULT_OK, resultIntent);
					finish();
					break;					
			}
		}
	};
}
