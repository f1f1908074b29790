/*
 * Exercises the settings tab and the screens it launches. Each activity is built from the intent
 * the previous screen started, and results are delivered back by hand with receiveResult. login()
 * registers and signs in a fresh account and clears queued activities and services, so each test
 * sees only what it starts itself. Assertions go to stored preferences, the Users and WatchUsers
 * tables, scheduled alarms and sent broadcasts; watcherAsks runs a real poll, so counts and lists
 * come from backend data. PhoneBook and Gallery answer the contact and gallery pickers' queries.
 */
package trak.spotem.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static trak.spotem.location.TestUtil.text;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import trak.spotem.location.customviews.SliderControl;
import trak.spotem.location.dbclasses.Users;
import trak.spotem.location.dbclasses.WatchUsers;
import trak.spotem.location.utils.API;
import trak.spotem.location.utils.Configuration;

/** The settings tab (SpotSetting) and the screens it opens. */
@RunWith(AppTestRunner.class)
public class SettingsTest {

	@Test
	public void statusLightsFollowConnectivityAndGpsBroadcasts() {
		login("st");
		SpotSetting s = Robolectric.buildActivity(SpotSetting.class).setup().get();
		// With no network info set and no location service run yet, both lights start in their off
		// text.
		assertEquals("GPS data unavailable", text(s, R.id.txtvwgps_status));
		assertEquals("Network disabled", text(s, R.id.txtvwnetwork_status));

		ConnectivityManager cm = TestUtil.context().getSystemService(ConnectivityManager.class);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// The tab reacts only to the broadcast; setting the network info alone changes nothing on
		// screen.
		TestUtil.context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		TestUtil.await("network light", () -> text(s, R.id.txtvwnetwork_status).equals("Network enabled"));
		assertEquals(R.drawable.led_green, led(s, R.id.imgvwnetwork_status));
		// going online starts the location service, which reports the GPS state
		Intent geo = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(GeoPullService.class.getName(), geo.getComponent().getClassName());

		LocationManager lm = TestUtil.context().getSystemService(LocationManager.class);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		// With both providers disabled, the service reports GPS disabled.
		Robolectric.buildService(GeoPullService.class, geo).create().startCommand(0, 1);
		TestUtil.await("gps off", () -> text(s, R.id.txtvwgps_status).equals("GPS disabled"));
		assertEquals(R.drawable.led_red, led(s, R.id.imgvwgps_status));

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(12.5);
		fix.setLongitude(77.25);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Start id 2 on a new service instance, with GPS now enabled and a fix stamped with the
		// current time.
		ServiceController<GeoPullService> on = Robolectric.buildService(GeoPullService.class, geo).create().startCommand(0, 2);
		shadowOf(lm).simulateLocation(fix);
		TestUtil.await("gps on", () -> text(s, R.id.txtvwgps_status).equals("GPS enabled"));
		// Destroyed so that its location listener does not outlive the check.
		on.destroy();
		assertEquals(R.drawable.led_green, led(s, R.id.imgvwgps_status));

		// null active network means offline; the same broadcast turns the light red.
		shadowOf(cm).setActiveNetworkInfo(null);
		TestUtil.context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		TestUtil.await("network off", () -> text(s, R.id.txtvwnetwork_status).equals("Network disabled"));
		assertEquals(R.drawable.led_red, led(s, R.id.imgvwnetwork_status));
	}

	@Test
	public void countsOfJoinRequestsAndMessagesFollowThePollAndRowsOpenTheLists() throws Exception {
		String me = login("cnt");
		SpotSetting s = Robolectric.buildActivity(SpotSetting.class).setup().get();
		assertEquals("Requests pending(0)", text(s, R.id.txtvwpendingrequests));
		assertEquals("Messages(0)", text(s, R.id.txtvwmessagerequests));

		// One join request plus one message request, so both counts should read 1 after the poll.
		watcherAsks(me, "where are you?");
		TestUtil.await("counts", () -> text(s, R.id.txtvwpendingrequests).equals("Requests pending(1)")
				&& text(s, R.id.txtvwmessagerequests).equals("Messages(1)"));

		s.findViewById(R.id.tblrowpendingrequests).performClick();
		// Each row click queues one activity start; started() takes them in order.
		assertEquals(PopPendingRequests.class.getName(), started(s).getComponent().getClassName());
		s.findViewById(R.id.tblrowmessges).performClick();
		assertEquals(PopMessageRequests.class.getName(), started(s).getComponent().getClassName());
	}

