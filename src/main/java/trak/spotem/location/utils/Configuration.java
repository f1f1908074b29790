/*
 * Static helpers and shared constants for an Android location-tracking app. The URL getters build
 * server addresses from a remote-or-local flag, and the file helpers list, copy and delete files
 * under external storage. The alarm helpers schedule repeating broadcasts to LocationPollReciever
 * or PollRequestReceiver, using the caller's alarm id as the PendingIntent request code, so the
 * start, stop, cancel and exists calls only find each other's alarms when they get the same id and
 * an equivalent Intent. The service helpers check the running services before starting or stopping
 * GeoPullService. Only the two dialog methods need an instance, and they keep their listener in
 * instance fields.
 */
package trak.spotem.location.utils;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.location.LocationManager;
import android.os.Environment;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.EditText;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import trak.spotem.location.GeoPullService;
import trak.spotem.location.LocationPollReciever;
import trak.spotem.location.LocationReceiver;
import trak.spotem.location.MyApplication;
import trak.spotem.location.PollRequestReceiver;
import trak.spotem.location.R;
import trak.spotem.location.dbclasses.DBAdapter;

public class Configuration {

	// Debugging TAG
	private final static String TAG = "Configuration";

	public static final String LOCAL_BASE_URL = "10.0.2.2";
	public static final String LOCAL_BASE_DIR = "/Spotem/"; // use "/Spotem/" for
															// localhost
	public static final String REMOTE_BASE_URL = "www.tracker-host.example";
	public static final String REMOTE_BASE_DIR = "/workphp/Spotem/";

	static public java.lang.String getServerUri(boolean isremote) {
		return (isremote ? "http://" + REMOTE_BASE_URL + REMOTE_BASE_DIR
				+ "backend.php" : "http://" + LOCAL_BASE_URL + LOCAL_BASE_DIR
				+ "backend.php");
	}

	/**
	 * Same host and directory choice as getServerUri, ending in pdfmaker.php instead.
	 */
	static public java.lang.String getReportUri(boolean isremote) {
		return (isremote ? "http://" + REMOTE_BASE_URL + REMOTE_BASE_DIR
				+ "pdfmaker.php" : "http://" + LOCAL_BASE_URL + LOCAL_BASE_DIR
				+ "pdfmaker.php");
	}

	/**
	 * Returns the host alone, with no scheme or directory, unlike the other URL getters.
	 */
	static public java.lang.String getBaseUri(boolean isremote) {
		return (isremote ? REMOTE_BASE_URL : LOCAL_BASE_URL);
	}

	public static String getAboutUs(boolean isremote) {
		return (isremote ? "http://" + REMOTE_BASE_URL + REMOTE_BASE_DIR
				+ "about.html" : "http://" + LOCAL_BASE_URL + LOCAL_BASE_DIR
				+ "about.html");
	}

	public static String getTermsOfService(boolean isremote) {
		return (isremote ? "http://" + REMOTE_BASE_URL + REMOTE_BASE_DIR
				+ "terms.html" : "http://" + LOCAL_BASE_URL + LOCAL_BASE_DIR
				+ "terms.html");
	}

	/**
	 * Query-string templates where names in braces mark slots to fill; SMS_REG and SMS_RCV both
	 * start with q=R, so only their other keys tell them apart.
	 */
	public static final String SMS_REG = "q=R&U={master_user_id}",
			SMS_QRY = "q=Q&i={track_time}&U={master_user_id}",
			SMS_JOIN = "q={action}&U={slave_user_id}",
			SMS_LOC = "q=L&t={track_time}&d={track_date}&g={latitude}:{longitude}",
			SMS_SND = "q=S&t={message_date}&m={sent_message}",
			SMS_RCV = "q=R&t={message_date}&m={recieved_message}";

