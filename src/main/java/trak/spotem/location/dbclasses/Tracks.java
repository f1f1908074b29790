/*
 * Maps rows of track_tbl to Tracks objects and back, reading through
 * MyApplication.getDBHandle().execute and writing through updateQry followed by getQryRes. An
 * instance serves as a single record, keyed by the triple track_time, tracked_user_id and
 * tracked_by, which the three-argument constructor loads and commit saves. It can also serve as a
 * query handle whose list methods build new Tracks from joined rows of watcheduserdata_tbl and
 * message_tbl. The REC_EXISTS flag links these uses, because commit picks update or insert from
 * it. Read methods log SQLException and return empty or zero results, while insert, update and the
 * delete methods rethrow it.
 */
package trak.spotem.location.dbclasses;

import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import trak.spotem.location.MyApplication;

/*********
 * 
 * CLASS USED TO HANDLE ALL THE DATABASE OPERATIONS OF TABLES WITH PREFIX 'track_'
 *
 */
public class Tracks {
	

	/**
	 * Log tag shared by every catch block in this class.
	 */
	private final String TAG = "Tracks";

	// Result of the last insert, update or delete operation.
	private int rc = 0;
	/**
	 * Decides between update and insert in commit(). It is set by fetch, by a successful insert
	 * and also by every query method on this instance that finds a row, so an instance used for a
	 * list or count query then updates instead of inserting.
	 */
	protected boolean REC_EXISTS = false;

	// Pojo class members...
	private String TrackTime = "";
	/**
	 * Together with TrackTime and TrackedBy this forms the key that fetch, update and delete match
	 * on.
	 */
	private String TrackedUserID = "";
	private String TrackedDate = "";
	private double TrackedLat = 0;
	private double TrackedLon = 0;
	private String TrackedInfo = "";
	/**
	 * Read back as "N" when the column is NULL, in fetch and in every list method that reads it.
	 */
	private String TrackedBySMS = "";
	private String TrackedBy = "";
	/**
	 * The queries here match this against 'Y', so only tracks flagged "Y" count as complete; a
	 * NULL column reads back as "N".
	 */
	private String TrackDataComplete = "";
	private String TrackUpdateDate = "";
	/**
	 * The queries use 'E' for emergency alerts, and the map query also selects 'A'.
	 */
	private String TrackType = "";
	
	/**
	 * Filled only by queries that left join message_tbl, and left empty when no message row
	 * matches the track.
	 */
	private String SentMessage = "";
	private String RecievedMessage = "";
	/**
	 * Filled only by the emergency list, from the usermobileno column of watcheduserdata_tbl.
	 */
	private String TrackMobileNo = "";
	
	/**
	 * These user fields come from watcheduserdata_tbl in the emergency and map lists and are never
	 * written back by insert or update.
	 */
	private String TrackUserName = "";
	private String TrackUserDob = "";
	private String TrackUserGender = "";
	private String TrackUserPhotoType = "";
	
	/**
	 * Has no where clause: deleteall runs it as it is and clears the whole table, while delete
	 * appends a key filter.
	 */
	private static final String QRY_DELETE = "delete from track_tbl ";
	/**
	 * The eleven placeholders are bound by position, so the order of paramarr in insert() must
	 * follow this column list exactly.
	 */
	private static final String QRY_INSERT = "insert into track_tbl"
			+ " ( track_time, tracked_user_id, tracked_date, tracked_lat, tracked_lon, tracked_info,"
			+ " tracked_bysms, tracked_by, track_data_complete, dateupdated, track_type )"
			+ " values( ?,?,?,?,?,?,?,?,?,?,?)";

	/**
	 * Column indices 0 to 10 in this order are what fetch and getListByTracker read, so adding or
	 * moving a column shifts every index below it.
	 */
	private static final String QRY_SELECT = "select "
			+ " track_time, tracked_user_id, tracked_date, tracked_lat, tracked_lon, tracked_info,"
			+ " tracked_bysms,  tracked_by, track_data_complete, dateupdated, track_type"
			+ " from track_tbl ";
	
	/**
	 * Both joins are left joins, so a track with no user row or no message row still appears, with
	 * NULL columns read back as empty strings. The dob column is formatted as mm/dd/yyyy by
	 * strftime and reads as NULL, so empty, if SQLite cannot parse the stored value. Each matching
	 * message row yields its own result row.
	 */
	private static final String QRY_SELECT_EMERGENCYTRACKLIST = "select "
			+ " a.track_time, a.tracked_user_id, a.tracked_date, a.tracked_lat, a.tracked_lon, a.tracked_info, "
			+ " a.tracked_by, a.dateupdated, b.username, strftime('%m/%d/%Y',b.dob), b.gender, b.userphoto_type, "
			+ " a.track_type, b.usermobileno, c.sent_message, c.recieved_message, a.tracked_bysms "
			+ " from track_tbl a "
			+ " left join watcheduserdata_tbl b on a.tracked_user_id = b.user_id "
			+ " left join message_tbl c on (a.tracked_user_id = c.tracked_user_id and a.track_time=c.sent_message_date and a.tracked_by = c.tracked_by) ";


	
	/**
	 * The first six placeholders set values and the last three give the key, matching the order of
	 * paramarr in update().
	 */
	private static final String QRY_UPDATE = "update track_tbl set "
			+ " tracked_lat=?,tracked_lon=?,tracked_info=?, tracked_bysms=?, track_data_complete=?, dateupdated=? "
			+ " where track_time=? and tracked_user_id=? and tracked_by=?";
	
