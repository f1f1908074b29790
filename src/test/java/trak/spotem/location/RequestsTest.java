/*
 * Drives request flows between phones end to end. person() registers accounts on the backend;
 * link(), ask() and event() act as the other phones through API calls; onPhoneOf() logs this phone
 * in through the login screen. Each test then makes this phone poll, either by firing the alarm
 * that login set (pollByAlarm) or by switching to manual polling and pressing the poll button
 * (pollByButton). Both end in runPoll, which runs TaskPollService and waits for it to release the
 * wake lock. Results are checked in the local tables, in the views, and in what the backend later
 * reports to the other accounts.
 */
package trak.spotem.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static trak.spotem.location.TestUtil.text;

import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import trak.spotem.location.dbclasses.Messages;
import trak.spotem.location.dbclasses.Tracks;
import trak.spotem.location.dbclasses.WatchUsers;
import trak.spotem.location.utils.API;

/**
 * Issue 5, requests between two phones: join requests, asking for a location with a message,
 * the message list and the poll. This phone is one person's; the others' phones are played by
 * calls to the backend stand-in.
 */
@RunWith(AppTestRunner.class)
public class RequestsTest {
	/**
	 * One password for every account person() registers, so onPhoneOf can log any of them in.
	 */
	private static final String PW = "pw-123";
	/**
	 * Seeded from the clock and only ever incremented, so each request time in a run is distinct
	 * and rising. Two ask() calls in the same millisecond still get t+1 and t+2.
	 */
	private static final AtomicLong TME = new AtomicLong(System.currentTimeMillis());

	@Test
	public void joinRequestSeenByPollIsAcceptedInPendingPopup() throws Exception {
		String[] a = person("jra"), b = person("jrb"), c = person("jrc");
		// a asks to watch b straight on the backend; b's phone learns of it only through its next
		// poll.
		api().executeAddUsersToWatch(a[0], b[0]);
		onPhoneOf(b);
		Watchings w = watchings();
		pollByAlarm();
		// The tag "pendingrqst" marks the button as opening pending join requests rather than
		// syncing.
		TestUtil.await("request button", () -> "pendingrqst".equals(Watchings.btnOpenRequest.getTag()));
		Watchings.btnOpenRequest.performClick();
		// The click only queues an intent; the popup is built here from that very intent, so it
		// sees the extras Watchings put in.
		PopPendingRequests pop = Robolectric.buildActivity(PopPendingRequests.class, started(w, PopPendingRequests.class))
				.setup().get();
		ViewGroup rows = (ViewGroup) pop.findViewById(R.id.lnrlytpendingrequests);
		TestUtil.await("request row", () -> rows.getChildCount() == 1);
		assertEquals("Fn" + a[1] + " Ln", text(rows.getChildAt(0), R.id.txtvwUsername));
		// The row must be ticked before Accept, or there is nobody to accept.
		rows.getChildAt(0).findViewById(R.id.rellyt_useritem).performClick();
		pop.findViewById(R.id.btnAcceptrequest).performClick();
		// The popup finishes once the acceptance has gone through, so isFinishing marks the end of
		// the work.
		TestUtil.await("accepted", pop::isFinishing);

		assertEquals("A", new WatchUsers(b[0], a[0]).getWatchFlag());
		assertEquals("Y", TestUtil.prefs().readPreferences("SPOTEM_USER_AUTOSHOW_PENDLIST_" + b[0], ""));
		// a's own event check reports b's answer to a's join request, with trk_accept "A".
		JSONArray accepted = event(a[0], "").getJSONArray("pendingusers_joinrequest");
		assertEquals(b[0], accepted.getJSONObject(0).getString("trk_uid"));
		assertEquals("A", accepted.getJSONObject(0).getString("trk_accept"));

		// auto-show kept on: the next request opens the popup by itself
		assertNull(started(null, PopPendingRequests.class));
		// The pending-list flag was stored as "Y" above, so c's request alone must make the poll
		// open the popup. The popup is then started from the application, which is why
		// started(null, ...) looks there.
		api().executeAddUsersToWatch(c[0], b[0]);
		pollByAlarm();
		assertNotNull(started(null, PopPendingRequests.class));
	}