	// Internet Permission Constants
	public static final String SPOTEM_INTERNET_ON = "SPOTEM_INTERNET_ON";
	// Device socket port
	public static final int DEVICE_PORT = 9000;
	// GPS Access Permission Constants
	public static final String SPOTEM_GPS_STATUS = "SPOTEM_GPS_STATUS";
	// default polling types
	public final static int MAX_GEO_POLL_TIME = 300000, // 5 minutes
			MAX_POLLING_TIME = 60000, // 60 seconds
			MAX_GEO_STALEVALUE_TIMEOUT = 120000, // 2 minutes
			GPSALARM_INDEX = 5000;
	// SPOTEM system registry constants
	public final static String SPOTEM_FBKACCESS_TOKEN = "SPOTEM_FBKACCESS_TOKEN";
	public final static String SPOTEM_FBKACCESS_EXPIRES = "SPOTEM_FBKACCESS_EXPIRES";
	public final static String SPOTEM_ISLICENSED = "SPOTEM_ISLICENSED";
	public final static String SPOTEM_LICENSEID = "SPOTEM_LICENSEID";
	public final static String SPOTEM_USERID = "SPOTEM_USERID";
	/**
	 * Same value as the literal bound passed to nextInt in getUniqueAlarmIDy.
	 */
	public final static int UNIQ_NUMBER_RANGE = 999999999;
	/**
	 * Milliseconds: 180000 is 3 minutes, 120000 is 2 minutes, 60000 is 1 minute.
	 */
	public static final long MAX_TIMEOUT = 180000, MAX_WAITING_PERIOD = 120000, MAX_WAITING_TIME = 60000;
	public final static String SPOTEM_APP_LINK = "SPOTEM_APP_LINK";

    /**
     * The leading and trailing .* are needed because matches() must cover the whole string, so
     * this returns false if any listed symbol appears anywhere; "abc-1.x" gives true, "a/b" gives
     * false, and "" gives true.
     */
    public static boolean isValidString(String str) {
        return !str.matches(".*[?/<>|!@#$%^&()+=,;'*:\"{\\\\}].*");// validate string field
    }

	// ActivityRequestCode constants for returning activity results
	public static final int ACTIVITY_REQUEST_CODE_VIEWREMOTEUSERS = 0,
			ACTIVITY_REQUEST_CODE_IMGPICK = 1,
			ACTIVITY_REQUEST_CODE_CNTRYPICK = 2,
			ACTIVITY_REQUEST_CODE_ADDNEWS = 3,
			ACTIVITY_REQUEST_CODE_REGISTER = 4,
			ACTIVITY_REQUEST_CODE_AGREEONTERMS = 5,
			ACTIVITY_REQUEST_CODE_UPDGENSETT = 6, 
			ACTIVITY_REQUEST_CODE_ADDSRVC = 7,
			ACTIVITY_REQUEST_CODE_RESETPASWD = 8,
			ACTIVITY_REQUEST_CODE_ADDCOMMENT = 9,
			ACTIVITY_REQUEST_CODE_PROFILE_RETURN = 10,
			ACTIVITY_REQUEST_CODE_USER_TRACKSVIEW = 11,
			ACTIVITY_REQUEST_CODE_VIEWNEWSITEM = 12,
			ACTIVITY_REQUEST_CODE_SRCHMEMBER = 13,
            ACTIVITY_REQUEST_CODE_UPDEMERGENCYSETT = 14,
            ACTIVITY_REQUEST_CODE_PREPAREALERTS = 15,
            ACTIVITY_REQUEST_CODE_SENDREPORT = 16;

