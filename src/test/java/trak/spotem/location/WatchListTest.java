/*
 * Robolectric tests drive the watch list screen end to end: each test registers and logs in an
 * account through TestUtil, seeds watch and track rows or calls the API as other members, then
 * builds a Watchings activity and checks its rows, dialogs, toasts and buttons. The list and
 * photos fill in the background, so reads go through row() or await() and not straight after
 * setup. Contacts answers contacts queries under ContactsContract.AUTHORITY, so the picker dialog
 * shows rows the test inserted. GreenMail on a free local port receives invitation emails once
 * system properties point the app at it. The static Watchings buttons,
 * RemoteUserPicker.ArrayofRemoteUsers and Contacts.db carry state between the activities and
 * dialogs of one test.
 */
package trak.spotem.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static trak.spotem.location.TestUtil.await;
import static trak.spotem.location.TestUtil.context;
import static trak.spotem.location.TestUtil.prefs;
import static trak.spotem.location.TestUtil.seedWatch;
import static trak.spotem.location.TestUtil.uniq;
import static trak.spotem.location.TestUtil.text;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;

import javax.mail.internet.MimeMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import trak.spotem.location.dbclasses.Tracks;
import trak.spotem.location.dbclasses.Users;
import trak.spotem.location.dbclasses.WatchUsers;
import trak.spotem.location.dbclasses.WatchedUserData;
import trak.spotem.location.utils.API;

/** Watchings, the watch list tab: the list, syncing, adding people to watch and showing locations. */
@RunWith(AppTestRunner.class)
public class WatchListTest {
	/**
	 * The one password for every account made here, by TestUtil.register and by member(), so
	 * login(String) can log any of them in.
	 */
	private static final String PW = "pw123";

	@Test
	public void listShowsPhotoNameDobGenderAndLocationByWatchState() throws Exception {
		String me = login();
		// Three rows cover the three location texts: 9001 has flag A and Y, 9002 flag R, and 9003
		// flag A but N as its last argument.
		seedWatch(me, "9001", "Amy Active", "F", "A", "Y");
		// A 30x20 photo, so the row's image can be told apart by its width of 30.
		new WatchedUserData().insertBin("9001", photo(30, 20), false);
		// A done track stores 12.345678/76.54321, which the row shows rounded to four places as
		// 12.3457/76.5432.
		seedTrack(me, "9001", "Home", "Y");
		seedWatch(me, "9002", "Rob Requested", "M", "R", "Y");
		seedWatch(me, "9003", "Ian Inactive", "M", "A", "N");
		Watchings w = watchings();

		View amy = row(w, "9001"), rob = row(w, "9002"), ian = row(w, "9003");
		assertEquals("Amy Active", text(amy, R.id.txtvwUsername));
		assertEquals("01/01/1990, Female", text(amy, R.id.txtvwUserdob_gender));
		assertEquals("Home (12.3457/76.5432)", text(amy, R.id.txtvwUserlocation));
		Drawable d = ((ImageView) amy.findViewById(R.id.imgvwUserphoto)).getDrawable();
		assertEquals(30, ((BitmapDrawable) d).getBitmap().getWidth());
		assertEquals("01/01/1990, Male", text(rob, R.id.txtvwUserdob_gender));
		assertEquals("Waiting for user to join", text(rob, R.id.txtvwUserlocation));
		// The track button of a requested row is tagged with "R:" and the user id.
		assertEquals("R:9002", rob.findViewById(R.id.btnTrackuser).getTag());
		assertEquals("User tracking temporarily inactivated", text(ian, R.id.txtvwUserlocation));
	}