	@Test
	public void acceptanceSeenByPollMakesWatcherRowActive() throws Exception {
		String[] a = person("aca"), b = person("acb");
		api().executeAddUsersToWatch(a[0], b[0]);
		onPhoneOf(a);
		Watchings w = syncedWatchings(b[0]);
		// Until b accepts, the row shows the waiting text in place of a location.
		assertEquals("Waiting for user to join", text(row(w, b[0]), R.id.txtvwUserlocation));
		api().executeUpdateUserRequestsToWatch(b[0], a[0]);
		pollByButton(w);
		// The row is looked up again on every check, with a null guard, so a list redrawn by the
		// poll is followed.
		TestUtil.await("row active", () -> row(w, b[0]) != null
				&& ("A:" + b[0]).equals(row(w, b[0]).findViewById(R.id.btnTrackuser).getTag()));
		assertEquals("A", new WatchUsers(b[0], a[0]).getWatchFlag());
	}

	@Test
	public void locationAskedWithMessageIsCompletedWithReplyOnNextPoll() throws Exception {
		String[] a = person("ama"), b = person("amb");
		link(a, b);
		onPhoneOf(a);
		Watchings w = syncedWatchings(b[0]);
		askThroughBinoculars(w, b[0], "where are you?");
		TestUtil.await("request sent", () -> ShadowToast.showedToast("Successfuly sent tracking message."));
		// This is the request a has just sent, still flagged "N". The time bound of one second
		// past the clock takes in a request stamped this very instant.
		Tracks asked = new Tracks().getListByTracker(a[0], "N", Long.toString(System.currentTimeMillis() + 1000)).get(0);
		assertEquals(b[0], asked.getTrackedUserID());

		// the watched person's phone sees the request and replies
		JSONObject req = event(b[0], "").getJSONArray("tracksrequest_bywatchers").getJSONObject(0);
		assertEquals("where are you?", req.getString("sent_msg"));
		// The reply echoes the request's trk_tme as snt_dte, which ties the coordinates and "at
		// home" to a's request.
		api().executePostMessageReplies("{\"lastloggeduserid\":\"" + b[0] + "\",\"post_messagereplies\":[{\"snt_dte\":\""
				+ req.getString("trk_tme") + "\",\"trk_uid\":\"" + b[0] + "\",\"trk_by\":\"" + a[0]
				+ "\",\"trk_lat\":\"12.5\",\"trk_lon\":\"77.25\",\"isinfostale\":\"N\",\"trk_done\":\"Y\",\"recv_msg\":\"at home\"}]}");

		pollByButton(w);
		// Tracks rows are keyed by request time, tracked user and tracker, so the same key finds
		// the now completed request.
		Tracks done = new Tracks(asked.getTrackTime(), b[0], a[0]);
		assertEquals("Y", done.getTrackDataComplete());
		assertEquals(12.5, done.getTrackedLat(), 1e-9);
		assertEquals(77.25, done.getTrackedLon(), 1e-9);
		assertEquals("at home", new Messages(b[0], asked.getTrackTime(), a[0]).getRecievedMessage());
		// A completed request brings up the button that shows the watched users' locations.
		TestUtil.await("show locations", () -> Watchings.btnLoadWatchUserLocation.getVisibility() == View.VISIBLE);
	}

