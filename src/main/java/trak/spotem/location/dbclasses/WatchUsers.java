/*
 * Maps rows of watch_tbl to objects and back; each row pairs a tracked user id with the id of the
 * user watching it, and the listing queries join watcheduserdata_tbl to add profile fields. The
 * two-argument constructor loads one pair through fetch, which sets REC_EXISTS, and commit then
 * reads that flag to choose update or insert. The listing, count and sync methods can run on any
 * instance: the lists hold new objects built from joined rows, and the others return numbers or
 * flags. Reads log any SQLException and return what they have so far, while insert, update and
 * delete rethrow it.
 */
package trak.spotem.location.dbclasses;

import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import trak.spotem.location.MyApplication;

/**
 * Each instance stands for one watch_tbl row. insert and update write back only the five watch_tbl
 * columns, so profile fields set on an object never reach the database from here.
 */
public class WatchUsers {

	/**
	 * Does no database work, so REC_EXISTS stays false. The listing methods build each row object
	 * with this constructor and then copy cursor columns straight into its private fields.
	 */
	public WatchUsers(){
		TrackedUserID = "";
		TrackedMobileNo = "";
		TrackedUserStatus = "";
		TrackedUserName = "";
		TrackedUserNetworkCountryCode = "";
		TrackedUserDOB = "";
		TrackedUserGender = "";
		WatchFlag = "";
		WatchedStatus = "";
		PhotoType = "";
		WatchedBy = "";
		DataOnServer = "";
		GeoLocnData = "";
		MemberID = "";
		REC_EXISTS = false;
	}
	
	/**
	 * Loads the row only when both ids are non-empty; a null id throws NullPointerException at the
	 * equals check. If no row matches, the fields keep the given ids, REC_EXISTS stays false, and
	 * a later commit inserts the pair.
	 */
	public WatchUsers(String trakdid, String trakdby){
		TrackedUserID = trakdid;
		TrackedMobileNo = "";
		TrackedUserStatus = "";
		TrackedUserName = "";
		TrackedUserNetworkCountryCode = "";
		TrackedUserDOB = "";
		TrackedUserGender = "";
		WatchFlag = "";
		WatchedStatus = "";
		PhotoType = "";
		WatchedBy = trakdby;
		DataOnServer = "";
		GeoLocnData = "";
		MemberID = "";
		REC_EXISTS = false;
		
		if(!TrackedUserID.equals("") && !WatchedBy.equals("")){
		    fetch();  
		}
	}
	