	/**
	 * Set by showConfirm, but its button handlers call the method parameter, not this field.
	 */
	private ReadyListener readyListener;
	private ConfirmListener confirmListener;
	/**
	 * Yields a row when some user already holds the given alarm id; getUniqueAlarmID retries until
	 * this comes back empty.
	 */
	private final static String QRY_ALARMID_EXIST = "select user_id from user_tbl where alarm_id=?";
	public static final String SPOTEM_POLLDATA_SRVC = "trak.spotem.location.PollingService";
	public static final String SPOTEM_POLLGEODATA_SRVC = "trak.spotem.location.GeoPullService";
	public static final String SPOTEM_POLLSCHEDULE_SRVC = "trak.spotem.location.SchedulePollService",
    							SPOTEM_POLLRECIEVER_ENABLED = "SPOTEM_POLLRECIEVER_ENABLED";
	public static final String BROADCAST_REQUEST_TOSERVER = "trak.spotem.location.checkrequesttoserver",
							   BROADCAST_SENDEMERGENCYALERT_PENDING = "trak.spotem.location.checkpendingemergencyalerts",
                               BROADCAST_USERDATA_SYNCING = "trak.spotem.location.syncingdataforloggeduser",
                               BROADCAST_POLLINGTYPE_CHANGE = "trak.spotem.location.pollingtype_waschanged",
                               BROADCAST_RESPONSE_FROMSERVER = "trak.spotem.location.checkresponsefromserver",
                               BROADCAST_ALERT_DONE = "trak.spotem.location.emergencyalert_done",
                               BROADCAST_REFRESH_TRACKRECIEVED = "trak.spotem.location.checkrefreshtab2watchings_class_trackrecieved",
							   BROADCAST_REFRESH_TRACKLIST = "trak.spotem.location.checkrefreshtracklist",
							   BROADCAST_REFRESH_USERMESSAGES = "trak.spotem.location.checkrefreshmessagelist",
							   BROADCAST_REFRESH_MAPTRACKS = "trak.spotem.location.checkrefreshmaptracks",
							   BROADCAST_REFRESH_USERWATCHLIST = "trak.spotem.location.checkrefreshwatchlist",
							   BROADCAST_REFRESH_TAB2WATCH_ACTVTY_RQSTMENU = "trak.spotem.location.checkrefreshtab2watchings_class_requestmenubar",
							   BROADCAST_REFRESH_TAB2WATCH_ACTVTY_TRACKMENU = "trak.spotem.location.checkrefreshtab2watchings_class_trackmenubar",
							   BROADCAST_REFRESH_TAB2WATCH_ACTVTY_MESGMENU = "trak.spotem.location.checkrefreshtab2watchings_class_messagemenubar",
							   BROADCAST_REFRESH_TAB2WATCH_ACTVTY_LIST = "trak.spotem.location.checkrefreshtab2watchings_class_list",
							   BROADCAST_EMERGENCYALERT_VIEWING = "trak.spotem.location.showemergencyalerts",
							   BROADCAST_USERBEEP_OPTION = "trak.spotem.location.checkuserbeepingoption",
							   BROADCAST_APPFOUND_SIMCHANGE = "trak.spotem.location.checksimchangefrombootcomplete",
							   BROADCAST_REFRESH_LED_SIGNALS = "trak.spotem.location.checkrefreshledsignals",
							   BROADCAST_REFRESH_SETT_PENDREQUESTS = "trak.spotem.location.checkrefreshtabsetting_pendingrequests",
							   BROADCAST_REFRESH_SETT_MESSGREQUESTS = "trak.spotem.location.checkrefreshtabsetting_messagerequests",
							   BROADCAST_REFRESH_STATUS_PENDREQUESTS = "trak.spotem.location.checkrefresh_statusforpendingrequests",
							   BROADCAST_USERACTION = "trak.spotem.location.checkuserentry";
	
	public static String getTotalRAM() {
		return null;
	}

	public void getFreeMemorySpace() {
	}

	/**
	 * True only when the folder exists, can be listed, and has at least one entry whose name ends
	 * in csv or txt, ignoring case; an empty path, a missing folder or a null listing gives false.
	 */
	public static boolean FolderHasChilds(String passedfolder) {
		boolean haschilds = false;
		if (!passedfolder.equals("")) {
			File searchlocation = new File(passedfolder);
			if (searchlocation.exists()) {
				String[] childnames = new File(passedfolder)
						.list(new FilenameFilter() {
							public boolean accept(File d, String name) {
								// The test has no dot and no file check, so a name like "mycsv" or
								// a subfolder named "x.txt" also counts.
								return name.toLowerCase().endsWith("csv") // csv
																			// file
								|| name.toLowerCase().endsWith("txt");
							}
						});
				if (childnames != null) {
					if (childnames.length > 0) {
						haschilds = true;
					} else {
						haschilds = false;
					}
				}
			}
		}
		return haschilds;
	}

