/*
 * Tests emergency alerting from end to end. Contacts are saved on EmergencySetting, recipients are
 * picked in PopAlerters, and TaskAlertService sends SMS through the SMS shadow, mail through a
 * local GreenMail SMTP server and member alerts through the backend. Rows stay pending in the
 * local Tracks table until delivery is confirmed. Each test logs in through the real screens and
 * stores contacts with a fixed place, then starts the alert service itself from the intent the app
 * asked for. Before every test, system properties point mail at a free port; a server listens
 * there only after startMail, so in tests that never call it, mail fails and stays pending.
 * Results are read back from the SMS shadow, received mails, the member's backend reply and the
 * count of pending rows.
 */
package trak.spotem.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static trak.spotem.location.TestUtil.await;
import static trak.spotem.location.TestUtil.context;
import static trak.spotem.location.TestUtil.prefs;
import static trak.spotem.location.TestUtil.text;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.mail.internet.MimeMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import trak.spotem.location.dbclasses.Tracks;
import trak.spotem.location.dbclasses.Users;
import trak.spotem.location.dbclasses.WatchedUserData;
import trak.spotem.location.utils.API;
import trak.spotem.location.utils.ClickSpan;
import trak.spotem.location.utils.EmergencyAlertTask;

@RunWith(AppTestRunner.class)
public class EmergencyTest {
	private static final String PHONE = "5551234", MAIL = "kin@mail.example";
	/**
	 * Picked for each test by mailPort; startMail binds the server to this same port.
	 */
	private int smtpPort;
	private GreenMail smtp;
	/**
	 * The logged user's id; loginWithContacts and senderAlerting set it, and pending() and the
	 * settings read it.
	 */
	private String me;

	@Before
	public void mailPort() throws Exception {
		// Port 0 lets the system pick a free port; closing the socket frees it again for
		// GreenMail, which binds it only in startMail.
		try (ServerSocket s = new ServerSocket(0)) {
			smtpPort = s.getLocalPort();
		}
		// Set before every test, so mail goes to the local port whether or not a server is running
		// there.
		System.setProperty("spotem.smtp.host", "127.0.0.1");
		System.setProperty("spotem.smtp.port", Integer.toString(smtpPort));
		System.setProperty("spotem.smtp.user", "alerts@mailer.example");
		System.setProperty("spotem.smtp.password", "s3cret");
	}

	@After
	public void stopMail() {
		if (smtp != null)
			smtp.stop();
		// Host and port are left set; the next test's @Before overwrites them.
		System.clearProperty("spotem.smtp.user");
		System.clearProperty("spotem.smtp.password");
	}

	/** A mail server taking mail from the account set in spotem.smtp.user and spotem.smtp.password alone. */
	private void startMail() {
		smtp = new GreenMail(new ServerSetup(smtpPort, "127.0.0.1", "smtp"))
				.withConfiguration(GreenMailConfiguration.aConfig().withUser("alerts@mailer.example", "s3cret"));
		smtp.start();
	}

	/** Logs in on this phone and saves the emergency contacts on EmergencySetting, all alerts on, at a known place. */
	private void loginWithContacts(String member, String phone, String mail) throws Exception {
		String login = TestUtil.uniq("emg");
		TestUtil.register(login, "pw");
		me = TestUtil.loginThroughScreen(login, "pw");
		// setup() takes the activity through create, start and resume, so its views exist before
		// they are filled.
		EmergencySetting es = Robolectric.buildActivity(EmergencySetting.class,
				new Intent().putExtra("CURR_LOGGED_USER", me)).setup().get();
		// With a null member, the first contact field is left as the screen made it.
		if (member != null)
			es.findViewById(R.id.edttxtcontactaddr1).setTag(member + "(M)"); // as PopSpotemMembers leaves it
		((EditText) es.findViewById(R.id.edttxtcontactaddr2)).setText(phone == null ? "" : phone + "(P)");
		((EditText) es.findViewById(R.id.edttxtcontactaddr3)).setText(mail == null ? "" : mail + "(E)");
		// Manual, shutdown and SIM-change alerts are all turned on, so every alert type tested
		// here reaches these contacts.
		for (int id : new int[] { R.id.chkbxalertmanual, R.id.chkbxalertshutdown, R.id.chkbxalertsimchange })
			((CheckBox) es.findViewById(id)).setChecked(true);
		// The toast confirms the save; any other text fails here before any alert is tried.
		es.findViewById(R.id.btnUpdate).performClick();
		assertEquals("Saved emergency details.", ShadowToast.getTextOfLatestToast());

		// The stored place, 18.5/73.25, shows up in alert texts as {18.5lt/73.25ln ...}.
		prefs().writePreferences("SPOTEM_APP_GEO_LAT_" + me, "18.5");
		prefs().writePreferences("SPOTEM_APP_GEO_LON_" + me, "73.25");
	}