	/**
	 * fetch reads columns 0 to 4 of this select by index and appends its own where clause.
	 */
	private final String QRY_SELECT = "select  tracked_user_id, watch_flag,  watched_status, watched_by, saved_onserver"
									+ " from watch_tbl ";
	/**
	 * The first branch lists users the logged-in user watches, taking their profile from the
	 * tracked side. The second lists users who watch the logged-in user, taking their profile from
	 * the watcher side, and drops any watcher the logged-in user already tracks, so such a person
	 * appears once. Only rows with watch_flag 'A' are kept. The query has twelve columns, with dob
	 * formatted as MM/DD/YYYY.
	 */
	private final String QRY_SELECT_MEMBERLIST = "select  a.tracked_user_id, a.watch_flag, a.watched_status, a.watched_by, a.saved_onserver,"
									+ " b.usermobileno, b.userstatus, b.username, b.network_country_code, strftime('%m/%d/%Y',b.dob), b.gender, b.userphoto_type"
									+ " from watch_tbl a, watcheduserdata_tbl b on a.tracked_user_id=b.user_id"
									+ " where a.watched_by=? and a.watch_flag='A'"
									+ " union "
									+ " select a.tracked_user_id, a.watch_flag, a.watched_status, a.watched_by, a.saved_onserver,"
									+ " b.usermobileno, b.userstatus, b.username, b.network_country_code, strftime('%m/%d/%Y',b.dob), b.gender, b.userphoto_type"
									+ " from watch_tbl a, watcheduserdata_tbl b on a.watched_by=b.user_id"
									+ " where a.tracked_user_id=? and a.watch_flag='A' "
									+ " and a.watched_by not in (select tracked_user_id from watch_tbl where watched_by=?) order by b.username desc ";
	/**
	 * The subquery takes the track_tbl row with the highest track_time. For tracked_info 'X', lat
	 * 12.345678 and lon 76.54321 it yields "X (12.3457/76.5432)". If tracked_info is null the
	 * whole concatenation is null, and GeoLocnData stays "".
	 */
	private final String QRY_SELECT_WATCHLIST = "select  a.tracked_user_id, a.watch_flag, a.watched_status, a.watched_by, a.saved_onserver,"
									+ " b.usermobileno, b.userstatus, b.username, b.network_country_code, strftime('%m/%d/%Y',b.dob), b.gender, b.userphoto_type,"
									+ " (select c.tracked_info || ' (' || round(c.tracked_lat,4) || '/' || round(c.tracked_lon,4) || ')' from track_tbl c where c.tracked_user_id = a.tracked_user_id order by c.track_time desc limit 1) as geodata"
									+ " from watch_tbl a, watcheduserdata_tbl b ";
	/**
	 * Ends at the from clause, so the caller must append the on clause. getListOfJoinRequests
	 * joins on watched_by, so the profile columns describe the watcher who asked, not the tracked
	 * user.
	 */
	private final String QRY_SELECT_JOINREQUESTS = "select  a.tracked_user_id, a.watch_flag, a.watched_status, a.watched_by, a.saved_onserver,"
									+ " b.usermobileno, b.userstatus, b.username, b.network_country_code, strftime('%m/%d/%Y',b.dob), b.gender, b.userphoto_type"
									+ " from watch_tbl a, watcheduserdata_tbl b ";
	/**
	 * Compares the tracked-user counter stored in user_tbl with the number of watch_tbl rows where
	 * the user is the watcher. Because this is an aggregate without group by, it returns one row
	 * even for an unknown user, and ifnull then gives 0 for both counts.
	 */
	private final String QRY_SELECT_CHECKTRACKEDUSERSNOTINSYNC = "select  ifnull(b.countoftrackedusers, 0) as trakdcnt1,  "
			+ " ifnull(count(a.tracked_user_id), 0) as trakdcnt2 from user_tbl b left join watch_tbl a on b.user_id=a.watched_by where b.user_id=? ";
	/**
	 * Same check from the other side: the stored watcher counter against the number of watch_tbl
	 * rows where the user is the tracked one.
	 */
	private final String QRY_SELECT_CHECKWATCHERSNOTINSYNC = "select  ifnull(b.countofwatchers, 0) as wtchrcnt1,  "
			+ "ifnull(count(a.watched_by), 0) as wtchrcnt2 from user_tbl b left join watch_tbl a on b.user_id=a.tracked_user_id where b.user_id=? ";
	private final String QRY_COUNT_JOINREQUESTS = "select  count(watched_by) as count from watch_tbl ";
	private final String QRY_DELETE = "delete from watch_tbl ";
	/**
	 * The value order here must match the parameter array built in insert.
	 */
	private final String QRY_INSERT = "insert into watch_tbl ( tracked_user_id, watch_flag, watched_status, watched_by, saved_onserver)"
											+ " values( ?,?,?,?,?)"; 
	/**
	 * The three set values come first and the two key columns last; update builds its array in
	 * that order.
	 */
	private final String QRY_UPDATE = "update watch_tbl set "
						  + " watch_flag=?, watched_status=?, saved_onserver=? "
						  + " where tracked_user_id=? and watched_by=?";
	private final String TAG = "WatchUsers";
	