	/**
	 * Watcheduserdata_tbl is inner joined here, unlike the left join in the emergency list, so
	 * tracks of users with no watcheduserdata_tbl row never appear. The correlated subquery picks,
	 * per tracked user, the latest time of the complete 'E' and of the complete 'A' tracks by the
	 * given tracker in the date range. The outer query returns the joined rows for those times.
	 */
	private static final String QRY_SELECT_MAPTRACKLIST = "select * from ( "
			+ " select  a.track_time, a.tracked_user_id, a.tracked_date, a.tracked_lat, a.tracked_lon, a.tracked_info, "
			+ " a.tracked_by, a.dateupdated, b.username, strftime('%m/%d/%Y',b.dob), b.gender, b.userphoto_type, "
			+ " a.track_type, b.usermobileno, c.sent_message, c.recieved_message "
			+ "  from track_tbl a, watcheduserdata_tbl " 
			+ " b on (a.tracked_user_id = b.user_id) "
			+ " left join message_tbl c  "
			+ " on (a.tracked_user_id = c.tracked_user_id and a.track_time=c.sent_message_date and a.tracked_by = c.tracked_by)  " 
			+ " ) "
			+ " T1 "
			+ " where T1.track_time in ("
			+ "  select  "
			+ " max(T2.track_time) from track_tbl T2 where T2.tracked_user_id = T1.tracked_user_id and "
			+ " T2.tracked_by=? and T2.track_data_complete='Y' and    " 
			+ " (strftime('%Y-%m-%d',T2.tracked_date) between ? and ?) "
			+ " group by T2.tracked_user_id,T2.track_type having T2.track_type in ('E','A') "
			+ " order by T2.tracked_user_id, T2.track_time desc limit 2 " 
			+ " ) "
			+ " order by T1.tracked_user_id, T1.track_time desc ";
	
	/**
	 * Left joins message_tbl with the same three-part match as the emergency list;
	 * getTrackListByDate groups the result by track_time so that each time appears once.
	 */
	private static final String QRY_SELECT_ARCHIVEDTRACKS = "select "
			+ " a.track_time, a.tracked_user_id, a.tracked_date, a.tracked_lat, a.tracked_lon, a.tracked_info,"
			+ " a.tracked_bysms,  a.tracked_by, a.track_data_complete, a.dateupdated, b.sent_message, b.recieved_message, a.track_type "
			+ " from track_tbl a left join message_tbl b "
			+ " on (a.tracked_user_id = b.tracked_user_id and a.track_time=b.sent_message_date and a.tracked_by = b.tracked_by) ";



	// setter and getter methods.....
	public String getTrackTime() {
		return TrackTime;
	}

	public String getTrackedUserID() {
		return TrackedUserID;
	}

	public String getTrackedDate() {
		return TrackedDate;
	}

	public double getTrackedLat() {
		return TrackedLat;
	}

	public double getTrackedLon() {
		return TrackedLon;
	}

	public String getTrackedInfo() {
		return TrackedInfo;
	}

	public String getTrackedBySMS() {
		return TrackedBySMS;
	}

	public String getTrackedBy() {
		return TrackedBy;
	}

	public String getTrackDataComplete() {
		return TrackDataComplete;
	}

	public String getTrackUpdateDate() {
		return TrackUpdateDate;
	}
	
	public String getSentMessage() {
		return SentMessage;
	}
	
	public String getRecievedMessage() {
		return RecievedMessage;
	}
	
	public String getTrackType() {
		return TrackType;
	}
	
	public String getTrackUserName() {
		return TrackUserName;
	}
	
	public String getTrackUserDob() {
		return TrackUserDob;
	}
	
	public String getTrackUserGender() {
		return TrackUserGender;
	}
	
	public String getTrackUserPhotoType() {
		return TrackUserPhotoType;
	}
	
	
	public String getTrackMobileNo() {
		return TrackMobileNo;
	}
	

	
	public void setTrackTime(String val) {
		TrackTime = val;
	}

	public void setTrackedUserID(String val) {
		TrackedUserID = val;
	}

	public void setTrackedDate(String val) {
		TrackedDate = val;
	}

	public void setTrackedLat(double val) {
		TrackedLat = val;
	}

	public void setTrackedLon(double val) {
		TrackedLon = val;
	}

	public void setTrackedInfo(String val) {
		TrackedInfo = val;
	}

	public void setTrackedBySMS(String val) {
		TrackedBySMS = val;
	}

