/*
 * Drives SpotemActivity, the tabbed main screen, through Robolectric. It covers the licence gate
 * first (no Google account, a stored licence for another key, and the buy, retry and quit
 * dialogs), then the three tabs shown once TestUtil.licensed() has let it through, then the
 * TracksMapper map tab. Each scenario logs a fresh unique user in through the login screen and
 * reuses the intent that screen started. It then seeds the shared database and the preferences
 * keyed by that user's id with watched users and tracks before building the screen. Markers appear
 * after setup returns, so the map tests poll the marker list, and they trigger remaps and beep
 * changes through broadcasts to the mapper.
 */
package trak.spotem.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.TabWidget;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;


/**
 * The main screen: the licence gate, the three tabs behind it (PhoneShadows), and the map tab.
 */
@RunWith(AppTestRunner.class)
public class MainScreenTest {
	/**
	 * Id returned by the login; it keys the per-user preferences and fills tracked_by in the
	 * seeded tracks.
	 */
	private String uid;
	private String loginName;
	private Intent loginIntent;
	/**
	 * yyyy-MM-dd date of 9001's latest track, expected at the end of marker snippets and as
	 * TRACKED_DATE.
	 */
	private String annDate;

	@Before
	public void freshProcess() {
		// The flag is static, so it would carry over from an earlier test in the same process;
		// clearing it puts every test back behind the gate.
		SpotemActivity.licensed = false;
		// LocalActivityManager launches tab activities through ActivityThread, which needs the system context.
		ReflectionHelpers.setField(RuntimeEnvironment.getActivityThread(), "mSystemContext",
				((ContextWrapper) TestUtil.context()).getBaseContext());
	}

	@Test
	public void withoutGoogleAccountTheGateSaysSoAndShowsNoTabs() throws Exception {
		// No account is added to the AccountManager, so the gate stops at the toast.
		SpotemActivity a = Robolectric.buildActivity(SpotemActivity.class, login()).setup().get();
		assertEquals("Found no google account, please add/create one!", ShadowToast.getTextOfLatestToast());
		assertNoTabs(a);
		// Whatever dialogs are shown, none belongs to the screen, so the gate raised no dialog of
		// its own.
		for (Dialog d : ShadowDialog.getShownDialogs())
			assertNotSame(a, d.getOwnerActivity());
	}