	/**
	 * Fields start as empty strings, and every read turns SQL null into "", so a getter returns
	 * null only after a setter stored one.
	 */
	private String TrackedUserID = "";
	private String TrackedMobileNo = "";
	private String TrackedUserStatus = "";
	private String TrackedUserName = "";
	private String TrackedUserNetworkCountryCode = "";
	private String TrackedUserDOB = "";
	private String TrackedUserGender = "";
	private String WatchFlag = "";
	private String WatchedStatus = "";
	private String PhotoType = "";
	private String WatchedBy = "";
	private String DataOnServer = "";
	/**
	 * Filled only from column 12 of a listing query. The member list query has just twelve
	 * columns, so for its rows this stays empty.
	 */
	private String GeoLocnData = "";
	/**
	 * Set only by getMemeberList to the id of the other user in the pair, seen from the logged-in
	 * user.
	 */
	private String MemberID = "";
	/**
	 * Holds the value getQryRes reports after the last insert, update or delete; commit and delete
	 * return it.
	 */
	private int rc = 0;
	/**
	 * Decides between update and insert in commit. A listing or count method sets it on the
	 * instance it runs on only when its cursor has at least one row.
	 */
	protected boolean REC_EXISTS = false;

	private SimpleDateFormat sdf1 = new SimpleDateFormat( "MM/dd/yyyy" );
	
	public String getTrackedUserID(){
		return TrackedUserID;
	}
	
	public String getTrackedMobileNo(){
		return TrackedMobileNo;
	}
	
	public String getTrackedUserStatus(){
		return TrackedUserStatus;
	}

	public String getTrackedUserName(){
		return TrackedUserName;
	}

	public String getTrackedUserNetworkCountryCode(){
		return TrackedUserNetworkCountryCode;
	}

	public String getTrackedUserDOB(){
		return TrackedUserDOB;
	}

	public String getTrackedUserGender(){
		return TrackedUserGender;
	}

	public String getWatchFlag(){
		return WatchFlag;
	}
	
	public String getWatchedStatus(){
		return WatchedStatus;
	}
	
	public String getPhotoType(){
		return PhotoType;
	}
	
	public String getWatchedBy(){
		return WatchedBy;
	}
		
	public String getDataOnServer(){
		return DataOnServer;
	}
	
	public String getGeoLocnData(){
		return GeoLocnData;
	}

	public String getMemberID(){
		return MemberID;
	}
	
	public void setTrackedUserID(String value){
		TrackedUserID = value;
	}

	public void setTrackedMobileNo(String value){
		TrackedMobileNo = value;
	}

	public void setTrackedUserStatus(String value){
		TrackedUserStatus = value;
	}

	public void setTrackedUserName(String value){
		TrackedUserName = value;
	}

	public void setTrackedUserNetworkCountryCode(String value){
		TrackedUserNetworkCountryCode = value;
	}

	public void setTrackedUserDOB(String value){
		TrackedUserDOB = value;
	}

	public void setTrackedUserGender(String value){
		TrackedUserGender = value;
	}

	public void setWatchFlag(String value){
		WatchFlag = value;
	}
	
	public void setWatchedStatus(String value){
		WatchedStatus = value;
	}

	public void setPhotoType(String value){
		PhotoType = value;
	}
	
	public void setWatchedBy(String value){
		WatchedBy = value;
	}
	
	public void setDataOnServer(String value){
		DataOnServer = value;
	}
	
	public void setGeoLocnData(String value){
		GeoLocnData = value;
	}
	
	private void fetch() throws SQLException {
        Cursor mycursor = null;
        // The order matches the two placeholders in the where clause appended below.
        String[] parameters = { TrackedUserID, WatchedBy };
		try{
            mycursor = MyApplication.getDBHandle().execute((QRY_SELECT + " where tracked_user_id=? and watched_by=?"), parameters);
						
			mycursor.moveToFirst();
            // Only the first row is read; with no row every field keeps its value and REC_EXISTS
            // stays false.
            if(mycursor.getCount() > 0){
        		REC_EXISTS = true;
                TrackedUserID = (!mycursor.isNull(0)) ? mycursor.getString(0) : "";
                WatchFlag = (!mycursor.isNull(1)) ? mycursor.getString(1) : "";
                WatchedStatus = (!mycursor.isNull(2)) ? mycursor.getString(2) : "";
                WatchedBy = (!mycursor.isNull(3)) ? mycursor.getString(3) : "";
                DataOnServer = (!mycursor.isNull(4)) ? mycursor.getString(4) : "";
            }
		}catch(SQLException e) {
			Log.i(TAG,  "Error@"+TAG+" class in fetch: "+ e.toString());
		} finally {
			// Runs on every path, including after a logged SQLException, so the cursor is released
			// before the method returns.
			if((mycursor != null) && (!mycursor.isClosed()) ){
				mycursor.deactivate();
				mycursor.close();
			}
		}
	}
	