	public void setTrackedBy(String val) {
		TrackedBy = val;
	}

	public void setTrackDataComplete(String val) {
		TrackDataComplete = val;
	}

	public void setTrackUpdateDate(String val) {
		TrackUpdateDate = val;
	}

	/**
	 * Produces the same yyyy-MM-dd text that strftime('%Y-%m-%d') produces in the queries, so the
	 * between comparison in the map query works on plain strings.
	 */
	private static SimpleDateFormat hyphenfrmt = new SimpleDateFormat("yyyy-MM-dd");

	public void setTrackType(String val) {
		TrackType = val;
	}
	
	
	public Tracks() {
		
		// Resets every field, so a new instance starts as an unsaved record and commit will insert
		// it.
		TrackTime = "";
		TrackedUserID = "";
		TrackedDate = "";
		TrackedLat = 0;
		TrackedLon = 0;
		TrackedInfo = "";
		TrackedBySMS = "";
		TrackedBy = "";
		TrackDataComplete = "";
		TrackUpdateDate = "";
		TrackType = "";
		SentMessage = "";
		RecievedMessage = "";
		TrackMobileNo = "";
		
		TrackUserName = "";
		TrackUserDob = "";
		TrackUserGender = "";
		TrackUserPhotoType = "";
		
		REC_EXISTS = false;
	}

	// If want to fetch tracks.
	public Tracks(String trcktm, String trakdusr, String trakdby) {
		
		// Sets the key triple first, because fetch reads these three fields as its query
		// parameters.
		TrackTime = trcktm;
		TrackedUserID = trakdusr;
		TrackedDate = "";
		TrackedLat = 0;
		TrackedLon = 0;
		TrackedInfo = "";
		TrackedBySMS = "";
		TrackedBy = trakdby;
		TrackDataComplete = "";
		TrackUpdateDate = "";
		TrackType = "";
		SentMessage = "";
		RecievedMessage = "";
		TrackMobileNo = "";
		TrackUserName = "";
		TrackUserDob = "";
		TrackUserGender = "";
		TrackUserPhotoType = "";
		
		REC_EXISTS = false;
		// Runs the lookup only when all three key parts are non-empty. Otherwise, or when no row
		// matches, REC_EXISTS stays false and commit inserts.
		if((!TrackTime.equals(""))&&(!TrackedUserID.equals(""))&&(!TrackedBy.equals("")))
			fetch();

	}

	/**
	 * Copies every column of the matching row into this instance and sets REC_EXISTS, so a later
	 * commit updates that row instead of inserting a new one. If the row is missing or the query
	 * fails, the fields keep their constructor values.
	 */
	private void fetch() throws SQLException {
		
		String[] paramarr = { TrackTime, TrackedUserID, TrackedBy };
		Cursor mycursor = null;
		

		try {

			mycursor = MyApplication.getDBHandle().execute(
					QRY_SELECT + " where track_time=? and tracked_user_id=? and tracked_by=?", paramarr);

			// Always move to first record...
			mycursor.moveToFirst();
			// Only the first row is read; the key triple is expected to pick out at most one row.
			if (mycursor.getCount() > 0) {
				REC_EXISTS = true;
				
				// A NULL track_time is read back as "0" rather than empty.
				TrackTime = ((!mycursor.isNull(0))?mycursor.getString(0):"0");		
				TrackedUserID = ((!mycursor.isNull(1))?mycursor.getString(1):"");
				TrackedDate = ((!mycursor.isNull(2))?mycursor.getString(2):"");
				TrackedLat = ((!mycursor.isNull(3))?mycursor.getDouble(3):0);
				TrackedLon = ((!mycursor.isNull(4))?mycursor.getDouble(4):0);
				TrackedInfo = ((!mycursor.isNull(5))?mycursor.getString(5):""); 
				TrackedBySMS = ((!mycursor.isNull(6))?mycursor.getString(6):"N");
				TrackedBy = ((!mycursor.isNull(7))?mycursor.getString(7):"");
				TrackDataComplete = ((!mycursor.isNull(8))?mycursor.getString(8):"N");
				TrackUpdateDate = ((!mycursor.isNull(9))?mycursor.getString(9):"");
				TrackType = ((!mycursor.isNull(10))?mycursor.getString(10):"");
				
			}

		} catch (SQLException e) {
			Log.i(TAG, "Error@Tracks class in fetch: " + e.toString());
		} finally {
			// The isClosed check avoids closing the cursor twice. The same finally pattern appears
			// in every read method here.
			if ((mycursor != null) && (!mycursor.isClosed())) {
				mycursor.deactivate();
				mycursor.close();
			}
		}

	}
	