	@Test
	public void generalSettingsSaveWritesPrefsAndSpotSettingRearmsPollAndLocationAlarms() {
		String me = login("gs");
		// the app is opened again while logged in: the location alarm runs at its default time
		Robolectric.buildActivity(LoginActivity.class).setup();
		assertEquals(600000, alarmFor(LocationPollReciever.class).interval);

		SpotSetting s = Robolectric.buildActivity(SpotSetting.class).setup().get();
		IntentForResult open = openGeneralSettings(s);
		GeneralSettings g = Robolectric.buildActivity(GeneralSettings.class, open.intent).setup().get();
		// Sliders are in minutes and stored in ms: 5 becomes 300000, 15 becomes 900000, 3 days
		// stays 3.
		slide(g, R.id.slidercntrl_pollingtime, 5);
		slide(g, R.id.slidercntrl_geopullingtime, 15);
		slide(g, R.id.slidercntrl_showtracksbydays, 3);
		// The beep option starts on, so one click stores "N".
		g.findViewById(R.id.chkbxmapalertsoundoption).performClick();
		g.findViewById(R.id.btnSave).performClick();

		assertTrue(g.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(g).getResultCode());
		assertEquals(300000, TestUtil.prefs().readPreferences("SPOTEM_POLLING_TIME_" + me, 0));
		assertEquals(900000, TestUtil.prefs().readPreferences("SPOTEM_GEOPULLING_TIME_" + me, 0));
		assertEquals(3, TestUtil.prefs().readPreferences("SPOTEM_USERTRACKS_BYNOFDAYS_" + me, 0));
		assertEquals("N", TestUtil.prefs().readPreferences("SPOTEM_USERBEEP_ON_" + me, ""));
		// The automatic radio button was left as it was, so the type stays "A".
		assertEquals("A", TestUtil.prefs().readPreferences("SPOTEM_TRACKINGTYPE_" + me, ""));
		Intent changed = shadowOf(g).getResultIntent();
		// Every changed setting sets a flag that SpotSetting reads when the result comes back.
		for (String flag : new String[] { "isAUTO_POLL", "RESTART_SRVC", "RESET_GEOPULLSRVC", "USERBEEP_OPTION_CHANGED",
				"TRACKSBY_NOFDAYS_CHANGED" })
			assertTrue(flag, changed.getBooleanExtra(flag, false));

		// Only this result, not the Save, re-arms the alarms and sends the refresh broadcasts.
		shadowOf(s).receiveResult(open.intent, Activity.RESULT_OK, changed);
		assertEquals(300000, alarmFor(PollRequestReceiver.class).interval);
		assertEquals(900000, alarmFor(LocationPollReciever.class).interval);
		List<String> sent = broadcasts();
		assertTrue(sent.contains("trak.spotem.location.pollingtype_waschanged"));
		assertTrue(sent.contains("trak.spotem.location.checkuserbeepingoption"));
		assertTrue(sent.contains("trak.spotem.location.checkrefreshtab2watchings_class_trackrecieved"));
	}