	public ArrayList<WatchUsers> getMemeberList(String logdid) {
		Cursor mycursor = null;
		// the member list query binds the logged-in user id at all three placeholders
		String[] parameters = { logdid, logdid, logdid };
		ArrayList<WatchUsers> objList = new ArrayList<WatchUsers>(0);
		
		try{
            mycursor = MyApplication.getDBHandle().execute((QRY_SELECT_MEMBERLIST), parameters);
			mycursor.moveToFirst();
			
			// After moveToFirst on an empty result the position is not below a count of zero, so
			// the body never runs. On a non-empty cursor, moveToNext past the last row sets the
			// position equal to the count, which ends the loop.
			while(mycursor.getPosition() < mycursor.getCount() ){
        		REC_EXISTS = true;
				WatchUsers obj = new WatchUsers();
                obj.TrackedUserID = (!mycursor.isNull(0)) ? mycursor.getString(0) : ""; // a 
                obj.WatchFlag = (!mycursor.isNull(1)) ? mycursor.getString(1) : "";
                obj.WatchedStatus = (!mycursor.isNull(2)) ? mycursor.getString(2) : "";
                obj.WatchedBy = (!mycursor.isNull(3)) ? mycursor.getString(3) : "";
                obj.DataOnServer = (!mycursor.isNull(4)) ? mycursor.getString(4) : "";
                obj.TrackedMobileNo = (!mycursor.isNull(5)) ? mycursor.getString(5) : ""; // b
                obj.TrackedUserStatus = (!mycursor.isNull(6)) ? mycursor.getString(6) : "";
                obj.TrackedUserName = (!mycursor.isNull(7)) ? mycursor.getString(7) : "";
                obj.TrackedUserNetworkCountryCode = (!mycursor.isNull(8)) ? mycursor.getString(8) : "";
                obj.TrackedUserDOB = (!mycursor.isNull(9)) ? mycursor.getString(9) : "";
                obj.TrackedUserGender = (!mycursor.isNull(10)) ? mycursor.getString(10) : "";
                obj.PhotoType = (!mycursor.isNull(11)) ? mycursor.getString(11) : "";
                // The column-count guard matters because this query returns only columns 0 to 11.
                obj.GeoLocnData = (mycursor.getColumnCount() > 12 && !mycursor.isNull(12)) ? mycursor.getString(12) : "";
                // For logdid "u1", a row with tracked id "u1" and watcher "u7" gives MemberID
                // "u7". A row with tracked id "u5" and watcher "u1" gives MemberID "u5".
                obj.MemberID = (obj.TrackedUserID.equals(logdid)) ? obj.WatchedBy : obj.TrackedUserID;
                objList.add(obj);
                mycursor.moveToNext();
			}
		}catch(SQLException e) {
			Log.i(TAG,  "Error@"+TAG+" class in getMemeberList: "+ e.toString());
		} finally {
			if((mycursor != null) && (!mycursor.isClosed()) ){
				mycursor.deactivate();
				mycursor.close();
			}
		}
		
		return objList;
	}
	