	//Method to check whether an emergency alert exists...
	public boolean isAlertExist(String trktme, String trkuid, String trkdby) {
		
		// Looks only at rows with track_type 'E', so a non-emergency track with the same key gives
		// false. It leaves REC_EXISTS untouched.
		String[] paramarr = { trktme, trkuid, trkdby, "E" };
		Cursor mycursor = null;
		boolean AlertExist = false;
		

		try {

			mycursor = MyApplication.getDBHandle().execute("select track_time from track_tbl where track_time=? and tracked_user_id=? and tracked_by=? and track_type=? " ,paramarr);

			// Always move to first record...
			mycursor.moveToFirst();
			if (mycursor.getCount() > 0) {
				AlertExist = true;
			}

		} catch (SQLException e) {
			Log.i(TAG, "Error@Tracks class in doesAlertExist: " + e.toString());
		} finally {
			if ((mycursor != null) && (!mycursor.isClosed())) {
				mycursor.deactivate();
				mycursor.close();
			}
		}
		
		return AlertExist;

	}
	
	
	//Method to get latest track info...
		public String getLatestTrackInfoByUserId(String trakdid) {
			
			// Returns an empty string when the user has no complete track. Otherwise it loads the
			// newest complete row by tracked_date into this instance, which also sets REC_EXISTS.
			String latesttrackinfo = "";
			
			// The "Y" limits the search to complete tracks, and the query then sorts by
			// tracked_date descending and keeps one row.
			String[] paramarr = { trakdid, "Y" };
			Cursor mycursor = null;
			

			try {

				mycursor = MyApplication.getDBHandle().execute("select "
						+ " track_time, tracked_user_id, tracked_date, tracked_lat, tracked_lon, tracked_info,"
						+ " tracked_bysms,  tracked_by, track_data_complete, dateupdated, track_type"
						+ " from track_tbl "
						+ " where tracked_user_id=? and track_data_complete=? order by tracked_date desc limit 1" 
						,paramarr);

				// Always move to first record...
				mycursor.moveToFirst();
				if (mycursor.getCount() > 0) {
					REC_EXISTS = true;
					TrackedDate = ((!mycursor.isNull(2))?mycursor.getString(2):"");
					TrackedLat = ((!mycursor.isNull(3))?mycursor.getDouble(3):0);
					TrackedLon = ((!mycursor.isNull(4))?mycursor.getDouble(4):0);
					TrackedInfo = ((!mycursor.isNull(5))?mycursor.getString(5):""); 
					TrackUpdateDate = ((!mycursor.isNull(9))?mycursor.getString(9):"");
					TrackType = ((!mycursor.isNull(10))?mycursor.getString(10):"");
					
					// For example, info "Park" with lat 12.34565 and lon 77.1 gives "Park
					// (12.3457/77.1)", because decimalRound rounds half up to four places and Java
					// prints the double without trailing zeros.
					latesttrackinfo = TrackedInfo + " " + "(" +decimalRound(TrackedLat, 4)+"/"+decimalRound(TrackedLon, 4)+")";
				}

			} catch (SQLException e) {
				Log.i(TAG, "Error@Tracks class in getLatestTrackInfoByUserId: " + e.toString());
			} finally {
				if ((mycursor != null) && (!mycursor.isClosed())) {
					mycursor.deactivate();
					mycursor.close();
				}
			}
			
			return latesttrackinfo;

		}