	@Test
	public void licenceCheckRefusesWithBuyOrQuitAndRetryAsksAgain() throws Exception {
		Intent i = login();
		shadowOf(AccountManager.get(TestUtil.context())).addAccount(new Account("ann@gmail.com", "com.google"));
		// A stored licence for another key is no licence.
		TestUtil.prefs().writePreferences("SPOTEM_ISLICENSED", "Y");
		TestUtil.prefs().writePreferences("SPOTEM_LICENSEID", "other-key");
		SpotemActivity a = Robolectric.buildActivity(SpotemActivity.class, i).setup().get();
		AlertDialog unlicensed = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Application Not Licensed", shadowOf(unlicensed).getTitle().toString());
		assertTrue(unlicensed.isShowing());
		// The failed check clears the stale licence: the flag becomes N and the id is stored as
		// empty, which is why the default "x" is not returned.
		assertEquals("N", TestUtil.prefs().readPreferences("SPOTEM_ISLICENSED", ""));
		assertEquals("", TestUtil.prefs().readPreferences("SPOTEM_LICENSEID", "x"));
		assertNoTabs(a);

		// The positive button of the refusal is the buy action, which starts an ACTION_VIEW intent
		// for the app's store page.
		click(unlicensed, AlertDialog.BUTTON_POSITIVE);
		Intent buy = shadowOf((Application) TestUtil.context()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, buy.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=trak.spotem.location", buy.getDataString());

		a.showCustomDialog(0); // the dialog a check that could not be made shows
		AlertDialog check = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Checking License", shadowOf(check).getTitle().toString());
		// Retrying runs the check again; with the same mismatched key it refuses again with a new
		// dialog, and the screen stays locked.
		click(check, AlertDialog.BUTTON_POSITIVE);
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(check, again);
		assertEquals("Application Not Licensed", shadowOf(again).getTitle().toString());
		assertFalse(SpotemActivity.licensed);
		assertNoTabs(a);
		// The negative button quits, so the activity finishes.
		click(again, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(a.isFinishing());
	}

	@Test
	public void behindTheGateThreeTabsWithLabelsArtAndTheMapMenu() throws Exception {
		login();
		SpotemActivity a = mainScreen(new Intent());
		TabWidget tabs = a.getTabHost().getTabWidget();
		assertEquals(3, tabs.getTabCount());
		String[] labels = { "Map", "Watch List", "Settings" };
		int[] art = { R.drawable.ic_tab_icon_trackmap, R.drawable.ic_tab_icon_watchlist, R.drawable.ic_tab_icon_settings };
		for (int k = 0; k < 3; k++) {
			View tab = tabs.getChildTabViewAt(k);
			assertEquals(labels[k], ((TextView) tab.findViewById(R.id.tabsText)).getText().toString());
			// The tab background is checked through the shadow drawable's source resource id,
			// because the drawable itself cannot be compared.
			assertEquals(art[k], shadowOf(tab.getBackground()).getCreatedFromResId());
		}
		// The first tab is current at start; clicking tab index 2 switches the local activity to
		// SpotSetting.
		assertTrue(a.getLocalActivityManager().getCurrentActivity() instanceof TracksMapper);
		tabs.getChildTabViewAt(2).performClick();
		assertTrue(a.getLocalActivityManager().getCurrentActivity() instanceof SpotSetting);

		// A RoboMenu lets onCreateOptionsMenu be called directly; it inflates three items, the map
		// menu.
		Menu menu = new RoboMenu(a);
		assertTrue(a.onCreateOptionsMenu(menu));
		assertEquals(3, menu.size());
		assertEquals("Hybrid map", menu.findItem(R.id.menu_sethybrid).getTitle().toString());
	}

	@Test
	public void startedFromTheNotificationOpensTheEmergencyAlerts() throws Exception {
		login();
		mainScreen(new Intent().putExtra("OpenedFromNotificationBar", true));
		Intent alerts = started(ShowEmergencyAlerts.class);
		// The notification extra makes the screen open ShowEmergencyAlerts with the logged-in
		// user's id.
		assertEquals(uid, alerts.getStringExtra("CURR_LOGGED_USER"));
	}

	@Test
	@Config(shadows = PlaceGeocoder.class)
	public void mapShowsOwnMarkerAndOneMarkerPerMappedTrack() throws Exception {
		GoogleMap map = map(mainScreen(trackFixture()));
		// Three markers means the own one plus 9001 and 9002. None of 9003's tracks yields one:
		// one is incomplete, one belongs to another watcher and one is ten days old.
		List<Marker> markers = await(map, 3);
		Marker own = markers.get(0);
		// The own marker sits at the SPOTEM_APP_GEO_LAT preference (12.5), and the camera is
		// centred on it.
		assertEquals("Fn" + loginName + " Ln", own.getTitle());
		assertEquals("mainuser", own.getSnippet());
		assertEquals(12.5, own.getPosition().latitude, 1e-9);
		assertEquals(12.5, map.getCameraPosition().target.latitude, 1e-9);
		Marker ann = marker(map, "Ann (");
		// The snippet joins id|name|dob|gender|place|type|sent|received|date with pipes. The
		// stored dob 1990-04-02 becomes 04/02/1990, and the message and reply come from the
		// message row stamped with her latest track time.
		assertEquals("9001|Ann|04/02/1990|F|Park Street|A|Where are you?|At the park|" + annDate, ann.getSnippet());
		assertEquals(12.6, ann.getPosition().latitude, 1e-9); // the latest of her two complete tracks
		// 9002's track has empty info, so the geocoded address takes its place; its type is E and
		// it has no message.
		assertEquals("9002|Bob|11/30/1985|M|Gate 2, 1 Main Rd, Pune, India|E|||" + annDate, marker(map, "Bob (").getSnippet());
	}

	@Test
	public void infoWindowOpensTheUserDetailAndMoreOpensArchivesOrEmergencyAlerts() throws Exception {
		GoogleMap map = map(mainScreen(trackFixture()));
		await(map, 3);
		map.getOnInfoWindowClickListener().onInfoWindowClick(marker(map, "Ann ("));
		AlertDialog detail = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Ann", text(detail, R.id.txtvwUsername));
		// The stored gender F is shown as Female.
		assertEquals("Dob: 04/02/1990, Female", text(detail, R.id.txtvwUserdob_gender));
		assertTrue(text(detail, R.id.txtvwUserlocation).startsWith("Park Street"));
		// The sent message and the reply are joined with a hyphen in the detail text.
		assertTrue(text(detail, R.id.txtvwUserlocation).contains("Where are you?-At the park"));
		// For a type A track the positive button opens UserTracksArchives with the user id, the
		// track date and the viewer, then closes the dialog.
		click(detail, AlertDialog.BUTTON_POSITIVE);
		Intent archives = started(UserTracksArchives.class);
		assertEquals("9001", archives.getStringExtra("TRACKED_USERID"));
		assertEquals(annDate, archives.getStringExtra("TRACKED_DATE"));
		assertEquals(uid, archives.getStringExtra("CURR_LOGGED_USER"));
		assertFalse(detail.isShowing());

		// Without the PlaceGeocoder shadow all four place parts come back empty but are still
		// joined with commas.
		assertTrue(marker(map, "Bob (").getSnippet().contains("|M|, , , |E|")); // no place known for his position
		map.getOnInfoWindowClickListener().onInfoWindowClick(marker(map, "Bob ("));
		// For an emergency (E) marker the same button opens ShowEmergencyAlerts instead.
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("9002", started(ShowEmergencyAlerts.class).getStringExtra("TRACKED_USERID"));

		AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
		// Index 0 is the own marker, which is added first.
		map.getOnInfoWindowClickListener().onInfoWindowClick(map.getMarkers().get(0));
		assertEquals(last, ShadowAlertDialog.getLatestAlertDialog()); // the own marker opens nothing
	}

	@Test
	public void mapMenuSwitchesMapTypeAndTraffic() throws Exception {
		TracksMapper mapper = mapper(mainScreen(trackFixture()));
		GoogleMap map = map(mapper);
		ShadowActivity screen = shadowOf(mapper);
		// Menu clicks go to the mapper activity, not to the tab host.
		screen.clickMenuItem(R.id.menu_sethybrid);
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
		screen.clickMenuItem(R.id.menu_showtraffic);
		assertTrue(map.isTrafficEnabled());
		screen.clickMenuItem(R.id.menu_setnormal);
		assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
	}

	@Test
	public void emergencyMarkerBlinksAndTheChimePlaysWhileBeepIsOn() throws Exception {
		List<MediaPlayer> players = new ArrayList<>();
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset); // the chime's asset descriptor
		// Every media source reports a 2000 ms duration, so the shadow player can prepare and
		// start.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		// Each player the app creates is collected, so the test can count them and read their
		// state.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		Intent i = trackFixture();
		// Beeping is switched on before the screen is built, overriding the N that trackFixture
		// wrote.
		TestUtil.prefs().writePreferences("SPOTEM_USERBEEP_ON_" + uid, "Y");
		TracksMapper mapper = mapper(mainScreen(i));
		GoogleMap map = map(mapper);
		await(map, 3);
		Marker bob = marker(map, "Bob (");
		assertTrue(new File(bob.getIcon().getPath()).getName().startsWith("BLINK_"));
		// One second of main-looper time swaps the blinking icon, so the blink is driven by tasks
		// posted to the main looper.
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		assertFalse(new File(bob.getIcon().getPath()).getName().startsWith("BLINK_"));
		assertFalse(new File(marker(map, "Ann (").getIcon().getPath()).getName().startsWith("BLINK_"));
		// One player for the chime, and it is playing.
		assertEquals(1, players.size());
		assertTrue(players.get(0).isPlaying());

		TestUtil.prefs().writePreferences("SPOTEM_USERBEEP_ON_" + uid, "N");
		// After the preference goes to N, the broadcast makes the mapper recheck it and release
		// the player, which the END state shows.
		mapper.sendBroadcast(new Intent("trak.spotem.location.checkuserbeepingoption"));
		ShadowLooper.idleMainLooper();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());

		// His emergency track goes: the refresh removes his marker and ends its blinking.
		db("delete from track_tbl where tracked_user_id=?", "9002");
		mapper.sendBroadcast(new Intent("trak.spotem.location.checkrefreshmaptracks"));
		TestUtil.await("marker removed", bob::isRemoved);
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		// With the marker gone, no blink task is left scheduled on the main looper.
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}

