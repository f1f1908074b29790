/*
 * Helpers the Robolectric tests share: they pump the main looper while the app's background tasks
 * finish, create uniquely named accounts on the backend, log in through the real login screen and
 * seed the local watch tables. await is the synchronisation point, so helpers that start
 * background work return only after polling through it. No state lives here except the name
 * counter; everything else is kept in the app's preferences and database.
 */
package trak.spotem.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import trak.spotem.location.dbclasses.WatchUsers;
import trak.spotem.location.dbclasses.WatchedUserData;
import trak.spotem.location.utils.API;
import trak.spotem.location.utils.SPOTShPreferences;

/** What the tests share: waiting for the app's background work, accounts on the backend stand-in, and a logged-in phone. */
public final class TestUtil {
	/**
	 * Shared by uniq and register, so names and phone numbers differ within a run even when two
	 * nanoTime readings agree.
	 */
	private static final AtomicInteger SEQ = new AtomicInteger();

	private TestUtil() {}

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * A new wrapper on each call; nothing is held in this class.
	 */
	public static SPOTShPreferences prefs() {
		return new SPOTShPreferences(context());
	}

	/** A login name no earlier test used (the stand-in keeps its accounts for the whole run). */
	public static String uniq(String base) {
		// The remainder and the counter are concatenated as text, e.g. base trkme, remainder 4821
		// and counter 3 give trkme48213.
		return base + (System.nanoTime() % 100000) + SEQ.incrementAndGet();
	}

	/** Runs the main looper until cond holds (the app's AsyncTasks work on real threads). */
	public static void await(String what, BooleanSupplier cond) {
		// Idle comes before each check so callbacks that the background threads have posted run
		// first; fail throws, so the loop ends at the 60 second deadline.
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Another person's phone registering with the backend, as RegisterActivity does; returns the user id. */
	public static String register(String login, String password) throws Exception {
		// Phone numbers are 555 followed by the shared counter, so no two accounts get the same
		// one.
		JSONObject r = new JSONObject(new API(context(), false).executeUpdateProfile("register", "", login, "Fn" + login,
				"Ln", login + "@mail.example", password, "N", "", "555" + SEQ.incrementAndGet(), "imei", "sim", "in", "GSM",
				"M", "1990-01-01", ""));
		// The whole response becomes the failure message; status is compared case-insensitively.
		assertEquals(r.toString(), "ok", r.getString("status").toLowerCase());
		return r.getString("userid");
	}

	/** Logs in on this phone through the login screen; returns the user id once the main screen is asked for. */
	public static String loginThroughScreen(String login, String password) {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) a.findViewById(R.id.txtloginid)).setText(login);
		((EditText) a.findViewById(R.id.txtlnpaswd)).setText(password);
		a.findViewById(R.id.btnLogin).performClick();
		// peekNextStartedActivity leaves the intent queued, so callers can still read it
		// afterwards.
		await("login", () -> {
			Intent next = shadowOf(a).peekNextStartedActivity();
			return next != null && next.getComponent().getClassName().equals(SpotemActivity.class.getName());
		});
		// Empty string if login never stored an id.
		return prefs().readPreferences("SPOTEM_USERID", "");
	}

	/** The text a screen or a row shows in its TextView id. */
	public static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The state a passed licence check leaves (tests of the main screen begin behind the gate). */
	public static void licensed() {
		prefs().writePreferences("SPOTEM_ISLICENSED", "Y");
		prefs().writePreferences("SPOTEM_LICENSEID", context().getString(R.string.publiclicense_key));
	}

	/** What syncing leaves on the phone for one watched person. */
	public static void seedWatch(String me, String uid, String name, String gender, String flag, String status) {
		// The fields filled are the ones a watched person's row shows; the mobile number is 555
		// followed by the id.
		WatchedUserData d = new WatchedUserData(uid);
		d.setTrackMobileNo("555" + uid);
		d.setTrackUserStatus("Y");
		d.setTrackUserName(name);
		d.setTrackUserNetworkCountryCode("in");
		d.setTrackUserDOB("1990-01-01");
		d.setTrackUserGender(gender);
		d.commit();
		WatchUsers wu = new WatchUsers(uid, me);
		wu.setTrackedUserID(uid);
		wu.setWatchFlag(flag);
		wu.setWatchedStatus(status);
		wu.setWatchedBy(me);
		wu.setDataOnServer("Y");
		wu.commit();
	}
}
