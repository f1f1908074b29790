/*
 * Maps rows of message_tbl to Messages objects and writes them back through the shared database
 * handle from MyApplication. The three-argument constructor looks up one row by its date, tracked
 * user and tracker, and a successful read or insert marks the object as stored, so a later commit
 * updates rather than inserts. getList and getRequestMessageList run a query and build new objects
 * from the cursor rows; the latter also adds the tracker's profile columns from
 * watcheduserdata_tbl. Every read closes its cursor in finally and logs a SQLException instead of
 * throwing it, while insert, update and delete pass it on.
 */
package trak.spotem.location.dbclasses;

import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import trak.spotem.location.MyApplication;

/**
 * One row of message_tbl, keyed by sent_message_date, tracked_user_id and tracked_by together.
 * REC_EXISTS, set by a successful fetch or insert, decides whether commit updates or inserts.
 */
public class Messages {
	private final String TAG="Messages";
	private static final String QRY_DELETE="delete from message_tbl ";
	private static final String QRY_SELECT="select  tracked_user_id, sent_message_date, sent_message, recieved_message, tracked_by  from message_tbl ";
	private static final String QRY_SELECT_RQSTMESSGLIST="select  a.tracked_user_id, a.sent_message_date, a.sent_message, a.recieved_message, a.tracked_by,  b.username, strftime('%m/%d/%Y',b.dob), b.gender, b.userphoto_type  from message_tbl a, watcheduserdata_tbl b on (a.tracked_by = b.user_id) ";
	private static final String QRY_SELECT_RQSTMESSGCOUNT="select  count(tracked_user_id) as msgcnt from message_tbl";
	private static final String QRY_INSERT="insert into message_tbl ( tracked_user_id, sent_message_date, sent_message, recieved_message, tracked_by, msg_status ) values( ?,?,?,?,?,?)";
	private static final String QRY_UPDATE="update message_tbl set  sent_message=?,recieved_message=?  where sent_message_date=? and tracked_user_id=? and tracked_by=? ";
	/**
	 * Result of the last insert, update or delete as reported by the handle's getQryRes; it starts
	 * at 0 and is what commit and delete return.
	 */
	private int rc=0;
	protected boolean REC_EXISTS=false;
	private SimpleDateFormat sdf1 = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");

	private String TrackedUserID="";
	private String TrackUserName="";
	private String TrackUserDob="";
	private String TrackUserGender="";
	private String TrackUserPhotoType="";
	private String SentMessageDate="";
	private String SentMessage="";
	private String RecievedMessage="";
	private String TrackedBy="";
	private String MessageStatus="";


	public Messages() {
		REC_EXISTS=false;
	}
	/**
	 * Fields not given here start empty. The lookup runs only when all three key values are
	 * non-empty, so an empty argument leaves REC_EXISTS false and a later commit inserts.
	 */
	public Messages(String trakdid,String msgtm,String trakdby) {
		this.TrackedUserID=trakdid;
		this.SentMessageDate=msgtm;
		this.SentMessage="";
		this.RecievedMessage="";
		this.TrackedBy=trakdby;
		this.MessageStatus="";
		this.TrackUserName="";
		this.TrackUserDob="";
		this.TrackUserGender="";
		this.TrackUserPhotoType="";
		REC_EXISTS=false;
		if(!this.SentMessageDate.equals("")&&!this.TrackedUserID.equals("")&&!this.TrackedBy.equals("")) {
			fetch();
		}
	}
	public String getTrackedUserID() {
		return TrackedUserID;
	}


	public String getSentMessageDate() {
		return SentMessageDate;
	}


	public String getSentMessage() {
		return SentMessage;
	}


	public String getRecievedMessage() {
		return RecievedMessage;
	}

	public String getTrackedBy() {
		return TrackedBy;
	}

