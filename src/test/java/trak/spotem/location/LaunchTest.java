/*
 * Boots the app the way the launcher does on a fresh install and checks that the login screen
 * opens with its database created, written to disk and held open, and with its login id, password
 * and login button fields in place.
 */
package trak.spotem.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

@RunWith(AppTestRunner.class)
public class LaunchTest {
	@Test
	public void launcherStartsOnFreshInstallWithDatabaseAndLoginFields() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("trak.spotem.location");
		// The launcher intent must name LoginActivity, so a change to the launcher entry fails
		// here, before any activity is built.
		assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();

		assertTrue(MyApplication.getDBExist());
		// A non-empty file in the runner's device directory shows that the database was really
		// written, not only flagged as present.
		assertTrue(new File(AppTestRunner.DEVICE_DIR, "spotem.sqlite").length() > 0);
		assertTrue(MyApplication.getDBHandle().isOpen());
		assertNotNull(activity.findViewById(R.id.txtloginid));
		assertTrue(activity.findViewById(R.id.txtlnpaswd) instanceof EditText);
		assertTrue(activity.findViewById(R.id.btnLogin) instanceof Button);
	}
}
