/*
 * Maps one row of user_tbl to an in-memory object and moves it to and from the database through
 * the shared handle from MyApplication.getDBHandle(). Rows are read with one 30-column select, and
 * fetch, checkLogin and getList each copy its columns into the fields by index, so the select list
 * and those index numbers must change together. Writes go through insert, update and delete.
 * commit picks insert or update from the REC_EXISTS flag, which successful reads and inserts set,
 * and each write leaves the handle's result in the shared rc field. The photo blob is kept apart
 * from the other columns: insertBin and updateBin store it, while isProfilePhotoExist and
 * preparebinaryfile read its length and copy it out to a temporary file, in chunks when it is
 * large.
 */
package trak.spotem.location.dbclasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import trak.spotem.location.MyApplication;

public class Users {

	private final String TAG = "Users";

	private String UserID;
	private String FirstName;
	private String LastName;
	private String LoginName;
	/**
	 * After fetch, checkLogin or getList this holds MM/dd/yyyy text, because the select formats
	 * dob with strftime. A NULL column, or one strftime cannot parse, gives 0000-00-00 instead.
	 */
	private String Dob;
	private String PassWord;
	private String RememberLogin;
	private String Gender;
	private String Status;
	private String RegnPhoneNum;
	private String TrackedMobileNo;
	private String PhoneImeiNo;
	private String SimSerielNo;
	private String NetworkCountryCode;
	/**
	 * Raw image bytes. None of the row readers fill it; only setPhoto and preparebinaryfile do,
	 * and preparebinaryfile leaves here the last chunk it read.
	 */
	private byte[] Photo;
	private String PhotoType;
	private String PhoneType;
	private String Email;
	/**
	 * Starts as empty text but reads back as -1 when the column is NULL, so a new object and a
	 * loaded one have different defaults.
	 */
	private String AlarmID;
	private String DateCreated;
	private String DateUpdated;
	private int CountOfWatchers;
	private int CountOfTrackedUsers;
	private String ContactAddr1;
	private String ContactAddr2;
	private String ContactAddr3;
	private String ContactAddr4;
	private String AlertShutdown;
	private String AlertSimchange;
	private String AlertManual;
	private int NofGroupsAllowed;
	private int NofWatchesAllowed;

	/**
	 * Column order here fixes the index read by every row reader: 0 is user_id, 5 is spassword, 16
	 * is alarm_id and 29 is max_watches_allowed. photo and photo_type are left out, so loading a
	 * user never pulls the blob. Callers append their own where or order by clause, which is why
	 * the text ends with a space.
	 */
	private static final String QRY_SELECT = "select  user_id, first_name, last_name, login_name, strftime('%m/%d/%Y',dob), spassword, "
			+ "remember_login, gender, status,  regd_phone_num, app_tracked_mobnum, phone_imei_no, sim_serial_no, network_country_code, "
			+ "phone_type, email, alarm_id,  datecreated, dateupdated, countofwatchers, countoftrackedusers, contact_addr1, "
			+ "contact_addr2, contact_addr3, contact_addr4,  alert_shutdown, alert_simchange, alert_manual, nofgroups_allowed, "
			+ "max_watches_allowed  from user_tbl ";
	private static final String QRY_ALARMID_EXIST = "select user_id from user_tbl where alarm_id=?";
	/**
	 * Gives the stored photo size in bytes without pulling the blob itself, so callers can decide
	 * whether to read it and how.
	 */
	private static final String QRY_BINLENRETRIEVE = "select length(photo) as binln, photo_type from user_tbl where user_id=?";
	/**
	 * hex() yields two characters per byte, so halving its length gives the byte count; for a
	 * 3-byte blob hex is 6 characters and binln is 3.
	 */
	private static final String QRY_BINRETRIEVE = "select photo,(length(hex(photo))/2) as binln, photo_type from user_tbl where user_id=?";

	/**
	 * The 30 placeholders are bound in column order from the para array built in insert, so adding
	 * a column means extending both.
	 */
	private static final String QRY_INSERT = "insert into user_tbl ( user_id, first_name, last_name, login_name, dob, "
			+ "spassword, remember_login, gender, status,  regd_phone_num, app_tracked_mobnum, phone_imei_no, sim_serial_no, "
			+ "network_country_code, phone_type,  email, alarm_id, datecreated, dateupdated, countofwatchers, countoftrackedusers,  "
			+ "contact_addr1, contact_addr2, contact_addr3, contact_addr4, alert_shutdown, alert_simchange, alert_manual, "
			+ "nofgroups_allowed, max_watches_allowed ) values( ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
	/**
	 * The last placeholder is the where key, so update binds UserID at index 28, after the 28 set
	 * values. datecreated is absent, so an update never changes it.
	 */
	private static final String QRY_UPDATE = "update user_tbl set  first_name=?,last_name=?,login_name=?,dob=?,spassword=?,remember_login=?,"
			+ "gender=?,status=?, regd_phone_num=?,app_tracked_mobnum=?,phone_imei_no=?,sim_serial_no=?,network_country_code=?, "
			+ "phone_type=?,email=?,alarm_id=?,dateupdated=?,countofwatchers=?,countoftrackedusers=?, contact_addr1=?, contact_addr2=?, "
			+ "contact_addr3=?, contact_addr4=?, alert_shutdown=?, alert_simchange=?, alert_manual=?, nofgroups_allowed=?, max_watches_allowed=? "
			+ "where user_id=?";
	/**
	 * Has no condition of its own; delete appends the user_id filter before running it.
	 */
	private static final String QRY_DELETE = "delete from user_tbl ";

