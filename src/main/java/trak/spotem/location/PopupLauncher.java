/*
 * Activity that calls only the base onCreate and sets no layout of its own.
 */
package trak.spotem.location;

import android.app.Activity;
import android.os.Bundle;

public class PopupLauncher extends Activity  {
	
	public final static String TAG = "PopupLauncher";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