	@Test
	public void alarmPollAnswersPlainRequestAcknowledgesAlertsAndReleasesLock() throws Exception {
		String[] a = person("pla"), b = person("plb"), d = person("pld");
		link(a, b);
		// A plain request (empty message) is answered by the poll on its own, unlike a message,
		// which waits for a typed reply.
		String tme = ask(a[0], b[0], "");
		// Drawn from TME so the alert time differs from the request time tme.
		String at = Long.toString(TME.incrementAndGet());
		api().executeAlertMembers("{\"trk_tme\":\"" + at + "\",\"trk_dte\":\"2024-05-01 10:00:00\","
				+ "\"lastloggeduserid\":\"" + d[0] + "\",\"trk_lat\":\"1.5\",\"trk_lon\":\"2.5\",\"isinfostale\":\"N\","
				+ "\"trk_info\":\"\",\"trk_done\":\"Y\",\"sent_msg\":\"help\",\"recv_msg\":\"\","
				+ "\"emergency_alerts\":[{\"trk_by\":\"" + b[0] + "\",\"bysms\":\"M\"}]}", "sendemergencyalert");
		onPhoneOf(b);
		// The fix must arrive before the poll, so that the answer to a's request carries 12.5 and
		// 77.25.
		fix(12.5, 77.25);
		// Read before polling, so the later > check proves that this poll stamped a new time.
		long before = TestUtil.prefs().readPreferences("SPOTEM_LAST_POLLED_TIME_" + b[0], (long) 0);

		pollByAlarm();
		JSONObject done = event(a[0], "").getJSONArray("users_trackrequestcomplete").getJSONObject(0);
		assertEquals(tme, done.getString("trk_tme"));
		assertEquals("12.5", done.getString("trk_lat"));
		assertEquals("77.25", done.getString("trk_lon"));
		assertTrue(new Tracks().isAlertExist(at, d[0], b[0]));
		// An empty list for b shows that the poll acknowledged d's alert on the backend.
		assertEquals(0, event(b[0], "").getJSONArray("emergency_trackalerts").length());
		assertTrue(TestUtil.prefs().readPreferences("SPOTEM_LAST_POLLED_TIME_" + b[0], (long) 0) > before);
		NotificationManager nm = (NotificationManager) TestUtil.context().getSystemService(Context.NOTIFICATION_SERVICE);
		// Exactly one notification: the alert, with nothing posted for the plain request.
		assertEquals(1, shadowOf(nm).size());
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Emergency Alert(Spot'em)", shadowOf(n).getContentTitle());
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(ShowEmergencyAlerts.class.getName(), tap.getComponent().getClassName());
		assertEquals(b[0], tap.getStringExtra("CURR_LOGGED_USER"));
	}

	@Test
	public void messagesAreListedAndAnsweredOneAndAll() throws Exception {
		String[] a = person("msa"), b = person("msb"), d = person("msd");
		link(a, b);
		link(d, b);
		onPhoneOf(b);
		// b watches nobody, so there is no row to check (null).
		Watchings w = syncedWatchings(null);
		String t1 = ask(a[0], b[0], "first?");
		pollByButton(w);
		// "messgrqst" marks the button as opening message requests.
		TestUtil.await("message button", () -> "messgrqst".equals(Watchings.btnOpenMessages.getTag()));
		Watchings.btnOpenMessages.performClick();
		PopMessageRequests pop = Robolectric.buildActivity(PopMessageRequests.class, started(w, PopMessageRequests.class))
				.setup().get();
		ViewGroup rows = (ViewGroup) pop.findViewById(R.id.lnrlytmessagerequests);
		TestUtil.await("message row", () -> rows.getChildCount() == 1);
		assertEquals("first?", text(rows.getChildAt(0), R.id.txtvwfromMsg));

		// a location request, then a second message, reach the server before the reply: the reply's
		// answer brings both, and the location is sent at once
		TestUtil.prefs().writePreferences("SPOTEM_APP_GEO_LAT_" + b[0], "12.5");
		// A stored position for b, which is what d's plain request is answered with when the reply
		// goes out.
		TestUtil.prefs().writePreferences("SPOTEM_APP_GEO_LON_" + b[0], "77.25");
		String where = ask(d[0], b[0], "");
		// Both of d's requests reach the server after the list was loaded; the answer to the reply
		// is what brings them to the phone.
		String t2 = ask(d[0], b[0], "second?");
		((EditText) rows.getChildAt(0).findViewById(R.id.edttxtreplyMsg)).setText("one");
		rows.getChildAt(0).findViewById(R.id.btnReply).performClick();
		// After the reply, only "second?" is listed: "first?" is answered and d's plain request
		// was completed at once.
		TestUtil.await("second listed", () -> rows.getChildCount() == 1 && "second?".equals(text(rows.getChildAt(0), R.id.txtvwfromMsg)));
		assertEquals("one", completed(a[0], t1).getString("recv_msg"));
		assertEquals("12.5", completed(d[0], where).getString("trk_lat"));

		((EditText) rows.getChildAt(0).findViewById(R.id.edttxtreplyMsg)).setText("two");
		// Submit-all sends the reply typed in every listed row; here that is "two" for t2.
		pop.findViewById(R.id.btnSubmitAllReplies).performClick();
		TestUtil.await("list emptied", () -> rows.getChildCount() == 0);
		assertEquals("two", completed(d[0], t2).getString("recv_msg"));

		// closed with auto-show ticked: the next message opens the list by itself
		pop.findViewById(R.id.btnclosepopupwindow).performClick();
		// The list was closed with auto-show on, so the next message opens it without a click.
		ask(a[0], b[0], "third?");
		pollByButton(w);
		assertNotNull(started(null, PopMessageRequests.class));
	}

	@Test
	public void requestsRefusedWithoutInternet() throws Exception {
		String[] a = person("nia"), b = person("nib");
		link(a, b);
		onPhoneOf(a);
		Watchings w = syncedWatchings(b[0]);
		TestUtil.prefs().writePreferences("SPOTEM_INTERNET_ON", false);
		// Captured before the click, so assertSame proves that no request dialog was opened.
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		row(w, b[0]).findViewById(R.id.btnTrackuser).performClick();
		assertEquals("Please connect to internet!", ShadowToast.getTextOfLatestToast());
		assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
		// Cleared so that the next toast check can only be matched by the poll button's own toast.
		ShadowToast.reset();
		Watchings.btnPollData.performClick();
		assertEquals("Please connect to internet!", ShadowToast.getTextOfLatestToast());
		// No TaskPollService start was queued, so nothing was polled.
		assertNull(startedService());
		// Neither click stored a request.
		assertEquals(0, new Tracks().getListByTracker(a[0], "N", Long.toString(System.currentTimeMillis() + 1000)).size());
	}

	@Test
	public void binocularsAskAgainAfterTrackingIsSwitchedBackOn() throws Exception {
		String[] a = person("bra"), b = person("brb");
		link(a, b);
		onPhoneOf(a);
		Watchings w = syncedWatchings(b[0]);
		row(w, b[0]).findViewById(R.id.rellyt_useritem).performClick();
		// The row click opens the track viewer for b; its intent is needed to hand a result back.
		Intent viewer = started(w, UserTracksViewer.class);
		// The viewer's answer that tracking of b was switched back on ("WATCH_STATUS" "Y").
		Intent result = new Intent().putExtra("REQ_ACTION", "WATCH_STATUS_CHANGED").putExtra("WATCH_STATUS", "Y")
				.putExtra("TRACKED_USERID", b[0]);
		// Sent with RESULT_CANCELED, the code a screen returns when left by back; the extras still
		// carry the change.
		shadowOf(w).receiveResult(viewer, Activity.RESULT_CANCELED, result);
		askThroughBinoculars(w, b[0], "");
		// Exactly one pending request shows the binoculars sent again.
		assertEquals(1, new Tracks().getListByTracker(a[0], "N", Long.toString(System.currentTimeMillis() + 1000)).size());
	}

	@Test
	public void ownRequestAnswersWatchersAndShowsJoinRequests() throws Exception {
		String[] a = person("ora"), b = person("orb"), c = person("orc"), d = person("ord");
		// b watches a, so the binoculars have a row on b's phone; a and d in turn watch b, so
		// their requests reach b.
		link(b, a);
		link(a, b);
		link(d, b);
		onPhoneOf(b);
		fix(12.5, 77.25);
		Watchings w = syncedWatchings(a[0]);
		String plain = ask(a[0], b[0], "");
		ask(d[0], b[0], "with a message");
		api().executeAddUsersToWatch(c[0], b[0]);
		// b's own request to a also polls, which answers a's plain request with b's fix and brings
		// in c's join request.
		askThroughBinoculars(w, a[0], "");
		TestUtil.await("join request shown", () -> "pendingrqst".equals(Watchings.btnOpenRequest.getTag())
				&& Watchings.btnOpenRequest.getVisibility() == View.VISIBLE);
		assertEquals("12.5", completed(a[0], plain).getString("trk_lat"));
	}

	// ------------------------------------------------------------ the phone and the other phones

	private static API api() {
		// A new API on the app context for each call, with no phone state shared between calls.
		return new API(TestUtil.context(), false);
	}

	/** Another person's account on the backend: {user id, login name}. */
	private static String[] person(String base) throws Exception {
		// Returns {id from register, login}; index 0 goes to API calls, index 1 to the login
		// screen.
		String login = TestUtil.uniq(base);
		return new String[] { TestUtil.register(login, PW), login };
	}

	/** The watcher asks to watch and the watched person accepts, each from their phone. */
	private static void link(String[] watcher, String[] watched) {
		// The add must come first, so that the watched side has a request to accept.
		api().executeAddUsersToWatch(watcher[0], watched[0]);
		api().executeUpdateUserRequestsToWatch(watched[0], watcher[0]);
	}

	/** A usereventcheck from another person's phone, with one new request (or none). */
	private static JSONObject event(String me, String newRequest) throws Exception {
		// newRequest is pasted into the array as is, so it must be one JSON object or empty. The
		// other lists are sent empty, so the check reports nothing old or pending.
		return new JSONObject(api().executeUserEventCheck("{\"lastloggeduserid\":\"" + me + "\",\"users_newtrackrequest\":["
				+ newRequest + "],\"users_oldtrackrequest\":[],\"pendingusers_joinrequest\":[]}"));
	}

	/** Another person's phone asks `watched` for a location; returns the request time. */
	private static String ask(String by, String watched, String msg) throws Exception {
		// The time is the request's key; it is returned so completed() can find the answer.
		String tme = Long.toString(TME.incrementAndGet());
		// JSONObject.quote escapes the message; "" makes a plain location request.
		event(by, "{\"trk_tme\":\"" + tme + "\",\"trk_dte\":\"2024-05-01 10:00:00\",\"trk_uid\":\"" + watched
				+ "\",\"trk_by\":\"" + by + "\",\"bysms\":\"N\",\"trk_done\":\"N\",\"trk_typ\":\"A\",\"sent_msg\":"
				+ JSONObject.quote(msg) + "}");
		return tme;
	}

	/** The asker's phone learns that its request was answered. */
	private static JSONObject completed(String by, String tme) throws Exception {
		// Linear search by trk_tme. A miss fails with the whole list, so the failure shows what
		// the backend returned.
		JSONArray list = event(by, "").getJSONArray("users_trackrequestcomplete");
		for (int i = 0; i < list.length(); i++)
			if (list.getJSONObject(i).getString("trk_tme").equals(tme))
				return list.getJSONObject(i);
		throw new AssertionError("request " + tme + " not completed: " + list);
	}

	private static void onPhoneOf(String[] p) {
		TestUtil.loginThroughScreen(p[1], PW);
		// Requests are refused while this is false; see requestsRefusedWithoutInternet.
		TestUtil.prefs().writePreferences("SPOTEM_INTERNET_ON", true);
	}

	/** A location fix, delivered as the location poller delivers it. */
	private static void fix(double lat, double lon) {
		Location l = new Location("gps");
		l.setLatitude(lat);
		l.setLongitude(lon);
		// Calls onReceive directly, with the location under the extra key the receiver reads.
		new LocationReceiver().onReceive(TestUtil.context(),
				new Intent(TestUtil.context(), LocationReceiver.class).putExtra("trak.spotem.location.EXTRA_LOCATION", l));
	}

	private static Watchings watchings() {
		Watchings w = Robolectric.buildActivity(Watchings.class).setup().get();
		// Waits until the list has drawn at least one row.
		TestUtil.await("watch list", () -> ((ViewGroup) w.findViewById(R.id.rellytwatcheduserlist)).getChildCount() > 0);
		return w;
	}

	/** The watch tab, opened again after its sync button brought the links made on other phones. */
	private static Watchings syncedWatchings(String shownId) {
		// The tab starts in sync mode (tag "syncrqst"); pressing it fetches the links made on the
		// backend.
		ActivityController<Watchings> first = Robolectric.buildActivity(Watchings.class).setup();
		assertEquals("syncrqst", Watchings.btnOpenRequest.getTag());
		Watchings.btnOpenRequest.performClick();
		TestUtil.await("synced", () -> !"syncrqst".equals(Watchings.btnOpenRequest.getTag()));
		// The first instance is torn down, and the one built next lays out its list from the
		// synced tables.
		first.pause().stop().destroy();
		Watchings w = watchings();
		if (shownId != null)
			assertNotNull(row(w, shownId));
		return w;
	}

	private static View row(Watchings w, String id) {
		// Rows are tagged with the watched user's id.
		return w.findViewById(R.id.rellytwatcheduserlist).findViewWithTag(id);
	}


	private static void askThroughBinoculars(Watchings w, String id, String msg) {
		View btn = row(w, id).findViewById(R.id.btnTrackuser);
		btn.performClick();
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dlg.findViewById(R.id.edttxtmsg)).setText(msg);
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The button is enabled again once the send task is done, so this waits for the request to
		// be stored.
		TestUtil.await("request task", btn::isEnabled);
	}