	/**
	 * Does nothing when the source is missing; otherwise FileOutputStream creates or truncates the
	 * destination before the channel transfer fills it from offset 0.
	 */
	public static void copyFile(File sourceFile, File destFile) throws IOException {
		if (sourceFile.exists()) {
			FileInputStream source = null;
			FileOutputStream destination = null;
			FileChannel src = null;
			FileChannel dst = null;
			try {
				source = new FileInputStream(sourceFile);
				src = source.getChannel();
				destination = new FileOutputStream(destFile);
				dst = destination.getChannel();
				if (dst != null && src != null) {
					dst.transferFrom(src, 0, src.size());
				}
				if (src != null) {
					src.close();
				}
				if (dst != null) {
					dst.close();
				}
			} catch (IOException e) {
				throw e; // the caller must not go on with a missing or partial copy
			} finally {
				// The streams are closed here on every path, and errors from closing are dropped
				// so they cannot replace an exception already thrown from the copy.
				try {
					if (source != null) {
						source.close();
					}
					if (destination != null) {
						destination.close();
					}
				} catch (IOException e) {
				}
			}
		}
	}

	// "/Spotem/DBFiles"
	public static void DeleteOldDBTemps(String passedfolder) {
		// An empty argument selects the default DBFiles folder on external storage.
		File profileDirectory;
		if (passedfolder.equals("")) {
			profileDirectory = new File(
					Environment.getExternalStorageDirectory().toString()
							+ "/Spotem/DBFiles/");
		} else {
			profileDirectory = new File(passedfolder);
		}
		if (profileDirectory.exists()) {
			File[] files = profileDirectory.listFiles();
			if (files != null) {
				// Deletes top-level files and the files one level down; a subfolder is removed
				// only if that leaves it empty, because File.delete fails on a non-empty
				// directory. Delete results are not checked.
				for (File f : files) {
					if (f.isFile()) {
						f.delete();
					} else if (f.isDirectory()) {
						File[] subfiles = f.listFiles();
						if (subfiles != null) {
							for (File sbf : subfiles) {
								if (sbf.isFile()) {
									sbf.delete();
								}
							}
						}
						f.delete();
					}
				}
			}
		}
	}

	/**
	 * Removes only top-level files whose names start with "BLINK", case-sensitively; an empty path
	 * does nothing.
	 */
	public static void DeleteThumbPics(String passedfolder) {
		if (!passedfolder.equals("")) {
			File searchlocation = new File(passedfolder);
			if (searchlocation.exists()) {
				File[] files = new File(passedfolder).listFiles();
				if (files != null) {
					for (File f : files) {
						if (f.isFile() && f.getName().startsWith("BLINK")) {
							f.delete();
						}
					}
				}
			}
		}
	}

	/**
	 * The prefix check is case-sensitive but the extension check is not, so "Report_1.PDF" is
	 * deleted while "report_1.pdf" stays.
	 */
	public static void DeletePDFReports(String passedfolder) {
		if (!passedfolder.equals("")) {
			File searchlocation = new File(passedfolder);
			if (searchlocation.exists()) {
				File[] files = new File(passedfolder).listFiles();
				if (files != null) {
					for (File f : files) {
						if (f.isFile()
								&& f.getName().startsWith("Report_")
								&& f.getName().toLowerCase().endsWith("pdf")) {
							f.delete();
						}
					}
				}
			}
		}
	}

