/*
 * Drives the account screens under Robolectric and checks both the local user_tbl row and what the
 * backend reports afterwards. Each test builds its activities itself, clicks their views, and
 * passes started intents and activity results between them by hand, because nothing launches the
 * next screen on its own. TestUtil.await polls for work the screens finish later. The private
 * helpers at the end hold the shared steps: filling the register form, accepting the terms, taking
 * a photo, reading the latest dialog message and reading a user row.
 */
package trak.spotem.location;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static trak.spotem.location.TestUtil.text;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import trak.spotem.location.utils.API;

/** Accounts from their screens against the backend stand-in: register, log in, update profile, reset password, profile photo. */
@RunWith(AppTestRunner.class)
public class AccountsTest {
	private static final String PASS = "pw1234";

	@Test
	public void registerFromLoginScreenWithDateGenderTermsAndPhoto() throws Exception {
		// The register screen checks this flag before saving; the next test shows that false gives
		// the connect-to-internet toast instead.
		TestUtil.prefs().writePreferences("SPOTEM_INTERNET_ON", true);
		// The permission lets the register flow read the telephony values set below, which the
		// test later expects in phone_imei_no and app_tracked_mobnum.
		shadowOf((Application) TestUtil.context()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		ShadowTelephonyManager phone = shadowOf((TelephonyManager) TestUtil.context().getSystemService(Context.TELEPHONY_SERVICE));
		phone.setLine1Number("+15550001111");
		phone.setDeviceId("356938035643809");
		phone.setSimSerialNumber("8991101200003204510");
		phone.setNetworkCountryIso("us");
		phone.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.spotem_label_register).performClick();
		Intent regIntent = shadowOf(login).getNextStartedActivity();
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class, regIntent).setup().get();
		String name = TestUtil.uniq("reg");
		fill(reg, name, name + "@mail.example", PASS);

		reg.findViewById(R.id.txtvwDob).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months are zero-based, so month 3 is April: it is shown as 04/09/1985 and
		// stored as 1985-04-09.
		picker.updateDate(1985, 3, 9);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs what the button click posted to the main thread before the shown date is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("04/09/1985", text(reg, R.id.txtvwDob));
		// Sent as a down/up touch pair rather than a click; the row check below expects gender M
		// after it.
		touch(reg.findViewById(R.id.toggbar_button1));
		acceptTerms(reg);
		takePhoto(reg);