	/**
	 * Result of the most recent write through the DB handle, shared by insert, update, delete,
	 * insertBin and updateBin. commit and the int-returning writers hand it back to the caller.
	 */
	private int rc = 0;
	/**
	 * True once this object is known to match a stored row, and commit uses it to choose update
	 * over insert. delete never clears it.
	 */
	protected boolean REC_EXISTS = false;

	/**
	 * The pattern matches the MM/dd/yyyy text that the select produces for dob.
	 */
	private SimpleDateFormat sdf1 = new SimpleDateFormat("MM/dd/yyyy");

	/**
	 * Builds a blank user with empty text, zero counts and no photo. REC_EXISTS is false, so
	 * commit on it inserts.
	 */
	public Users() {
		UserID = "";
		FirstName = "";
		LastName = "";
		LoginName = "";
		Dob = "";
		PassWord = "";
		RememberLogin = "";
		Gender = "";
		Status = "";
		RegnPhoneNum = "";
		TrackedMobileNo = "";
		PhoneImeiNo = "";
		SimSerielNo = "";
		NetworkCountryCode = "";
		Photo = null;
		PhotoType = "";
		PhoneType = "";
		Email = "";
		AlarmID = "";
		DateCreated = "";
		DateUpdated = "";
		CountOfWatchers = 0;
		CountOfTrackedUsers = 0;
		ContactAddr1 = "";
		ContactAddr2 = "";
		ContactAddr3 = "";
		ContactAddr4 = "";
		AlertShutdown = "";
		AlertSimchange = "";
		AlertManual = "";
		NofGroupsAllowed = 0;
		NofWatchesAllowed = 0;
		REC_EXISTS = false;
	}

	/**
	 * Loads the row for uid when uid is not empty. If no row matches, REC_EXISTS stays false, so a
	 * later commit inserts under that id. uid must not be null, since equals is called on it.
	 */
	public Users(String uid) {
		UserID = uid;
		FirstName = "";
		LastName = "";
		LoginName = "";
		Dob = "";
		PassWord = "";
		RememberLogin = "";
		Gender = "";
		Status = "";
		RegnPhoneNum = "";
		TrackedMobileNo = "";
		PhoneImeiNo = "";
		SimSerielNo = "";
		NetworkCountryCode = "";
		Photo = null;
		PhotoType = "";
		PhoneType = "";
		Email = "";
		AlarmID = "";
		DateCreated = "";
		DateUpdated = "";
		CountOfWatchers = 0;
		CountOfTrackedUsers = 0;
		ContactAddr1 = "";
		ContactAddr2 = "";
		ContactAddr3 = "";
		ContactAddr4 = "";
		AlertShutdown = "";
		AlertSimchange = "";
		AlertManual = "";
		NofGroupsAllowed = 0;
		NofWatchesAllowed = 0;
		REC_EXISTS = false;

		if (!UserID.equals("")) {
			fetch();
		}
	}

	public String getUserID() {
		return UserID;
	}

	public String getFirstName() {
		return FirstName;
	}

	public String getLastName() {
		return LastName;
	}

	public String getLoginName() {
		return LoginName;
	}

	public String getDob() {
		return Dob;
	}

	public String getPassWord() {
		return PassWord;
	}

	public String getRememberLogin() {
		return RememberLogin;
	}

	public String getGender() {
		return Gender;
	}

	public String getStatus() {
		return Status;
	}

	public String getRegnPhoneNum() {
		return RegnPhoneNum;
	}

	public String getTrackedMobileNo() {
		return TrackedMobileNo;
	}

	public String getPhoneImeiNo() {
		return PhoneImeiNo;
	}

	public String getSimSerielNo() {
		return SimSerielNo;
	}

	public String getNetworkCountryCode() {
		return NetworkCountryCode;
	}

	public String getEmail() {
		return Email;
	}

	public String getAlarmID() {
		return AlarmID;
	}

	public String getPhoneType() {
		return PhoneType;
	}

	public String getDateCreated() {
		return DateCreated;
	}

	public byte[] getPhoto() {
		return Photo;
	}

	public String getPhotoType() {
		return PhotoType;
	}

	public int getCountOfWatchers() {
		return CountOfWatchers;
	}

	public int getCountOfTrackedUsers() {
		return CountOfTrackedUsers;
	}

	public String getContactAddr1() {
		return ContactAddr1;
	}

	public String getContactAddr2() {
		return ContactAddr2;
	}

	public String getContactAddr3() {
		return ContactAddr3;
	}

	public String getContactAddr4() {
		return ContactAddr4;
	}

	public String getAlertShutdown() {
		return AlertShutdown;
	}

	public String getAlertSimchange() {
		return AlertSimchange;
	}

	public String getAlertManual() {
		return AlertManual;
	}

	public int getNofGroupsAllowed() {
		return NofGroupsAllowed;
	}

	public int getNofWatchesAllowed() {
		return NofWatchesAllowed;
	}