	/**
	 * Returns true only for MEDIA_MOUNTED; read-only, shared and every other state give false.
	 */
	public static boolean checkSdCardStatus() {
		boolean sdCardAvailable = true;
		String extstoragestate = Environment.getExternalStorageState();

		if (extstoragestate.equals(Environment.MEDIA_MOUNTED_READ_ONLY)
				|| extstoragestate.equals(Environment.MEDIA_SHARED)) {
			sdCardAvailable = false;
		} else if (extstoragestate.equals(Environment.MEDIA_MOUNTED)) {
			sdCardAvailable = true;
		} else {
			sdCardAvailable = false;
		}
		return sdCardAvailable;
	}

	/**
	 * Only the exact value "external" picks external storage; any other value uses DBAdapter's
	 * location, which needs a trailing separator because "Spotem/DBFiles/" is appended directly. A
	 * non-empty user id adds a subfolder, e.g. ("external","42") gives ".../Spotem/DBFiles/42/".
	 * The folder is created if missing before the path is returned.
	 */
	public static String getDBFolderpath(String storagetype, String curruserId) {
		String BinFilePath = "";
		if (storagetype.equals("external")) {
			BinFilePath = Environment.getExternalStorageDirectory().toString()
					+ "/Spotem/DBFiles/"
					+ (!curruserId.equals("") ? curruserId + "/" : "");
		} else {
			DBAdapter locdb = new DBAdapter();
			BinFilePath = locdb.getDBLocation() + "Spotem/DBFiles/"
					+ (!curruserId.equals("") ? curruserId + "/" : "");
		}
		File profileDirectory = new File(BinFilePath);
		if (!profileDirectory.exists()) {
			profileDirectory.mkdirs();
		}
		return BinFilePath;
	}

	/**
	 * Zero or negative sizes give "0" with no unit.
	 */
	public static String readableFileSize(long size) {
		if (size <= 0) {
			return "0";
		}
		final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
		// Floor of log base 1024 picks the unit; for 1536, 3.186/3.010 is about 1.06, so 1 and
		// "1.5 KB"; for 1023 it is 0, giving "1,023 B".
		int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
		return new DecimalFormat("#,##0.##").format(size
				/ Math.pow(1024, digitGroups)) + " " + units[digitGroups];
	}

	// validate email address
	public static boolean eMailValidation(String emailstring) {

		Pattern emailPattern = Pattern.compile(".+@.+\\.[a-z]+");
		Matcher emailMatcher = emailPattern.matcher(emailstring);
		return emailMatcher.matches();
	}

	// validate phone number extension
	public static boolean isPhoneValid(String val) {
		// Allows one or more digits, "+", parentheses, "#", ".", whitespace, "/", the letters e,
		// x, t, and "-"; "+1 (555) 123-4567 ext 9" passes, an empty string fails.
		String regexStr5 = "^[0-9+\\(\\)#\\.\\s\\/ext-]+$";
		return val.matches(regexStr5);
	}

	// process error message during class processing
	public static void showErrorAlert(Context myContext, String errorMessage) {
		// The Close handler is empty because AlertDialog buttons dismiss the dialog by themselves.
		new AlertDialog.Builder(myContext)
				.setTitle("")
				.setMessage(errorMessage)
				.setNeutralButton("Close",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).show();
	}