	@Test
	public void generalSettingsCancelKeepsSettingsAndUnchangedSaveReadsSlidersBack() {
		String me = login("gc");
		SpotSetting s = Robolectric.buildActivity(SpotSetting.class).setup().get();
		IntentForResult open = openGeneralSettings(s);
		GeneralSettings g = Robolectric.buildActivity(GeneralSettings.class, open.intent).setup().get();
		// a new user's settings are stored from the controls' first values
		assertEquals(60000, TestUtil.prefs().readPreferences("SPOTEM_POLLING_TIME_" + me, 0));
		slide(g, R.id.slidercntrl_pollingtime, 30);
		g.findViewById(R.id.tracktypemanually_radbtn).performClick();
		g.findViewById(R.id.btnCancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(g).getResultCode());
		// A cancelled result with no data must leave alarms and broadcasts alone.
		shadowOf(s).receiveResult(open.intent, Activity.RESULT_CANCELED, null);
		assertFalse(broadcasts().contains("trak.spotem.location.pollingtype_waschanged"));
		assertEquals(60000, TestUtil.prefs().readPreferences("SPOTEM_POLLING_TIME_" + me, 0));
		assertEquals("A", TestUtil.prefs().readPreferences("SPOTEM_TRACKINGTYPE_" + me, ""));

		g = Robolectric.buildActivity(GeneralSettings.class, open.intent).setup().get();
		// The reopened screen reads the stored values back: poll 1, geo 0, days 1.
		assertEquals("1", slider(g, R.id.slidercntrl_pollingtime).getControlValue());
		assertEquals("0", slider(g, R.id.slidercntrl_geopullingtime).getControlValue());
		assertEquals("1", slider(g, R.id.slidercntrl_showtracksbydays).getControlValue());
		g.findViewById(R.id.btnSave).performClick();
		Intent same = shadowOf(g).getResultIntent();
		// An unchanged save still returns the poll time.
		assertEquals(60000, same.getIntExtra("AUTO_POLL_TIME", -1));
		// The default of true in getBooleanExtra proves each flag was put in as false, not merely
		// left out.
		for (String flag : new String[] { "RESTART_SRVC", "RESET_GEOPULLSRVC", "USERBEEP_OPTION_CHANGED",
				"TRACKSBY_NOFDAYS_CHANGED" })
			assertFalse(flag, same.getBooleanExtra(flag, true));
		// Geo 0 minutes is stored as 0 ms; 0 × 60000 is 0.
		assertEquals(0, TestUtil.prefs().readPreferences("SPOTEM_GEOPULLING_TIME_" + me, -1));
		assertEquals(1, TestUtil.prefs().readPreferences("SPOTEM_USERTRACKS_BYNOFDAYS_" + me, -1));
	}

	@Test
	public void emergencyContactsFromMembersAndPhoneContactsAreStoredOnUpdate() throws Exception {
		String me = login("em");
		// No message, so the watcher sends only a join request; accepting it gives me one member
		// to pick.
		String watcher = watcherAsks(me, "");
		PopPendingRequests p = Robolectric.buildActivity(PopPendingRequests.class).setup().get();
		TestUtil.await("join request listed", () -> rows(p) > 0);
		row(p).performClick();
		p.findViewById(R.id.btnAcceptrequest).performClick();
		TestUtil.await("request accepted", p::isFinishing);

		SpotSetting s = Robolectric.buildActivity(SpotSetting.class).setup().get();
		s.findViewById(R.id.tblrowemergencysetting).performClick();
		IntentForResult open = shadowOf(s).getNextStartedActivityForResult();
		// 14 is the request code SpotSetting uses to open the emergency screen.
		assertEquals(14, open.requestCode);
		EmergencySetting e = Robolectric.buildActivity(EmergencySetting.class, open.intent).setup().get();

		PopSpotemMembers m = pickMembers(e);
		TestUtil.await("members listed", () -> rows(m) == 1);
		String name = ((TextView) row(m).findViewById(R.id.txtvwUsername)).getText().toString();
		row(m).performClick();
		m.findViewById(R.id.btnAcceptrequest).performClick();
		// The pick request was only peeked, so the same intent is still queued to pair with the
		// picker's result.
		shadowOf(e).receiveResult(shadowOf(e).peekNextStartedActivityForResult().intent, shadowOf(m).getResultCode(),
				shadowOf(m).getResultIntent());
		// The field shows the member's name, while contact 1 is stored under the watcher's id
		// (checked at the end).
		assertEquals(name + ",(M)", text(e, R.id.edttxtcontactaddr1));
		// opened again and left with nothing ticked: contact 1 stays as picked
		PopSpotemMembers none = pickMembers(e);
		TestUtil.await("members listed", () -> rows(none) == 1);
		none.findViewById(R.id.btnAcceptrequest).performClick();
		// Accept with nothing ticked returns RESULT_CANCELED, which is not delivered, so contact 1
		// stays.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(none).getResultCode());

		// Registers PhoneBook under the contacts authority, so the contact picker reads its single
		// row.
		Robolectric.buildContentProvider(PhoneBook.class).create(ContactsContract.AUTHORITY);
		e.findViewById(R.id.btn2PickfromContacts).performClick();
		PopContacts c = (PopContacts) ShadowDialog.getLatestDialog();
		c.findViewById(R.id.btnPickfromContact).performClick();
		TestUtil.await("phone contacts listed",
				() -> ((ViewGroup) c.findViewById(R.id.lnr_lyt_contacts)).getChildCount() == 1);
		c.findViewById(R.id.sett_contact_rows_reltlyt).performClick();
		c.findViewById(R.id.btnRequestJoin).performClick();
		// "555 1234" from PhoneBook is stored without its space and tagged (P) for phone.
		assertEquals("5551234(P)", text(e, R.id.edttxtcontactaddr2));

		e.findViewById(R.id.btn3PickfromContacts).performClick();
		PopContacts c3 = (PopContacts) ShadowDialog.getLatestDialog();
		c3.findViewById(R.id.email_radbtn).performClick();
		((EditText) c3.findViewById(R.id.edttxt_mobileno)).setText("ann@mail.example");
		c3.findViewById(R.id.btnRequestJoin).performClick();
		// The email radio button makes the typed text an (E) entry.
		assertEquals("ann@mail.example(E)", text(e, R.id.edttxtcontactaddr3));

		// Both alert options start off, so one click each stores "Y"; shutdown is untouched and
		// stays "N".
		e.findViewById(R.id.chkbxalertsimchange).performClick();
		e.findViewById(R.id.chkbxalertmanual).performClick();
		e.findViewById(R.id.btnUpdate).performClick();
		assertTrue(e.isFinishing());
		Users u = new Users(me);
		assertEquals(watcher + ",(M)", u.getContactAddr1());
		assertEquals("5551234(P)", u.getContactAddr2());
		assertEquals("ann@mail.example(E)", u.getContactAddr3());
		assertEquals("", u.getContactAddr4());
		assertEquals("N", u.getAlertShutdown());
		assertEquals("Y", u.getAlertSimchange());
		assertEquals("Y", u.getAlertManual());
		// The SIM-change option is also mirrored into a per-user preference.
		assertEquals("Y", TestUtil.prefs().readPreferences("SPOTEM_USER_SIMCHANGENOTIFY_ENABLED_" + me, ""));
	}