		// Get emergency alert count...
		public int getEmergencyAlertCount(String trakdte, String userid, String trakusrtyp) {
			
			// Parameters are bound in placeholder order: the id, then 'E', then the date only when
			// a date filter is added. Both branches must stay in step with the SQL built below.
			String[] paramarr;
			
			if(trakdte.equals("")){
				String[] tmparr = { userid, "E"};
				paramarr = tmparr;
				
			}
			else{
				String[] tmparr = { userid, "E", trakdte};
				paramarr = tmparr;
				
			}
					
			
			Cursor mycursor = null;

			int TracksCount = 0;

			try {
				
				// When trakusrtyp is "trakdid" the id is matched as the tracked user; any other
				// value matches it as the tracker. A non-empty trakdte must be yyyy-MM-dd to equal
				// the strftime output.
				mycursor = MyApplication.getDBHandle().execute(
						"select count(track_time) as trakcnt from track_tbl where " + ((trakusrtyp.equals("trakdid"))?"tracked_user_id=?":"tracked_by=?") + " and track_type=? " 
							+ ((!trakdte.equals(""))?" and strftime('%Y-%m-%d', tracked_date)=?":"") 
							+ " order by track_time asc "
						,paramarr);

				// Always move to first record...
				mycursor.moveToFirst();
				// A count query always returns one row, so this branch runs even when the count is
				// zero, and REC_EXISTS is set either way.
				if (mycursor.getCount() > 0) {
					REC_EXISTS = true;
					TracksCount = ((!mycursor.isNull(0))?mycursor.getInt(0):0); //Get count.
				}

			} 
			catch (SQLException e) {
				Log.i(TAG, "Error@Tracks class in getEmergencyAlertCount: "+ e.toString());
			} 
			finally {
				if ((mycursor != null) && (!mycursor.isClosed())) {
					mycursor.deactivate();
					mycursor.close();
				}
			}

			return TracksCount;

		}
	
		
		// get Gmrgency alert list...
		public ArrayList<Tracks> getEmergencyAlertList(String trakdte, String userid, String trakusrtyp, int offsetpos, int limit) {
			
			// Builds the same parameter layout as getEmergencyAlertCount, so the count and this
			// page describe the same rows for the same arguments.
			String[] paramarr;
			
			if(trakdte.equals("")){
				String[] tmparr = { userid,"E" };
				paramarr = tmparr;
				
			}
			else{
				String[] tmparr = { userid, "E", trakdte };
				paramarr = tmparr;
				
			}
				
			Cursor mycursor = null;
			
			ArrayList<Tracks> objList = new ArrayList<Tracks>(0);
			
			try {
				
				// The limit is SQLite's offset,count form. For example, offsetpos 20 and limit 10
				// skip the 20 newest alerts and return the next 10.
				mycursor = MyApplication.getDBHandle().execute(QRY_SELECT_EMERGENCYTRACKLIST 
							+ " where " + ((trakusrtyp.equals("trakdid"))?"a.tracked_user_id=?":"a.tracked_by=?") + " and a.track_type=? " 
							+ ((!trakdte.equals(""))?" and strftime('%Y-%m-%d', a.tracked_date)=?":"") 
							+ " order by a.track_time desc limit " + offsetpos + "," + limit
							,paramarr);

				// Always move to first record...
				mycursor.moveToFirst();
				
				//Loop through list....
				while (mycursor.getPosition() < mycursor.getCount()) {
					
					// Every row found also marks this query instance as existing, as the note on
					// REC_EXISTS says.
					REC_EXISTS = true;
					
					// Each row gets its own new instance, so the returned objects are independent
					// of this one and of each other.
					Tracks obj = new Tracks();

					obj.TrackTime = ((!mycursor.isNull(0))?mycursor.getString(0):"0");		
					obj.TrackedUserID = ((!mycursor.isNull(1))?mycursor.getString(1):"");
					obj.TrackedDate = ((!mycursor.isNull(2))?mycursor.getString(2):"");
					obj.TrackedLat = ((!mycursor.isNull(3))?mycursor.getDouble(3):0);
					obj.TrackedLon = ((!mycursor.isNull(4))?mycursor.getDouble(4):0);
					obj.TrackedInfo = ((!mycursor.isNull(5))?mycursor.getString(5):""); 
					obj.TrackedBy = ((!mycursor.isNull(6))?mycursor.getString(6):"");
					obj.TrackUpdateDate = ((!mycursor.isNull(7))?mycursor.getString(7):"");
					obj.TrackUserName = ((!mycursor.isNull(8))?mycursor.getString(8):"");
					obj.TrackUserDob = ((!mycursor.isNull(9))?mycursor.getString(9):"");
					obj.TrackUserGender = ((!mycursor.isNull(10))?mycursor.getString(10):"");
					obj.TrackUserPhotoType = ((!mycursor.isNull(11))?mycursor.getString(11):"");
					obj.TrackType = ((!mycursor.isNull(12))?mycursor.getString(12):"");
					
					obj.TrackMobileNo = ((!mycursor.isNull(13))?mycursor.getString(13):"");
					
					obj.SentMessage = ((!mycursor.isNull(14))?mycursor.getString(14):"");
					obj.RecievedMessage = ((!mycursor.isNull(15))?mycursor.getString(15):"");
					// Column 16 is read last although it is selected last too; the indices follow
					// the column order of QRY_SELECT_EMERGENCYTRACKLIST, not the field order.
					obj.TrackedBySMS = ((!mycursor.isNull(16))?mycursor.getString(16):"N");
					
					// Add objects into list...
					objList.add(obj);

					// On an empty result moveToFirst leaves the position equal to the count, so
					// the while condition fails at once and the list stays empty.
					mycursor.moveToNext();
				}

			} 
			catch (SQLException e) {
				Log.i(TAG, "Error@Tracks class in getEmergencyAlertList: " + e.toString());
			} 
			finally {
				if ((mycursor != null) && (!mycursor.isClosed())) {
					mycursor.deactivate();
					mycursor.close();
				}
			}

			return objList;

		}






