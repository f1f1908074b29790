/*
 * Drives the tracks viewer, the day-by-day archives and the report options screen end to end
 * against the backend and a local SMTP server. Each test first calls watching, which registers two
 * fresh accounts, logs one in through the login screen and writes the local rows that make him
 * watched by me. Further rows come from track, which writes the local database, or from API calls
 * made as either user. Screens are read back through their views, toasts and result intents, and
 * every wait goes through TestUtil.await; tearDown undoes startSmtp and the spotem.smtp
 * properties.
 */
package trak.spotem.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static trak.spotem.location.TestUtil.text;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.mail.internet.MimeMessage;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import trak.spotem.location.dbclasses.Tracks;
import trak.spotem.location.dbclasses.WatchUsers;
import trak.spotem.location.dbclasses.WatchedUserData;
import trak.spotem.location.utils.API;

/** Issue 6: a watched person's tracks (viewer, archives by day, report by e-mail and PDF). */
@RunWith(AppTestRunner.class)
public class TracksTest {
	/**
	 * Set by watching: my id, his id, and my account's mail address, which the report screen is
	 * expected to prefill.
	 */
	private String me, him, myEmail;
	/**
	 * The intent the archives screen started for the report, kept so that its result can be
	 * delivered back through receiveResult.
	 */
	private Intent reportIntent;
	private GreenMail smtp;

	/**
	 * Runs even after a failure, so a started mail server and the SMTP properties never carry over
	 * into the next test.
	 */
	@After
	public void tearDown() {
		if (smtp != null)
			smtp.stop();
		System.clearProperty("spotem.smtp.host");
		System.clearProperty("spotem.smtp.port");
	}

