/*
 * Drives the app's background parts through Robolectric shadows: the location alarm and
 * LocationPollerService, GeoPullService, and the receivers for connectivity, battery, boot and
 * user actions. Each test first sets up system state through the shadows, such as providers,
 * last-known fixes, network info and running services. It then fires an alarm or a broadcast and
 * idles the main looper. After that it plays the system's role by building the service the app
 * asked to start. Results are read back from preferences keyed by UID, and from alarms, component
 * states and recorded broadcasts. A poll counts as ended only when the service stopped itself, its
 * static wake lock is free and no location listener remains.
 */
package trak.spotem.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static trak.spotem.location.TestUtil.await;
import static trak.spotem.location.TestUtil.context;
import static trak.spotem.location.TestUtil.prefs;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import trak.spotem.location.utils.Configuration;

@RunWith(AppTestRunner.class)
@Config(shadows = BackgroundTest.TargetSdk19LocationManager.class)
public class BackgroundTest {
	private static final String GPS = LocationManager.GPS_PROVIDER, NET = LocationManager.NETWORK_PROVIDER;
	/**
	 * The user id the position keys end with; startPoll and several tests store it as the last
	 * logged user, so the app writes SPOTEM_APP_GEO_LAT_ and _LON_ under this suffix.
	 */
	private static final String UID = "u9";

	/**
	 * A phone running an app of target 19 takes GpsStatus listeners on SDK 35 (the block applies
	 * to targets above 30 only); Robolectric's shadow refuses them on every SDK above 30.
	 */
	@Implements(LocationManager.class)
	public static class TargetSdk19LocationManager extends ShadowLocationManager {
		/**
		 * Holds one listener, the latest one added; volatile so the test's await loop sees a
		 * listener stored from any thread.
		 */
		static volatile GpsStatus.Listener gpsStatus;

		@Implementation
		protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
			// Keeps the listener and reports success, so tests can fire GPS events at it directly.
			gpsStatus = listener;
			return true;
		}