	@Test
	@Config(shadows = NoMaps.class, instrumentedPackages = "com.google.android.gms.maps")
	public void withoutGoogleMapsRefreshAndMapMenuLeaveTheScreenUp() throws Exception {
		TracksMapper mapper = mapper(mainScreen(trackFixture()));
		assertEquals("Google Maps not available", ShadowToast.getTextOfLatestToast());
		mapper.sendBroadcast(new Intent("trak.spotem.location.checkrefreshmaptracks"));
		// Passes once no dialog is showing, meaning the refresh pass has ended without a map.
		TestUtil.await("no mapping pass running", () -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
		shadowOf(mapper).clickMenuItem(R.id.menu_sethybrid);
		assertFalse(mapper.isFinishing());
	}

	@Test
	public void refreshBroadcastRemapsTheTracks() throws Exception {
		TracksMapper mapper = mapper(mainScreen(trackFixture()));
		GoogleMap map = map(mapper);
		await(map, 3);
		Marker ann = marker(map, "Ann (");
		Thread.sleep(1100);
		db("delete from track_tbl where tracked_user_id=?", "9001");
		watched("9004", "Dee", "F", "1992-01-01");
		track("9004", 0, "A", "Y", uid, "Dock", 13.0); // a track that came in after the first pass
		TestUtil.prefs().writePreferences("SPOTEM_APP_GEO_LAT_" + uid, "14.5");
		mapper.sendBroadcast(new Intent("trak.spotem.location.checkrefreshmaptracks"));
		// Waits until the new user's marker exists and the removed user's old marker is gone.
		TestUtil.await("remap", () -> marker(map, "Dee (") != null && ann.isRemoved());
		// Still three markers: the own one, 9002 and the newly tracked 9004.
		assertEquals(3, map.getMarkers().size());
		assertNotNull(marker(map, "Bob ("));
		assertTrue(marker(map, "Dee (").getTitle(), marker(map, "Dee (").getTitle().endsWith(" ago)"));
		// The own marker follows the updated latitude preference, 14.5.
		assertEquals(14.5, map.getMarkers().get(0).getPosition().latitude, 1e-9);
	}

	// ------------------------------------------------------------------ helpers

	/** A user logged in on this phone; returns the intent the login screen started. */
	private Intent login() throws Exception {
		// A unique name keeps each test's user apart in the shared database.
		loginName = TestUtil.uniq("ms");
		TestUtil.register(loginName, "pw1");
		uid = TestUtil.loginThroughScreen(loginName, "pw1");
		// The intent the login screen started is kept and reused to launch the main screen.
		loginIntent = shadowOf((Application) TestUtil.context()).getNextStartedActivity();
		return loginIntent;
	}

	/** The main screen behind the gate (the state a passed licence check leaves). */
	private SpotemActivity mainScreen(Intent i) {
		// Marks the licence as passed before building, so setup goes straight to the tabs.
		TestUtil.licensed();
		return Robolectric.buildActivity(SpotemActivity.class, i).setup().get();
	}

	/** Tracks of three watched users: Ann's two complete ones, Bob's emergency, Cy's unmapped ones. */
	private Intent trackFixture() throws Exception {
		login();
		// Beeping defaults to off here, so only the test that turns it on gets a chime.
		TestUtil.prefs().writePreferences("SPOTEM_USERBEEP_ON_" + uid, "N");
		TestUtil.prefs().writePreferences("SPOTEM_APP_GEO_LAT_" + uid, "12.5");
		TestUtil.prefs().writePreferences("SPOTEM_APP_GEO_LON_" + uid, "77.5");
		watched("9001", "Ann", "F", "1990-04-02");
		watched("9002", "Bob", "M", "1985-11-30");
		watched("9003", "Cy", "M", "1980-01-01");
		track("9001", 2, "A", "Y", uid, "Old Street", 12.0);
		String annLatest = track("9001", 1, "A", "Y", uid, "Park Street", 12.6);
		// track returns epoch milliseconds as a string, which is parsed back and formatted as the
		// date the snippets end with.
		annDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(Long.parseLong(annLatest)));
		// The message's sent date equals the latest track time, which pairs it with that track.
		db("insert into message_tbl (tracked_user_id, sent_message_date, sent_message, recieved_message, tracked_by, msg_status) values (?,?,?,?,?,?)",
				"9001", annLatest, "Where are you?", "At the park", uid, "Y");
		track("9002", 1, "E", "Y", uid, "", 18.5);
		track("9003", 1, "A", "N", uid, "Not answered", 10.0);
		track("9003", 2, "A", "Y", "another-watcher", "Elsewhere", 11.0);
		// 60 * 24 * 10 minutes is 14400 minutes, ten days back.
		track("9003", 60 * 24 * 10, "A", "Y", uid, "Ten days ago", 9.0);
		return loginIntent;
	}

