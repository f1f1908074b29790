/*
 * Shows a read-only about page. onCreate wires the cancel button and strips the WebView of
 * history, cache, stored form data and JavaScript. It then turns on scrollbar fading through
 * setWebviewScrollbarFade and loads the page address returned by Configuration.getAboutUs(true).
 * The cancel button ends the activity with RESULT_CANCELED.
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

public class AboutUs extends Activity {
	public static final String TAG = "AboutUs";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aboutus); 
		// xml file in res/layout folder

		Button btnCancel = (Button) this.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(btnClickListener);

		WebView docloader = (WebView) findViewById(R.id.webviewloader);
		docloader.clearHistory();
		docloader.clearCache(true);
		docloader.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		// A failure inside this call is only logged, so the page below still loads.
		setWebviewScrollbarFade(docloader, true);
		WebSettings webSettings = docloader.getSettings();
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(false);
		webSettings.setJavaScriptEnabled(false);
		// LOAD_NO_CACHE, together with clearCache(true) above, makes each visit fetch the page
		// again instead of showing an older copy.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		docloader.loadUrl(Configuration.getAboutUs(true));
	}

	private View.OnClickListener btnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent resultIntent = new Intent();
			switch (v.getId()) {
			case R.id.btnCancel:
				// The result intent carries no extras, so a caller only learns that the screen was
				// cancelled.
				AboutUs.this.setResult(RESULT_CANCELED, resultIntent);
				AboutUs.this.finish();
				break;

			default:
				break;
			}
		}
	};
	
	/**
	 * Function to change webview scroll-bar fade.
	 * @param docloader
	 * @param b
	 */
	public void setWebviewScrollbarFade(WebView docloader,boolean b) {
		// Below ECLAIR the call is skipped and the WebView keeps its default scrollbar behaviour.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR){  
			try { // Below code is doing this - docloader.setScrollbarFadingEnabled(b);
				// The method is looked up by reflection on the WebView's runtime class rather than
				// called directly. Any lookup or invoke failure is caught below and logged at info
				// level.
				Method m = docloader.getClass().getMethod("setScrollbarFadingEnabled", Boolean.TYPE);
				if (m != null) {
					m.invoke(docloader, b);								
				}
			} catch (NoSuchMethodException e) {
			    Log.i(TAG, "Error@setWebviewScrollbarFade - NoSuchMethodException: "+e.toString());							
			} catch (Exception e) {
				Log.i(TAG, "Error@setWebviewScrollbarFade - Exception: "+e.toString());
			}
		}							
	}		
}