	/**
	 * Not cancelable, so the listener always hears exactly one answer: false from Cancel or true
	 * from Ok.
	 */
	public void showConfirm(final Context myContext, String errorMessage,
			final ReadyListener readyListener) {
		this.readyListener = readyListener;
		new AlertDialog.Builder(myContext)
				.setCancelable(false)
				.setTitle("")
				.setMessage(errorMessage)
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								readyListener.ready(false);
							}
						})
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						readyListener.ready(true);
					}
				}).show();
	}

	/**
	 * Cancelable, so Back or a touch outside closes the dialog without calling the listener;
	 * Cancel reports (false, "") and Submit reports true with the typed text.
	 */
	public void ShowMessageEntry(Context context,
			final ConfirmListener confirmListener) {
		this.confirmListener = confirmListener;

		// create a Dialog component
		AlertDialog.Builder builder = new AlertDialog.Builder(
				new ContextThemeWrapper(context, R.style.popup_theme));
		// pass null as the parent view because its going in the Dialog layout
		final View mainView = View.inflate(context, R.layout.blank_edittext,
				null);

		// cancelable (click outside to cancel)
		builder.setCancelable(true);

		// add a button
		builder.setNegativeButton(context.getString(R.string.btnCancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						confirmListener.ready(false, "");
					}
				});

		// Set up the buttons
		builder.setPositiveButton(context.getString(R.string.btnSubmit),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String msg = "";
						EditText edttxtmsg = (EditText) mainView
								.findViewById(R.id.edttxtmsg);
						// Guards a layout that lacks the edttxtmsg view; the listener then gets an
						// empty message.
						if (edttxtmsg != null) {
							msg = edttxtmsg.getText().toString();
						}
						confirmListener.ready(true, msg);
					}
				});

		// create the dialog
		AlertDialog dlg = builder.create();

		// remove the dialog title
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// set the padding of the custom view
		dlg.setView(mainView, 5, 5, 5, 5);

		// show it
		dlg.show();
		// resize has to be done AFTER show
		dlg.getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
	}

	// listener interface
	public interface ConfirmListener {
		// listener callback function
		public void ready(boolean confirmed, String message);
	}

	// listener interface
	public interface ReadyListener {
		// listener callback function
		public void ready(boolean confirmed);
	}

	/**
	 * Shared by StartGeoService and StopGeoService, each of which overwrites it.
	 */
	private static PendingIntent pi = null;

	/**
	 * Schedules only when no PendingIntent with this id exists yet, so a second call with another
	 * repeatby keeps the old interval; call StopGeoService first to change it. The alarm first
	 * fires immediately on the elapsed-realtime clock, waking the device.
	 */
	public static void StartGeoService(Context cntxt, int myAlarmid,
			long repeatby) {

		Intent i = new Intent(cntxt, LocationPollReciever.class);
		// Extras do not count in Intent matching, so this bare Intent finds the PendingIntent
		// created below with extras.
		boolean alarmUp = (PendingIntent.getBroadcast(cntxt, myAlarmid, i,
				PendingIntent.FLAG_NO_CREATE) != null);

		if (!alarmUp) {
			Intent ir = new Intent(cntxt, LocationReceiver.class);
			i.putExtra("trak.spotem.location.EXTRA_INTENT", ir);
			i.putExtra("trak.spotem.location.EXTRA_GPSPROVIDER",
					LocationManager.GPS_PROVIDER);
			i.putExtra("trak.spotem.location.EXTRA_NETWORKPROVIDER",
					LocationManager.NETWORK_PROVIDER);
			pi = PendingIntent.getBroadcast(cntxt, myAlarmid, i, 0);
			MyApplication.getAlarmManager().setRepeating(
					AlarmManager.ELAPSED_REALTIME_WAKEUP,
					SystemClock.elapsedRealtime(), repeatby, pi);
		}
	}

	/**
	 * Cancels the alarm and then the PendingIntent itself, so the next FLAG_NO_CREATE lookup
	 * returns null and StartGeoService can schedule again.
	 */
	public static void StopGeoService(Context cntxt, int myAlarmid) {

		Intent i = new Intent(cntxt, LocationPollReciever.class);
		boolean alarmUp = (PendingIntent.getBroadcast(cntxt, myAlarmid, i,
				PendingIntent.FLAG_NO_CREATE) != null);
		if (alarmUp) {
			pi = PendingIntent.getBroadcast(cntxt, myAlarmid, i, 0);
			MyApplication.getAlarmManager().cancel(pi);
			pi.cancel();
		}
	}

	public static void stopAppService(Context cntxt) {
		if (isMyServiceRunning(cntxt)) {
			cntxt.stopService(new Intent(cntxt, GeoPullService.class));
		}
	}

	/**
	 * Stops a running instance first, then starts it in all cases.
	 */
	public static void RestartAppService(Context cntxt) {
		if (isMyServiceRunning(cntxt)) {
			cntxt.stopService(new Intent(cntxt, GeoPullService.class));
		}
		cntxt.startService(new Intent(cntxt, GeoPullService.class));
	}

	public static void startAppService(Context cntxt) {
		if (!isMyServiceRunning(cntxt)) {
			cntxt.startService(new Intent(cntxt, GeoPullService.class));
		}
	}

	/**
	 * Matches GeoPullService by class name against every running service the ActivityManager
	 * reports.
	 */
	private static boolean isMyServiceRunning(Context cntxt) {
		ActivityManager manager = (ActivityManager) cntxt
				.getSystemService(Context.ACTIVITY_SERVICE);
		for (RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (GeoPullService.class.getName().equals(
					service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Ids of zero or less do nothing. Any non-null action sets the fixed
	 * BROADCAST_REQUEST_TOSERVER action rather than the given string. FLAG_CANCEL_CURRENT replaces
	 * an existing PendingIntent for the id, so a new poll time takes effect. The inexact repeating
	 * alarm starts at the current wall-clock time.
	 */
	public static void setRecurringAlarm(Context context, String action,
			boolean force, int myAlarmid, int currUserPolltime) {
		// return if no unique alarm id is defined
		if (myAlarmid > 0) {
			// Used only to print the time in the log line below.
			Calendar updateTime = Calendar.getInstance();
			updateTime.setTimeZone(TimeZone.getDefault());
			Intent i = new Intent(context, PollRequestReceiver.class);
			if (action != null) {
				i.setAction(Configuration.BROADCAST_REQUEST_TOSERVER);
			}

			PendingIntent pi = PendingIntent.getBroadcast(context, myAlarmid, i,
					PendingIntent.FLAG_CANCEL_CURRENT);
			MyApplication
					.getAlarmManager()
					.setInexactRepeating(AlarmManager.RTC_WAKEUP,
							System.currentTimeMillis(), currUserPolltime, pi);
			Log.d(TAG,
					"Set alarmManager.setRepeating to: "
							+ updateTime.getTime().toLocaleString());
		}
	}

	/**
	 * The action argument must be null or non-null just as it was for setRecurringAlarm, because
	 * the Intent action is part of PendingIntent matching and a different action would cancel
	 * nothing.
	 */
	public static void cancelAlarms(Context ctxt, String action,
			int myAlarmid) {
		if (myAlarmid > 0) 
		{
			Intent i = new Intent(ctxt, PollRequestReceiver.class);
			if (action != null) {
				i.setAction(Configuration.BROADCAST_REQUEST_TOSERVER);
			}
			PendingIntent pi = PendingIntent.getBroadcast(ctxt, myAlarmid, i, 0);
			MyApplication.getAlarmManager().cancel(pi);
		}
	}

	/**
	 * The lookup Intent carries no action, so it only finds a PendingIntent created with a null
	 * action.
	 */
	public static boolean isAlarmsExists(Context ctxt, String action,
			int myAlarmid) {
		boolean alarmUp = false;
		if (myAlarmid > 0) {
			Intent i = new Intent(ctxt, PollRequestReceiver.class);
			alarmUp = (PendingIntent.getBroadcast(ctxt, myAlarmid, i,
					PendingIntent.FLAG_NO_CREATE) != null);
		}
		return alarmUp;
	}
	
	 /**
	  * The set is new on each call, so the first add always succeeds and the loop runs once; the
	  * result is not checked against stored alarm ids.
	  */
	 public static int getUniqueAlarmIDx() {
		 int timeinmillisec = (int)Calendar.getInstance().getTimeInMillis();
		 Random randomGenerator = new Random(System.currentTimeMillis());
	     Random r = new Random();
	     Set<Integer> mySet = new HashSet<Integer>(10);
	     boolean elementNotThere;
	     int myInt;
	     while(true){
	    	 // From 1 to 990000000: the alarm methods ignore ids of zero or less.
	    	 myInt = r.nextInt(990000000) + 1;
	    	 elementNotThere = mySet.add(myInt);
	    	 if(elementNotThere){
	    		 break;
	    	 }
	     }

		 return myInt;
	 }
	 
	 /**
	  * Zero-padded 24-hour pattern in the default time zone, the same layout getTimeDiff parses.
	  */
	 private static SimpleDateFormat hyphendatetime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	 
	 /**
	  * Both strings come from one clock reading: index 0 is epoch milliseconds in decimal, index 1
	  * is that instant formatted by hyphendatetime.
	  */
	 public static String[] getCurrentDateObjects() {
		 long ltimeinmillisecs = System.currentTimeMillis();
		 String currtimeinmillisec = Long.toString(ltimeinmillisecs);
		 final Calendar cdate = Calendar.getInstance();
		 cdate.setTimeInMillis(ltimeinmillisecs);
		 String currdatetime = hyphendatetime.format(cdate.getTime());
		 
		 return new String[] {currtimeinmillisec, currdatetime};
	 }

	 /**
	  * The fresh set takes the first value, so the result is one random int from 0 to 999999998
	  * inclusive, and 0 can occur.
	  */
	 public static int getUniqueAlarmIDy() {
		 Random random = new Random();
		 Set<Integer> set = new HashSet<Integer>(1);
		 
		 while (set.size()< 1) {
		    while (!set.add(random.nextInt(999999999))){}
		 }
		 
		 return set.iterator().next();
 }	

	/**
	 * Draws non-negative ints until the database reports no user with that alarm_id. A draw of 0
	 * skips the query and draws again, so a normal return is always positive. On SQLException the
	 * loop stops and the last drawn value is returned unchecked.
	 */
	public static int getUniqueAlarmID() {
		// GenerateUnique ID @ data validation, if UniqueID exists in local
		// database regenerate again
		boolean uniqueid_found = false; 
		int randomIntValue = 0;
		Cursor mycursor = null;
		try {
			do {
				Random random = new Random(System.currentTimeMillis());
				do {
					randomIntValue=random.nextInt();
				} while( randomIntValue < 0 );
				if (randomIntValue > 0) 
				{
					mycursor = MyApplication.getDBHandle().execute(
							QRY_ALARMID_EXIST,
							new String[] { Integer.toString(randomIntValue) });
					mycursor.moveToFirst();
					if (mycursor.getCount() == 0) {
						uniqueid_found = true;
					}
					mycursor.close();
					mycursor = null;
				}
			} while( !uniqueid_found );
		} catch (SQLException e) {
			Log.i(TAG, "Error@Configuration class in getUniqueAlarmID: "+e.toString());
		} finally {
			// Only reached with an open cursor when the query loop threw; the normal path closes
			// it and sets it to null.
			if ( mycursor != null && !mycursor.isClosed() ) {
				mycursor.deactivate();
				mycursor.close();
			}
		}
		return randomIntValue;
	}

    /**
     * Both times must use the "yyyy-MM-dd HH:mm:ss" layout. An empty argument or a parse failure
     * returns "". Otherwise DateUtils gives the span from oldTime to curTime as relative text,
     * e.g. "5 minutes ago" when oldTime is five minutes earlier.
     */
    public static String  getTimeDiff(String oldTime, String curTime)
    {
            String timediff = "";
            try{
                if(!oldTime.equals("") && !curTime.equals(""))
                {
                DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                Date curDate = formatter.parse(curTime);
                Date oldDate = formatter.parse(oldTime);

                long oldMillis = oldDate.getTime();
                long curMillis= curDate.getTime();

                CharSequence text = DateUtils.getRelativeTimeSpanString(oldMillis, curMillis, 0L);
                timediff = text.toString();
                }

            }
            catch(ParseException pe) {
                Log.d(TAG, "Error@getTimeDiff- ParseException: "+pe.toString());
            }

            return timediff;
    }
}