	public ArrayList<WatchUsers> getListbyWatcherID(String watcherid, String watchflag, String watchedstatus) {
		Cursor mycursor = null;
		ArrayList<String> paramList = new ArrayList<String>(0);
		paramList.add(watcherid);
		// Parameters are added in the same order as the optional clauses appended below. For
		// example, watchflag "" and watchedstatus "X" give {watcherid, "X"} and the clauses
		// "watched_by=? and watched_status=?". A null filter throws NullPointerException here.
		if(!watchflag.equals("")){ 
			paramList.add(watchflag);
		}
		if(!watchedstatus.equals("")){ 
			paramList.add(watchedstatus);
		}
		String[] parameters = paramList.toArray(new String[paramList.size()]);
		// toArray has already copied the ids into the array, so clearing the list does not change
		// the parameters.
		paramList.clear();
		ArrayList<WatchUsers> objList = new ArrayList<WatchUsers>(0);
		
		try{
            // Joins on the tracked user, so each object's profile and geodata belong to a user
            // that watcherid watches, listed by name from Z to A.
            mycursor = MyApplication.getDBHandle().execute((QRY_SELECT_WATCHLIST + 
                       " on a.tracked_user_id=b.user_id where a.watched_by=? " + ((!watchflag.equals("")) ? " and a.watch_flag=?" : "") + " " +
                       ((!watchedstatus.equals("")) ? " and a.watched_status=?" : "") +
                       " order by b.username desc "), parameters);
			mycursor.moveToFirst();

			while(mycursor.getPosition() < mycursor.getCount() ){
        		REC_EXISTS = true;
				WatchUsers obj = new WatchUsers();
                obj.TrackedUserID = (!mycursor.isNull(0)) ? mycursor.getString(0) : ""; // a 
                obj.WatchFlag = (!mycursor.isNull(1)) ? mycursor.getString(1) : "";
                obj.WatchedStatus = (!mycursor.isNull(2)) ? mycursor.getString(2) : "";
                obj.WatchedBy = (!mycursor.isNull(3)) ? mycursor.getString(3) : "";
                obj.DataOnServer = (!mycursor.isNull(4)) ? mycursor.getString(4) : "";
                obj.TrackedMobileNo = (!mycursor.isNull(5)) ? mycursor.getString(5) : ""; // b
                obj.TrackedUserStatus = (!mycursor.isNull(6)) ? mycursor.getString(6) : "";
                obj.TrackedUserName = (!mycursor.isNull(7)) ? mycursor.getString(7) : "";
                obj.TrackedUserNetworkCountryCode = (!mycursor.isNull(8)) ? mycursor.getString(8) : "";
                obj.TrackedUserDOB = (!mycursor.isNull(9)) ? mycursor.getString(9) : "";
                obj.TrackedUserGender = (!mycursor.isNull(10)) ? mycursor.getString(10) : "";
                obj.PhotoType = (!mycursor.isNull(11)) ? mycursor.getString(11) : "";
                // The watch list query always has a thirteenth column, so no column-count guard is
                // needed here.
                obj.GeoLocnData = (!mycursor.isNull(12)) ? mycursor.getString(12) : "";
                objList.add(obj);
                mycursor.moveToNext();
			}
			
		}catch(SQLException e) {
			Log.i(TAG,  "Error@"+TAG+" class in getListbyWatcherID: "+ e.toString());
		} finally {
			if((mycursor != null) && (!mycursor.isClosed()) ){
				mycursor.deactivate();
				mycursor.close();
			}
		}
		
		return objList;
	}
	