		reg.findViewById(R.id.btnUpdate).performClick();
		// Registration finishes later, so the test polls; started drains the started-activity
		// queue while it looks for the main screen.
		TestUtil.await("main screen after registering", () -> started(SpotemActivity.class) != null);
		String id = TestUtil.prefs().readPreferences("SPOTEM_USERID", "");
		try (Cursor c = row(id, "login_name, dob, gender, phone_imei_no, app_tracked_mobnum, photo, alarm_id")) {
			assertEquals(name, c.getString(0));
			assertEquals("1985-04-09", c.getString(1));
			assertEquals("M", c.getString(2));
			assertEquals("356938035643809", c.getString(3));
			assertEquals("+15550001111", c.getString(4));
			// The photo stored locally must equal the bytes the backend serves for this user.
			assertArrayEquals(c.getBlob(5), download(id));
			// The alarm id in the row matches the per-user preference key built from the user id.
			assertEquals(c.getString(6), TestUtil.prefs().readPreferences("SPOTEM_USER_ALARM_ID_" + id, "-1"));
		}
		// A repeating alarm with a 60000 ms interval whose PendingIntent carries the
		// checkrequesttoserver action must have been scheduled.
		assertTrue("poll alarm", shadowOf(TestUtil.context().getSystemService(AlarmManager.class)).getScheduledAlarms().stream()
				.anyMatch(a -> a.operation != null && a.interval == 60000
						&& "trak.spotem.location.checkrequesttoserver".equals(shadowOf(a.operation).getSavedIntent().getAction())));
		assertTrue(reg.isFinishing());
		// The register result is handed back to the login screen by hand; receiving it is what
		// makes the login screen finish.
		shadowOf(login).receiveResult(regIntent, shadowOf(reg).getResultCode(), shadowOf(reg).getResultIntent());
		assertTrue(login.isFinishing());
	}

	@Test
	public void registerShowsTermsInternetLoginNameEmailAndTakenNameMessages() throws Exception {
		String taken = TestUtil.uniq("taken");
		TestUtil.register(taken, PASS);
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class,
				new Intent(TestUtil.context(), RegisterActivity.class).putExtra("SENT_FROM_ACTIVITY", "LoginActivity")).setup().get();
		fill(reg, taken, "me@mail.example", PASS);

		assertEquals("Please read & accept the terms of service", messageAfterSave(reg));
		acceptTerms(reg);
		TestUtil.prefs().writePreferences("SPOTEM_INTERNET_ON", false);
		reg.findViewById(R.id.btnUpdate).performClick();
		assertEquals("Please connect to internet!", ShadowToast.getTextOfLatestToast());
		TestUtil.prefs().writePreferences("SPOTEM_INTERNET_ON", true);
		fill(reg, "", "me@mail.example", PASS);
		// The double space matches the screen's text exactly.
		assertEquals("Loginname cannot be  blank!", messageAfterSave(reg));
		fill(reg, taken, "me.mail.example", PASS);
		assertEquals("Email address is invalid!", messageAfterSave(reg));

		fill(reg, taken, "me@mail.example", PASS);
		reg.findViewById(R.id.btnUpdate).performClick();
		// Polled because the backend answer arrives later; the message only has to contain the
		// name.
		TestUtil.await("taken message", () -> message().contains(taken));
		assertFalse(reg.isFinishing());
		assertEquals("", TestUtil.prefs().readPreferences("SPOTEM_USERID", ""));
	}

	@Test
	public void backendOnlyUserLogsInWritesRowAndIsRememberedAtNextStart() throws Exception {
		String name = TestUtil.uniq("remote");
		String id = TestUtil.register(name, PASS);
		LoginActivity login = loginScreen(name, PASS);
		((CheckBox) login.findViewById(R.id.chkbxautologin)).setChecked(true);
		login.findViewById(R.id.btnLogin).performClick();
		TestUtil.await("main screen", () -> started(SpotemActivity.class) != null);
		assertEquals(id, TestUtil.prefs().readPreferences("SPOTEM_USERID", ""));
		try (Cursor c = row(id, "login_name, spassword, first_name, remember_login")) {
			assertEquals(name, c.getString(0));
			assertEquals(PASS, c.getString(1));
			assertEquals("Fn" + name, c.getString(2));
			assertEquals("Y", c.getString(3));
		}

		LoginActivity next = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// A remembered login makes the new login screen finish at once and start SpotemActivity.
		assertTrue(next.isFinishing());
		assertEquals(SpotemActivity.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void userOnThePhoneLogsInByTheLocalCheckAndIsRememberedAtNextStart() throws Exception {
		String name = TestUtil.uniq("local");
		String id = TestUtil.register(name, PASS);
		TestUtil.loginThroughScreen(name, PASS);
		assertTrue(started(SpotemActivity.class).getBooleanExtra("UserRequiresDataSyncing", false));

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The login screen fills in the last user's name, but the password has to be typed again.
		assertEquals(name, text(login, R.id.txtloginid));
		((EditText) login.findViewById(R.id.txtlnpaswd)).setText(PASS);
		((CheckBox) login.findViewById(R.id.chkbxautologin)).setChecked(true);
		login.findViewById(R.id.btnLogin).performClick();
		Intent main = shadowOf(login).getNextStartedActivity();
		assertEquals(SpotemActivity.class.getName(), main.getComponent().getClassName());
		assertFalse(main.hasExtra("UserRequiresDataSyncing"));
		assertEquals(id, TestUtil.prefs().readPreferences("SPOTEM_USERID", ""));
		try (Cursor c = row(id, "remember_login")) {
			assertEquals("Y", c.getString(0));
		}
		assertTrue(Robolectric.buildActivity(LoginActivity.class).setup().get().isFinishing());
	}

	@Test
	public void loginShowsBlankNameAndBackendWrongPasswordMessages() throws Exception {
		String name = TestUtil.uniq("wrong");
		TestUtil.register(name, PASS);
		LoginActivity login = loginScreen("", PASS);
		login.findViewById(R.id.btnLogin).performClick();
		assertEquals("Username cannot be blank!", message());

		((EditText) login.findViewById(R.id.txtloginid)).setText(name);
		((EditText) login.findViewById(R.id.txtlnpaswd)).setText("nope");
		login.findViewById(R.id.btnLogin).performClick();
		String backendMsg = new JSONObject(new API(TestUtil.context(), false).executeLogin(name, "nope", "N", "N")).getString("msg");
		TestUtil.await("wrong password message", () -> message().equals(backendMsg));
		assertNull(shadowOf(login).getNextStartedActivity());
		assertEquals("", TestUtil.prefs().readPreferences("SPOTEM_USERID", ""));
	}

	@Test
	public void updateProfileFromSettingsTabChangesRowAndBackend() throws Exception {
		String name = TestUtil.uniq("upd");
		String id = TestUtil.register(name, PASS);
		TestUtil.loginThroughScreen(name, PASS);
		TestUtil.licensed();
		TestUtil.prefs().writePreferences("SPOTEM_INTERNET_ON", true);
		SpotemActivity main = Robolectric.buildActivity(SpotemActivity.class).setup().get();
		// Tab index 2 hosts SpotSetting; getCurrentActivity returns that tab's activity so its row
		// can be clicked.
		main.getTabHost().getTabWidget().getChildAt(2).performClick();
		((SpotSetting) main.getCurrentActivity()).findViewById(R.id.tblrowprofilesettings).performClick();
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class, started(RegisterActivity.class)).setup().get();
		// Clears the queue so the final started check sees only activities started by the update.
		shadowOf((Application) TestUtil.context()).clearNextStartedActivities();
		assertFalse(reg.findViewById(R.id.edttxtlngname).isEnabled());
		assertEquals(name, text(reg, R.id.edttxtlngname));

		((EditText) reg.findViewById(R.id.edttxtfname)).setText("Renamed");
		((EditText) reg.findViewById(R.id.edttxtpasswd)).setText("newpass");
		reg.findViewById(R.id.btnUpdate).performClick();
		TestUtil.await("update saved", reg::isFinishing);
		try (Cursor c = row(id, "first_name, spassword, login_name, dob, gender")) {
			assertEquals("Renamed", c.getString(0));
			assertEquals("newpass", c.getString(1));
			assertEquals(name, c.getString(2));
			assertEquals("1990-01-01", c.getString(3));
			assertEquals("M", c.getString(4));
		}
		JSONObject backend = new JSONObject(new API(TestUtil.context(), false).executeLogin(name, "newpass", "N", "N"));
		assertEquals("Renamed", backend.getString("fname"));
		// Saving a profile edit finishes the register screen without starting the main screen
		// again.
		assertNull(started(SpotemActivity.class));
	}

	@Test
	public void resetPasswordReplacesStoredPasswordAndTheNewOneLogsIn() throws Exception {
		String name = TestUtil.uniq("reset");
		String id = TestUtil.register(name, PASS);
		TestUtil.loginThroughScreen(name, PASS);
		ResetPasswordActivity reset = resetScreen();
		((EditText) reset.findViewById(R.id.txtloginid)).setText(name);
		reset.findViewById(R.id.btnSubmit).performClick();
		// The reset answer arrives later; the screen then starts the login screen and finishes
		// itself.
		TestUtil.await("back to login", () -> started(LoginActivity.class) != null);
		assertTrue(reset.isFinishing());
		String stored;
		try (Cursor c = row(id, "spassword, dob")) {
			stored = c.getString(0);
			assertEquals("1990-01-01", c.getString(1));
		}
		assertNotEquals(PASS, stored);
		assertEquals("er", new JSONObject(new API(TestUtil.context(), false).executeLogin(name, PASS, "N", "N"))
				.getString("status").toLowerCase());
		assertEquals(id, TestUtil.loginThroughScreen(name, stored));
	}

	@Test
	public void resetPasswordShowsEmptyAndUnknownUserMessages() throws Exception {
		ResetPasswordActivity reset = resetScreen();
		reset.findViewById(R.id.btnSubmit).performClick();
		assertEquals("Please enter either username or email!", message());

		String unknown = TestUtil.uniq("nobody");
		((EditText) reset.findViewById(R.id.txtloginid)).setText(unknown);
		reset.findViewById(R.id.btnSubmit).performClick();
		String backendMsg = new JSONObject(new API(TestUtil.context(), false).executePasswordReset(unknown, "")).getString("msg");
		TestUtil.await("unknown user message", () -> message().equals(backendMsg));
		assertFalse(reset.isFinishing());
	}

	@Test
	public void firstMainStartOnANewPhoneSyncsAndDownloadsTheProfilePhotoShownOnLoginScreen() throws Exception {
		String name = TestUtil.uniq("photo");
		String id = TestUtil.register(name, PASS);
		File photo = new File(AppTestRunner.DEVICE_DIR, "other_phone.png");
		ImageIO.write(image(90, 70), "png", photo);
		// The upload reply must be exactly "OK"; the file size is passed as a decimal string.
		assertEquals("OK", new API(TestUtil.context(), false).executeFileUpload(id, "", "updateprofilephoto",
				photo.getPath(), Long.toString(photo.length()), photo.getName()));

		TestUtil.loginThroughScreen(name, PASS);
		TestUtil.licensed();
		Intent mainIntent = started(SpotemActivity.class);
		assertTrue(mainIntent.getBooleanExtra("UserRequiresDataSyncing", false));
		SpotemActivity main = Robolectric.buildActivity(SpotemActivity.class, mainIntent).setup().get();
		// After start the main screen opens on the watch-list tab.
		assertEquals("spotem_watchlist", main.getTabHost().getCurrentTabTag());
		assertTrue(shadowOf((Application) TestUtil.context()).getBroadcastIntents().stream()
				.anyMatch(b -> "trak.spotem.location.syncingdataforloggeduser".equals(b.getAction())));
		// Polled because the photo is written after the sync broadcast; a missing photo reads as 0
		// through getInt.
		TestUtil.await("photo stored", () -> {
			try (Cursor c = row(id, "length(photo)")) {
				return c.getInt(0) > 0;
			}
		});
		try (Cursor c = row(id, "photo, photo_type")) {
			assertArrayEquals(Files.readAllBytes(photo.toPath()), c.getBlob(0));
			assertEquals("png", c.getString(1));
		}

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		ImageView img = (ImageView) login.findViewById(R.id.imgvwuserphoto);
		TestUtil.await("photo on login screen", () -> {
			Drawable d = img.getDrawable();
			return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 90
					&& ((BitmapDrawable) d).getBitmap().getHeight() == 70;
		});
	}

	// ---------------------------------------------------------------- shared steps

	private static LoginActivity loginScreen(String name, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.txtloginid)).setText(name);
		((EditText) login.findViewById(R.id.txtlnpaswd)).setText(password);
		return login;
	}

	/**
	 * The forgot-password link finishes the login screen; the reset screen is built from the
	 * intent it started.
	 */
	private static ResetPasswordActivity resetScreen() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.spotem_label_forgotpaswd).performClick();
		assertTrue(login.isFinishing());
		return Robolectric.buildActivity(ResetPasswordActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
	}

	private static void fill(RegisterActivity reg, String login, String email, String password) {
		((EditText) reg.findViewById(R.id.edttxtlngname)).setText(login);
		((EditText) reg.findViewById(R.id.edttxtfname)).setText("Ann");
		((EditText) reg.findViewById(R.id.edttxtlname)).setText("Lee");
		((EditText) reg.findViewById(R.id.edttxtemail)).setText(email);
		((EditText) reg.findViewById(R.id.edttxtpasswd)).setText(password);
	}

	/** The terms screen as the register screen opens it, accepted. */
	private static void acceptTerms(RegisterActivity reg) {
		reg.findViewById(R.id.label_termsandconditions).performClick();
		// The terms screen's result is passed back by hand so the register screen records the
		// acceptance.
		Intent termsIntent = shadowOf(reg).getNextStartedActivity();
		TermsofService terms = Robolectric.buildActivity(TermsofService.class, termsIntent).setup().get();
		terms.findViewById(R.id.btnAccept).performClick();
		shadowOf(reg).receiveResult(termsIntent, shadowOf(terms).getResultCode(), shadowOf(terms).getResultIntent());
	}

	/** Taps the photo, takes a camera picture in PhotoShooter (the camera app writes the file it was given) and saves it. */
	private static void takePhoto(RegisterActivity reg) throws Exception {
		touch(reg.findViewById(R.id.imgvwuserphoto));
		Intent shootIntent = shadowOf(reg).getNextStartedActivity();
		PhotoShooter shooter = Robolectric.buildActivity(PhotoShooter.class, shootIntent).setup().get();
		shooter.findViewById(R.id.btnFromCamera).performClick();
		Intent camera = shadowOf(shooter).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Writes the picture at the EXTRA_OUTPUT path PhotoShooter handed over, then reports
		// RESULT_OK with no data, as a camera does after writing to that path.
		ImageIO.write(image(400, 300), "png", new File(out.getPath()));
		shadowOf(shooter).receiveResult(camera, Activity.RESULT_OK, null);
		shooter.findViewById(R.id.btnSaveImage).performClick();
		assertTrue(shooter.isFinishing());
		shadowOf(reg).receiveResult(shootIntent, shadowOf(shooter).getResultCode(), shadowOf(shooter).getResultIntent());
		// Polled until the saved photo appears as a bitmap on the register screen.
		TestUtil.await("photo shown", () -> ((ImageView) reg.findViewById(R.id.imgvwuserphoto)).getDrawable() instanceof BitmapDrawable);
	}

	private static BufferedImage image(int w, int h) {
		// RGB colours follow x and y, each modulo 256, so the image is not a single flat colour.
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < w; x++)
			for (int y = 0; y < h; y++)
				img.setRGB(x, y, new Color(x % 256, y % 256, 120).getRGB());
		return img;
	}

	private static void touch(View v) {
		long t = SystemClock.uptimeMillis();
		// Both events share the down time t; the up follows 50 ms later at the same point, and the
		// main looper then runs what the touch posted.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String messageAfterSave(RegisterActivity reg) {
		reg.findViewById(R.id.btnUpdate).performClick();
		return message();
	}

	private static String message() {
		// Returns an empty string when no alert dialog has been shown, so awaits comparing against
		// it keep polling instead of throwing.
		return ShadowAlertDialog.getLatestAlertDialog() == null ? ""
				: shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}


	/** The latest started activity of that class (later ones of other classes are passed over), or null. */
	private static Intent started(Class<?> cls) {
		Intent i;
		// Consumes the queue: intents passed over are gone, so a second call for the same class
		// finds nothing.
		while ((i = shadowOf((Application) TestUtil.context()).getNextStartedActivity()) != null)
			if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName()))
				return i;
		return null;
	}

	private static Cursor row(String id, String columns) {
		// The user id is bound as a parameter. The test fails if there is no row, otherwise the
		// cursor is returned on it for try-with-resources to close.
		Cursor c = MyApplication.getDBHandle().execute("select " + columns + " from user_tbl where user_id=?", new String[] { id });
		assertTrue("user_tbl row " + id, c.moveToFirst());
		return c;
	}

	/** The photo the backend serves for the user (getprofileimage). */
	private static byte[] download(String id) throws Exception {
		// Reads the getprofileimage feed for the user, with the argument "220", from the URL that
		// API builds, and returns the whole response body.
		try (InputStream in = new URL(new API(TestUtil.context(), false).getBinaryFeedUrl("getprofileimage", id, "220")).openStream()) {
			return in.readAllBytes();
		}
	}
}