	// method returns list of tracks of by user....
	public ArrayList<Tracks> getListByTracker(String trakbyid, String isdatacomplete, String currtme_millisec) {

		// A non-empty currtme_millisec adds a track_time upper bound as a third parameter. When it
		// is empty only the tracker and completion flag are bound.
		String[] paramarr;
		
		if(!currtme_millisec.equals("")){
			String[] tmparr = { trakbyid, isdatacomplete, currtme_millisec };
			paramarr = tmparr;
			
		}
		else{
			String[] tmparr = { trakbyid, isdatacomplete };
			paramarr = tmparr;
			
		}
		
		
		Cursor mycursor = null;
		

		ArrayList<Tracks> objList = new ArrayList<Tracks>(0);

		try {
			// Returns at most 50 rows, oldest tracked_date first, which lets a caller work through
			// the earliest tracks in batches.
			mycursor = MyApplication.getDBHandle().execute(
					QRY_SELECT + " where tracked_by=? and track_data_complete=? "   
						+ ((!currtme_millisec.equals(""))?" and track_time<? ":"")
						+ " order by tracked_date asc, track_data_complete asc limit 50 "  
					, paramarr);

			// Always move to first record...
			mycursor.moveToFirst();
			// Reads columns in the QRY_SELECT order, the same mapping fetch uses for its single
			// row.
			while (mycursor.getPosition() < mycursor.getCount()) {
				REC_EXISTS = true;
				Tracks obj = new Tracks();

				obj.TrackTime = ((!mycursor.isNull(0))?mycursor.getString(0):"0");		
				obj.TrackedUserID = ((!mycursor.isNull(1))?mycursor.getString(1):"");
				obj.TrackedDate = ((!mycursor.isNull(2))?mycursor.getString(2):"");
				obj.TrackedLat = ((!mycursor.isNull(3))?mycursor.getDouble(3):0);
				obj.TrackedLon = ((!mycursor.isNull(4))?mycursor.getDouble(4):0);
				obj.TrackedInfo = ((!mycursor.isNull(5))?mycursor.getString(5):""); 
				obj.TrackedBySMS = ((!mycursor.isNull(6))?mycursor.getString(6):"N");
				obj.TrackedBy = ((!mycursor.isNull(7))?mycursor.getString(7):"");
				obj.TrackDataComplete = ((!mycursor.isNull(8))?mycursor.getString(8):"N");
				obj.TrackUpdateDate = ((!mycursor.isNull(9))?mycursor.getString(9):"");
				obj.TrackType = ((!mycursor.isNull(10))?mycursor.getString(10):"");
				
				
				// Add objects into list...
				objList.add(obj);

				mycursor.moveToNext();
			}

		} catch (SQLException e) {
			Log.i(TAG, "Error@Tracks class in getListByTracker: " + e.toString());
		} finally {
			if ((mycursor != null) && (!mycursor.isClosed())) {
				mycursor.deactivate();
				mycursor.close();
			}
		}

		return objList;

	}
	
	//method to get count of tracks in trak_tbl table...
	public int getTrackListCountByDate(String trakdte, String trakbyid, String trakdid){
		
		// Counts the complete tracks of one tracker and tracked user pair, optionally for one
		// yyyy-MM-dd day, to size the pages of getTrackListByDate.
		String[] paramarr;
		
		if(trakdte.equals("")){
			String[] tmparr = { trakbyid, trakdid, "Y" };
			paramarr = tmparr;
			
		}
		else{
			String[] tmparr = { trakbyid, trakdid, "Y", trakdte};
			paramarr = tmparr;
			
		}
			
		
		Cursor mycursor = null;

		int TracksCount = 0;

		try {

			// Grouping by tracked_by turns an empty match into no rows at all, so the count stays
			// 0 and REC_EXISTS is left unchanged in that case.
			mycursor = MyApplication.getDBHandle().execute(
					"select count(track_time) as trakcnt from track_tbl where tracked_by=? and tracked_user_id=? and track_data_complete=? " 
						+ ((!trakdte.equals(""))?" and strftime('%Y-%m-%d', tracked_date)=?":"") 
						+ " group by(tracked_by)  " 
					,paramarr);

			// Always move to first record...
			mycursor.moveToFirst();
			if (mycursor.getCount() > 0) {
				REC_EXISTS = true;
				TracksCount = ((!mycursor.isNull(0))?mycursor.getInt(0):0); //Get count.
			}

		} 
		catch (SQLException e) {
			Log.i(TAG, "Error@Tracks class in getTrackListCountByDate: "+ e.toString());
		} 
		finally {
			if ((mycursor != null) && (!mycursor.isClosed())) {
				mycursor.deactivate();
				mycursor.close();
			}
		}

		return TracksCount;

	}
	
	
	