	public ArrayList<WatchUsers> getListOfJoinRequests(String currusrid, String watchflag) {
		Cursor mycursor = null;
		String[] parameters;
		// The parameter array must keep the same length as the placeholders. An empty watchflag
		// drops both the flag placeholder and its value, so every flag is then returned.
		if(!watchflag.equals("")){ 
			parameters = new String[] { currusrid, watchflag };
		}else{
			parameters = new String[] { currusrid };
		}
		ArrayList<WatchUsers> objList = new ArrayList<WatchUsers>(0);
		
		try{
            mycursor = MyApplication.getDBHandle().execute((QRY_SELECT_JOINREQUESTS + 
						" on a.watched_by=b.user_id where a.tracked_user_id=? " + (!watchflag.equals("") ? " and a.watch_flag=? " : " ") + "order by b.username desc "), parameters);
			mycursor.moveToFirst();

			while(mycursor.getPosition() < mycursor.getCount() ){
        		REC_EXISTS = true;
				WatchUsers obj = new WatchUsers();
                obj.TrackedUserID = (!mycursor.isNull(0)) ? mycursor.getString(0) : ""; // a 
                obj.WatchFlag = (!mycursor.isNull(1)) ? mycursor.getString(1) : "";
                obj.WatchedStatus = (!mycursor.isNull(2)) ? mycursor.getString(2) : "";
                obj.WatchedBy = (!mycursor.isNull(3)) ? mycursor.getString(3) : "";
                obj.DataOnServer = (!mycursor.isNull(4)) ? mycursor.getString(4) : "";
                obj.TrackedMobileNo = (!mycursor.isNull(5)) ? mycursor.getString(5) : ""; // b
                obj.TrackedUserStatus = (!mycursor.isNull(6)) ? mycursor.getString(6) : "";
                obj.TrackedUserName = (!mycursor.isNull(7)) ? mycursor.getString(7) : "";
                obj.TrackedUserNetworkCountryCode = (!mycursor.isNull(8)) ? mycursor.getString(8) : "";
                obj.TrackedUserDOB = (!mycursor.isNull(9)) ? mycursor.getString(9) : "";
                obj.TrackedUserGender = (!mycursor.isNull(10)) ? mycursor.getString(10) : "";
                obj.PhotoType = (!mycursor.isNull(11)) ? mycursor.getString(11) : "";
                objList.add(obj);
                mycursor.moveToNext();
			}
			
		}catch(SQLException e) {
			Log.i(TAG,  "Error@"+TAG+" class in getListOfJoinRequests: "+ e.toString());
		} finally {
			if((mycursor != null) && (!mycursor.isClosed()) ){
				mycursor.deactivate();
				mycursor.close();
			}
		}
		
		return objList;
	}
	
	public int getCountOfJoinRequests(String currusrid, String watchflag) {
		Cursor mycursor = null;
		// Both values are always bound, so an empty watchflag counts only rows whose flag is the
		// empty string and does not act as a wildcard.
		String[] parameters = { currusrid, watchflag };
		int count = 0;
		try{
            mycursor = MyApplication.getDBHandle().execute((QRY_COUNT_JOINREQUESTS + 
                                       " where tracked_user_id=? and watch_flag=? "), parameters);
						
			mycursor.moveToFirst();
            // count() without group by always yields one row, so this branch runs even when
            // nothing matches, and count then stays 0.
            if(mycursor.getCount() > 0){
        		REC_EXISTS = true;
                count = (!mycursor.isNull(0)) ? mycursor.getInt(0) : 0;
            }
		}catch(SQLException e) {
			Log.i(TAG,  "Error@"+TAG+" class in getCountOfJoinRequests: "+ e.toString());
		} finally {
			if((mycursor != null) && (!mycursor.isClosed()) ){
				mycursor.deactivate();
				mycursor.close();
			}
		}
		
		return count;
	}
	
	/**
	 * Returns true when the stored watcher counter differs from the actual number of watch_tbl
	 * rows. It returns false when they match, when the user is missing, or when a query error is
	 * logged.
	 */
	public boolean isUserWatchersNotInSync(String currusrid) {
		Cursor mycursor = null;
		String[] parameters = { currusrid };
		boolean isnotsync = false;
		try{
            mycursor = MyApplication.getDBHandle().execute((QRY_SELECT_CHECKWATCHERSNOTINSYNC), parameters);
						
			mycursor.moveToFirst();
            if(mycursor.getCount() > 0){
        		REC_EXISTS = true;
        		int count1 = (!mycursor.isNull(0)) ? mycursor.getInt(0) : 0;
                int count2 = (!mycursor.isNull(1)) ? mycursor.getInt(1) : 0;
                // For a stored counter of 3 and two watch_tbl rows, count1 is 3 and count2 is 2,
                // so the result is true.
                if(count1 != count2){
                	isnotsync = true;
                }
            }
		}catch(SQLException e) {
			Log.i(TAG,  "Error@"+TAG+" class in isUserWatchersNotInSync: "+ e.toString());
		} finally {
			if((mycursor != null) && (!mycursor.isClosed()) ){
				mycursor.deactivate();
				mycursor.close();
			}
		}
		
		return isnotsync;
	}
	