		@Implementation
		protected void removeGpsStatusListener(GpsStatus.Listener listener) {
			// Clears only when that same listener is removed, so removing a stale one leaves a
			// newer registration in place.
			if (gpsStatus == listener)
				gpsStatus = null;
		}
	}

	@Test
	public void locationAlarmPollsBothProvidersAndStoresTheFirstFix() throws Exception {
		ServiceController<LocationPollerService> poller = startPoll(true);
		// the alarm fires again while the first poll still listens: both polls end on the fix
		fireLocationAlarmAgain();
		// startId 2 is a second start on the same service instance, so one poller must carry two
		// overlapping polls.
		poller.withIntent(shadowOf(app()).getNextStartedService()).startCommand(0, 2);
		// Two listeners per provider, one for each of the overlapping polls.
		await("listening", () -> locations().getLocationUpdateListeners(GPS).size() == 2
				&& locations().getLocationUpdateListeners(NET).size() == 2);
		// The wake lock is already held while the poll waits, before any fix arrives.
		assertTrue(pollLock().isHeld());
		// One network fix ends both polls; the coordinates are stored as decimal strings, so 12.5
		// becomes "12.5".
		locations().simulateLocation(fix(NET, 12.5, 77.25, 1000));
		await("fix stored", () -> lat().equals("12.5"));
		assertEquals("77.25", prefs().readPreferences("SPOTEM_APP_GEO_LON_" + UID, ""));
		assertPollEnded(poller);
	}

	@Test
	public void pollTimeoutStoresTheNewerLastKnownFix() throws Exception {
		// GPS's last-known fix is newer (time 5000 against 3000), so it is the one expected on
		// timeout while both providers are on.
		locations().setLastKnownLocation(GPS, fix(GPS, 10.5, 20.5, 5000));
		locations().setLastKnownLocation(NET, fix(NET, 30.5, 40.5, 3000));
		ServiceController<LocationPollerService> poller = startPoll(true);
		await("listening", () -> !locations().getLocationUpdateListeners(NET).isEmpty());
		// 119000 ms is just short of the timeout, so nothing is stored yet; the next 1000 ms
		// reaches 120000 ms and the timeout stores the last-known fix.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(119000));
		assertEquals("", lat());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		await("last known fix stored", () -> lat().equals("10.5"));
		assertEquals("20.5", prefs().readPreferences("SPOTEM_APP_GEO_LON_" + UID, ""));
		assertPollEnded(poller);

		// with the GPS off, the network's last-known fix is the one stored
		locations().setProviderEnabled(GPS, false);
		fireLocationAlarmAgain();
		// fireLocationAlarmAgain only asks for the service; runStartedService builds a new poller
		// from that start.
		poller = runStartedService(LocationPollerService.class);
		await("listening", () -> !locations().getLocationUpdateListeners(NET).isEmpty());
		// The whole 120000 ms at once; with GPS disabled, only the network's fix (30.5) is a
		// candidate.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(120000));
		await("network's last known fix stored", () -> lat().equals("30.5"));
		assertPollEnded(poller);
	}

	@Test
	public void pollRedeliveredToANewProcessFollowsTheGpsEngine() throws Exception {
		prefs().writePreferences("SPOTEM_LASTLOGGED_USERID", UID);
		// Stored as disabled so the test can see GPS_EVENT_STARTED turn it into enabled.
		prefs().writePreferences("SPOTEM_GPS_STATUS", "disabled");
		locations().setProviderEnabled(GPS, true);
		locations().setProviderEnabled(NET, true);
		// The static field is read by reflection and set to null, the value it has when nothing in
		// the process has set it yet.
		Field shared = LocationPollerService.class.getDeclaredField("etsshrdprf");
		shared.setAccessible(true);
		shared.set(null, null); // a new process: requestLocation never ran in it
		// The intent carries what LocationPollReciever would have put on it: the intent to forward
		// and both provider names.
		Intent redelivered = new Intent(context(), LocationPollerService.class)
				.putExtra(LocationPollReciever.EXTRA_INTENT, new Intent(context(), LocationReceiver.class))
				.putExtra(LocationPollReciever.EXTRA_GPSPROVIDER, GPS).putExtra(LocationPollReciever.EXTRA_NETWORKPROVIDER, NET);
		// START_FLAG_REDELIVERY marks the start as one the system delivers again after the earlier
		// process is gone.
		ServiceController<LocationPollerService> poller = Robolectric.buildService(LocationPollerService.class, redelivered)
				.create().startCommand(Service.START_FLAG_REDELIVERY, 1);
		// The listener showing up in the shadow shows the poller has begun following the GPS
		// engine.
		await("listening", () -> TargetSdk19LocationManager.gpsStatus != null);
		// Fires the event straight at the captured listener; that alone has to move
		// SPOTEM_GPS_STATUS from disabled to enabled.
		TargetSdk19LocationManager.gpsStatus.onGpsStatusChanged(GpsStatus.GPS_EVENT_STARTED);
		assertEquals("enabled", prefs().readPreferences("SPOTEM_GPS_STATUS", ""));
		locations().simulateLocation(fix(GPS, 12.5, 77.25, 1000));
		await("fix stored", () -> lat().equals("12.5"));
		assertPollEnded(poller);
	}

	@Test
	public void noProviderEnabledStoresNoPosition() throws Exception {
		// A stale latitude is planted so its replacement is visible: with both providers off, "x"
		// is written instead of the old value being kept.
		prefs().writePreferences("SPOTEM_APP_GEO_LAT_" + UID, "1.5");
		ServiceController<LocationPollerService> poller = startPoll(false);
		await("poll result", () -> lat().equals("x"));
		assertPollEnded(poller);

		// Planted again for the GeoPullService half, with the status set to enabled so the switch
		// to disabled can be seen.
		prefs().writePreferences("SPOTEM_APP_GEO_LAT_" + UID, "1.5");
		prefs().writePreferences("SPOTEM_GPS_STATUS", "enabled");
		// Earlier broadcasts are cleared so ledsRefreshed looks only at what this GeoPullService
		// run sends.
		shadowOf(app()).clearBroadcastIntents();
		// startAppService only asks for the start; runStartedService then builds GeoPullService
		// from it.
		Configuration.startAppService(context());
		ServiceController<GeoPullService> geo = runStartedService(GeoPullService.class);
		await("geo pull result", () -> lat().equals("x"));
		assertEquals("disabled", prefs().readPreferences("SPOTEM_GPS_STATUS", ""));
		assertTrue(ledsRefreshed());
		geo.destroy();
	}

	@Test
	public void geoPullServiceStoresPositionAndRefreshesTheLights() {
		prefs().writePreferences("SPOTEM_LASTLOGGED_USERID", "u8");
		// "no data" as the starting status, so the test can see the service replace it with
		// enabled once a network fix arrives.
		prefs().writePreferences("SPOTEM_GPS_STATUS", "no data");
		locations().setProviderEnabled(NET, true);
		locations().setLastKnownLocation(NET, fix(NET, 51.5, -0.125, 1000));
		// Counts Timer- threads before the starts, so after destroy the test can check that
		// neither start left a timer running.
		long timers = timerThreads();
		Configuration.startAppService(context());
		ServiceController<GeoPullService> geo = runStartedService(GeoPullService.class);
		// A second start on the same instance, with startId 2.
		geo.startCommand(0, 2);
		// another user logs in while the service runs; the live fix, not the older last-known one, is theirs
		prefs().writePreferences("SPOTEM_LASTLOGGED_USERID", UID);
		// Time 2000 is newer than the last-known fix at 1000.
		locations().simulateLocation(fix(NET, 12.5, 77.25, 2000));
		await("position stored", () -> lat().equals("12.5"));
		assertEquals("77.25", prefs().readPreferences("SPOTEM_APP_GEO_LON_" + UID, ""));
		assertEquals("enabled", prefs().readPreferences("SPOTEM_GPS_STATUS", ""));
		assertTrue(ledsRefreshed());
		geo.destroy();
		// Passes once no more Timer- threads remain than before the starts, meaning the timers of
		// both starts were cancelled.
		await("timers of both starts ended", () -> timerThreads() <= timers);
	}

	@Test
	public void connectivityChangeStartsOrStopsGeoPullingAndPolling() {
		// online(true) makes the active network a connected Wi-Fi network, which the receiver
		// reads on CONNECTIVITY_ACTION.
		online(true);
		context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Idling the main looper delivers the broadcast to its receivers before the asserts run.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(GeoPullService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
		assertTrue(prefs().readPreferences("SPOTEM_INTERNET_ON", false));
		// Coming online leaves the poll receiver's setting at DEFAULT rather than setting it to
		// ENABLED.
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, pollReceiverState());

		// GeoPullService is listed as running before going offline; the offline branch is expected
		// to stop it.
		geoPullRunning();
		online(false);
		context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(GeoPullService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
		assertFalse(prefs().readPreferences("SPOTEM_INTERNET_ON", true));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pollReceiverState());
		// Going offline starts no service.
		assertEquals(null, shadowOf(app()).getNextStartedService());
	}

	@Test
	public void batteryLowStopsServiceAndPollingAndOkayRestartsThem() {
		geoPullRunning();
		context().sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(GeoPullService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pollReceiverState());
		// The disabled state of the poll receiver is also recorded in the preferences.
		assertFalse(prefs().readPreferences("SPOTEM_POLLRECIEVER_ENABLED", true));

		// An empty running-services list makes GeoPullService look stopped, so BATTERY_OKAY is
		// expected to start it again.
		shadowOf((ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE)).setServices(new ArrayList<>());
		context().sendBroadcast(new Intent(Intent.ACTION_BATTERY_OKAY));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(GeoPullService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, pollReceiverState());
		assertTrue(prefs().readPreferences("SPOTEM_POLLRECIEVER_ENABLED", false));
	}

	@Test
	public void bootRearmsTheLoggedUsersAlarmsAndAsksForTheSimCheckWhenAlerted() throws Exception {
		String login = TestUtil.uniq("boot");
		TestUtil.register(login, "pw123");
		String uid = TestUtil.loginThroughScreen(login, "pw123");
		// The alarm id stored per user at login; after the reboot, the poll alarm must use this
		// same request code.
		int alarmId = Integer.parseInt(prefs().readPreferences("SPOTEM_USER_ALARM_ID_" + uid, "-1"));
		// Intervals of 300000 and 120000 ms are stored for this user; the rearmed alarms must
		// carry exactly these.
		prefs().writePreferences("SPOTEM_GEOPULLING_TIME_" + uid, 300000);
		prefs().writePreferences("SPOTEM_POLLING_TIME_" + uid, 120000);
		shadowOf((TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("5550100");

		// reboot first wipes every alarm, so the alarms found below were set by the boot receiver.
		reboot();
		ShadowAlarmManager.ScheduledAlarm geo = alarmFor(LocationPollReciever.class);
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, geo.type);
		assertEquals(Configuration.GPSALARM_INDEX, shadowOf(geo.operation).getRequestCode());
		assertEquals(300000, geo.interval);
		ShadowAlarmManager.ScheduledAlarm poll = alarmFor(PollRequestReceiver.class);
		assertEquals(alarmId, shadowOf(poll.operation).getRequestCode());
		assertEquals(Configuration.BROADCAST_REQUEST_TOSERVER, shadowOf(poll.operation).getSavedIntent().getAction());
		assertEquals(120000, poll.interval);
		// SIM-change notification has not been enabled for this user yet, so the boot asks for no
		// SIM check.
		assertFalse(simCheckAsked());

		// Y turns on the user's SIM-change notification, so the next boot has to start the
		// SIM-change alert.
		prefs().writePreferences("SPOTEM_USER_SIMCHANGENOTIFY_ENABLED_" + uid, "Y");
		reboot();
		assertTrue(simCheckAsked());
	}

	@Test
	public void userInputReceiverRelaysEachActionToItsTarget() {
		prefs().writePreferences("SPOTEM_LASTLOGGED_USERID", UID);
		// The same action is sent online and then offline; the relay enables or disables
		// PollRequestReceiver to match the network state.
		online(true);
		relay(new Intent(Configuration.BROADCAST_USERACTION));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pollReceiverState());
		online(false);
		relay(new Intent(Configuration.BROADCAST_USERACTION));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pollReceiverState());

		// relay returns the actions its receiver sent on, in order, without the input intent; a
		// server response also opens PopPendingRequests.
		assertEquals(Arrays.asList(Configuration.BROADCAST_REFRESH_TAB2WATCH_ACTVTY_RQSTMENU, Configuration.BROADCAST_REFRESH_SETT_PENDREQUESTS),
				relay(new Intent(Configuration.BROADCAST_RESPONSE_FROMSERVER)));
		assertEquals(PopPendingRequests.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
		assertEquals(Arrays.asList(Configuration.BROADCAST_REFRESH_TAB2WATCH_ACTVTY_RQSTMENU, Configuration.BROADCAST_REFRESH_SETT_PENDREQUESTS),
				relay(new Intent(Configuration.BROADCAST_REFRESH_STATUS_PENDREQUESTS)));
		// launchmessages set to true also opens PopMessageRequests; the null that follows shows no
		// other activity was started.
		assertEquals(Arrays.asList(Configuration.BROADCAST_REFRESH_SETT_MESSGREQUESTS, Configuration.BROADCAST_REFRESH_TAB2WATCH_ACTVTY_MESGMENU),
				relay(new Intent(Configuration.BROADCAST_REFRESH_USERMESSAGES).putExtra("launchmessages", true)));
		assertEquals(PopMessageRequests.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
		assertEquals(null, shadowOf(app()).getNextStartedActivity());

		// A pending emergency alert is handed to TaskAlertService in pending_alert mode.
		relay(new Intent(Configuration.BROADCAST_SENDEMERGENCYALERT_PENDING));
		Intent alert = shadowOf(app()).getNextStartedService();
		assertEquals(TaskAlertService.class.getName(), alert.getComponent().getClassName());
		assertEquals("pending_alert", alert.getStringExtra("alert_mode"));

		// Viewing an alert posts a notification whose tap opens ShowEmergencyAlerts for the logged
		// user.
		relay(new Intent(Configuration.BROADCAST_EMERGENCYALERT_VIEWING));
		NotificationManager nm = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
		Intent tap = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
		assertEquals(ShowEmergencyAlerts.class.getName(), tap.getComponent().getClassName());
		assertEquals(UID, tap.getStringExtra("CURR_LOGGED_USER"));

		assertEquals(Arrays.asList(Configuration.BROADCAST_REFRESH_USERWATCHLIST),
				relay(new Intent(Configuration.BROADCAST_REFRESH_TAB2WATCH_ACTVTY_LIST)));
		// With the track list window marked open, a received track also refreshes the track list,
		// which adds a third broadcast.
		prefs().writePreferences("SPOTEM_TRACKLIST_WINDOWOPEN", "Y");
		assertEquals(Arrays.asList(Configuration.BROADCAST_REFRESH_TAB2WATCH_ACTVTY_TRACKMENU, Configuration.BROADCAST_REFRESH_MAPTRACKS,
				Configuration.BROADCAST_REFRESH_TRACKLIST), relay(new Intent(Configuration.BROADCAST_REFRESH_TRACKRECIEVED)));
	}

	private static long timerThreads() {
		// Counts live threads named like java.util.Timer's default "Timer-N" threads.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
	}

	private static boolean ledsRefreshed() {
		// True if any broadcast recorded since the last clear was the LED refresh; the shadow
		// keeps every sent broadcast until cleared.
		for (Intent i : shadowOf(app()).getBroadcastIntents())
			if (Configuration.BROADCAST_REFRESH_LED_SIGNALS.equals(i.getAction()))
				return true;
		return false;
	}

	/** Sends the broadcast and returns the actions of the broadcasts its receivers sent on. */
	private static List<String> relay(Intent intent) {
		// Cleared first so the returned list holds only this relay's broadcasts.
		shadowOf(app()).clearBroadcastIntents();
		context().sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
		List<String> actions = new ArrayList<>();
		for (Intent i : shadowOf(app()).getBroadcastIntents())
			if (i != intent)
				actions.add(i.getAction());
		return actions;
	}

	/** A restart of the phone: alarms and pending intents are gone, then BOOT_COMPLETED is delivered. */
	private static void reboot() {
		// Each alarm is cancelled in AlarmManager and its PendingIntent is cancelled too, so the
		// boot receiver has to create new ones.
		for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms()) {
			((AlarmManager) context().getSystemService(Context.ALARM_SERVICE)).cancel(a.operation);
			a.operation.cancel();
		}
		// Cleared so the tests see only the services started by the boot receiver.
		shadowOf(app()).clearStartedServices();
		context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ShadowAlarmManager.ScheduledAlarm alarmFor(Class<?> receiver) {
		// Matches the class name of the component in the alarm's saved intent; the first match
		// wins, and no match fails the test.
		for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms())
			if (receiver.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName()))
				return a;
		throw new AssertionError("no alarm for " + receiver.getSimpleName());
	}

	/** The SIM check asked at boot reaches SimChangedReceiver, which starts the alert service. */
	private static boolean simCheckAsked() {
		// Looks only at the first TaskAlertService start and reports whether it was a SIM-change
		// alert.
		for (Intent i : shadowOf(app()).getAllStartedServices())
			if (i.getComponent().getClassName().equals(TaskAlertService.class.getName()))
				return "simchange_alert".equals(i.getStringExtra("alert_type"));
		return false;
	}

	private static void online(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Online means a connected Wi-Fi network; offline means no active network at all (null).
		shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	/** The phone lists GeoPullService as running once it was started. */
	private static void geoPullRunning() {
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(context(), GeoPullService.class);
		shadowOf((ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE)).setServices(Arrays.asList(info));
	}

	private static int pollReceiverState() {
		// DEFAULT until the app changes PollRequestReceiver's setting, then ENABLED or DISABLED.
		return context().getPackageManager().getComponentEnabledSetting(new ComponentName(context(), PollRequestReceiver.class));
	}

	private static Application app() {
		return (Application) context();
	}

	private static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
	}

	/** A logged user's phone with both providers on or off: the app sets the location alarm, which then fires. */
	private static ServiceController<LocationPollerService> startPoll(boolean providersOn) {
		prefs().writePreferences("SPOTEM_LASTLOGGED_USERID", UID);
		locations().setProviderEnabled(GPS, providersOn);
		locations().setProviderEnabled(NET, providersOn);
		// Sets the repeating location alarm at 600000 ms under GPSALARM_INDEX; the asserts below
		// check its wakeup type and interval.
		Configuration.StartGeoService(context(), Configuration.GPSALARM_INDEX, 600000);
		ShadowAlarmManager.ScheduledAlarm alarm = alarmFor(LocationPollReciever.class);
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
		assertEquals(600000, alarm.interval);
		// Firing the alarm delivers its broadcast to LocationPollReciever, which asks for
		// LocationPollerService; idling lets that happen before the service is built.
		alarms().fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		return runStartedService(LocationPollerService.class);
	}

	/** The repeating location alarm goes off again (the shadow drops a fired alarm, so it is set anew first). */
	private static void fireLocationAlarmAgain() {
		Configuration.StartGeoService(context(), Configuration.GPSALARM_INDEX, 600000);
		alarms().fireAlarm(alarmFor(LocationPollReciever.class));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The system's part: runs the service the app asked to start. */
	private static <T extends Service> ServiceController<T> runStartedService(Class<T> cls) {
		// Takes the next queued start, so calls must follow the order in which the app started
		// services.
		Intent started = shadowOf(app()).getNextStartedService();
		assertEquals(cls.getName(), started.getComponent().getClassName());
		// startId 1 for the first start on a new instance.
		return Robolectric.buildService(cls, started).create().startCommand(0, 1);
	}

	private static void assertPollEnded(ServiceController<LocationPollerService> poller) throws Exception {
		PowerManager.WakeLock lock = pollLock();
		// Waits for both at once: the service stopped itself and the shared lock is no longer
		// held.
		await("poller stopped, lock released", () -> shadowOf(poller.get()).isStoppedBySelf() && !lock.isHeld());
		// No location listener of any provider may remain once a poll has ended.
		assertTrue(locations().getLocationUpdateListeners().isEmpty());
	}

	/** The poller's static wake lock (it outlives a test, as it outlives a poll in the app's process). */
	private static PowerManager.WakeLock pollLock() throws Exception {
		// Read by reflection on every call because the field is private and static; every poll
		// uses this same lock object.
		Field f = LocationPollerService.class.getDeclaredField("lockStatic");
		f.setAccessible(true);
		return (PowerManager.WakeLock) f.get(null);
	}

	private static ShadowLocationManager locations() {
		return shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE));
	}

	private static Location fix(String provider, double lat, double lon, long time) {
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(time);
		return l;
	}

	private static String lat() {
		// An empty default means no position has been stored yet.
		return prefs().readPreferences("SPOTEM_APP_GEO_LAT_" + UID, "");
	}
}