	@Test
	public void memberPickerReturnsExactlyTheTickedMembers() {
		String me = login("mp");
		// Ids 2 and 12 share the name "Ann Lee"; 7 is "Bo Day".
		for (String id : new String[] { "2", "12", "7" })
			TestUtil.seedWatch(me, id, id.equals("7") ? "Bo Day" : "Ann Lee", "F", "A", "Y");
		EmergencySetting e = Robolectric.buildActivity(EmergencySetting.class,
				new Intent(TestUtil.context(), EmergencySetting.class).putExtra("CURR_LOGGED_USER", me)).setup().get();
		// ticked, then left with the back button: not returned by the next pick
		PopSpotemMembers left = pickMembers(e);
		TestUtil.await("members listed", () -> rows(left) == 3);
		memberRow(left, "7").performClick();
		// Back leaves the picker without a result, so 7's tick does not carry over.
		left.onBackPressed();
		// two members of one name, one id ending the other; 2 is ticked, unticked and ticked again
		PopSpotemMembers m = pickMembers(e);
		TestUtil.await("members listed", () -> rows(m) == 3);
		// 2 goes on, off, on; 12 goes on between. Removing 2 must not touch 12, although "12" ends
		// in "2".
		for (String id : new String[] { "2", "12", "2", "2" })
			memberRow(m, id).performClick();
		m.findViewById(R.id.btnAcceptrequest).performClick();
		// Ids follow the order of their last tick (12 before the final 2), each followed by a
		// comma; names follow the same order.
		assertEquals("12,2,", shadowOf(m).getResultIntent().getStringExtra("MEMBERIDs"));
		assertEquals("Ann Lee,Ann Lee,", shadowOf(m).getResultIntent().getStringExtra("MEMEBERNAMES"));
	}

