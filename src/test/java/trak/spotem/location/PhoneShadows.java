/*
 * Registers shadow classes for TabHost, its TabSpec, ActivityGroup and TabActivity. None of them
 * replaces any method, so under the test runner these calls reach the framework's own code.
 * FrameworkTabActivity extends the activity-group shadow, just as TabActivity extends
 * ActivityGroup. The one method that is replaced forces an SDK-sandbox flag to false.
 */
package trak.spotem.location;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

import android.app.ActivityGroup;
import android.app.TabActivity;
import android.widget.TabHost;

/**
 * The phone's own tab screens (listed in robolectric.properties): Robolectric's TabActivity/TabHost
 * shadows only pretend (no indicators in the TabWidget, no tab activities), so these let the
 * framework's TabHost and LocalActivityManager run, as on a phone.
 */
public class PhoneShadows {
	/**
	 * Extends ShadowViewGroup so that TabHost keeps the view-group shadowing of its superclass.
	 */
	@Implements(TabHost.class)
	public static class FrameworkTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class FrameworkTabSpec {
	}

	@Implements(ActivityGroup.class)
	public static class FrameworkActivityGroup extends ShadowActivity {
	}

	@Implements(TabActivity.class)
	public static class FrameworkTabActivity extends FrameworkActivityGroup {
	}

	/** A phone without SDK-sandbox activities (the launch path would ask a package service Robolectric lacks). */
	@Implements(className = "com.android.sdksandbox.flags.Flags", isInAndroidSdk = false)
	public static class NoSdkSandboxActivities {
		@Implementation
		protected static boolean sandboxActivitySdkBasedContext() {
			// The answer is the same false on every call.
			return false;
		}
	}
}