	/**
	 * Setters change only this object. Nothing reaches user_tbl until commit, insert or update
	 * runs, and the photo fields are written only through updateBin.
	 */
	public void setUserID(String value) {
		UserID = value;
	}

	public void setFirstName(String value) {
		FirstName = value;
	}

	public void setLastName(String value) {
		LastName = value;
	}

	public void setLoginName(String value) {
		LoginName = value;
	}

	public void setDob(String value) {
		Dob = value;
	}

	public void setPassWord(String value) {
		PassWord = value;
	}

	public void setRememberLogin(String value) {
		RememberLogin = value;
	}

	public void setGender(String value) {
		Gender = value;
	}

	public void setStatus(String value) {
		Status = value;
	}

	public void setRegnPhoneNum(String value) {
		RegnPhoneNum = value;
	}

	public void setTrackedMobileNo(String value) {
		TrackedMobileNo = value;
	}

	public void setPhoneImeiNo(String value) {
		PhoneImeiNo = value;
	}

	public void setSimSerielNo(String value) {
		SimSerielNo = value;
	}

	/**
	 * Unlike the other setters, it returns the value just stored.
	 */
	public String setNetworkCountryCode(String value) {
		NetworkCountryCode = value;
		return NetworkCountryCode;
	}

	public void setEmail(String value) {
		Email = value;
	}

	public void setAlarmID(String value) {
		AlarmID = value;
	}

	public void setPhoneType(String value) {
		PhoneType = value;
	}

	public void setDateCreated(String value) {
		DateCreated = value;
	}

	public void setPhoto(byte[] value) {
		Photo = value;
	}

	public void setPhotoType(String value) {
		PhotoType = value;
	}

	public void setCountOfWatchers(int value) {
		CountOfWatchers = value;
	}

	public void setCountOfTrackedUsers(int value) {
		CountOfTrackedUsers = value;
	}

	public void setContactAddr1(String value) {
		ContactAddr1 = value;
	}

	public void setContactAddr2(String value) {
		ContactAddr2 = value;
	}

	public void setContactAddr3(String value) {
		ContactAddr3 = value;
	}

	public void setContactAddr4(String value) {
		ContactAddr4 = value;
	}

	public void setAlertShutdown(String value) {
		AlertShutdown = value;
	}

	public void setAlertSimchange(String value) {
		AlertSimchange = value;
	}

	public void setAlertManual(String value) {
		AlertManual = value;
	}

	public void setNofGroupsAllowed(int value) {
		NofGroupsAllowed = value;
	}

	public void setNofWatchesAllowed(int value) {
		NofWatchesAllowed = value;
	}