	/** The next started activity of that class (from the activity, or from the app when null). */
	private static Intent started(Activity from, Class<?> cls) {
		TestUtil.await("started " + cls.getSimpleName(), () -> true);
		Application app = (Application) TestUtil.context();
		Intent i;
		// Each intent taken is consumed, including non-matching ones, so a later call only sees
		// newer starts. Returns null when the queue runs dry.
		while ((i = from == null ? shadowOf(app).getNextStartedActivity() : shadowOf(from).getNextStartedActivity()) != null)
			if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName()))
				return i;
		return null;
	}

	private static Intent startedService() {
		Intent i;
		// Like started(), this drops every queued service start up to and including the poll
		// service.
		while ((i = shadowOf((Application) TestUtil.context()).getNextStartedService()) != null)
			if (i.getComponent().getClassName().equals(TaskPollService.class.getName()))
				return i;
		return null;
	}

	/** Runs the poll service the way the system runs a started service, until it lets the wake lock go. */
	private static void runPoll() {
		Intent i = startedService();
		assertNotNull("poll service started", i);
		// Whoever queued the service took the wake lock; the service must hold it until its work
		// ends.
		assertTrue(WakefulIntentService.getLock(TestUtil.context()).isHeld());
		// Start id 1 on a fresh service, as the system delivers a first start.
		Robolectric.buildService(TaskPollService.class, i).create().startCommand(0, 1);
		// Released lock means the poll finished, whether it succeeded or not.
		TestUtil.await("poll done", () -> !WakefulIntentService.getLock(TestUtil.context()).isHeld());
		TestUtil.await("broadcasts", () -> true);
	}

	/** The alarm that login set fires. */
	private static void pollByAlarm() {
		AlarmManager am = (AlarmManager) TestUtil.context().getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = null;
		// The last matching alarm is kept; only the poll action counts, not other alarms the app
		// set.
		for (ShadowAlarmManager.ScheduledAlarm s : shadowOf(am).getScheduledAlarms())
			if (s.operation != null && "trak.spotem.location.checkrequesttoserver".equals(shadowOf(s.operation).getSavedIntent().getAction()))
				alarm = s;
		assertNotNull("poll alarm set at login", alarm);
		shadowOf(am).fireAlarm(alarm);
		TestUtil.await("alarm", () -> true);
		runPoll();
	}

	/** Manual polling chosen in the settings shows the poll button, which the user presses. */
	private static void pollByButton(Watchings w) {
		// "M" is stored for the user now logged in; the broadcast makes Watchings reread it and
		// show the poll button.
		TestUtil.prefs().writePreferences("SPOTEM_TRACKINGTYPE_" + TestUtil.prefs().readPreferences("SPOTEM_USERID", ""), "M");
		TestUtil.context().sendBroadcast(new Intent("trak.spotem.location.pollingtype_waschanged"));
		TestUtil.await("poll button", () -> Watchings.btnPollData.getVisibility() == View.VISIBLE);
		Watchings.btnPollData.performClick();
		runPoll();
	}
}