	/** The phone's geocoding provider: every position is in one place. */
	@Implements(Geocoder.class)
	public static class PlaceGeocoder {
		@Implementation
		protected List<Address> getFromLocation(double lat, double lon, int max) {
			// Returns one fixed address whatever lat, lon and max are, so the place text in alerts
			// is predictable.
			Address place = new Address(Locale.US);
			place.setFeatureName("Shaniwar Wada");
			place.setLocality("Pune");
			place.setCountryName("India");
			place.setCountryCode("IN");
			return Arrays.asList(place);
		}
	}

	/**
	 * Collects the CheckBox children of the phone, mail and member lists in that order, skipping
	 * any other child view.
	 */
	private static List<CheckBox> boxes(Activity a) {
		List<CheckBox> l = new ArrayList<CheckBox>();
		for (int id : new int[] { R.id.rellytalertphoneidlist, R.id.rellytalertemailidlist, R.id.rellytalertmemberidlist }) {
			ViewGroup g = (ViewGroup) a.findViewById(id);
			for (int i = 0; i < g.getChildCount(); i++)
				if (g.getChildAt(i) instanceof CheckBox)
					l.add((CheckBox) g.getChildAt(i));
		}
		return l;
	}

	/** Settings tab's emergency button, PopAlerters with all listed recipients ticked, back to the tab; returns the service start. */
	private Intent alertFromSettings(SpotSetting tab, int recipients) {
		tab.findViewById(R.id.imgvwemergencyalert).performClick();
		// The tab starts PopAlerters for a result; the test builds the picker from that same
		// intent and later hands its result back to the tab.
		ShadowActivity.IntentForResult asked = shadowOf(tab).getNextStartedActivityForResult();
		PopAlerters pop = Robolectric.buildActivity(PopAlerters.class, asked.intent).setup().get();
		// Recipients are listed in the background, so the count is awaited before submitting.
		await("recipients listed", () -> boxes(pop).size() == recipients);
		((EditText) pop.findViewById(R.id.edttxtalertsubject)).setText("Help");
		((EditText) pop.findViewById(R.id.edttxtalertmessage)).setText("Car broke down");
		pop.findViewById(R.id.btnSubmit).performClick();
		await("recipients returned", pop::isFinishing);
		// Handing the picker's result code and intent back to the tab is what makes it start
		// TaskAlertService.
		shadowOf(tab).receiveResult(asked.intent, shadowOf(pop).getResultCode(), shadowOf(pop).getResultIntent());
		return alertStart();
	}

