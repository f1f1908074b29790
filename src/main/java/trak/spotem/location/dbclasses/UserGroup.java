/*
 * Maps rows of usergroup_tbl, each linking a group_id to a tracked user and a tracker, through the
 * MyApplication database handle. The three-argument constructor fetches the row whose three
 * columns all match. A successful fetch or insert sets REC_EXISTS, so commit does not insert the
 * row again. getList builds separate objects from query rows. Reads close the cursor in finally
 * and log a SQLException, while insert and delete rethrow it. Rows are only added or removed here,
 * never changed in place.
 */
package trak.spotem.location.dbclasses;

import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import trak.spotem.location.MyApplication;

public class UserGroup {
	private final String TAG="UserGroup";
	private static final String QRY_DELETE="delete from usergroup_tbl ";
	private static final String QRY_SELECT="select  group_id, tracked_user_id, tracked_by  from usergroup_tbl ";
	private static final String QRY_INSERT="insert into usergroup_tbl ( group_id, tracked_user_id, tracked_by ) values( ?,?,?)";
	private static final String QRY_UPDATE="update usergroup_tbl set  group_name=?,user_created=?  where group_id=? and created_by=?";
	private int rc=0;
	/**
	 * getList also sets this on the calling object when it reads at least one row, even though
	 * those rows need not match this object's fields.
	 */
	protected boolean REC_EXISTS=false;
	private SimpleDateFormat sdf1 = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");

	private String GroupID="";
	private String TrackedUserID="";
	private String TrackedBy="";

	public UserGroup() {
		REC_EXISTS=false;
	}
	/**
	 * The lookup runs only when all three ids are non-empty; otherwise REC_EXISTS stays false and
	 * commit will insert.
	 */
	public UserGroup(String grpid,String trakuid,String trakbyid) {
		GroupID=grpid;
		TrackedUserID=trakuid;
		TrackedBy=trakbyid;
		REC_EXISTS=false;
		if(!GroupID.equals("") 
				&& !TrackedUserID.equals("")
				&& !TrackedBy.equals("")){
			fetch();
		}
	}
	public String getGroupID() {
		return GroupID;
	}
	public String getTrackedUserID() {
		return TrackedUserID;
	}
	public String getTrackedBy() {
		return TrackedBy;
	}

	public void setGroupID(String inVal) {
		GroupID=inVal;
	}
	public void setTrackedUserID(String inVal) {
		TrackedUserID=inVal;
	}
	public void setTrackedBy(String inVal) {
		TrackedBy=inVal;
	}

	/**
	 * All three columns form the where clause, so a found row only confirms that it exists;
	 * reading the columns back yields the same ids. When nothing matches or the query fails,
	 * REC_EXISTS stays false.
	 */
	private void fetch()throws SQLException{
		Cursor mycursor = null;
		String qrysel=QRY_SELECT+" where group_id=? and tracked_user_id=? and tracked_by=?";
		String[] parameters={GroupID,TrackedUserID,TrackedBy};
		try {

			mycursor=(MyApplication.getDBHandle()).execute(qrysel,parameters);
			mycursor.moveToFirst();
			if(mycursor.getCount() > 0) {
				REC_EXISTS=true;
				GroupID = !mycursor.isNull(0)?mycursor.getString(0):"";
				TrackedUserID = !mycursor.isNull(1)?mycursor.getString(1):"";
				TrackedBy = !mycursor.isNull(2)?mycursor.getString(2):"";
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
	 * An empty trakdby drops the filter and returns all rows, highest group_id first. Each item
	 * has REC_EXISTS true.
	 */
	public ArrayList<UserGroup> getList(String trakdby)
	{
		String[] parameters={};
		Cursor mycursor=null;
		if(trakdby.equals("")){
			parameters=null;
		}else{
			parameters=new String[]{trakdby};
		}
		
		String qrysel=QRY_SELECT+((!trakdby.equals(""))?" where tracked_by=? ":"")+" order by group_id desc ";
		ArrayList<UserGroup> objList=new ArrayList<UserGroup>(0);
		UserGroup obj=null;
		try {
			mycursor=(MyApplication.getDBHandle()).execute(qrysel, parameters);
			mycursor.moveToFirst();
			while ( mycursor.getPosition() < mycursor.getCount() )  {
				REC_EXISTS=true;
				obj=new UserGroup();
				obj.REC_EXISTS=true;
				obj.GroupID = !mycursor.isNull(0)?mycursor.getString(0):"";
				obj.TrackedUserID = !mycursor.isNull(1)?mycursor.getString(1):"";
				obj.TrackedBy = !mycursor.isNull(2)?mycursor.getString(2):"";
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
	 * rc comes from the handle's getQryRes. Only a value of exactly 1 marks the object stored, so
	 * any other result lets the next commit insert again.
	 */
	public void insert() {
		String[] parameters={GroupID, TrackedUserID, TrackedBy };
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
	 * Deletes by all three ids and returns rc. REC_EXISTS is not reset, so a following commit does
	 * nothing and returns this same rc.
	 */
	public int delete() {
		String qryexe="delete from usergroup_tbl ";
		qryexe+=" where group_id=? and tracked_user_id=? and tracked_by=?";
		String[] parameters={GroupID, TrackedUserID, TrackedBy};
		try {
			 (MyApplication.getDBHandle()).updateQry(qryexe,parameters);
			rc=(MyApplication.getDBHandle()).getQryRes();
		} catch (SQLException sqle) { throw sqle;}
		return rc;
	}
	/**
	 * Inserts only when no matching row was fetched or inserted. An existing row is left as it
	 * is, and rc keeps its previous value.
	 */
	public int commit() throws SQLException {
		if(!recordExists()){
			insert();
		}
		return rc;
	}
	public boolean recordExists(){
		return REC_EXISTS;
	}
}