	public String getMessageStatus() {
		return MessageStatus;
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
	public void setTrackedUserID(String inVal) {
		this.TrackedUserID=inVal;
	}
	public void setSentMessageDate(String inVal) {
		this.SentMessageDate=inVal;
	}
	public void setSentMessage(String inVal) {
		this.SentMessage=inVal;
	}
	public void setRecievedMessage(String inVal) {
		this.RecievedMessage=inVal;
	}
	public void setTrackedBy(String inVal) {
		this.TrackedBy=inVal;
	}
	public void setMessageStatus(String inVal) {
		this.MessageStatus=inVal;
	}


	/**
	 * Binds the key in the same order as the where clause: date, tracked user, tracker. A returned
	 * row overwrites the key and message fields. When no row comes back or the query fails, the
	 * fields keep the constructor values and REC_EXISTS stays false.
	 */
	private void fetch()throws SQLException{
		Cursor mycursor = null;
		String qrysel=QRY_SELECT+" where sent_message_date=? and tracked_user_id=? and tracked_by=?";
		String[] parameters={this.SentMessageDate,this.TrackedUserID, this.TrackedBy};
		try {

			mycursor=(MyApplication.getDBHandle()).execute(qrysel, parameters);
			mycursor.moveToFirst();
			if( mycursor.getCount() > 0 ) {
				REC_EXISTS=true;
				this.TrackedUserID = !mycursor.isNull(0)?mycursor.getString(0):"";
				this.SentMessageDate = !mycursor.isNull(1)?mycursor.getString(1):"0000-00-00";
				this.SentMessage = !mycursor.isNull(2)?mycursor.getString(2):"";
				this.RecievedMessage = !mycursor.isNull(3)?mycursor.getString(3):"";
				this.TrackedBy = !mycursor.isNull(4)?mycursor.getString(4):"";
			}
		}
		catch(SQLException  e ) {
			Log.i(TAG,"Error@"+TAG+" class in fetch: "+e.toString());
		}finally {
			if(mycursor!=null&&!mycursor.isClosed()) {
				mycursor.deactivate();
				mycursor.close(); 
				mycursor=null;
			}
		}
	}
	/**
	 * An empty trckdusrid drops the where clause and passes null parameters, so every row is
	 * returned; otherwise only that tracked user's rows are returned. Rows come newest
	 * sent_message_date first. A failed query is logged and the list built so far is returned.
	 */
	public ArrayList<Messages> getList(String trckdusrid)
	{
		String[] parameters={};
		Cursor mycursor=null;
		if(trckdusrid.equals("")){
			parameters=null;
		}else{
			parameters=new String[]{trckdusrid};
		}
		
		String qrysel=QRY_SELECT+((!trckdusrid.equals(""))?" where tracked_user_id=? ":"")+" order by sent_message_date desc ";
		ArrayList<Messages> objList=new ArrayList<Messages>(0);
		Messages obj=null;
		try {
			mycursor=(MyApplication.getDBHandle()).execute(qrysel, parameters);
			mycursor.moveToFirst();
			// After the last row, moveToNext leaves the position equal to the count, which ends
			// the loop; an empty result never enters it.
			while ( mycursor.getPosition() < mycursor.getCount() )  {
				// This marks the object running the query and each returned item, which is a
				// stored row.
				REC_EXISTS=true;
				obj=new Messages();
				obj.REC_EXISTS=true;
				obj.TrackedUserID = !mycursor.isNull(0)?mycursor.getString(0):"";
				obj.SentMessageDate = !mycursor.isNull(1)?mycursor.getString(1):"0000-00-00";
				obj.SentMessage = !mycursor.isNull(2)?mycursor.getString(2):"";
				obj.RecievedMessage = !mycursor.isNull(3)?mycursor.getString(3):"";
				obj.TrackedBy = !mycursor.isNull(4)?mycursor.getString(4):"";
				objList.add(obj);
				mycursor.moveToNext();
			}
		} catch (SQLException e) {
			Log.i(TAG,"Error@"+TAG+" class in getList: "+e.toString());
		}finally {
			if(mycursor!=null&&!mycursor.isClosed()) {
				mycursor.deactivate();
				mycursor.close(); 
				mycursor=null;
			}
		}
		return objList;
	}
	/**
	 * Returns at most 20 of the tracked user's rows that have msg_status 'X' and a non-empty
	 * sent_message, newest first. Each row is joined to the tracker's row in watcheduserdata_tbl,
	 * so messages whose tracker has no such row are left out. The dob column arrives already
	 * formatted as month/day/year by strftime.
	 */
	public ArrayList<Messages> getRequestMessageList(String trakdid)
	{		
		String[] parameters={trakdid};
		Cursor mycursor=null;
		
		String qrysel=QRY_SELECT_RQSTMESSGLIST+" where a.tracked_user_id=? and a.msg_status='X' and ( a.sent_message != '' and not a.sent_message is null )"+" order by a.sent_message_date desc limit 20";
		ArrayList<Messages> objList=new ArrayList<Messages>(0);
		Messages obj=null;
		try {
			mycursor=(MyApplication.getDBHandle()).execute(qrysel, parameters);
			mycursor.moveToFirst();
			while ( mycursor.getPosition() < mycursor.getCount() )  {
				REC_EXISTS=true;
				// These items keep REC_EXISTS false, unlike those from getList, so calling commit
				// on one runs insert rather than update.
				obj=new Messages();
				obj.TrackedUserID = !mycursor.isNull(0)?mycursor.getString(0):"";
				obj.SentMessageDate = !mycursor.isNull(1)?mycursor.getString(1):"0000-00-00";
				obj.SentMessage = !mycursor.isNull(2)?mycursor.getString(2):"";
				obj.RecievedMessage = !mycursor.isNull(3)?mycursor.getString(3):"";
				obj.TrackedBy = !mycursor.isNull(4)?mycursor.getString(4):"";
				obj.TrackUserName = !mycursor.isNull(5)?mycursor.getString(5):"";
				obj.TrackUserDob = !mycursor.isNull(6)?mycursor.getString(6):"";
				obj.TrackUserGender = !mycursor.isNull(7)?mycursor.getString(7):"";
				obj.TrackUserPhotoType = !mycursor.isNull(8)?mycursor.getString(8):"";
				objList.add(obj);
				mycursor.moveToNext();
			}
		} catch (SQLException e) {
			Log.i(TAG,"Error@"+TAG+" class in getRequestMessageList: "+e.toString());
		}finally {
			if(mycursor!=null&&!mycursor.isClosed()) {
				mycursor.deactivate();
				mycursor.close(); 
				mycursor=null;
			}
		}
		return objList;
	}
	/**
	 * Counts rows with the same tracked user, status and non-empty message filter as
	 * getRequestMessageList, without its join. A null count or no result row gives 0.
	 */
	public int getRequestMessageCount(String trakdid)
	{		
		String[] parameters={trakdid};
		Cursor mycursor=null;
		int retVal=0;
		
		String qrysel=QRY_SELECT_RQSTMESSGCOUNT+" where tracked_user_id=? and msg_status='X' and ( sent_message != '' and not sent_message is null )"+" order by sent_message_date desc limit 20";
		try {
			mycursor=(MyApplication.getDBHandle()).execute(qrysel, parameters);
			mycursor.moveToFirst();
			if ( mycursor.getPosition() < mycursor.getCount() )  {
				REC_EXISTS=true;
				retVal=!mycursor.isNull(0)?mycursor.getInt(0):0;
			}
		} catch (SQLException e) {
			Log.i(TAG,"Error@"+TAG+" class in getRequestMessageCount: "+e.toString());
		}finally {
			if(mycursor!=null&&!mycursor.isClosed()) {
				mycursor.deactivate();
				mycursor.close(); 
				mycursor=null;
			}
		}
		return retVal;
	}
	/**
	 * Writes all six fields, including MessageStatus, which update never touches. REC_EXISTS
	 * becomes true only when rc is exactly 1, so any other result leaves the next commit trying to
	 * insert again.
	 */
	public void insert() {
		String[] parameters={TrackedUserID, SentMessageDate, SentMessage, RecievedMessage, TrackedBy, MessageStatus};
		Cursor mycursor=null;
		try {
			(MyApplication.getDBHandle()).updateQry(QRY_INSERT,parameters);
			rc=(MyApplication.getDBHandle()).getQryRes();
			REC_EXISTS=(rc==1);
		} catch (SQLException sqle) { throw sqle;
		}finally {
			if(mycursor!=null&&!mycursor.isClosed()) {
				mycursor.deactivate();
				mycursor.close(); 
				mycursor=null;
			}
		}
	}
	/**
	 * Changes only the two message texts. The date, tracked user and tracker select the row, so
	 * changing any of them through the setters before commit makes the update target a different
	 * key.
	 */
	public void update() {
		String[] parameters={SentMessage, RecievedMessage, SentMessageDate,TrackedUserID, TrackedBy };
		try {
			 (MyApplication.getDBHandle()).updateQry(QRY_UPDATE,parameters);
			rc=(MyApplication.getDBHandle()).getQryRes();
		} catch (SQLException sqle) { throw sqle;}
	}
	/**
	 * Removes the row that matches the current key fields and returns rc. REC_EXISTS is not reset,
	 * so a commit afterwards still takes the update path.
	 */
	public int delete() {
		String qryexe="delete from message_tbl ";
		qryexe+=" where tracked_user_id=? and sent_message_date=? and tracked_by=?";
		String[] parameters={TrackedUserID, SentMessageDate, TrackedBy};
		try {
			 (MyApplication.getDBHandle()).updateQry(qryexe,parameters);
			rc=(MyApplication.getDBHandle()).getQryRes();
		} catch (SQLException sqle) { throw sqle;}
		return rc;
	}
	/**
	 * Example: new Messages("u1", d, "b1") finds no row, so the first commit inserts. If getQryRes
	 * reports 1, REC_EXISTS becomes true, and a second commit runs update instead.
	 */
	public int commit() throws SQLException {
		if(recordExists()){
			update();
		}else{
			insert();
		}
		return rc;
	}
	public boolean recordExists(){
		return REC_EXISTS;
	}
}