	/**
	 * Returns one page of complete tracks for a tracker and tracked user pair, newest tracked_date
	 * first. The filters match getTrackListCountByDate, so both can be used together for paging.
	 */
	public ArrayList<Tracks> getTrackListByDate(String trakdte, String trakbyid, String trakdid, int offsetpos, int limit) {

		String[] paramarr;
		
		if(trakdte.equals("")){
			String[] tmparr = { trakbyid, trakdid, "Y" };
			paramarr = tmparr;
			
		}
		else{
			String[] tmparr = { trakbyid, trakdid, "Y", trakdte };
			paramarr = tmparr;
			
		}
		
		
		Cursor mycursor = null;
		

		ArrayList<Tracks> objList = new ArrayList<Tracks>(0);

		try {
			// The group by on track_time keeps a single row per time when several message rows
			// join to the same track.
			mycursor = MyApplication.getDBHandle().execute(
					QRY_SELECT_ARCHIVEDTRACKS 
							+ " where a.tracked_by=? and a.tracked_user_id=? and a.track_data_complete=? "   
							+ ((!trakdte.equals(""))?" and strftime('%Y-%m-%d', a.tracked_date)=?":"")
							+ " group by(a.track_time) order by a.tracked_date desc limit " + offsetpos + "," + limit
						, paramarr);

			// Always move to first record...
			mycursor.moveToFirst();
			
			//Loop through list....
			while (mycursor.getPosition() < mycursor.getCount()) {
				REC_EXISTS = true;
				Tracks obj = new Tracks();

				obj.TrackTime = ((!mycursor.isNull(0))?mycursor.getString(0):"0");		
				obj.TrackedUserID = ((!mycursor.isNull(1))?mycursor.getString(1):"");
				obj.TrackedDate = ((!mycursor.isNull(2))?mycursor.getString(2):"");
				obj.TrackedLat = ((!mycursor.isNull(3))?mycursor.getDouble(3):0);
				obj.TrackedLon = ((!mycursor.isNull(4))?mycursor.getDouble(4):0);
				obj.TrackedInfo = ((!mycursor.isNull(5))?mycursor.getString(5):""); 
				obj.TrackedBySMS = ((!mycursor.isNull(6))?mycursor.getString(6):"N");
				obj.TrackedBy = ((!mycursor.isNull(7))?mycursor.getString(7):"");
				obj.TrackDataComplete = ((!mycursor.isNull(8))?mycursor.getString(8):"N");
				obj.TrackUpdateDate = ((!mycursor.isNull(9))?mycursor.getString(9):"");
				// Message columns sit at indices 10 and 11 here, before track_type at 12, unlike
				// in QRY_SELECT.
				obj.SentMessage = ((!mycursor.isNull(10))?mycursor.getString(10):"");
				obj.RecievedMessage = ((!mycursor.isNull(11))?mycursor.getString(11):"");
				obj.TrackType = ((!mycursor.isNull(12))?mycursor.getString(12):"");
				
				
				// Add objects into list...
				objList.add(obj);

				mycursor.moveToNext();
			}

		} 
		catch (SQLException e) {
			Log.i(TAG, "Error@Tracks class in getTrackListByDate: " + e.toString());
		} 
		finally {
			if ((mycursor != null) && (!mycursor.isClosed())) {
				mycursor.deactivate();
				mycursor.close();
			}
		}

		return objList;

	}
	
	// method to get mapping tracks...
	public ArrayList<Tracks> getMappingTracks(String trakbyid, int nofdays) {
		
		// The window ends today and starts nofdays days before, inclusive; nofdays=0 makes both
		// bounds today.
		int daystopick = (nofdays * -1);
		
		//Now determine number of days for tracking condition...
		Calendar cal = Calendar.getInstance();
		// The end date is taken before cal.add moves the calendar back, so the order of these two
		// format calls matters.
		String end_date = hyphenfrmt.format(cal.getTime()); 
		
		cal.add(Calendar.DATE, daystopick);
		String start_day = hyphenfrmt.format(cal.getTime()); 
		
		Cursor mycursor = null;
		// Bound in the order of the placeholders in QRY_SELECT_MAPTRACKLIST: tracker, then the
		// lower date bound, then the upper one. For example, nofdays 7 covers eight calendar days,
		// including today.
		String[] paramarr = { trakbyid, start_day, end_date };

		ArrayList<Tracks> objList = new ArrayList<Tracks>(0);

		try {
			// For each tracked user, returns at most the latest complete 'E' track and the latest
			// complete 'A' track in the window, grouped by user with the newest first.
			mycursor = MyApplication.getDBHandle().execute(QRY_SELECT_MAPTRACKLIST,paramarr);

			// Always move to first record...
			mycursor.moveToFirst();

			while (mycursor.getPosition() < mycursor.getCount()) {
				REC_EXISTS = true;
				Tracks obj = new Tracks();

				obj.TrackTime = ((!mycursor.isNull(0))?mycursor.getString(0):"0");		
				obj.TrackedUserID = ((!mycursor.isNull(1))?mycursor.getString(1):"");
				obj.TrackedDate = ((!mycursor.isNull(2))?mycursor.getString(2):"");
				obj.TrackedLat = ((!mycursor.isNull(3))?mycursor.getDouble(3):0);
				obj.TrackedLon = ((!mycursor.isNull(4))?mycursor.getDouble(4):0);
				obj.TrackedInfo = ((!mycursor.isNull(5))?mycursor.getString(5):""); 
				obj.TrackedBy = ((!mycursor.isNull(6))?mycursor.getString(6):"");
				obj.TrackUpdateDate = ((!mycursor.isNull(7))?mycursor.getString(7):"");
				obj.TrackUserName = ((!mycursor.isNull(8))?mycursor.getString(8):"");
				obj.TrackUserDob = ((!mycursor.isNull(9))?mycursor.getString(9):"");
				obj.TrackUserGender = ((!mycursor.isNull(10))?mycursor.getString(10):"");
				obj.TrackUserPhotoType = ((!mycursor.isNull(11))?mycursor.getString(11):"");
				obj.TrackType = ((!mycursor.isNull(12))?mycursor.getString(12):"");
				
				// Column 13, the mobile number, is selected by the query but not read here, so
				// TrackMobileNo stays empty on these objects.
				obj.SentMessage = ((!mycursor.isNull(14))?mycursor.getString(14):"");
				obj.RecievedMessage = ((!mycursor.isNull(15))?mycursor.getString(15):"");
					
				objList.add(obj);

				mycursor.moveToNext();
			}

		} catch (SQLException e) {
			Log.i(TAG, "Error@Tracks class in getMappingTracks: " + e.toString());
		} finally {
			if ((mycursor != null) && (!mycursor.isClosed())) {
				mycursor.deactivate();
				mycursor.close();
			}
		}

		return objList;

	}


	
	/**
	 * BigDecimal.valueOf works from the shortest decimal text of the double, so 12.34565 rounds
	 * half up to 12.3457 rather than being affected by binary error. Trailing zeros are dropped
	 * when the result is converted back to a double.
	 */
	private double decimalRound(double doubleValue, int decimalPlaces){
	    BigDecimal bd = BigDecimal.valueOf(doubleValue); 
	    bd = bd.setScale(decimalPlaces, BigDecimal.ROUND_HALF_UP);
	    return bd.doubleValue(); 
	}