	/**
	 * Works like isUserWatchersNotInSync, but compares the stored tracked-user counter with the
	 * rows where this user is the watcher.
	 */
	public boolean isTrackedUsersNotInSync(String currusrid) {
		Cursor mycursor = null;
		String[] parameters = { currusrid };
		boolean isnotsync = false;
		try{
            mycursor = MyApplication.getDBHandle().execute((QRY_SELECT_CHECKTRACKEDUSERSNOTINSYNC), parameters);
			mycursor.moveToFirst();
			
            if(mycursor.getCount() > 0){
        		REC_EXISTS = true;
        		int count1 = (!mycursor.isNull(0)) ? mycursor.getInt(0) : 0;
                int count2 = (!mycursor.isNull(1)) ? mycursor.getInt(1) : 0;
                if(count1 != count2){
                	isnotsync = true;
                }
            }
		}catch(SQLException e) {
			Log.i(TAG,  "Error@"+TAG+" class in isTrackedUsersNotInSync: "+ e.toString());
		} finally {
			if((mycursor != null) && (!mycursor.isClosed()) ){
				mycursor.deactivate();
				mycursor.close();
			}
		}
		
		return isnotsync;
	}
	
	public void insert() {
        Cursor mycursor = null;
        // Values follow the column order of QRY_INSERT.
        String[] parameters = { TrackedUserID, WatchFlag, WatchedStatus, WatchedBy, DataOnServer };
		try{
            MyApplication.getDBHandle().updateQry(QRY_INSERT, parameters);					
            rc = MyApplication.getDBHandle().getQryRes();
            // Only a reported result of 1 marks the row as existing, so the next commit updates it
            // instead of inserting again.
            REC_EXISTS = (rc == 1);
		}catch(SQLException sqle) {
			// android.database.SQLException is unchecked, so it passes to the caller without a
			// throws clause, and REC_EXISTS keeps its old value.
			throw sqle;
		} finally {
			if((mycursor != null) && (!mycursor.isClosed()) ){
				mycursor.deactivate();
				mycursor.close();
			}
		}
	}
	
	public void update() {
        // The key values come last because they fill the where clause. Changing TrackedUserID or
        // WatchedBy before commit therefore targets a different row rather than renaming this one.
        String[] parameters = { WatchFlag, WatchedStatus, DataOnServer, TrackedUserID, WatchedBy };
		try{
            MyApplication.getDBHandle().updateQry(QRY_UPDATE, parameters);				
            // REC_EXISTS is left unchanged even when the update matches no row.
            rc = MyApplication.getDBHandle().getQryRes();
		}catch(SQLException sqle) {
			throw sqle;
		}
	}
	
	/**
	 * Every watch_tbl row for this tracked user is removed, whatever its watched_by. Returns 1 if
	 * the delete ran.
	 */
	public int delete() {
        String[] parameters = { TrackedUserID };
		try{
            MyApplication.getDBHandle().updateQry(QRY_DELETE + " where tracked_user_id=?", parameters);				
            rc = MyApplication.getDBHandle().getQryRes();
		}catch(SQLException sqle) {
			throw sqle;
		}
		return rc;
	}
	
	/**
	 * REC_EXISTS alone picks the statement: it is true only after fetch found the pair, an insert
	 * succeeded or a listing method ran on this object.
	 */
	public int commit() throws SQLException {
        if(recordExists()){
        	update();
        }else{
        	insert();
        }
		return rc;
	}
	
    /**
     * Reports the same flag commit uses to choose between update and insert.
     */
    public boolean recordExists(){
        return REC_EXISTS;
    }

}