	@Test
	public void viewerShowsPhotoDetailsTracksAndSendsRequestWithMessage() throws Exception {
		watching();
		// A 30 by 20 image stored as his photo; the width check below proves the viewer decoded
		// this stored file.
		File png = new File(TestUtil.context().getCacheDir(), "face.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		assertTrue(new WatchedUserData(him).insertBin(him, png, false) > 0);
		track("1700000000000", today() + " 08:15:00", 11.5, 76.25, "Y", me);

		UserTracksViewer v = Robolectric.buildActivity(UserTracksViewer.class, trackIntent(UserTracksViewer.class)).setup().get();
		assertEquals("Ann Lee", text(v, R.id.txtvwUsername));
		// The stored year-month-day DOB is shown as month/day/year, and gender F is spelled out.
		assertEquals("01/02/1991, Female", text(v, R.id.txtvwUserdob_gender));
		assertEquals(30, ((BitmapDrawable) ((ImageView) v.findViewById(R.id.imgvwUserphoto)).getDrawable()).getBitmap().getWidth());
		TestUtil.await("latest tracks", () -> listed(v).contains(today()) && listed(v).contains("11.5lt / 76.25ln"));

		// With internet off the binoculars only raise a toast; the latest dialog staying the same
		// object proves that no request dialog opened.
		Dialog shown = ShadowDialog.getLatestDialog();
		v.findViewById(R.id.btnTrackuser).performClick();
		assertEquals("Please connect to internet!", ShadowToast.getTextOfLatestToast());
		assertSame(shown, ShadowDialog.getLatestDialog());

		TestUtil.prefs().writePreferences("SPOTEM_INTERNET_ON", true);
		Thread.sleep(1100); // the request is dated a second after the viewer opened
		sendRequest(v, "where are you?");
		// A one-element array lets the lambda hand the matched request out to the test.
		JSONObject[] found = new JSONObject[1];
		TestUtil.await("request on the backend", () -> (found[0] = pendingFor(him, "where are you?")) != null);
		JSONObject asked = found[0];
		String tme = asked.getString("trk_tme");
		// Right after sending, the local copy of the request exists but is not yet complete.
		assertEquals("N", new Tracks(tme, him, me).getTrackDataComplete());

		// He answers from his phone; the next request brings the answer back and the list reloads.
		new API(TestUtil.context(), false).executeUpdateUserTrackRequests("{\"lastloggeduserid\":\"" + him
				+ "\",\"locn_trackrequest\":[{\"trk_tme\":\"" + tme + "\",\"trk_dte\":\"" + asked.getString("trk_dte") + "\",\"trk_by\":\""
				+ me + "\",\"trk_lat\":\"12.5\",\"trk_lon\":\"77.25\",\"isinfostale\":\"N\",\"trk_done\":\"Y\"}]}");
		sendRequest(v, "");
		TestUtil.await("answered track listed", () -> listed(v).contains("12.5lt / 77.25ln"));
		// (?s) lets .* cross the newlines that listed joins with; no countdown line may remain
		// once the answer is in, and the list itself is the failure message.
		assertFalse(listed(v), listed(v).matches("(?s).*In \\d+ seconds?\\b.*"));
		assertEquals("Y", new Tracks(tme, him, me).getTrackDataComplete());
	}

	@Test
	public void viewerRequestAnswersAWatchersPlainRequestListedBeforeOneWithAMessage() throws Exception {
		watching();
		// My last known position, keyed by my id; answering his request should send these values.
		TestUtil.prefs().writePreferences("SPOTEM_APP_GEO_LAT_" + me, "12.5");
		TestUtil.prefs().writePreferences("SPOTEM_APP_GEO_LON_" + me, "77.25");
		TestUtil.prefs().writePreferences("SPOTEM_INTERNET_ON", true);
		// One millisecond apart, so the plain request is the earlier one and the two keys differ.
		String plain = Long.toString(System.currentTimeMillis()), withMsg = Long.toString(System.currentTimeMillis() + 1);
		API api = new API(TestUtil.context(), false);
		// Uploaded as him with me as trk_uid, so both requests wait on my side.
		for (String[] r : new String[][] { { plain, "" }, { withMsg, "call me" } }) // he asks me twice from his phone
			api.executeUserEventCheck("{\"lastloggeduserid\":\"" + him + "\",\"users_newtrackrequest\":[{\"trk_tme\":\"" + r[0]
					+ "\",\"trk_dte\":\"" + today() + " 09:00:00\",\"trk_uid\":\"" + me + "\",\"trk_by\":\"" + him
					+ "\",\"bysms\":\"N\",\"trk_done\":\"N\",\"trk_typ\":\"A\",\"sent_msg\":\"" + r[1] + "\"}],\"pendingusers_joinrequest\":[]}");

		UserTracksViewer v = Robolectric.buildActivity(UserTracksViewer.class, trackIntent(UserTracksViewer.class)).setup().get();
		// Sending my own request with no message is what triggers the answer.
		sendRequest(v, "");
		// Polls as him. It returns false until the plain request appears among the completed ones,
		// and it keeps waiting if it appears with another latitude, which then ends in the
		// timeout.
		TestUtil.await("his plain request answered with my position", () -> {
			try {
				JSONArray l = new JSONObject(api.executeUserEventCheck("{\"lastloggeduserid\":\"" + him
						+ "\",\"users_newtrackrequest\":[],\"pendingusers_joinrequest\":[]}")).getJSONArray("users_trackrequestcomplete");
				for (int i = 0; i < l.length(); i++)
					if (l.getJSONObject(i).getString("trk_tme").equals(plain))
						return l.getJSONObject(i).getString("trk_lat").equals("12.5");
				return false;
			} catch (Exception e) {
				// BooleanSupplier cannot throw checked exceptions, so JSON and network failures
				// are rethrown unchecked and end the wait at once.
				throw new RuntimeException(e);
			}
		});
	}

	@Test
	public void watchCheckboxReturnsWatchStatusChanged() throws Exception {
		watching();
		UserTracksViewer v = Robolectric.buildActivity(UserTracksViewer.class, trackIntent(UserTracksViewer.class)).setup().get();
		CheckBox box = v.findViewById(R.id.chkbxtrackingstatus);
		// Checked because watching stored watched status Y.
		assertTrue(box.isChecked());
		v.findViewById(R.id.btnCancel).performClick();
		assertTrue(v.isFinishing());
		// When nothing changed there is no result intent at all, not an empty one.
		assertNull(shadowOf(v).getResultIntent());

		v = Robolectric.buildActivity(UserTracksViewer.class, trackIntent(UserTracksViewer.class)).setup().get();
		box = v.findViewById(R.id.chkbxtrackingstatus);
		// Unchecking switches the label to the action that would turn tracking back on.
		box.performClick();
		assertEquals("Activate Tracking", box.getText().toString());
		v.findViewById(R.id.btnCancel).performClick();
		// Even a change comes back as RESULT_CANCELED; the extras, not the code, carry it.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(v).getResultCode());
		Intent back = shadowOf(v).getResultIntent();
		assertEquals("WATCH_STATUS_CHANGED", back.getStringExtra("REQ_ACTION"));
		assertEquals("N", back.getStringExtra("WATCH_STATUS"));
		assertEquals(him, back.getStringExtra("TRACKED_USERID"));
		// The change is saved locally too, which the fresh screen below relies on.
		assertEquals("N", new WatchUsers(him, me).getWatchedStatus());

		v = Robolectric.buildActivity(UserTracksViewer.class, trackIntent(UserTracksViewer.class)).setup().get();
		assertFalse(((CheckBox) v.findViewById(R.id.chkbxtrackingstatus)).isChecked());
		// Once tracking is off, the binoculars show the inactive drawable.
		assertEquals(R.drawable.binocular_drawable_inactivebtn_css,
				shadowOf(((ImageView) v.findViewById(R.id.btnTrackuser)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void archivesListCompleteTracksByDayTwentyToAPage() throws Exception {
		watching();
		String day = today(), yesterday = shift(-1);
		// 23 complete tracks today, one minute apart. Lat 10+i runs from 10.0 to 32.0, so with the
		// newest first and 20 per page, page 1 holds 32.0 down to 13.0 and page 2 holds 12.0, 11.0
		// and 10.0.
		for (int i = 0; i < 23; i++)
			track(Long.toString(1700000000000L + i), day + String.format(" 00:%02d:00", i), 10 + i, 70, "Y", me);
		// An incomplete track and a track made by another user, both dated today, must not count
		// toward the 23.
		track("1700000001000", day + " 00:30:00", 1, 1, "N", me);
		track("1700000002000", day + " 00:31:00", 2, 2, "Y", TestUtil.uniq("other"));
		// A single track yesterday gives the previous day its one row.
		track("1690000000000", yesterday + " 21:00:00", 9.5, 9.5, "Y", me);

		UserTracksViewer v = Robolectric.buildActivity(UserTracksViewer.class, trackIntent(UserTracksViewer.class)).setup().get();
		v.findViewById(R.id.btnArchives).performClick();
		// getNextStartedActivity consumes the intent; it is reused below to open the archives
		// directly.
		Intent open = shadowOf(v).getNextStartedActivity();
		assertEquals(UserTracksArchives.class.getName(), open.getComponent().getClassName());
		UserTracksArchives a = Robolectric.buildActivity(UserTracksArchives.class, open).setup().get();
		assertEquals("status: User tracking active", text(a, R.id.txtvwUserstatus));
		awaitPage(a, day + " (23 tracks)", "page 1 of 2", 20);
		assertTrue(listed(a).contains("32.0lt / 70.0ln") && !listed(a).contains("12.0lt"));

		a.findViewById(R.id.btnpgRightnavdate).performClick();
		awaitPage(a, day + " (23 tracks)", "page 2 of 2", 3);
		assertTrue(listed(a).contains("10.0lt / 70.0ln"));

		// Today is the last day, so stepping right is refused with a toast and the shown day stays
		// put.
		a.findViewById(R.id.btnRightnavdate).performClick();
		assertEquals("No tracks available beyond this date", ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.btnpgLeftnavdate).performClick(); // paging still works after the refusal
		awaitPage(a, day + " (23 tracks)", "page 1 of 2", 20);
		a.findViewById(R.id.btnpgRightnavdate).performClick();
		awaitPage(a, day + " (23 tracks)", "page 2 of 2", 3);

		// One day back; the label shows the yyyy-MM-dd form that shift produces.
		a.findViewById(R.id.btnLeftnavdate).performClick();
		assertEquals(yesterday, text(a, R.id.txtvwNewsyearlbl));
		awaitPage(a, yesterday + " (1 track)", "page 1 of 1", 1);

		Calendar c = Calendar.getInstance();
		// Calendar.MONTH is zero-based, the form updateDate takes, so today's fields pass straight
		// through.
		pickDate(a.findViewById(R.id.txtvwNewsyearlbl), c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		assertEquals(day, text(a, R.id.txtvwNewsyearlbl));
		awaitPage(a, day + " (23 tracks)", "page 1 of 2", 20);

		// opened for a day, as the map opens it: ages are measured from now
		UserTracksArchives y = Robolectric.buildActivity(UserTracksArchives.class,
				new Intent(open).putExtra("TRACKED_DATE", yesterday)).setup().get();
		awaitPage(y, yesterday + " (1 track)", "page 1 of 1", 1);
		assertTrue(listed(y), listed(y).contains(" ago"));
	}

	@Test
	public void reportIsMailedAndDownloadedPdfListsTheChosenDays() throws Exception {
		watching();
		// Three requests answered on three different days; the report range below covers only the
		// first two.
		answered("1709546400000", "2024-03-04 10:00:00", "12.5", "77.25");
		answered("1709717400000", "2024-03-06 09:30:00", "13.25", "78.5");
		answered("1709976600000", "2024-03-09 09:30:00", "14.75", "79.5");
		// Also turns internet on, which the report screen checks before sending.
		startSmtp();
		UserTracksArchives a = Robolectric.buildActivity(UserTracksArchives.class, trackIntent(UserTracksArchives.class)).setup().get();
		PopReportOptions p = openReport(a);
		EditText mails = p.findViewById(R.id.edttxtEmailids);
		// Prefilled with the address my account was registered with.
		assertEquals(myEmail, mails.getText().toString());
		mails.setText(myEmail + ", boss@mail.example");
		// The month argument is zero-based, so 2 makes the label's month read 03.
		pickDate(p.findViewById(R.id.txtvwStartdate), 2024, 2, 4);
		pickDate(p.findViewById(R.id.txtvwEnddate), 2024, 2, 6);
		assertEquals("03/04/2024", text(p, R.id.txtvwStartdate));
		((CheckBox) p.findViewById(R.id.chkbxdownloadreportoption)).setChecked(true);
		p.findViewById(R.id.btnSubmit).performClick();
		TestUtil.await("report done", p::isFinishing);

		MimeMessage[] got = smtp.getReceivedMessages();
		// GreenMail stores one message per recipient, so two addresses give two messages.
		assertEquals(2, got.length);
		// The mailed body carries a link with the range in month/day/year form and both ids.
		String link = "pdfmaker.php?qaction=gettrackreport&startdate=03/04/2024&enddate=03/06/2024&trakdid=" + him + "&trakdbyid=" + me;
		String body = (String) got[0].getContent();
		assertTrue(body, body.contains(link));
		assertTrue(got[0].getSubject().startsWith("Track Report For Ann Lee"));

		Intent result = shadowOf(p).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
		File pdf = new File(result.getStringExtra("ReportFilePath"));
		assertEquals("Report_" + him + ".pdf", pdf.getName());
		String text;
		try (PDDocument doc = PDDocument.load(pdf)) {
			text = new PDFTextStripper().getText(doc);
		}
		// The PDF text holds both in-range tracks and a count of 2; the track from the third day
		// is left out.
		assertTrue(text, text.contains("2024-03-04 10:00:00") && text.contains("lat 13.25, lon 78.5"));
		assertFalse(text, text.contains("2024-03-09"));
		assertTrue(text, text.contains("2 track(s)"));

		// Hands the report result to the archives screen, which then opens the PDF with an
		// ACTION_VIEW intent and toasts success.
		shadowOf(a).receiveResult(reportIntent, Activity.RESULT_OK, result);
		Intent view = viewerStarted(a);
		assertNotNull(view);
		assertEquals("application/pdf", view.getType());
		assertEquals(pdf.getAbsolutePath(), view.getData().getPath());
		assertEquals("Successfully sent report generation to specified emails.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void reportChecksShowTheirMessages() throws Exception {
		watching();
		TestUtil.prefs().writePreferences("SPOTEM_INTERNET_ON", true);
		PopReportOptions p = openReport(Robolectric.buildActivity(UserTracksArchives.class, trackIntent(UserTracksArchives.class)).setup().get());
		TextView start = p.findViewById(R.id.txtvwStartdate), end = p.findViewById(R.id.txtvwEnddate);
		EditText mails = p.findViewById(R.id.edttxtEmailids);
		start.setText("");
		// Each refusal is a toast while the screen stays open. The checks run in this order, so
		// each step repairs the previous field before breaking the next one.
		refused(p, "Start date cannot be blank!");
		start.setText("03/04/2024");
		end.setText("");
		refused(p, "End date cannot be blank!");
		end.setText("03/06/2024");
		mails.setText("");
		refused(p, "Email(s) cannot be blank!");
		mails.setText("nobody");
		refused(p, "Contact [nobody] data seems an invalid email entry.");
		// The empty entry between the commas passes; only the malformed address is named.
		mails.setText(myEmail + ",, bad@host");
		refused(p, "Contact [bad@host] data seems an invalid email entry.");
		mails.setText(myEmail);
		// Everything else is valid now, so only the connection check is left to fail.
		TestUtil.prefs().writePreferences("SPOTEM_INTERNET_ON", false);
		refused(p, "Please connect to internet.");
	}

	@Test
	public void failedMailSendIsReportedOnTheArchives() throws Exception {
		watching();
		TestUtil.prefs().writePreferences("SPOTEM_INTERNET_ON", true);
		System.setProperty("spotem.smtp.host", "127.0.0.1");
		// A port that was free a moment ago has no listener, so sending the mail fails to connect.
		System.setProperty("spotem.smtp.port", Integer.toString(freePort()));
		UserTracksArchives a = Robolectric.buildActivity(UserTracksArchives.class, trackIntent(UserTracksArchives.class)).setup().get();
		PopReportOptions p = openReport(a);
		p.findViewById(R.id.btnSubmit).performClick();
		TestUtil.await("report done", p::isFinishing);

		Intent result = shadowOf(p).getResultIntent();
		// The default is true, so the assertion also fails if the extra is missing rather than
		// false.
		assertFalse(result.getBooleanExtra("ReportFileAvailable", true));
		shadowOf(a).receiveResult(reportIntent, Activity.RESULT_OK, result);
		// There is no PDF to show, so no viewer is started.
		assertNull(viewerStarted(a));
		assertEquals("Failed to deliver the report generation to specified emails.", ShadowToast.getTextOfLatestToast());
	}

	// ------------------------------------------------------------ shared setup

	/** Two accounts on the backend; I log in on this phone and watch him (rows as the watch list's sync leaves them). */
	private void watching() throws Exception {
		String mine = TestUtil.uniq("trkme"), his = TestUtil.uniq("trkhim");
		him = TestUtil.register(his, "pw");
		TestUtil.register(mine, "pw");
		myEmail = mine + "@mail.example";
		me = TestUtil.loginThroughScreen(mine, "pw");
		API api = new API(TestUtil.context(), false);
		api.executeAddUsersToWatch(me, him);
		api.executeUpdateUserRequestsToWatch(him, me);

		// The name, DOB and gender set here are what the viewer's header assertions expect.
		WatchedUserData d = new WatchedUserData(him);
		d.setTrackUserName("Ann Lee");
		d.setTrackUserDOB("1991-01-02");
		d.setTrackUserGender("F");
		d.setTrackUserNetworkCountryCode("in");
		d.commit();
		WatchUsers w = new WatchUsers(him, me);
		w.setTrackedUserID(him);
		w.setWatchedBy(me);
		// Status Y is what makes the tracking checkbox start checked.
		w.setWatchFlag("A");
		w.setWatchedStatus("Y");
		w.setDataOnServer("Y");
		w.commit();
	}

	/**
	 * tme is the key that Tracks(tme, him, me) reads back; the row always belongs to him, and by
	 * names who asked. The test fails unless commit returns a positive value.
	 */
	private void track(String tme, String dte, double lat, double lon, String done, String by) {
		Tracks t = new Tracks();
		t.setTrackTime(tme);
		t.setTrackedUserID(him);
		t.setTrackedDate(dte);
		t.setTrackedLat(lat);
		t.setTrackedLon(lon);
		t.setTrackedInfo("");
		t.setTrackedBySMS("N");
		t.setTrackedBy(by);
		t.setTrackDataComplete(done);
		t.setTrackType("A");
		assertTrue(t.commit() > 0);
	}

	/** A location request I made on a given day, which he answered from his phone. */
	private void answered(String tme, String dte, String lat, String lon) throws Exception {
		// Two backend calls: as me, upload the request with trk_done N; then as him, complete it
		// with the position and trk_done Y.
		API api = new API(TestUtil.context(), false);
		api.executeUserEventCheck("{\"lastloggeduserid\":\"" + me + "\",\"users_newtrackrequest\":[{\"trk_tme\":\"" + tme
				+ "\",\"trk_dte\":\"" + dte + "\",\"trk_uid\":\"" + him + "\",\"trk_by\":\"" + me
				+ "\",\"bysms\":\"N\",\"trk_done\":\"N\",\"trk_typ\":\"A\",\"sent_msg\":\"\"}],\"pendingusers_joinrequest\":[]}");
		api.executeUpdateUserTrackRequests("{\"lastloggeduserid\":\"" + him + "\",\"locn_trackrequest\":[{\"trk_tme\":\"" + tme
				+ "\",\"trk_dte\":\"" + dte + "\",\"trk_by\":\"" + me + "\",\"trk_lat\":\"" + lat + "\",\"trk_lon\":\"" + lon
				+ "\",\"isinfostale\":\"N\",\"trk_done\":\"Y\"}]}");
	}

	/** The request from me waiting on his side with this message, or null. */
	private JSONObject pendingFor(String user, String msg) {
		try {
			// Reads tracksrequest_bywatchers as user sees them and matches my id and the exact
			// message. Returns null when nothing matches yet, so await keeps polling.
			JSONArray l = new JSONObject(new API(TestUtil.context(), false).executeUserEventCheck("{\"lastloggeduserid\":\"" + user
					+ "\",\"users_newtrackrequest\":[],\"pendingusers_joinrequest\":[]}")).getJSONArray("tracksrequest_bywatchers");
			for (int i = 0; i < l.length(); i++)
				if (l.getJSONObject(i).getString("trk_by").equals(me) && l.getJSONObject(i).getString("sent_msg").equals(msg))
					return l.getJSONObject(i);
		} catch (Exception e) {
			// Checked exceptions are wrapped so that the method fits a BooleanSupplier lambda.
			throw new RuntimeException(e);
		}
		return null;
	}

	private Intent trackIntent(Class<?> screen) {
		Intent i = new Intent(TestUtil.context(), screen);
		i.putExtra("TRACKED_USERID", him);
		// Both screens take the watched id and the logged-in id as string extras.
		i.putExtra("CURR_LOGGED_USER", me);
		return i;
	}

	private static void sendRequest(UserTracksViewer v, String msg) {
		TestUtil.await("binoculars enabled", () -> v.findViewById(R.id.btnTrackuser).isEnabled());
		v.findViewById(R.id.btnTrackuser).performClick();
		// The latest alert dialog is the request dialog just opened; an empty message is allowed.
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dlg.findViewById(R.id.edttxtmsg)).setText(msg);
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private PopReportOptions openReport(UserTracksArchives a) {
		a.findViewById(R.id.btnReport).performClick();
		// The report screen is started for a result with code 16; its intent is kept so that the
		// result can be delivered back later.
		ShadowActivity.IntentForResult open = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(16, open.requestCode);
		reportIntent = open.intent;
		assertEquals(PopReportOptions.class.getName(), reportIntent.getComponent().getClassName());
		return Robolectric.buildActivity(PopReportOptions.class, reportIntent).setup().get();
	}

	/** The PDF viewer the archives screen started, if any. */
	private static Intent viewerStarted(Activity a) {
		// Drains the started-activity queue, so a second call sees only intents started after the
		// first call.
		for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null;)
			if (Intent.ACTION_VIEW.equals(i.getAction()))
				return i;
		return null;
	}

	private static void refused(PopReportOptions p, String message) {
		p.findViewById(R.id.btnSubmit).performClick();
		// Idle so that any posted toast is shown before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(message, ShadowToast.getTextOfLatestToast());
		assertFalse(p.isFinishing());
	}

	private static void pickDate(View label, int year, int month, int day) {
		label.performClick();
		DatePickerDialog dlg = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The month is zero-based, as Calendar uses.
		dlg.updateDate(year, month, day);
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idle so that the label update and any reload posted by the picker have run.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void awaitPage(UserTracksArchives a, String header, String page, int rows) {
		try {
			TestUtil.await(header + " " + page, () -> text(a, R.id.txtvwusertrackinfolisthdr).equals(header)
					&& text(a, R.id.txtvwcurrpagelbl).equals(page)
					&& ((ViewGroup) a.findViewById(R.id.rellytusertrackslist)).getChildCount() == rows);
		} catch (AssertionError e) {
			// On timeout, the message is extended with what the screen showed, since await reports
			// only the description.
			throw new AssertionError(e.getMessage() + "; shown: " + text(a, R.id.txtvwusertrackinfolisthdr) + ", "
					+ text(a, R.id.txtvwcurrpagelbl) + ", " + ((ViewGroup) a.findViewById(R.id.rellytusertrackslist)).getChildCount() + " rows");
		}
	}

	/** The texts of the track list, one line per text view. */
	private static String listed(Activity a) {
		StringBuilder sb = new StringBuilder();
		// Depth-first order, so nested row texts appear in layout order, one per line.
		collect(a.findViewById(R.id.rellytusertrackslist), sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v instanceof TextView)
			sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), sb);
	}


	private static String today() {
		return shift(0);
	}

	private static String shift(int days) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, days);
		// Uses the local time zone and yyyy-MM-dd, the form the track dates and the day label use.
		// Calendar.add rolls months and years, e.g. one day before the first of a month is the
		// last day of the previous month.
		return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
	}

	private void startSmtp() throws Exception {
		TestUtil.prefs().writePreferences("SPOTEM_INTERNET_ON", true);
		int port = freePort();
		// Authentication is disabled, so any client can hand mail to the server without logging
		// in.
		smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP))
				.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
		smtp.start();
		// tearDown clears these properties and stops the server.
		System.setProperty("spotem.smtp.host", "127.0.0.1");
		System.setProperty("spotem.smtp.port", Integer.toString(port));
	}

	private static int freePort() throws Exception {
		// Port 0 asks the OS for a free port. The socket closes on return, leaving the port free
		// for the mail server, or with nothing listening in the failed-send test.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
}