	/**
	 * Stamps TrackUpdateDate with the current time and inserts all eleven columns. A result of
	 * exactly one affected row sets REC_EXISTS, so a second commit on the same instance updates
	 * the row.
	 */
	public void insert() {
		
		Cursor mycursor = null;
		
		// set date updated while insert.
		TrackUpdateDate = DBAdapter.getCurrentDateToString("yyyy-MM-dd HH:mm:ss");
			
			// The array holds the field values at the moment it is built, which is why
			// TrackUpdateDate is set above this line and not after it.
			String[] paramarr = { 
					TrackTime, 
					TrackedUserID, 
					TrackedDate, 
					Double.toString(TrackedLat), 
					Double.toString(TrackedLon), 
					TrackedInfo, 
					TrackedBySMS,  
					TrackedBy, 
					TrackDataComplete, 
					TrackUpdateDate,
					TrackType
			};
			

		try {
			MyApplication.getDBHandle().updateQry(QRY_INSERT,paramarr);
			rc = MyApplication.getDBHandle().getQryRes();
			// If any other count is reported, REC_EXISTS becomes false and the next commit tries
			// to insert again.
			REC_EXISTS = (rc == 1);
		} catch (SQLException sqle) {
			throw sqle;
		} finally {
			if ((mycursor != null) && (!mycursor.isClosed())) {
				mycursor.deactivate();
				mycursor.close();
			}
		}

	}


	/**
	 * Writes the six mutable columns for the row that matches the key triple. The key fields
	 * themselves are never changed by this statement.
	 */
	public void update(){
		
		
		// TrackUpdateDate is written as it stands, whether it came from fetch, insert or the
		// setter; this method does not refresh it.
		String[] paramarr = { 
					Double.toString(TrackedLat),
					Double.toString(TrackedLon),
					TrackedInfo,
					TrackedBySMS,
					TrackDataComplete,
					TrackUpdateDate,
					TrackTime, 
					TrackedUserID, 
					TrackedBy
			
		};
		
		try {
			MyApplication.getDBHandle().updateQry(QRY_UPDATE,paramarr);
			rc = MyApplication.getDBHandle().getQryRes();
		} catch (SQLException sqle) {
			throw sqle;
		} 

	}

	/**
	 * Removes every row of track_tbl and returns whatever getQryRes reports for that statement.
	 */
	public int deleteall() {
		
		try {
			MyApplication.getDBHandle().updateQry(QRY_DELETE,null);
			rc = MyApplication.getDBHandle().getQryRes();
		} catch (SQLException sqle) {
			throw sqle;
		} 
		
		return rc;
		
	}
	
	/**
	 * Returns the result reported by getQryRes and leaves REC_EXISTS unchanged, so a later commit
	 * on this instance would still try an update.
	 */
	public int delete() {

		// Removes this track, by the same key triple that fetch and update use.
		String[] paramarr = { TrackTime, TrackedUserID, TrackedBy };
		
		try {
			MyApplication.getDBHandle().updateQry(QRY_DELETE + " where track_time=? and tracked_user_id=? and tracked_by=?",paramarr);
			rc = MyApplication.getDBHandle().getQryRes();
		} catch (SQLException sqle) {
			throw sqle;
		} 
		return rc;
	}

	/**
	 * Calls update when REC_EXISTS is set and insert otherwise, then returns the rc that the
	 * chosen call left. A query method that found rows earlier on the same instance also steers
	 * this to update.
	 */
	public int commit() throws SQLException {

		if (recordExists())
			update();
		else
			insert();
		return rc;

	}

	/**
	 * Reports the REC_EXISTS flag, which was set by fetch, by a successful insert or by any query
	 * method that found rows.
	 */
	public boolean recordExists() {
		return REC_EXISTS;
	}



}