	private void watched(String id, String name, String gender, String dob) {
		db("insert into watcheduserdata_tbl (user_id, usermobileno, userstatus, username, network_country_code, dob, gender) values (?,?,?,?,?,?,?)",
				id, "555" + id, "A", name, "in", dob, gender);
	}

	/** A track minutesAgo old; returns its track_time. */
	private String track(String id, int minutesAgo, String type, String done, String by, String info, double lat) {
		// The L makes the product long; 14400 minutes gives 864,000,000 ms.
		long t = System.currentTimeMillis() - minutesAgo * 60000L;
		String time = Long.toString(t);
		String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(t));
		// track_time is the millisecond string, while tracked_date and dateupdated hold the
		// formatted time; longitude is fixed at 77.0 and tracked_bysms at N.
		db("insert into track_tbl (track_time, tracked_user_id, tracked_date, tracked_lat, tracked_lon, tracked_info, tracked_bysms, tracked_by, track_data_complete, dateupdated, track_type) values (?,?,?,?,?,?,?,?,?,?,?)",
				time, id, date, Double.toString(lat), "77.0", info, "N", by, done, date, type);
		return time;
	}

	private static void assertNoTabs(SpotemActivity a) {
		assertEquals(0, a.getTabHost().getTabWidget().getTabCount());
		// spotem_currenttracks is the map tab's local activity id, so null means that tab's
		// activity was never started.
		assertNull(a.getLocalActivityManager().getActivity("spotem_currenttracks"));
	}

	private static void db(String sql, String... args) {
		MyApplication.getDBHandle().updateQry(sql, args);
	}

	private static TracksMapper mapper(SpotemActivity a) {
		return (TracksMapper) a.getLocalActivityManager().getActivity("spotem_currenttracks");
	}

	private static GoogleMap map(SpotemActivity a) {
		return map(mapper(a));
	}

	private static GoogleMap map(TracksMapper m) {
		// Under the NoMaps shadow this returns null.
		return ((SupportMapFragment) m.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	private static List<Marker> await(GoogleMap map, int n) {
		// Polls until the marker count is exactly n, so extra markers also keep it waiting.
		TestUtil.await(n + " markers", () -> map.getMarkers().size() == n);
		return map.getMarkers();
	}

	private static Marker marker(GoogleMap map, String titleStart) {
		for (Marker m : map.getMarkers())
			if (m.getTitle().startsWith(titleStart))
				return m;
		// Returns null when no title matches, which lets await predicates poll for a marker to
		// appear.
		return null;
	}

	/** Taps a dialog button; the dialog hands the tap to its listener through the main looper. */
	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Runs the listener the tap posted, so its effects are visible when click returns.
		ShadowLooper.idleMainLooper();
	}

	private static String text(AlertDialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static Intent started(Class<?> cls) {
		Intent i;
		// Each started intent is taken off the queue as it is read, so skipped ones are gone for
		// later calls.
		while ((i = shadowOf((Application) TestUtil.context()).getNextStartedActivity()) != null)
			if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName()))
				return i;
		// Fails the test once the queue is empty without a match.
		throw new AssertionError(cls.getSimpleName() + " not started");
	}

	// ------------------------------------------------------------------ the phone's parts

	/** A phone without Google Maps: the map fragment has no map. */
	@Implements(SupportMapFragment.class)
	public static class NoMaps {
		@Implementation
		protected GoogleMap getMap() {
			// With no map, the mapper shows its toast and the refresh and menu code run without
			// one.
			return null;
		}
	}

	/** The phone's geocoding service: one known place. */
	@Implements(Geocoder.class)
	public static class PlaceGeocoder {
		@Implementation
		protected static boolean isPresent() {
			// Reports the service as present, so the app asks it for an address.
			return true;
		}

		@Implementation
		protected List<Address> getFromLocation(double lat, double lon, int max) {
			Address a = new Address(Locale.US);
			a.setFeatureName("Gate 2");
			a.setAddressLine(0, "1 Main Rd");
			a.setLocality("Pune");
			a.setCountryName("India");
			// The single address is returned for any position; the app joins feature name, address
			// line, locality and country, giving "Gate 2, 1 Main Rd, Pune, India".
			return new ArrayList<>(Arrays.asList(a));
		}
	}
}