	@Test
	public void pendingRequestsAcceptEveryTickedRequester() {
		String me = login("pr");
		// Ids 3 and 13: one id ends the other, so accepting both checks that each is matched by
		// its whole id.
		seedRequest(me, "3");
		seedRequest(me, "13");
		PopPendingRequests p = Robolectric.buildActivity(PopPendingRequests.class).setup().get();
		TestUtil.await("requests listed", () -> rows(p) == 2);
		// one id ends the other: both are sent
		memberRow(p, "13").performClick();
		memberRow(p, "3").performClick();
		p.findViewById(R.id.btnAcceptrequest).performClick();
		TestUtil.await("requests accepted", p::isFinishing);
		assertEquals("A", new WatchUsers(me, "3").getWatchFlag());
		assertEquals("A", new WatchUsers(me, "13").getWatchFlag());
	}

	@Test
	public void emergencyUpdateRefusesNoContactAndInvalidEntries() {
		String me = login("en");
		Intent open = new Intent(TestUtil.context(), EmergencySetting.class).putExtra("CURR_LOGGED_USER", me);
		EmergencySetting e = Robolectric.buildActivity(EmergencySetting.class, open).setup().get();
		// no members to pick from: the picker returns nothing and contact 1 stays empty
		PopSpotemMembers m = pickMembers(e);
		m.findViewById(R.id.btnAcceptrequest).performClick();
		shadowOf(e).receiveResult(shadowOf(e).peekNextStartedActivityForResult().intent, shadowOf(m).getResultCode(),
				shadowOf(m).getResultIntent());
		assertEquals("", text(e, R.id.edttxtcontactaddr1));

		e.findViewById(R.id.chkbxalertshutdown).performClick();
		e.findViewById(R.id.btnUpdate).performClick();
		// Ticking an alert with every contact empty is refused with this dialog.
		assertEquals("Please enter/select value for emergency contacts.", alertMessage());
		((EditText) e.findViewById(R.id.edttxtcontactaddr2)).setText("not a phone");
		e.findViewById(R.id.btnUpdate).performClick();
		// A contact that is neither a phone number nor an email is refused by its number.
		assertEquals("Contact2 data has an invalid email/phone entry.", alertMessage());
		assertFalse(e.isFinishing());
		assertEquals("", new Users(me).getContactAddr2());
		// Nothing was saved: contact 2 is still empty and the SIM-change preference was never
		// written.
		assertFalse(TestUtil.prefs().isPreferencesExist("SPOTEM_USER_SIMCHANGENOTIFY_ENABLED_" + me));
	}