	/** The last TaskAlertService start among the services started since the last look, or null. */
	private static Intent alertStart() {
		Intent found = null;
		// Drains the whole started-service queue and keeps the last TaskAlertService start; other
		// starts are dropped, so a later call sees only newer ones.
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;)
			if (i.getComponent().getClassName().equals(TaskAlertService.class.getName()))
				found = i;
		return found;
	}

	/** A manual alert as SpotSetting starts it. */
	private static Intent manualAlert(String title, String msg, String... ids) {
		// Recipients are entries with a type suffix: (P) for a phone, (E) for mail, (M) for a
		// member id.
		return new Intent(context(), TaskAlertService.class).putExtra("alert_type", "manual_alert")
				.putExtra("alert_mode", "new_alert").putExtra("alert_title", title).putExtra("alert_msg", msg)
				.putStringArrayListExtra("manual_listofids", new ArrayList<String>(Arrays.asList(ids)));
	}

	private static void runAlertService(Intent started) {
		assertEquals(TaskAlertService.class.getName(), started.getComponent().getClassName());
		// Plays the system: builds the service and delivers the start with startId 1.
		Robolectric.buildService(TaskAlertService.class, started).create().startCommand(0, 1);
	}

	private static void awaitToast(String text) {
		await("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static ShadowSmsManager sms() {
		return shadowOf(SmsManager.getDefault());
	}

	private int pending() {
		// Counts the user's kept emergency alert rows, one per recipient not yet sent or
		// confirmed.
		return new Tracks().getEmergencyAlertCount("", me, "trakdid");
	}

	/** What the member's phone next hears from the stand-in. */
	private static JSONArray alertsFor(String member) throws Exception {
		// Asks the backend for the member's events with empty request lists and keeps only
		// emergency_trackalerts, where each alert sent to him is one element in the order sent.
		return new JSONObject(new API(context(), false).executeUserEventCheck("{\"lastloggeduserid\":\"" + member
				+ "\", \"users_newtrackrequest\":[], \"users_oldtrackrequest\":[], \"pendingusers_joinrequest\":[]}"))
				.getJSONArray("emergency_trackalerts");
	}

	@Test
	@Config(shadows = PlaceGeocoder.class)
	public void manualAlertReachesPhoneMailAndMemberWithPlace() throws Exception {
		// register returns the new user's id, which is used as the member recipient.
		String member = TestUtil.register(TestUtil.uniq("mbr"), "pw");
		loginWithContacts(member, PHONE, MAIL);
		// The online flag is set straight in the preferences, and the alert service goes by it.
		prefs().writePreferences("SPOTEM_INTERNET_ON", true);
		startMail();
		SpotSetting tab = Robolectric.buildActivity(SpotSetting.class).setup().get();

		// nothing ticked: PopAlerters says so and stays open
		tab.findViewById(R.id.imgvwemergencyalert).performClick();
		PopAlerters pop = Robolectric.buildActivity(PopAlerters.class,
				shadowOf(tab).getNextStartedActivityForResult().intent).setup().get();
		// Three recipients: the member, the phone and the mail saved by loginWithContacts.
		await("recipients listed", () -> boxes(pop).size() == 3);
		for (CheckBox b : boxes(pop))
			b.setChecked(false);
		pop.findViewById(R.id.btnSubmit).performClick();
		awaitToast("No recipient's selected for sending alert");
		assertFalse(pop.isFinishing());

		// A second round through the tab with all three recipients ticked; the resulting start is
		// run as the system would run it.
		runAlertService(alertFromSettings(tab, 3));
		awaitToast("Emergency alert done.");

		// The place text joins country name and code, the feature name, an empty field, the
		// locality, and the lat/lon note in braces; the SMS then adds the subject and message
		// joined by a dash.
		String place = "(India:IN), Shaniwar Wada, , Pune, {18.5lt/73.25ln -Emergency alerted by user}";
		ShadowSmsManager.TextSmsParams sent = sms().getLastSentTextMessageParams();
		assertEquals(PHONE, sent.getDestinationAddress());
		assertEquals(place + "msg: Help-Car broke down", sent.getText());

		// Exactly one mail, to the saved address, with the subject as its subject and the place
		// plus the message alone as its body.
		MimeMessage[] mails = smtp.getReceivedMessages();
		assertEquals(1, mails.length);
		assertEquals(MAIL, mails[0].getAllRecipients()[0].toString());
		assertEquals("Help", mails[0].getSubject());
		assertTrue(mails[0].getContent().toString().startsWith(place + "msg: Car broke down"));

		// The member's alert carries the place as trk_info and the message alone as recv_msg.
		JSONObject got = alertsFor(member).getJSONObject(0);
		assertEquals(me, got.getString("trk_uid"));
		assertEquals(place, got.getString("trk_info"));
		assertEquals("Car broke down", got.getString("recv_msg"));

		// the SMS stays pending until the network reports it delivered
		assertEquals(1, pending());
		// Sending the delivery PendingIntent with RESULT_OK stands for the network's delivery
		// report; the handler then removes the row.
		sent.getDeliveryIntent().send(context(), Activity.RESULT_OK, null);
		awaitToast("SMS delivered");
		assertEquals(0, pending());
	}

	@Test
	public void recipientsListedAcrossARotationShowOnlyTheLiveScreensDialog() {
		PausedExecutorService tasks = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(tasks); // the listing steps run when the test says
		ArrayList<String> entries = new ArrayList<String>(Arrays.asList(PHONE + "(P)", MAIL + "(E)"));
		ActivityController<PopAlerters> screen = Robolectric.buildActivity(PopAlerters.class,
				new Intent(context(), PopAlerters.class).putStringArrayListExtra("contactList", entries)).setup();
		PopAlerters old = screen.get();
		// Dialogs shown before the rotation are counted, so only later ones are checked.
		int shown = ShadowDialog.getShownDialogs().size();
		screen.recreate(); // rotated while the list is still being built
		PopAlerters pop = screen.get();
		// Each round runs all queued background work and then idles the main looper, so results
		// posted from that work are handled before the next round.
		for (int step = 0; step < 5; step++) {
			tasks.runAll();
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Both the destroyed screen and the new one end with two boxes, one per entry.
		assertEquals(2, boxes(old).size());
		assertEquals(2, boxes(pop).size());
		// Every dialog shown after the rotation must belong to the new screen, not to the
		// destroyed one.
		for (Dialog d : ShadowDialog.getShownDialogs().subList(shown, ShadowDialog.getShownDialogs().size()))
			assertSame(pop, ((ContextWrapper) d.getContext()).getBaseContext());
	}

	@Test
	public void eachSmsDeliveryReportClearsItsOwnPendingRow() throws Exception {
		// Two phone contacts give two SMS and two pending rows.
		loginWithTwoPhones();
		prefs().writePreferences("SPOTEM_INTERNET_ON", true);
		runAlertService(alertFromSettings(Robolectric.buildActivity(SpotSetting.class).setup().get(), 2));
		// Through the service, the report counts as handled once its toast appears.
		secondSmsDeliveredLeavesOnlyTheFirstPending(() -> "SMS delivered".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void alertTaskSmsDeliveryReportClearsItsOwnPendingRow() throws Exception {
		loginWithTwoPhones();
		// The task sends without the service; its report shows as one fewer pending row.
		new EmergencyAlertTask(context()).execute("manual_alert");
		secondSmsDeliveredLeavesOnlyTheFirstPending(() -> pending() < 2);
	}

	/** Logs in with two emergency phones, PHONE and 5550202. */
	private void loginWithTwoPhones() throws Exception {
		loginWithContacts(null, PHONE, null);
		// Adds a second phone as the fourth contact address, straight in the database.
		Users u = new Users(me);
		u.setContactAddr4("5550202(P)");
		u.commit();
	}

	/** Once both SMS are out, the second one's delivery report comes: only PHONE's row stays pending. */
	private void secondSmsDeliveredLeavesOnlyTheFirstPending(BooleanSupplier reportHandled) throws Exception {
		// Waits until both rows exist and the last SMS went to 5550202, so the report below
		// belongs to the second SMS.
		await("both SMS sent", () -> pending() == 2 && sms().getLastSentTextMessageParams() != null
				&& sms().getLastSentTextMessageParams().getDestinationAddress().equals("5550202"));

		sms().getLastSentTextMessageParams().getDeliveryIntent().send(context(), Activity.RESULT_OK, null);
		await("delivery report handled", reportHandled);
		// Exactly one row remains and it is PHONE's, so the report removed its own row and not the
		// first one.
		ArrayList<Tracks> kept = new Tracks().getEmergencyAlertList("", me, "trakdid", 0, 50);
		assertEquals(1, kept.size());
		assertEquals(PHONE, kept.get(0).getTrackedBy());
	}

	@Test
	public void memberAlertCarriesQuotedTextAndNoEarlierUsersPlace() throws Exception {
		String member = TestUtil.register(TestUtil.uniq("mbr"), "pw");
		loginWithContacts(null, PHONE, null);
		prefs().writePreferences("SPOTEM_INTERNET_ON", true);
		Robolectric.buildActivity(SpotSetting.class).setup(); // it shows the toast when the alert is done
		// Quotes and backslashes in the title and message have to reach the backend unchanged.
		runAlertService(manualAlert("Say \"hi\"", "Keys in C:\\car", member + "(M)"));
		awaitToast("Emergency alert done.");
		assertEquals("Say \"hi\"", alertsFor(member).getJSONObject(0).getString("sent_msg"));
		assertEquals("Keys in C:\\car", alertsFor(member).getJSONObject(0).getString("recv_msg"));

		// another user, with no stored place, alerts him
		String login = TestUtil.uniq("emg");
		TestUtil.register(login, "pw");
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities(); // the login waits for its own main screen
		me = TestUtil.loginThroughScreen(login, "pw");
		// Reset so the awaited toast comes from this second alert and not from the first.
		ShadowToast.reset();
		runAlertService(manualAlert("Help", "", member + "(M)"));
		awaitToast("Emergency alert done.");
		// The new user has no stored place, so the coordinates fall back to 0.0 and no place name
		// comes before them.
		assertEquals("0.0lt/0.0ln -Emergency alerted by user", alertsFor(member).getJSONObject(1).getString("trk_info"));
	}

	@Test
	public void mailThatThrowsIsKeptAndPendingSmsIsResentOffline() throws Exception {
		loginWithContacts(null, PHONE, null);
		prefs().writePreferences("SPOTEM_INTERNET_ON", true);
		// No server is started and the second mail address is malformed, so no mail goes out; each
		// address is kept as a row, so 1 SMS plus 2 mails makes 3 pending.
		runAlertService(manualAlert("Help", "", PHONE + "(P)", MAIL + ",pal@mail..example(E)"));
		await("SMS and both mails kept", () -> pending() == 3);

		prefs().writePreferences("SPOTEM_INTERNET_ON", false);
		// Cleared so that only a resend can set the last SMS again.
		sms().clearLastSentTextMessageParams();
		// pending_alert mode sends the kept rows instead of a new alert, here while offline.
		runAlertService(new Intent(context(), TaskAlertService.class).putExtra("alert_type", "manual_alert")
				.putExtra("alert_mode", "pending_alert"));
		await("SMS resent", () -> sms().getLastSentTextMessageParams() != null);
		assertEquals(PHONE, sms().getLastSentTextMessageParams().getDestinationAddress());
	}

	@Test
	public void noInternetThenFailedMailStaysPendingAndIsResent() throws Exception {
		String member = TestUtil.register(TestUtil.uniq("mbr"), "pw");
		loginWithContacts(member, null, MAIL);
		SpotSetting tab = Robolectric.buildActivity(SpotSetting.class).setup().get();

		// Offline, the alert only shows a warning and the member gets nothing.
		prefs().writePreferences("SPOTEM_INTERNET_ON", false);
		runAlertService(alertFromSettings(tab, 2));
		awaitToast("Please connect to internet for mailing/online submission.");
		assertEquals(0, alertsFor(member).length());

		// online, but the mail server is down: the member gets it, the mail is kept as a type E row
		prefs().writePreferences("SPOTEM_INTERNET_ON", true);
		runAlertService(alertFromSettings(tab, 2));
		awaitToast("Emergency alert done.");
		assertEquals(1, alertsFor(member).length());
		// Only the mail row stays, marked type E; the member's alert went through online and left
		// no row.
		ArrayList<Tracks> kept = new Tracks().getEmergencyAlertList("", me, "trakdid", 0, 50);
		assertEquals(1, kept.size());
		assertEquals(MAIL, kept.get(0).getTrackedBy());
		assertEquals("E", kept.get(0).getTrackedBySMS());
		// Y marks the user as having alerts still pending.
		assertEquals("Y", prefs().readPreferences("SPOTEM_PENDING_EMERGENCYALERT_" + me, ""));

		// the next poll asks for the pending alerts, and they are sent again
		startMail();
		// A poll run is what starts the resend; the test waits for that start.
		Robolectric.buildService(TaskPollService.class, new Intent(context(), TaskPollService.class)).create()
				.startCommand(0, 1);
		// A one-element array lets the lambda keep the start it found.
		Intent[] resend = new Intent[1];
		await("resend started", () -> (resend[0] = alertStart()) != null);
		assertEquals("pending_alert", resend[0].getStringExtra("alert_mode"));
		runAlertService(resend[0]);
		await("mail resent", () -> smtp.getReceivedMessages().length == 1);
		assertEquals("Help", smtp.getReceivedMessages()[0].getSubject());
		// Once the mail is sent, its row is gone and the flag turns to N.
		await("pending cleared", () -> pending() == 0
				&& "N".equals(prefs().readPreferences("SPOTEM_PENDING_EMERGENCYALERT_" + me, "")));
	}

	@Test
	public void shutdownAndSimChangeAlertStoredContacts() throws Exception {
		loginWithContacts(null, PHONE, null);
		Users u = new Users(me); // as registering on this phone stored them
		u.setTrackedMobileNo("5550001");
		u.setSimSerielNo("SIM-1");
		u.commit();
		// The phone's line number and SIM serial match the stored user, so a SIM state change
		// raises nothing at first.
		TelephonyManager tm = context().getSystemService(TelephonyManager.class);
		shadowOf(tm).setLine1Number("5550001");
		shadowOf(tm).setSimSerialNumber("SIM-1");

		// Drains earlier starts, so the null check below sees only what this broadcast caused.
		alertStart();
		context().sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED"));
		await("idle", () -> true);
		assertNull(alertStart());

		// The new serial differs from the stored SIM-1, so every case below must raise an alert.
		shadowOf(tm).setSimSerialNumber("SIM-2");
		// Each row holds the broadcast action, the expected alert_type, and the text the SMS has
		// to end with before its closing brace.
		String[][] cases = { { "android.intent.action.SIM_STATE_CHANGED", "simchange_alert", "Device sim changed" },
				{ Intent.ACTION_BOOT_COMPLETED, "simchange_alert", "Device sim changed" },
				{ Intent.ACTION_SHUTDOWN, "shutdown_alert", "Device was shutdown" } };
		for (String[] c : cases) {
			sms().clearLastSentTextMessageParams();
			context().sendBroadcast(new Intent(c[0]));
			Intent[] started = new Intent[1];
			await(c[0] + " alert", () -> (started[0] = alertStart()) != null);
			// The action is the assertion message, so a failing case names itself.
			assertEquals(c[0], c[1], started[0].getStringExtra("alert_type"));
			runAlertService(started[0]);
			await(c[0] + " SMS", () -> sms().getLastSentTextMessageParams() != null);
			assertEquals(PHONE, sms().getLastSentTextMessageParams().getDestinationAddress());
			assertTrue(sms().getLastSentTextMessageParams().getText().endsWith(c[2] + "}"));
		}
	}

	/** A member who registered elsewhere asked to watch the logged user (so this phone knows him) and sends him alerts. */
	private String senderAlerting(int alerts) throws Exception {
		String login = TestUtil.uniq("snd");
		String sender = TestUtil.register(login, "pw");
		String mine = TestUtil.uniq("rcv");
		TestUtil.register(mine, "pw");
		// The phone logs in as the receiving user, not as the sender.
		me = TestUtil.loginThroughScreen(mine, "pw");
		new API(context(), false).executeAddUsersToWatch(sender, me);
		// Every alert carries today's date and its own trk_tme (now plus i), so all of them fall
		// on today and no two are the same.
		String day = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		for (int i = 0; i < alerts; i++)
			new API(context(), false).executeAlertMembers("{\"trk_tme\":\"" + (System.currentTimeMillis() + i)
					+ "\", \"trk_dte\":\"" + day + "\", \"lastloggeduserid\":\"" + sender + "\", \"trk_lat\":\"18.5\","
					+ " \"trk_lon\":\"73.25\", \"isinfostale\":\"N\", \"trk_info\":\"Shaniwar Wada, Pune\", \"trk_done\":\"Y\","
					+ " \"sent_msg\":\"Help\", \"recv_msg\":\"Car broke down\","
					+ " \"emergency_alerts\":[{\"trk_by\":\"" + me + "\", \"bysms\":\"M\"}]}", "sendemergencyalert");
		// The tests wait for the notification that follows this poll run.
		Robolectric.buildService(TaskPollService.class, new Intent(context(), TaskPollService.class)).create()
				.startCommand(0, 1);
		return sender;
	}

	private static List<Notification> notes() {
		return shadowOf(context().getSystemService(NotificationManager.class)).getAllNotifications();
	}

	private static List<View> rows(Activity a) {
		// Every child of the track list container counts as one alert row.
		ViewGroup list = (ViewGroup) a.findViewById(R.id.rellytusertrackslist);
		List<View> l = new ArrayList<View>();
		for (int i = 0; i < list.getChildCount(); i++)
			l.add(list.getChildAt(i));
		return l;
	}



	@Test
	public void alertListPagesByDayShowsSenderAndDialsHisPhone() throws Exception {
		// 21 alerts at 20 rows per page give two pages, the second holding one row.
		String sender = senderAlerting(21);
		await("notification", () -> notes().size() == 1);
		WatchedUserData senderData = new WatchedUserData(sender);
		File photo = new File(MyApplication.getTemporaryStorage(), sender + ".png"); // as the watch list's download keeps it
		ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", photo);
		// The photo goes into the stored user data and the temporary file is deleted, so the row's
		// image can only come from storage.
		senderData.insertBin(sender, photo, false);
		photo.delete();

		// Opened with the notification's tap intent, as a tap on it would open it.
		ShowEmergencyAlerts list = Robolectric.buildActivity(ShowEmergencyAlerts.class,
				shadowOf(notes().get(0).contentIntent).getSavedIntent()).setup().get();
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		await("first page", () -> rows(list).size() == 20);
		assertEquals(today + " (21 alerts)", text(list, R.id.txtvwusertrackinfolisthdr));
		assertEquals("page 1 of 2", text(list, R.id.txtvwcurrpagelbl));

		View row = rows(list).get(0);
		assertTrue(text(row, R.id.txtvwUsername).startsWith("Fn"));
		assertEquals(senderData.getTrackUserName(), text(row, R.id.txtvwUsername));
		assertTrue(text(row, R.id.txtvwUserlocation).startsWith("Shaniwar Wada, Pune"));
		assertTrue(text(row, R.id.txtvwUserlocation).endsWith("Help-Car broke down"));
		BitmapDrawable face = (BitmapDrawable) ((ImageView) row.findViewById(R.id.imgvwUserphoto)).getDrawable();
		// Width 7 matches the stored 7x5 image.
		assertEquals(7, face.getBitmap().getWidth());

		TextView phones = (TextView) row.findViewById(R.id.txtvwUserphones);
		String number = senderData.getTrackMobileNo();
		assertTrue(phones.getText().toString().contains(number));
		// The sender's number is the one clickable span, and clicking it starts a call to tel:
		// plus that number.
		ClickSpan[] links = ((Spanned) phones.getText()).getSpans(0, phones.length(), ClickSpan.class);
		assertEquals(1, links.length);
		links[0].onClick(phones);
		Intent call = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + number, call.getData().toString());

		list.findViewById(R.id.btnRightnavdate).performClick(); // no day after today: refused, paging goes on
		assertEquals("No tracks available beyond this date", ShadowToast.getTextOfLatestToast());
		// This button pages within the day, while btnRightnavdate moves between days.
		list.findViewById(R.id.btnpgRightnavdate).performClick();
		await("second page", () -> "page 2 of 2".equals(text(list, R.id.txtvwcurrpagelbl)) && rows(list).size() == 1);

		// The day before has no alerts, and its header uses the singular form (0 alert).
		list.findViewById(R.id.btnLeftnavdate).performClick();
		await("previous day", () -> text(list, R.id.txtvwusertrackinfolisthdr).endsWith("(0 alert)"));
		assertEquals(0, rows(list).size());
	}

	@Test
	public void alertOpenedForItsDayAgesFromNowAndShowsKeptPhoto() throws Exception {
		String sender = senderAlerting(1);
		await("notification", () -> notes().size() == 1);
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		ShowEmergencyAlerts list = Robolectric.buildActivity(ShowEmergencyAlerts.class, // as the map's More button opens it
				new Intent().putExtra("CURR_LOGGED_USER", me).putExtra("TRACKED_DATE", today)).setup().get();
		await("alert listed", () -> rows(list).size() == 1);
		// The time is shown relative to now, ending in " ago".
		assertTrue(text(rows(list).get(0), R.id.txtvwUpdated_time).endsWith(" ago"));

		// his photo kept in the temp folder by an earlier download
		ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png",
				new File(MyApplication.getTemporaryStorage(), sender + ".png"));
		ImageView face = new ImageView(list);
		// download gets the file name kept in the temp folder and has to show that image.
		list.download(sender, face, 110, sender + ".png", 0);
		await("photo shown", () -> face.getDrawable() instanceof BitmapDrawable);
	}
}