	@Test
	public void listCopiesAPhotoOverTwoHundredKilobytesWhole() throws Exception {
		String me = login();
		seedWatch(me, "9004", "Lea Large", "F", "A", "Y");
		File big = new File(context().getCacheDir(), "large.png");
		// 300x300 ARGB pixels are 360000 raw bytes; random values keep the PNG from compressing
		// below the 200000 bytes checked next.
		int[] px = new int[300 * 300];
		java.util.Random r = new java.util.Random(7);
		for (int i = 0; i < px.length; i++)
			px[i] = r.nextInt() | 0xff000000;
		try (FileOutputStream out = new FileOutputStream(big)) {
			Bitmap.createBitmap(px, 300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Guards the test's own premise: a file this large is the case under test.
		assertTrue(big.length() > 200000);
		new WatchedUserData().insertBin("9004", big, false);
		row(watchings(), "9004");
		// The list writes the shown photo to temporary storage as PROFILE_PIC plus the user id;
		// equal bytes show it was copied whole, not re-encoded or scaled.
		File shown = new File(MyApplication.getTemporaryStorage() + "PROFILE_PIC9004.png");
		assertTrue(java.util.Arrays.equals(java.nio.file.Files.readAllBytes(big.toPath()),
				java.nio.file.Files.readAllBytes(shown.toPath())));
	}

	@Test
	public void syncButtonFillsWatchTablesAndPhotos() throws Exception {
		String meLogin = uniq("wlme"), me = TestUtil.register(meLogin, PW);
		String amyLogin = uniq("wlamy"), amy = member(amyLogin, phone(), photo(24, 16).getPath());
		String carl = member(uniq("wlcarl"), phone(), photo(20, 20).getPath());
		String dana = member(uniq("wldana"), phone(), photo(18, 12).getPath());
		String bob = TestUtil.register(uniq("wlbob"), PW);
		// me asks to watch each member and each member then answers from its own side, so all
		// three end with flag A.
		for (String u : new String[] { amy, carl, dana }) {
			api().executeAddUsersToWatch(me, u);
			api().executeUpdateUserRequestsToWatch(u, me);
		}
		// bob asks to watch me, giving me an incoming request, later seen as flag R on
		// WatchUsers(me, bob) and the pendingrqst tag.
		api().executeAddUsersToWatch(bob, me);
		login(meLogin);
		Watchings w = watchings();
		// Before a sync the request button is tagged syncrqst, and a click on it runs the sync.
		assertEquals("syncrqst", Watchings.btnOpenRequest.getTag());

		Watchings.btnOpenRequest.performClick();
		View row = row(w, amy);
		for (String u : new String[] { amy, carl, dana })
			await("photo of " + u, () -> new WatchedUserData().isProfilePhotoExist(u));
		assertEquals("A", new WatchUsers(amy, me).getWatchFlag());
		assertEquals("R", new WatchUsers(me, bob).getWatchFlag());
		assertTrue(new WatchedUserData(bob).recordExists());
		assertEquals("Fn" + amyLogin + " Ln", text(row, R.id.txtvwUsername));
		await("join request button", () -> "pendingrqst".equals(Watchings.btnOpenRequest.getTag()));
	}

	@Test
	public void firstLoginOnNewPhoneSyncsWatchesAndAllTrackPages() throws Exception {
		String meLogin = uniq("wlme"), me = TestUtil.register(meLogin, PW);
		String amy = TestUtil.register(uniq("wlamy"), PW);
		api().executeAddUsersToWatch(me, amy);
		api().executeUpdateUserRequestsToWatch(amy, me);
		JSONArray asks = new JSONArray();
		// Starting 100 seconds back and adding i gives 26 distinct trk_tme values, t0 to t0+25.
		long t0 = System.currentTimeMillis() - 100000;
		for (int i = 0; i < 26; i++) // more than one page of syncusertracks
			asks.put(new JSONObject().put("trk_tme", Long.toString(t0 + i)).put("trk_dte", "2024-05-01 10:00:00")
					.put("trk_uid", amy).put("trk_by", me).put("bysms", "N").put("trk_done", "N").put("trk_typ", "A")
					.put("sent_msg", ""));
		api().executeUserEventCheck(new JSONObject().put("lastloggeduserid", me).put("users_newtrackrequest", asks).toString());
		// Only the last request, t0+25, gets coordinates, so the shown location must come from the
		// last page.
		api().executeUpdateUserTrackRequests(new JSONObject().put("lastloggeduserid", amy).put("locn_trackrequest",
				new JSONArray().put(new JSONObject().put("trk_tme", Long.toString(t0 + 25)).put("trk_by", me)
						.put("trk_lat", "12.345678").put("trk_lon", "76.54321").put("isinfostale", "N"))).toString());

		login(meLogin);
		// A first login on this device starts the main screen asking for a data sync.
		Intent main = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertTrue(main.getBooleanExtra("UserRequiresDataSyncing", false));
		Watchings w = watchings();
		// what the main screen (SpotemActivity.onStart) sends when it was asked to sync
		context().sendBroadcast(new Intent("trak.spotem.location.syncingdataforloggeduser"));
		// All 26 tracks arrive, proving every page was fetched, not just the first.
		await("26 tracks stored", () -> count("select count(*) from track_tbl where tracked_by=?", me) == 26);
		await("latest location shown", () -> rowText(w, amy, R.id.txtvwUserlocation).contains("12.3457/76.5432"));
		assertEquals("A", new WatchUsers(amy, me).getWatchFlag());
	}

	@Test
	public void pickedPhoneContactIsFoundAndAskedToBeWatched() throws Exception {
		String amyPhone = phone(), amyLogin = uniq("wlamy");
		String amy = member(amyLogin, amyPhone, photo(24, 16).getPath());
		// carl and dana register with amy's number, so a search by that number finds three
		// members.
		String carl = member(uniq("wlcarl"), amyPhone, photo(20, 20).getPath());
		String dana = member(uniq("wldana"), amyPhone, photo(18, 12).getPath());
		String me = login();
		Contacts.install("Amy Contact", amyPhone, null);
		Watchings w = watchings();
		Dialog pop = openPopContacts(w);
		pop.findViewById(R.id.btnPickfromContact).performClick();
		ViewGroup list = pop.findViewById(R.id.lnr_lyt_contacts);
		// One contact was installed, so the picker lists one row.
		await("phone contacts listed", () -> list.getChildCount() == 1);
		list.getChildAt(0).findViewById(R.id.sett_contact_rows_reltlyt).performClick();
		assertEquals(amyPhone, ((EditText) pop.findViewById(R.id.edttxt_mobileno)).getText().toString());
		pop.findViewById(R.id.btnRequestJoin).performClick();

		// the login's start of the main screen is in that list too, below the picker's
		await("user picker", () -> shadowOf(w).peekNextStartedActivityForResult() != null && RemoteUserPicker.class.getName()
				.equals(shadowOf(w).peekNextStartedActivityForResult().intent.getComponent().getClassName()));
		// Takes the picker intent, which carries the search result, and builds two pickers from it
		// in turn.
		Intent pick = shadowOf(w).getNextStartedActivityForResult().intent;
		RemoteUserPicker left = Robolectric.buildActivity(RemoteUserPicker.class, pick).setup().get();
		ViewGroup listed = left.findViewById(R.id.rellytremoteuserlist);
		await("members listed", () -> listed.getChildCount() == 3);
		String[] ids = { amy, carl, dana };
		int[] widths = { 24, 20, 18 };
		for (int i = 0; i < 3; i++) {
			ImageView face = listed.findViewWithTag(ids[i]).findViewById(R.id.imgvwUserphoto);
			int width = widths[i];
			await("photo of " + ids[i], () -> face.getDrawable() instanceof BitmapDrawable
					&& ((BitmapDrawable) face.getDrawable()).getBitmap().getWidth() == width);
		}
		// ticked, then left with the back button: not asked for from the next picker
		listed.findViewWithTag(carl).performClick();
		left.onBackPressed();
		// A second picker from the same intent; carl's tick from the first must not carry over.
		RemoteUserPicker picker = Robolectric.buildActivity(RemoteUserPicker.class, pick).setup().get();
		ViewGroup users = picker.findViewById(R.id.rellytremoteuserlist);
		await("members listed", () -> users.getChildCount() == 3);
		View found = users.findViewWithTag(amy);
		assertEquals("Fn" + amyLogin + " Ln", text(found, R.id.txtvwUsername));
		found.performClick();
		picker.findViewById(R.id.btnSubmit).performClick();
		await("picker done", picker::isFinishing);

		assertEquals("R", new WatchUsers(amy, me).getWatchFlag());
		// carl was ticked only in the abandoned picker, so no watch record for him exists.
		assertFalse(new WatchUsers(carl, me).recordExists());
		// On amy's side the request names me as the one watching.
		JSONObject amysSide = new JSONObject(api().executeSyncWatchUsers(amy, ""));
		assertEquals(me, amysSide.getJSONArray("trackers_list").getJSONObject(0).getString("wch_by"));
		// The picker's result is handed back to Watchings by hand, which refreshes the list with
		// amy's new row.
		shadowOf(w).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		await("requested row", () -> "Waiting for user to join".equals(rowText(w, amy, R.id.txtvwUserlocation)));
	}

	@Test
	public void userPickerKeepsAnIdInsideAnotherApart() throws Exception {
		JSONArray datas = new JSONArray();
		for (String id : new String[] { "12", "2" })
			datas.put(new JSONObject().put("userid", id).put("firstname", "Fn" + id).put("lastname", "Ln").put("dob", "1990-01-01")
					.put("networkcountrycode", "in").put("gender", "M").put("photoname", "").put("trackedusrmobno", "555" + id));
		Intent found = new Intent(context(), RemoteUserPicker.class).putExtra("JSON_STR", new JSONObject().put("datas", datas).toString());
		ViewGroup users = Robolectric.buildActivity(RemoteUserPicker.class, found).setup().get().findViewById(R.id.rellytremoteuserlist);
		await("users listed", () -> users.getChildCount() == 2);
		users.findViewWithTag("12").performClick();
		users.findViewWithTag("2").performClick();
		// Ticked ids are kept as one string, each followed by "|", in the order ticked.
		assertEquals("12|2|", RemoteUserPicker.ArrayofRemoteUsers);
		users.findViewWithTag("2").performClick(); // unticked again
		// Unticking "2" removes only its own entry and leaves "12|" whole.
		assertEquals("12|", RemoteUserPicker.ArrayofRemoteUsers);
	}

	@Test
	public void typedNumberOfNobodyIsInvitedBySms() throws Exception {
		login();
		String number = phone();
		// A fresh number belongs to no member, so the search fails and an SMS invitation is
		// offered.
		Dialog pop = openPopContacts(watchings());
		((EditText) pop.findViewById(R.id.edttxt_mobileno)).setText(number);
		pop.findViewById(R.id.btnRequestJoin).performClick();

		confirmInvitation("SMS");
		await("SMS sent", () -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null);
		assertEquals(number, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		// The invitation text is a store search link for the app's package.
		assertEquals("market://search?q=trak.spotem.location", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
		// its reports are answered once, and its receivers then let go
		shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDeliveryIntent().send(context(), Activity.RESULT_OK, null);
		await("delivered", () -> "SMS delivered".equals(ShadowToast.getTextOfLatestToast()));
		// After one delivery report no receiver for SMS_DELIVERED stays registered.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
				.noneMatch(r -> r.intentFilter.hasAction("SMS_DELIVERED")));
	}

	@Test
	public void pickedEmailContactOfNobodyIsInvitedByNameInAnEmail() throws Exception {
		// Authentication is off, so the app's mail client can send without credentials.
		GreenMail mail = new GreenMail(new ServerSetup(freePort(), "127.0.0.1", "smtp"))
				.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
		mail.start();
		try {
			// Both properties are set before login and the send, pointing the app's mail at the
			// local server.
			System.setProperty("spotem.smtp.host", "127.0.0.1");
			System.setProperty("spotem.smtp.port", Integer.toString(mail.getSmtp().getPort()));
			login();
			String address = uniq("zed") + "@nowhere.example";
			// A contact with an email and no phone, so it is listed only in email mode.
			Contacts.install("Zed Nobody", null, address);
			Dialog pop = openPopContacts(watchings());
			pop.findViewById(R.id.email_radbtn).performClick();
			assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
					((EditText) pop.findViewById(R.id.edttxt_mobileno)).getInputType()); // an email keyboard
			pop.findViewById(R.id.btnPickfromContact).performClick();
			ViewGroup list = pop.findViewById(R.id.lnr_lyt_contacts);
			await("email contacts listed", () -> list.getChildCount() == 1);
			list.getChildAt(0).findViewById(R.id.sett_contact_rows_reltlyt).performClick();
			pop.findViewById(R.id.btnRequestJoin).performClick();

			confirmInvitation("Email");
			// Waits up to ten seconds for exactly one message.
			assertTrue(mail.waitForIncomingEmail(10000, 1));
			MimeMessage sent = mail.getReceivedMessages()[0];
			assertEquals(address, sent.getAllRecipients()[0].toString());
			String body = GreenMailUtil.getBody(sent);
			// The greeting uses the contact's name, not the address.
			assertTrue(body, body.contains("Dear Zed Nobody"));
		} finally {
			mail.stop();
		}
	}

	@Test
	public void addIsRefusedAtTheWatchLimit() throws Exception {
		String me = login();
		// The limit is read from the app; the next line ties it to the logged-in account's
		// allowance.
		int max = MyApplication.getMaxAllowedWatches();
		assertEquals(new Users(me).getNofWatchesAllowed(), max); // the account's limit, set at login
		for (int i = 0; i < max; i++)
			seedWatch(me, Integer.toString(9100 + i), "User " + i, "M", "A", "Y");
		Watchings w = watchings();
		// Waiting for the last row makes sure the list has loaded all of them before Add is
		// pressed.
		row(w, Integer.toString(9100 + max - 1));
		w.findViewById(R.id.btnAddtoWatch).performClick();

		assertEquals("Adding more than " + max + " users restricted in this version.", ShadowToast.getTextOfLatestToast());
		// The refusal shows a toast only; the add dialog is never opened.
		assertFalse(ShadowDialog.getLatestDialog() instanceof PopContacts);
	}

	@Test
	public void showLocationsLoadsEachRowsLatestTrack() throws Exception {
		String me = login();
		seedWatch(me, "9001", "Amy Active", "F", "A", "Y");
		Watchings w = watchings();
		View amy = row(w, "9001");
		// With no answered track yet, the show locations button stays hidden.
		assertEquals(View.GONE, Watchings.btnLoadWatchUserLocation.getVisibility());

		seedTrack(me, "9001", "Park", "Y");
		// The broadcast tells the list a track arrived, which shows the button without reloading.
		context().sendBroadcast(new Intent("trak.spotem.location.checkrefreshtab2watchings_class_trackrecieved"));
		await("show locations button", () -> Watchings.btnLoadWatchUserLocation.getVisibility() == View.VISIBLE);
		Watchings.btnLoadWatchUserLocation.performClick();
		await("location text", () -> "Park (12.3457/76.5432)".equals(text(amy, R.id.txtvwUserlocation)));
		await("button hidden", () -> Watchings.btnLoadWatchUserLocation.getVisibility() == View.GONE);

		seedTrack(me, "9001", "Office", "Y"); // a later answer
		// A freshly built list shows the newest track, Office, not the Park shown before.
		assertEquals("Office (12.3457/76.5432)", text(row(watchings(), "9001"), R.id.txtvwUserlocation));
	}

	// ------------------------------------------------------------------ helpers

	private static API api() {
		// Every API call here is made as this test process, standing in for other phones and for
		// the server's side of a sync.
		return new API(context(), false);
	}

	private static String login() throws Exception {
		// Registers a fresh unique account and logs it in through the login screen, returning the
		// user id it gives.
		String login = uniq("wlme");
		TestUtil.register(login, PW);
		return login(login);
	}

	private static String login(String login) {
		// The internet flag is set before the login screen, so the login goes to the server.
		prefs().writePreferences("SPOTEM_INTERNET_ON", true);
		return TestUtil.loginThroughScreen(login, PW);
	}

	private static Watchings watchings() {
		return Robolectric.buildActivity(Watchings.class).setup().get();
	}

	/** Another person registering from a phone with this number and profile photo. */
	private static String member(String login, String phone, String photoPath) throws Exception {
		// The first name is "Fn" plus the login, which is how tests predict the name shown in rows
		// and pickers.
		JSONObject r = new JSONObject(api().executeUpdateProfile("register", "", login, "Fn" + login, "Ln",
				login + "@mail.example", PW, "N", photoPath, phone, "imei", "sim", "in", "GSM", "F", "1990-01-01", ""));
		return r.getString("userid");
	}

	private static String phone() {
		// "9" and nine zero-padded digits from nanoTime make ten digits; for example nanoTime
		// ending 000012345 gives 9000012345.
		return "9" + String.format("%09d", System.nanoTime() % 1000000000L);
	}

	private static File photo(int w, int h) throws Exception {
		// Files are named by size, so a photo of the same size is overwritten.
		File f = new File(context().getCacheDir(), "face" + w + "x" + h + ".png");
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	/** A location request of mine that the watched person answered. */
	private static void seedTrack(String me, String uid, String info, String done) {
		// The current time in milliseconds is both the key and the track time, so a later call
		// gets a larger value.
		String tme = Long.toString(System.currentTimeMillis());
		Tracks t = new Tracks(tme, uid, me);
		t.setTrackTime(tme);
		t.setTrackedUserID(uid);
		t.setTrackedDate("2024-05-01 10:00:00");
		t.setTrackedLat(12.345678);
		t.setTrackedLon(76.54321);
		t.setTrackedInfo(info);
		t.setTrackedBy(me);
		t.setTrackedBySMS("N");
		t.setTrackDataComplete(done);
		t.setTrackUpdateDate("2024-05-01 10:01:00");
		t.setTrackType("A");
		t.commit();
	}

	private static int count(String sql, String arg) {
		// Runs a query with one argument and reads the first column of its first row; the cursor
		// is closed even when reading throws.
		Cursor c = MyApplication.getDBHandle().execute(sql, new String[] { arg });
		try {
			c.moveToFirst();
			return c.getInt(0);
		} finally {
			c.close();
		}
	}

	/** The list row of one watched user, once the list task has added it. */
	private static View row(Watchings w, String uid) {
		ViewGroup list = w.findViewById(R.id.rellytwatcheduserlist);
		// Polls until the list task has tagged a row with this id.
		await("row of " + uid, () -> list.findViewWithTag(uid) != null);
		return list.findViewWithTag(uid);
	}

	/** A text of a list row as shown now ("" while the row is not there). */
	private static String rowText(Watchings w, String uid, int id) {
		// Does not wait, so await lambdas can poll it; a missing row gives "".
		View row = ((ViewGroup) w.findViewById(R.id.rellytwatcheduserlist)).findViewWithTag(uid);
		return row == null ? "" : text(row, id);
	}

	private static Dialog openPopContacts(Watchings w) {
		w.findViewById(R.id.btnAddtoWatch).performClick();
		// The Add button opens its dialog directly; the latest dialog must be the PopContacts one.
		Dialog pop = ShadowDialog.getLatestDialog();
		assertTrue(pop instanceof PopContacts);
		return pop;
	}

	/** Answers "Ok" to the offer of an invitation that follows an unsuccessful search. */
	private static void confirmInvitation(String by) {
		// Waits for an alert whose message mentions "send an SMS" or "send an Email", following
		// the failed search.
		await("invitation offer", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("send an " + by));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the main-looper work posted by the Ok handler before the test goes on.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static int freePort() throws Exception {
		// Port 0 lets the system pick a free port; the socket is closed so GreenMail can bind it.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** The phone's contacts: rows in the tables of the contacts provider, queried as the platform's provider is. */
	public static class Contacts extends ContentProvider {
		/**
		 * Static so install can reach the database of the provider instance that
		 * setupContentProvider created.
		 */
		private static SQLiteDatabase db;

		/** Registers the provider on this phone, holding one contact. */
		static void install(String name, String mobile, String email) {
			// Each call registers a new provider whose onCreate makes a new empty database, so it
			// always holds just this one contact.
			Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
			ContentValues c = new ContentValues();
			c.put("display_name", name);
			// The new contact's row id links its phone and email rows in data.
			long id = db.insert("contacts", null, c);
			if (mobile != null)
				db.execSQL("insert into data(contact_id, kind, display_name, data1, data2) values(?,?,?,?,?)",
						new Object[] { id, "phones", name, mobile, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE });
			if (email != null)
				db.execSQL("insert into data(contact_id, kind, display_name, data1, data2) values(?,?,?,?,?)",
						new Object[] { id, "emails", name, email, ContactsContract.CommonDataKinds.Email.TYPE_HOME });
		}

		@Override
		public boolean onCreate() {
			// A null path gives an in-memory database, dropped with the provider.
			db = SQLiteDatabase.create(null);
			db.execSQL("create table contacts(_id integer primary key, display_name text)");
			db.execSQL("create table data(_id integer primary key, contact_id integer, kind text, display_name text,"
					+ " data1 text, data2 text)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			SQLiteQueryBuilder q = new SQLiteQueryBuilder();
			// The contacts URI reads the contacts table; phone and email URIs read data filtered
			// by kind, e.g. data/phones gives kind='phones'.
			if (uri.getPathSegments().get(0).equals("contacts")) {
				q.setTables("contacts");
			} else { // data/phones, data/emails
				q.setTables("data");
				q.appendWhere("kind=");
				// The kind is quoted as a string literal; the caller's selection and arguments are
				// then added to this filter.
				q.appendWhereEscapeString(uri.getLastPathSegment());
			}
			return q.query(db, projection, selection, args, null, null, sortOrder);
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The provider is read-only: rows come only from install.
			throw new UnsupportedOperationException();
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			throw new UnsupportedOperationException();
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			throw new UnsupportedOperationException();
		}
	}
}