	@Test
	public void feedbackOpensMailChooserWithSubjectAndText() {
		String me = login("fb");
		SpotSetting s = Robolectric.buildActivity(SpotSetting.class).setup().get();
		s.findViewById(R.id.tblrowfeedback).performClick();
		SendFeedback f = Robolectric.buildActivity(SendFeedback.class, started(s)).setup().get();
		f.findViewById(R.id.btnSendEmail).performClick();
		// An empty message shows a toast and starts nothing.
		assertEquals("Please enter a feedback!", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(f).getNextStartedActivity());

		((EditText) f.findViewById(R.id.edttxtemailMessage)).setText("Nice app");
		f.findViewById(R.id.btnSendEmail).performClick();
		Intent chooser = shadowOf(f).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the ACTION_SEND intent that holds the subject, text and recipient.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("Feedback Regarding Spot'em", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The sender's id is appended after an HTML line break.
		assertEquals("Nice app<br>Sent by " + me, mail.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("developer@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertTrue(f.isFinishing());
	}

	@Test
	public void aboutAndTermsLoadBackendPagesAndTermsAreAcceptedOnlyOnAccept() throws Exception {
		login("ab");
		SpotSetting s = Robolectric.buildActivity(SpotSetting.class).setup().get();
		s.findViewById(R.id.tblrowaboutandhelp).performClick();
		AboutUs about = Robolectric.buildActivity(AboutUs.class, started(s)).setup().get();
		// The WebView's URL must be the backend's page, which is fetched for real to check its
		// title.
		assertPage(about, Configuration.getAboutUs(true), "About");
		about.findViewById(R.id.btnCancel).performClick();
		assertTrue(about.isFinishing());

		TermsofService terms = Robolectric.buildActivity(TermsofService.class).setup().get();
		assertPage(terms, Configuration.getTermsOfService(true), "Terms of Service");
		terms.findViewById(R.id.btnAccept).performClick();
		// Accept returns RESULT_OK; a fresh screen is built for Decline, since the first one is
		// already finishing.
		assertEquals(Activity.RESULT_OK, shadowOf(terms).getResultCode());
		TermsofService declined = Robolectric.buildActivity(TermsofService.class).setup().get();
		declined.findViewById(R.id.btnDecline).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(declined).getResultCode());
	}

	@Test
	public void profilePhotoFromCameraIsCroppedSquareAndSaved() throws Exception {
		PhotoShooter p = photoShooter();
		p.findViewById(R.id.btnFromCamera).performClick();
		IntentForResult camera = shadowOf(p).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The picture is written at the path the capture intent asked the camera to use, as the
		// camera would; the result carries no data.
		picture(new File(out.getPath()), 400, 200);
		shadowOf(p).receiveResult(camera.intent, Activity.RESULT_OK, null);

		String saved = savePhoto(p);
		// A camera photo is saved back over its own file.
		assertEquals(out.getPath(), saved);
		// The crop is a square of 150 dp, so at density 1.0 a 400×200 shot becomes 150×150.
		int side = Math.round(150 * p.getResources().getDisplayMetrics().density);
		assertSize(saved, side, side);
	}

	@Test
	public void profilePhotoFromGalleryIsCopiedAndTheOriginalKept() throws Exception {
		PhotoShooter p = photoShooter();
		p.findViewById(R.id.btnFromSDCard).performClick();
		IntentForResult gallery = shadowOf(p).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, gallery.intent.getAction());
		File original = new File(AppTestRunner.DEVICE_DIR, "gallery.png");
		picture(original, 300, 500);
		// a cancelled pick leaves the screen as it was
		shadowOf(p).receiveResult(gallery.intent, Activity.RESULT_CANCELED, null);
		assertEquals(View.GONE, p.findViewById(R.id.btnSaveImage).getVisibility());
		// a copy that fails (no temp folder) shows nothing and leaves the original as it was
		File temp = new File(MyApplication.getTemporaryStorage()), away = new File(temp.getPath() + "_away");
		// With the temporary folder moved away, copying the picked file fails.
		assertTrue(temp.renameTo(away));
		shadowOf(p).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(original)));
		// The folder is restored right after the result, so later steps have it back.
		assertTrue(away.renameTo(temp));
		assertEquals(View.GONE, p.findViewById(R.id.btnSaveImage).getVisibility());
		// The failed copy did not touch the picked file: still 300×500.
		assertSize(original.getAbsolutePath(), 300, 500);
		// a provider with no data column: the Uri's own path is taken
		Robolectric.buildContentProvider(Gallery.class).create("gallery.example");
		// Gallery has only a display-name column, so the path is taken from the Uri itself: the
		// file's absolute path after the authority.
		shadowOf(p).receiveResult(gallery.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://gallery.example" + original.getAbsolutePath())));
		assertEquals(View.VISIBLE, p.findViewById(R.id.btnSaveImage).getVisibility());
		// Picked again by file Uri, so the copy to be saved comes from a plain file.
		shadowOf(p).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(original)));

		String saved = savePhoto(p);
		// The crop was made on a copy; the original stays 300×500, and the saved copy is square.
		assertSize(original.getAbsolutePath(), 300, 500);
		int side = Math.round(150 * p.getResources().getDisplayMetrics().density);
		assertSize(saved, side, side);
	}

	@Test
	public void logoutClearsTheUserSoTheNextStartShowsTheLoginScreen() {
		login("lo");
		SpotSetting s = Robolectric.buildActivity(SpotSetting.class).setup().get();
		s.findViewById(R.id.btnLogout).performClick();
		// The default "x" proves that an empty string was actually written.
		assertEquals("", TestUtil.prefs().readPreferences("SPOTEM_USERID", "x"));
		assertTrue(s.isFinishing());

		LoginActivity l = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("", text(l, R.id.txtloginid));
		// With no stored user, the login screen stays put and starts nothing.
		assertNull(shadowOf(l).getNextStartedActivity());
	}

	/** The phone's contacts: one mobile number. */
	public static class PhoneBook extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// Ignores the Uri and the selection and builds the cursor to the caller's projection.
			// The row has three values, so MatrixCursor.addRow throws unless the projection has
			// exactly three columns.
			MatrixCursor c = new MatrixCursor(projection);
			c.addRow(new Object[] { 1L, "Ann Lee", "555 1234" });
			return c;
		}

		@Override
		public String getType(Uri uri) {
			// Picker reads only need query; every write answers null or 0.
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** A picker's provider that names its files but has no data column. */
	public static class Gallery extends PhoneBook {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// Ignores the projection and offers only DISPLAY_NAME, so no file-path column can be
			// found.
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DISPLAY_NAME });
			c.addRow(new Object[] { "gallery.png" });
			return c;
		}
	}

	private static String login(String base) {
		String name = TestUtil.uniq(base);
		try {
			// The checked exception is rethrown unchecked so tests without a throws clause can
			// call this.
			TestUtil.register(name, "pw1");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		String me = TestUtil.loginThroughScreen(name, "pw1");
		// Both queues are emptied so each test's started() and getNextStartedService() see only
		// its own starts.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		return me;
	}

	/** Another user's phone asks to watch me and asks for my location (with a message if given); then my phone polls as its alarm makes it. */
	private static String watcherAsks(String me, String message) throws Exception {
		String watcher = TestUtil.register(TestUtil.uniq("wr"), "pw2");
		API api = new API(TestUtil.context(), false);
		api.executeAddUsersToWatch(watcher, me);
		// The message goes into the JSON unquoted, so it must hold no double quote. An empty
		// message skips the location request altogether.
		if (!message.equals(""))
			api.executeUserEventCheck("{\"lastloggeduserid\":\"" + watcher + "\",\"users_newtrackrequest\":[{\"trk_tme\":\""
					+ System.currentTimeMillis() + "\",\"trk_dte\":\"2024-05-01 10:00:00\",\"trk_uid\":\"" + me
					+ "\",\"trk_by\":\"" + watcher + "\",\"bysms\":\"N\",\"trk_done\":\"N\",\"trk_typ\":\"A\",\"sent_msg\":\""
					+ message + "\"}],\"users_oldtrackrequest\":[],\"pendingusers_joinrequest\":[]}");
		// Read as a string before polling, so any new stamp counts as the poll having run.
		String polled = "" + TestUtil.prefs().readPreferences("SPOTEM_LAST_POLLED_TIME_" + me, 0L);
		// Starts the poll service directly, not through the alarm.
		Robolectric.buildService(TaskPollService.class, new Intent(TestUtil.context(), TaskPollService.class)).create()
				.startCommand(0, 1);
		TestUtil.await("poll", () -> !polled.equals("" + TestUtil.prefs().readPreferences("SPOTEM_LAST_POLLED_TIME_" + me, 0L)));
		return watcher;
	}

	private static IntentForResult openGeneralSettings(SpotSetting s) {
		s.findViewById(R.id.tblrowgeneralsettings).performClick();
		IntentForResult open = shadowOf(s).getNextStartedActivityForResult();
		// 6 is the request code SpotSetting uses for general settings.
		assertEquals(6, open.requestCode);
		return open;
	}

	private static PopSpotemMembers pickMembers(EmergencySetting e) {
		e.findViewById(R.id.btn1PickfromMemebers).performClick();
		// Peek rather than take, so the caller can still pair this intent with the picker's
		// result.
		IntentForResult pick = shadowOf(e).peekNextStartedActivityForResult();
		assertEquals(13, pick.requestCode);
		return Robolectric.buildActivity(PopSpotemMembers.class, pick.intent).setup().get();
	}

	private static SliderControl slider(Activity a, int id) {
		return (SliderControl) a.findViewById(id);
	}

	/** Moves the slider's bar as the user's finger does. */
	private static void slide(Activity a, int id, int value) {
		SeekBar bar = (SeekBar) a.findViewById(id).findViewById(R.id.slidertypeseekbar);
		// The polling slider starts at 1 and the others at 0, so a value of 5 on it needs progress
		// 4.
		bar.setProgress(value - (id == R.id.slidercntrl_pollingtime ? 1 : 0));
		assertEquals("" + value, slider(a, id).getControlValue());
	}

	private static ScheduledAlarm alarmFor(Class<?> receiver) {
		ScheduledAlarm found = null;
		// The last alarm whose PendingIntent targets the receiver class wins.
		for (ScheduledAlarm a : shadowOf(TestUtil.context().getSystemService(AlarmManager.class)).getScheduledAlarms())
			if (receiver.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName()))
				found = a;
		assertTrue("alarm for " + receiver.getSimpleName(), found != null);
		return found;
	}

	private static List<String> broadcasts() {
		List<String> actions = new ArrayList<String>();
		// Every broadcast since login() cleared the queues; actions only, in send order.
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			actions.add(i.getAction());
		return actions;
	}

	private static PhotoShooter photoShooter() {
		String me = login("ph");
		// Opened as if from registration, for a newly logged-in user.
		Intent shoot = new Intent(TestUtil.context(), PhotoShooter.class).putExtra("SENT_FROM_ACTIVITY", "RegisterActivity")
				.putExtra("CURR_LOGGED_USER", me);
		return Robolectric.buildActivity(PhotoShooter.class, shoot).setup().get();
	}

	private static String savePhoto(PhotoShooter p) {
		assertEquals(View.VISIBLE, p.findViewById(R.id.btnSaveImage).getVisibility());
		p.findViewById(R.id.btnSaveImage).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
		Intent r = shadowOf(p).getResultIntent();
		// The result must mark the picture done and carry the saved file's path.
		assertTrue(r.getBooleanExtra("imgPIC_DONE", false));
		return r.getStringExtra("imgPIC_PATH");
	}

	/** The camera's or gallery's picture, written as the device would. */
	private static void picture(File f, int w, int h) throws Exception {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < w; x++)
			for (int y = 0; y < h; y++)
				img.setRGB(x, y, x < w / 2 ? 0x2040c0 : 0xc04020);
		// ImageIO.write returns false when no PNG writer is found.
		assertTrue(ImageIO.write(img, "png", f));
	}

	private static void assertSize(String path, int w, int h) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		// Decodes only the bounds, filling outWidth and outHeight without loading pixels.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, o);
		assertEquals(w, o.outWidth);
		assertEquals(h, o.outHeight);
	}

	/** The page the screen's WebView loads is the backend's. */
	private static void assertPage(Activity a, String url, String title) throws Exception {
		assertEquals(url, shadowOf((WebView) a.findViewById(R.id.webviewloader)).getLastLoadedUrl());
		// A live GET to the backend; the page must answer 200 and hold the screen's title.
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(200, c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			assertTrue(new String(in.readAllBytes(), "UTF-8").contains("<title>" + title + "</title>"));
		}
	}

	private static Intent started(Activity a) {
		// Consumes the next queued start of that activity.
		return shadowOf(a).getNextStartedActivity();
	}

	private static int rows(Activity a) {
		// PopPendingRequests and PopSpotemMembers both list their rows under this same container
		// id.
		return ((ViewGroup) a.findViewById(R.id.lnrlytpendingrequests)).getChildCount();
	}

	private static View row(Activity a) {
		return ((ViewGroup) a.findViewById(R.id.lnrlytpendingrequests)).getChildAt(0).findViewById(R.id.rellyt_useritem);
	}

	private static View memberRow(Activity a, String id) {
		// findViewWithTag matches with equals, so "2" never finds the row tagged "12".
		return a.findViewById(R.id.lnrlytpendingrequests).findViewWithTag(id);
	}


	/** A join request as a poll leaves one on the phone: id asks to watch me. */
	private static void seedRequest(String me, String id) {
		// Seeds the row, then reopens it and rewrites it with watch flag "R" (watched by id) and
		// marks it as already on the server, so no sync is needed.
		TestUtil.seedWatch(me, id, "Req " + id, "F", "A", "Y");
		WatchUsers w = new WatchUsers(me, id);
		w.setTrackedUserID(me);
		w.setWatchFlag("R");
		w.setWatchedStatus("N");
		w.setWatchedBy(id);
		w.setDataOnServer("Y");
		w.commit();
	}

	private static int led(Activity a, int id) {
		// The drawable's resource id tells the green light from the red.
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static String alertMessage() {
		// Message of the dialog shown last.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}
}