	/**
	 * Reads the row whose user_id equals UserID and copies its 30 columns into the fields, with
	 * empty text, zero, 0000-00-00 or -1 standing in for NULL columns. When no row matches,
	 * nothing changes and REC_EXISTS stays false. An SQLException from the query is logged and
	 * swallowed, so callers see an unloaded object rather than an error, and the cursor is closed
	 * in finally either way.
	 */
	private void fetch() throws SQLException {
		Cursor cursor = null;
		String QRY_USERTBL_BYPK = QRY_SELECT + " where user_id=?";

		String[] para = new String[1];
		para[0] = UserID;

		try {
			cursor = MyApplication.getDBHandle().execute(QRY_USERTBL_BYPK, para);

			// The count check below, not the return of moveToFirst, decides whether the row is
			// read, and only the first matching row is used.
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				REC_EXISTS = true;

				UserID = cursor.isNull(0) ? "" : cursor.getString(0);
				FirstName = cursor.isNull(1) ? "" : cursor.getString(1);
				LastName = cursor.isNull(2) ? "" : cursor.getString(2);
				LoginName = cursor.isNull(3) ? "" : cursor.getString(3);
				Dob = cursor.isNull(4) ? "0000-00-00" : cursor.getString(4);
				PassWord = cursor.isNull(5) ? "" : cursor.getString(5);
				RememberLogin = cursor.isNull(6) ? "" : cursor.getString(6);
				Gender = cursor.isNull(7) ? "" : cursor.getString(7);
				Status = cursor.isNull(8) ? "" : cursor.getString(8);
				RegnPhoneNum = cursor.isNull(9) ? "" : cursor.getString(9);
				TrackedMobileNo = cursor.isNull(10) ? "" : cursor
						.getString(10);
				PhoneImeiNo = cursor.isNull(11) ? "" : cursor.getString(11);
				SimSerielNo = cursor.isNull(12) ? "" : cursor.getString(12);
				NetworkCountryCode = cursor.isNull(13) ? "" : cursor
						.getString(13);
				PhoneType = cursor.isNull(14) ? "" : cursor.getString(14);
				Email = cursor.isNull(15) ? "" : cursor.getString(15);
				AlarmID = cursor.isNull(16) ? "-1" : cursor.getString(16);
				DateCreated = cursor.isNull(17) ? "0000-00-00" : cursor
						.getString(17);
				DateUpdated = cursor.isNull(18) ? "0000-00-00" : cursor
						.getString(18);
				CountOfWatchers = cursor.isNull(19) ? 0 : cursor.getInt(19);
				CountOfTrackedUsers = cursor.isNull(20) ? 0 : cursor
						.getInt(20);
				ContactAddr1 = cursor.isNull(21) ? "" : cursor.getString(21);
				ContactAddr2 = cursor.isNull(22) ? "" : cursor.getString(22);
				ContactAddr3 = cursor.isNull(23) ? "" : cursor.getString(23);
				ContactAddr4 = cursor.isNull(24) ? "" : cursor.getString(24);
				AlertShutdown = cursor.isNull(25) ? "" : cursor.getString(25);
				AlertSimchange = cursor.isNull(26) ? "" : cursor.getString(26);
				AlertManual = cursor.isNull(27) ? "" : cursor.getString(27);
				NofGroupsAllowed = cursor.isNull(28) ? 0 : cursor.getInt(28);
				NofWatchesAllowed = cursor.isNull(29) ? 0 : cursor.getInt(29);
			}
		} catch (SQLException sqle) {
			Log.i(TAG, "Error@" + TAG + " class in fetch: " + sqle.toString());
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.deactivate();
				cursor.close();
			}
		}
	}

	/**
	 * Looks the user up by login name and compares the stored password text with passwd by exact
	 * string equality. Returns -2 when the query throws, -1 when no row has that login, 0 when the
	 * password differs, and 1 when it matches, in which case the whole row is loaded as fetch
	 * would load it. For example, a known login with a wrong password gives 0 and loads no other
	 * field. passwd must not be null, since equals is called on it.
	 */
	public int checkLogin(String loginnm, String passwd) {
		Cursor cursor = null;
		int checkvalue = -2;

		String QRY_USERTBL_BYLOGIN = QRY_SELECT + " where login_name=?";

		String[] para = new String[1];
		para[0] = loginnm;

		try {
			cursor = MyApplication.getDBHandle()
					.execute(QRY_USERTBL_BYLOGIN, para);

			cursor.moveToFirst();

			// Set only after the query succeeds, so -2 survives only when the query step throws an
			// SQLException.
			checkvalue = -1;

			if (cursor.getCount() > 0) {
				PassWord = cursor.isNull(5) ? "" : cursor.getString(5);

				if (passwd.equals(PassWord)) {
					checkvalue = 1;

					REC_EXISTS = true;

					UserID = cursor.isNull(0) ? "" : cursor.getString(0);
					FirstName = cursor.isNull(1) ? "" : cursor.getString(1);
					LastName = cursor.isNull(2) ? "" : cursor.getString(2);
					LoginName = cursor.isNull(3) ? "" : cursor.getString(3);
					Dob = cursor.isNull(4) ? "0000-00-00" : cursor.getString(4);
					PassWord = cursor.isNull(5) ? "" : cursor.getString(5);
					RememberLogin = cursor.isNull(6) ? "" : cursor.getString(6);
					Gender = cursor.isNull(7) ? "" : cursor.getString(7);
					Status = cursor.isNull(8) ? "" : cursor.getString(8);
					RegnPhoneNum = cursor.isNull(9) ? "" : cursor.getString(9);
					TrackedMobileNo = cursor.isNull(10) ? "" : cursor
							.getString(10);
					PhoneImeiNo = cursor.isNull(11) ? "" : cursor.getString(11);
					SimSerielNo = cursor.isNull(12) ? "" : cursor.getString(12);
					NetworkCountryCode = cursor.isNull(13) ? "" : cursor
							.getString(13);
					PhoneType = cursor.isNull(14) ? "" : cursor.getString(14);
					Email = cursor.isNull(15) ? "" : cursor.getString(15);
					AlarmID = cursor.isNull(16) ? "-1" : cursor.getString(16);
					DateCreated = cursor.isNull(17) ? "0000-00-00" : cursor
							.getString(17);
					DateUpdated = cursor.isNull(18) ? "0000-00-00" : cursor
							.getString(18);
					CountOfWatchers = cursor.isNull(19) ? 0 : cursor.getInt(19);
					CountOfTrackedUsers = cursor.isNull(20) ? 0 : cursor
							.getInt(20);
					ContactAddr1 = cursor.isNull(21) ? "" : cursor.getString(21);
					ContactAddr2 = cursor.isNull(22) ? "" : cursor.getString(22);
					ContactAddr3 = cursor.isNull(23) ? "" : cursor.getString(23);
					ContactAddr4 = cursor.isNull(24) ? "" : cursor.getString(24);
					AlertShutdown = cursor.isNull(25) ? "" : cursor
							.getString(25);
					AlertSimchange = cursor.isNull(26) ? "" : cursor
							.getString(26);
					AlertManual = cursor.isNull(27) ? "" : cursor.getString(27);
					NofGroupsAllowed = cursor.isNull(28) ? 0 : cursor
							.getInt(28);
					NofWatchesAllowed = cursor.isNull(29) ? 0 : cursor
							.getInt(29);
				} else
					checkvalue = 0;
			}
		} catch (SQLException sqle) {
			Log.i(TAG, "Error@" + TAG + " class in checkLogin: "
					+ sqle.toString());
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.deactivate();
				cursor.close();
			}
		}

		return checkvalue;
	}

	/**
	 * Returns 1 if any user row has alarm_id equal to newalarmid, and -1 when none does or the
	 * query fails. On a hit it also overwrites this object's UserID with that row's user_id, so a
	 * later update, delete or commit on the same object targets that user.
	 */
	public int checkUserAlarmIDExists(String newalarmid) {
		Cursor cursor = null;
		int checkvalue = -1;

		String[] para = new String[1];
		para[0] = newalarmid;

		try {
			cursor = MyApplication.getDBHandle().execute(QRY_ALARMID_EXIST,
					para);

			cursor.moveToFirst();

			if (cursor.getCount() > 0) {
				checkvalue = 1;

				UserID = cursor.isNull(0) ? "" : cursor.getString(0);
			}
		} catch (SQLException sqle) {
			Log.i(TAG, "Error@" + TAG
					+ " class in checkUserAlarmIDExists: " + sqle.toString());
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.deactivate();
				cursor.close();
			}
		}

		return checkvalue;
	}

	/**
	 * Returns every user row as a separate loaded Users object, ordered by descending user_id; an
	 * empty table gives an empty list. Each element has REC_EXISTS set, so commit on it updates
	 * its own row.
	 */
	public ArrayList<Users> getList() {
		Cursor cursor = null;
		String[] para = null;
		ArrayList<Users> objList = new ArrayList<Users>(0);
		Users obj = null;
		String QUERY = QRY_SELECT + " order by user_id desc ";

		try {
			cursor = MyApplication.getDBHandle().execute(QUERY, para);

			cursor.moveToFirst();
			// moveToNext leaves the position equal to getCount after the last row, which ends the
			// loop. Each row is copied with the same index mapping as fetch.
			while (cursor.getPosition() < cursor.getCount()) {
				// This marks the receiver too, so after a non-empty list the object getList was
				// called on takes the update path in commit.
				REC_EXISTS = true;

				obj = new Users();
				obj.REC_EXISTS = true;

				obj.UserID = cursor.isNull(0) ? "" : cursor.getString(0);
				obj.FirstName = cursor.isNull(1) ? "" : cursor.getString(1);
				obj.LastName = cursor.isNull(2) ? "" : cursor.getString(2);
				obj.LoginName = cursor.isNull(3) ? "" : cursor.getString(3);
				obj.Dob = cursor.isNull(4) ? "0000-00-00" : cursor.getString(4);
				obj.PassWord = cursor.isNull(5) ? "" : cursor.getString(5);
				obj.RememberLogin = cursor.isNull(6) ? "" : cursor.getString(6);
				obj.Gender = cursor.isNull(7) ? "" : cursor.getString(7);
				obj.Status = cursor.isNull(8) ? "" : cursor.getString(8);
				obj.RegnPhoneNum = cursor.isNull(9) ? "" : cursor.getString(9);
				obj.TrackedMobileNo = cursor.isNull(10) ? "" : cursor
						.getString(10);
				obj.PhoneImeiNo = cursor.isNull(11) ? "" : cursor.getString(11);
				obj.SimSerielNo = cursor.isNull(12) ? "" : cursor.getString(12);
				obj.NetworkCountryCode = cursor.isNull(13) ? "" : cursor
						.getString(13);
				obj.PhoneType = cursor.isNull(14) ? "" : cursor.getString(14);
				obj.Email = cursor.isNull(15) ? "" : cursor.getString(15);
				obj.AlarmID = cursor.isNull(16) ? "-1" : cursor.getString(16);
				obj.DateCreated = cursor.isNull(17) ? "0000-00-00" : cursor
						.getString(17);
				obj.DateUpdated = cursor.isNull(18) ? "0000-00-00" : cursor
						.getString(18);
				obj.CountOfWatchers = cursor.isNull(19) ? 0 : cursor.getInt(19);
				obj.CountOfTrackedUsers = cursor.isNull(20) ? 0 : cursor
						.getInt(20);
				obj.ContactAddr1 = cursor.isNull(21) ? "" : cursor.getString(21);
				obj.ContactAddr2 = cursor.isNull(22) ? "" : cursor.getString(22);
				obj.ContactAddr3 = cursor.isNull(23) ? "" : cursor.getString(23);
				obj.ContactAddr4 = cursor.isNull(24) ? "" : cursor.getString(24);
				obj.AlertShutdown = cursor.isNull(25) ? "" : cursor
						.getString(25);
				obj.AlertSimchange = cursor.isNull(26) ? "" : cursor
						.getString(26);
				obj.AlertManual = cursor.isNull(27) ? "" : cursor.getString(27);
				obj.NofGroupsAllowed = cursor.isNull(28) ? 0 : cursor
						.getInt(28);
				obj.NofWatchesAllowed = cursor.isNull(29) ? 0 : cursor
						.getInt(29);

				objList.add(obj);

				cursor.moveToNext();
			}
		} catch (SQLException sqle) {
			Log.i(TAG, "Error@" + TAG + " class in getList: " + sqle.toString());
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.deactivate();
				cursor.close();
			}
		}

		return objList;
	}

	/**
	 * Writes this object as a new row and stamps both DateCreated and DateUpdated with the current
	 * time in yyyy-MM-dd HH:mm:ss form. Dob is sent exactly as held, without the conversion that
	 * update applies. REC_EXISTS becomes true only when the handle reports a result of 1, and an
	 * SQLException propagates to the caller.
	 */
	public void insert() {
		Cursor cursor = null;
		DateCreated = DBAdapter.getCurrentDateToString("yyyy-MM-dd HH:mm:ss");
		DateUpdated = DBAdapter.getCurrentDateToString("yyyy-MM-dd HH:mm:ss");
		// Indexes follow the column list of QRY_INSERT one to one, with the int counts turned into
		// decimal text.
		String[] para = new String[30];

		para[0] = UserID;
		para[1] = FirstName;
		para[2] = LastName;
		para[3] = LoginName;
		para[4] = Dob;
		para[5] = PassWord;
		para[6] = RememberLogin;
		para[7] = Gender;
		para[8] = Status;
		para[9] = RegnPhoneNum;
		para[10] = TrackedMobileNo;
		para[11] = PhoneImeiNo;
		para[12] = SimSerielNo;
		para[13] = NetworkCountryCode;
		para[14] = PhoneType;
		para[15] = Email;
		para[16] = AlarmID;
		para[17] = DateCreated;
		para[18] = DateUpdated;
		para[19] = Integer.toString(CountOfWatchers);
		para[20] = Integer.toString(CountOfTrackedUsers);
		para[21] = ContactAddr1;
		para[22] = ContactAddr2;
		para[23] = ContactAddr3;
		para[24] = ContactAddr4;
		para[25] = AlertShutdown;
		para[26] = AlertSimchange;
		para[27] = AlertManual;
		para[28] = Integer.toString(NofGroupsAllowed);
		para[29] = Integer.toString(NofWatchesAllowed);

		try {
			MyApplication.getDBHandle().updateQry(QRY_INSERT, para);
			rc = MyApplication.getDBHandle().getQryRes();
			REC_EXISTS = (rc == 1);

		} catch (SQLException sqle) {
			throw sqle;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.deactivate();
				cursor.close();
			}
		}
	}

	/**
	 * Reads the whole file into memory and hands it, with uid and the file's extension, to
	 * executeProfileBin; the newinsert flag is passed through untouched. The extension is
	 * everything after the first dot, so me.pic.jpg gives pic.jpg and a name without a dot gives
	 * empty text. Returns the handle's result, or 0 after any caught exception; when the file does
	 * not exist, the last stored rc is returned unchanged.
	 */
	public int insertBin(String uid, File f, boolean newinsert) {
		String fType = "";
		String fName = "";

		if (f.exists()) {
			fName = f.getName();
			if (fName.contains(".")) {
				fType = fName.substring(fName.indexOf(".") + 1);
			}

			try {
				int sizeRead = 0;

				ByteArrayOutputStream baos = new ByteArrayOutputStream();

				int bufSize = 10240;

				InputStream is = new FileInputStream(f);

				byte[] buffer = new byte[bufSize];

				ContentValues map = new ContentValues();

				map.put("user_id", uid);

				// Reads in 10240-byte pieces until read reports no more bytes, appending each
				// piece to the in-memory stream; a 25000-byte file takes pieces of 10240, 10240
				// and 4520.
				sizeRead = is.read(buffer);

				while (sizeRead > 0) { // loop until no more bytes

					baos.write(buffer, 0, sizeRead);

					sizeRead = is.read(buffer);
				}

				is.close();

				map.put("photo", baos.toByteArray());
				map.put("photo_type", fType);

				rc = MyApplication.getDBHandle().executeProfileBin(newinsert,
						map);

				map.clear();

			} catch (IOException ioe) {
				Log.i(TAG, "Error@" + TAG
						+ ".insertBin class in IOException(0): " + ioe.toString());
				rc = 0;
			} catch (SQLException sqle) {
				Log.i(TAG, "Error@" + TAG
						+ ".insertBin class in SQLException(0): " + sqle.toString());
				rc = 0;
			} catch (Exception e) {
				Log.i(TAG, "Error@" + TAG + ".insertBin class in Exception(0): "
						+ e.toString());
				rc = 0;
			}
		}
		return rc;
	}

	/**
	 * Rewrites every non-key column of the row whose user_id equals UserID and stamps DateUpdated
	 * with the current time, leaving DateCreated untouched. REC_EXISTS is not changed, and an
	 * SQLException propagates to the caller.
	 */
	public void update() {
		DateUpdated = DBAdapter.getCurrentDateToString("yyyy-MM-dd HH:mm:ss");
		String[] para = new String[29];

		para[0] = FirstName;
		para[1] = LastName;
		para[2] = LoginName;
		para[3] = DBAdapter.getHypenedDate(Dob, "MM/dd/yyyy"); // QRY_SELECT reads dob as MM/dd/yyyy
		para[4] = PassWord;
		para[5] = RememberLogin;
		para[6] = Gender;
		para[7] = Status;
		para[8] = RegnPhoneNum;
		para[9] = TrackedMobileNo;
		para[10] = PhoneImeiNo;
		para[11] = SimSerielNo;
		para[12] = NetworkCountryCode;
		para[13] = PhoneType;
		para[14] = Email;
		para[15] = AlarmID;
		para[16] = DateUpdated;
		para[17] = Integer.toString(CountOfWatchers);
		para[18] = Integer.toString(CountOfTrackedUsers);
		para[19] = ContactAddr1;
		para[20] = ContactAddr2;
		para[21] = ContactAddr3;
		para[22] = ContactAddr4;
		para[23] = AlertShutdown;
		para[24] = AlertSimchange;
		para[25] = AlertManual;
		para[26] = Integer.toString(NofGroupsAllowed);
		para[27] = Integer.toString(NofWatchesAllowed);
		// Binds the where key last, matching the final placeholder of QRY_UPDATE.
		para[28] = UserID;

		try {
			MyApplication.getDBHandle().updateQry(QRY_UPDATE, para);
			rc = MyApplication.getDBHandle().getQryRes();
		} catch (SQLException sqle) {
			throw sqle;
		}
	}

	/**
	 * Writes Photo and PhotoType to the row keyed by UserID when Photo holds at least one byte;
	 * otherwise the column map passed to updateBQry is empty. An SQLException is logged, not
	 * thrown, and the returned rc then keeps its earlier value.
	 */
	public int updateBin() {
		try {

			String[] para = new String[1];
			para[0] = UserID;

			ContentValues map = new ContentValues();

			if (Photo != null && Photo.length > 0) {
				map.put("photo", Photo);
				map.put("photo_type", PhotoType);
			}

			MyApplication.getDBHandle().updateBQry("user_tbl", map,
					"user_id=?", para);

			rc = MyApplication.getDBHandle().getQryRes();

		} catch (SQLException sqle) {
			Log.i(TAG, "Error@" + TAG + " class in updateBin(" + UserID + "): "
					+ sqle.toString());
		}
		return rc;
	}

	/**
	 * Returns true only when the stored photo for userid is longer than zero bytes; a missing row,
	 * a NULL photo or a failed query all give false. As a side effect, PhotoType is set to the
	 * stored type whenever the row is found.
	 */
	public boolean isProfilePhotoExist(String userid) {
		Cursor cursor = null;
		boolean photoexist = false;

		int binlen = 0;

		String[] para = new String[1];
		para[0] = userid;

		try {
			cursor = MyApplication.getDBHandle().execute(QRY_BINLENRETRIEVE,
					para);

			if (cursor.moveToFirst()) {
				binlen = cursor.isNull(0) ? 0 : cursor.getInt(0);
				PhotoType = cursor.isNull(1) ? "" : cursor.getString(1);

				if (binlen > 0) {
					photoexist = true;
				}
			}
		} catch (SQLException sqle) {
			Log.i(TAG, "Error@" + TAG + " class in isProfilePhotoExist("
					+ userid + "): SQLException-" + sqle.toString());
		} catch (Exception e) {
			Log.i(TAG, "Error@" + TAG + " class in isProfilePhotoExist("
					+ userid + "): Exception-" + e.toString());
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.deactivate();
				cursor.close();
			}
		}

		return photoexist;
	}

	/**
	 * Copies the stored photo of userid into a file named from TempBinFolder, PROFILE_PIC, the
	 * user id and the stored type, and returns that path. Empty text means no photo, no row, or a
	 * copy that failed. TempBinFolder is joined by plain concatenation, so it must end with a
	 * separator: /tmp/ with user 7 and type jpg gives /tmp/PROFILE_PIC7.jpg. A file already at
	 * that path is returned as it stands, without being rewritten or checked.
	 */
	public String preparebinaryfile(String TempBinFolder, String userid) {
		Cursor cursor = null;
		Cursor subCursor = null;

		String TemporaryBinFile = "";

		int binlen = 0;
		String bintype = "";

		String[] para = new String[1];
		para[0] = userid;

		FileOutputStream outFile = null;

		File ff = null;

		try {
			cursor = MyApplication.getDBHandle().execute(QRY_BINLENRETRIEVE,
					para);

			if (cursor.moveToFirst()) {
				REC_EXISTS = true;

				binlen = cursor.isNull(0) ? 0 : cursor.getInt(0);
				bintype = cursor.isNull(1) ? "" : cursor.getString(1);

				if (binlen > 0) {

					// The length cursor is closed before the blob reads, so only one result set is
					// open at a time; setting it to null keeps finally from closing it again.
					if (cursor != null && !cursor.isClosed()) {
						cursor.deactivate();
						cursor.close();
						cursor = null;
					}

					TemporaryBinFile = TempBinFolder + "PROFILE_PIC" + userid
							+ "." + bintype;
					ff = new File(TemporaryBinFile);

					if (!ff.exists()) {
						outFile = new FileOutputStream(TemporaryBinFile);

						// Blobs above 200000 bytes are read in slices of at most that size, each
						// through its own substr query, rather than in one read.
						int MAX_READ = 200000;

						int y = 1;

						if (binlen > MAX_READ) {

							// large blobs are read in chunks; substr offsets are 1-based
							int x = 0;

							// x is the 1-based start of each slice, and amt is the bytes left from
							// x inclusive, capped at MAX_READ. For binlen 450000 the slices start
							// at 1, 200001 and 400001 with sizes 200000, 200000 and 50000; x then
							// reaches 450001 and the loop stops.
							for (x = y; x <= binlen; x++) {
								try {
									int amt = 0;
									if ((binlen - x + 1) > MAX_READ)
										amt = MAX_READ;
									else
										amt = (binlen - x + 1);

									String subquery_binretrieve = "select substr("
											+ "photo"
											+ ", "
											+ x
											+ ", "
											+ amt
											+ ") as bindata from "
											+ "user_tbl"
											+ " where user_id=?";

									subCursor = MyApplication
											.getDBHandle()
											.execute(subquery_binretrieve,
													para);

									if (subCursor.moveToFirst()) {
										REC_EXISTS = true;

										// Photo is reused as the slice buffer, so after the copy
										// it holds only the last slice.
										Photo = subCursor.isNull(0) ? null
												: subCursor.getBlob(0);
										outFile.write(Photo, 0, amt);
										outFile.flush();

										if (subCursor != null
												&& !subCursor.isClosed()) {
											subCursor.deactivate();
											subCursor.close();
											subCursor = null;
										}
									}

									// Adds amt minus one, so that after the loop's own x++ the
									// next slice starts right after this one.
									x = x + amt - 1;

								} catch (SQLException sqle) {
									// Any failure in a slice ends the loop, and the short file is
									// then removed by the length check below.
									Log.i(TAG,
											"Error@"
													+ TAG
													+ " class in preparebinaryfile("
													+ TemporaryBinFile
													+ "): SQLException-"
													+ sqle.toString());
									break;
								} catch (IOException ioe) {
									Log.i(TAG,
											"Error@"
													+ TAG
													+ " class in preparebinaryfile("
													+ TemporaryBinFile
													+ "): IOException-"
													+ ioe.toString());
									break;
								} catch (Exception ex) {
									Log.i(TAG,
											"Error@"
													+ TAG
													+ " class in preparebinaryfile("
													+ TemporaryBinFile
													+ "): Exception-"
													+ ex.toString());
									break;
								}
							}
						} else {
							// Small blobs come back whole from one query and are written in a
							// single call of binlen bytes.
							try {
								subCursor = MyApplication.getDBHandle()
										.execute(QRY_BINRETRIEVE, para);

								if (subCursor.moveToFirst()) {
									REC_EXISTS = true;

									Photo = subCursor.isNull(0) ? null
											: subCursor.getBlob(0);

									outFile.write(Photo, 0, binlen);
									outFile.flush();

									if (subCursor != null
											&& !subCursor.isClosed()) {
										subCursor.deactivate();
										subCursor.close();
										subCursor = null;
									}
								}

							} catch (SQLException sqle) {
								Log.i(TAG,
										"Error@"
												+ TAG
												+ " class in preparebinaryfile("
												+ TemporaryBinFile
												+ "): SQLException-"
												+ sqle.toString());
							} catch (IOException ioe) {
								Log.i(TAG,
										"Error@"
												+ TAG
												+ " class in preparebinaryfile("
												+ TemporaryBinFile
												+ "): IOException-"
												+ ioe.toString());
							} catch (Exception ex) {
								Log.i(TAG,
										"Error@"
												+ TAG
												+ " class in preparebinaryfile("
												+ TemporaryBinFile
												+ "): Exception-"
												+ ex.toString());
							}
						}

						// Closed here, before the size comparison, so the file is complete and
						// released before it may be deleted.
						if (outFile != null) {
							try {
								outFile.flush();
								outFile.close();
								outFile = null;
							} catch (IOException ioe) {
							}
						}

						// A file that does not hold the whole photo is removed, so no later
						// call reuses it.
						if (ff.length() != binlen) {
							ff.delete();
							TemporaryBinFile = "";
						}
					}
				}
			}
		} catch (SQLException sqle) {
			Log.i(TAG, "Error@" + TAG + " class in preparebinaryfile("
					+ TemporaryBinFile + "): SQLException-" + sqle.toString());
		} catch (IOException ioe) {
			Log.i(TAG, "Error@" + TAG + " class in preparebinaryfile("
					+ TemporaryBinFile + "): IOException-" + ioe.toString());
		} catch (Exception ex) {
			Log.i(TAG, "Error@" + TAG + " class in preparebinaryfile("
					+ TemporaryBinFile + "): Exception-" + ex.toString());
		} finally {

			// Closes whatever the outer catch blocks left open. outFile and both cursors are set
			// to null after normal closing, so nothing is closed twice.
			if (outFile != null) {
				try {
					outFile.flush();
					outFile.close();
					outFile = null;
				} catch (IOException ioe) {
				}
			}

			if (subCursor != null && !subCursor.isClosed()) {
				subCursor.deactivate();
				subCursor.close();
			}

			if (cursor != null && !cursor.isClosed()) {
				cursor.deactivate();
				cursor.close();
			}
		}

		return TemporaryBinFile;
	}

	/**
	 * Removes the row whose user_id equals UserID and returns the handle's result; an SQLException
	 * propagates. The fields and REC_EXISTS are left as they were.
	 */
	public int delete() {
		String[] para = new String[1];

		para[0] = UserID;

		try {
			MyApplication.getDBHandle().updateQry(QRY_DELETE + " where user_id=?",
					para);
			rc = MyApplication.getDBHandle().getQryRes();
		} catch (SQLException sqle) {
			throw sqle;
		}
		return rc;
	}

	/**
	 * Saves this object through update when REC_EXISTS is true and through insert otherwise,
	 * returning rc from that write. For example, new Users("u1") followed by commit updates u1 if
	 * fetch found it, and inserts it as a new row if not.
	 */
	public int commit() throws SQLException {
		if (recordExists())
			update();
		else
			insert();

		return rc;
	}

	/**
	 * Reflects only what this object last saw from its own reads and writes, not a fresh check of
	 * the table.
	 */
	public boolean recordExists() {
		return REC_EXISTS;
	}
}
