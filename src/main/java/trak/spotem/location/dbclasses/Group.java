/*
 * Holds one row of group_tbl and moves it to and from the database through the shared handle from
 * MyApplication.getDBHandle(). Constructing with a non-empty id loads the row with fetch, and
 * getList builds one object per row. commit chooses update or insert according to REC_EXISTS,
 * which fetch, getList and a successful insert set. Writes go through updateQry, and rc takes
 * their result from getQryRes; commit and delete return that value. fetch, getList, insert and
 * update handle only the id, name, address, user_created and created_by columns.
 */
package trak.spotem.location.dbclasses;

import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import trak.spotem.location.MyApplication;

public class Group {

	private static final String QRY_INSERT = "insert into group_tbl ( group_id, group_name, group_address, user_created, created_by ) values( ?,?,?,?,?)";
	/**
	 * The where columns come last, so update binds group_id and created_by after the three fields
	 * it sets.
	 */
	private static final String QRY_UPDATE = "update group_tbl set  group_name=?,group_address=?,user_created=?  where group_id=? and created_by=?";
	/**
	 * The trailing space lets delete append its where clause directly.
	 */
	private static final String QRY_DELETE = "delete from group_tbl ";
	/**
	 * This column order fixes the cursor indexes 0 to 4 that fetch and getList read.
	 */
	private static final String QRY_SELECT = "select  group_id, group_name, group_address, user_created, created_by  from group_tbl ";
	/**
	 * hex() writes two characters per byte, so half its length is the blob's byte length, the same
	 * value that length(group_photo) gives in QRY_BINLENRETRIEVE.
	 */
	private static final String QRY_BINRETRIEVE = "select photo,(length(hex(group_photo))/2) as binln, group_phototype from group_tbl where group_id=?";
	private static final String QRY_BINLENRETRIEVE = "select length(group_photo) as binln, group_phototype from group_tbl where group_id=?";
	private int rc = 0;
	/**
	 * True once the row is known to be in the table; commit uses it to choose update over insert.
	 */
	protected boolean REC_EXISTS = false;
	private SimpleDateFormat sdf1 = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
	private final String TAG = "Group";
	
	private   String GroupID;
	private   String GroupName;
	private   String GroupAddress;
	private   byte[] GroupPhoto;
	private   String GroupPhotoType;
	private   String UserCreated;
	private   String CreatedBy;
	
	
	public Group( ){
		this.GroupID="";
		this.GroupName="";
		this.GroupAddress="";
		this.GroupPhoto=null;
		this.GroupPhotoType="";
		this.UserCreated="";
		this.CreatedBy="";
		this.REC_EXISTS=false;
	}
	public Group( String grpid ){
		this.GroupID=grpid;
		this.GroupName="";
		this.GroupAddress="";
		this.GroupPhoto=null;
		this.GroupPhotoType="";
		this.UserCreated="";
		this.CreatedBy="";
		this.REC_EXISTS=false;
		// An empty id skips the lookup and leaves a blank object with REC_EXISTS false.
		if(!GroupID.equals(""))
			this.fetch();
		
	}
	public String getGroupID(){
		return this.GroupID; 
	}
	public String getGroupName(){
		return this.GroupName; 
	}
	public String getGroupAddress(){
		return this.GroupAddress; 
	}
	public byte[] getGroupPhoto(){
		return this.GroupPhoto; 
	}
	public String getGroupPhotoType(){
		return this.GroupPhotoType; 
	}
	public String getUserCreated(){
		return this.UserCreated; 
	}
	public String getCreatedBy(){
		return this.CreatedBy; 
	}
	public void setGroupID( String s ){
		this.GroupID=s; 	
	}
	public void setGroupName( String s ){
		 this.GroupName=s;	
	}	
	public void setGroupAddress( String s ){
		this.GroupAddress=s;	
	}	
	public void setGroupPhoto( byte[] s ){
		this.GroupPhoto=s;	
	}	
	public void setGroupPhotoType( String s ){
		this.GroupPhotoType=s;	
	}	
	public void setUserCreated( String s ){
		this.UserCreated=s;	
	}	
	public void setCreatedBy( String s ){
		this.CreatedBy=s;	
	}	
	
	private void fetch() throws SQLException{
		Cursor mycursor=null;
		String[] bindargs =new String[]{ this.GroupID };
		try{
            // Expects the shared handle to be open, because execute returns no cursor otherwise.
            mycursor = MyApplication.getDBHandle().execute( QRY_SELECT + " where group_id=?", bindargs );
            mycursor.moveToFirst();
    		// With no matching row, the fields keep their constructor values and REC_EXISTS stays
    		// false; NULL columns become empty strings.
    		if(mycursor.getCount()>0 ){
    			this.REC_EXISTS=true;
    			this.GroupID = !mycursor.isNull(0)? mycursor.getString(0):"";
    			this.GroupName = !mycursor.isNull(1)? mycursor.getString(1):"";
    			this.GroupAddress=!mycursor.isNull(2)? mycursor.getString(2):"";
    			this.UserCreated=!mycursor.isNull(3)? mycursor.getString(3):"";
    			this.CreatedBy=!mycursor.isNull(4)? mycursor.getString(4):"";
    		}
		}catch(SQLException e)
        {
        	 Log.i(TAG,"Error@"+TAG+ " class in fetch: "+e.toString());
        }finally
        {
        		if( mycursor!=null && !mycursor.isClosed()){
        			mycursor.deactivate();		
        			mycursor.close();
        		}
        }
	}
	/**
	 * An empty createby lists every group, ordered by group_id descending. Returned objects have
	 * REC_EXISTS true, so commit on them updates.
	 */
	public ArrayList<Group> getList(String createby){
		Cursor mycursor=null;
		String[] bindargs =(createby.equals(""))?null: new String[]{ createby };
		
		ArrayList<Group> objList = new ArrayList<Group>(0); 
		Group obj;
		try{
            mycursor = MyApplication.getDBHandle().execute(QRY_SELECT+  
            												(createby.equals("")?"":" where created_by=? ")+
            												" order by group_id desc ", bindargs );
            mycursor.moveToFirst();
            // Walks positions 0 to count-1. On an empty result, moveToFirst leaves the position at
            // count, so the loop does not run.
            while (mycursor.getPosition() < mycursor.getCount()){
            		// Also marks the calling object as existing whenever at least one row is read.
            		this.REC_EXISTS=true;
            		obj = new Group();
            		obj.REC_EXISTS=true;
	            	obj.GroupID = !mycursor.isNull(0)? mycursor.getString(0):"";
	    			obj.GroupName = !mycursor.isNull(1)? mycursor.getString(1):"";
					obj.GroupAddress=!mycursor.isNull(2)? mycursor.getString(2):"";
					obj.UserCreated=!mycursor.isNull(3)? mycursor.getString(3):"";
					obj.CreatedBy=!mycursor.isNull(4)? mycursor.getString(4):"";
					objList.add(obj);
					mycursor.moveToNext(); 
            }

		}catch(SQLException e)
        {
			 Log.i(TAG,"Error@"+TAG+ " class in getList: "+e.toString());
        }finally
        {
        		if( mycursor!=null && !mycursor.isClosed()){
        			mycursor.deactivate();		
        			mycursor.close();
        		}
        }
        return(objList);
	}
	public void insert(){
		Cursor mycursor=null;
		String[] bindargs =new String[]{ this.GroupID , this.GroupName , this.GroupAddress , this.UserCreated , this.CreatedBy };
		try{
			MyApplication.getDBHandle().updateQry(QRY_INSERT, bindargs );
            
            // updateQry sets QryRes to 1 only after the statement has run, so REC_EXISTS becomes
            // true only when the handle was open and the insert did not throw.
            rc = MyApplication.getDBHandle().getQryRes();
            this.REC_EXISTS=(rc==1);
		}catch(SQLException sqle)
        {
    		throw sqle;
		}finally
        {		
        		if( mycursor!=null && !mycursor.isClosed()){
        			mycursor.deactivate();		
        			mycursor.close();
        		}
        }
	}

	public void update ()
	{
		String[] bindargs =new String[]{ this.GroupName , this.GroupAddress , this.UserCreated , this.GroupID , this.CreatedBy };
		try{
			// rc becomes 1 even when no row matches the group_id and created_by pair, because
			// updateQry does not count rows.
			MyApplication.getDBHandle().updateQry(QRY_UPDATE, bindargs );
            
            rc = MyApplication.getDBHandle().getQryRes();
		}catch(SQLException sqle)
        {
    		throw sqle;
		}
	}
	/**
	 * Returns 1 if the delete ran, 0 if the database was not open.
	 */
	public int delete(){
		
		// Both the id and the creator must match, so a row is removed only together with the
		// created_by value it was stored with.
		String[] bindargs =new String[]{ this.GroupID, this.CreatedBy };
		try{
			MyApplication.getDBHandle().updateQry( QRY_DELETE+" where group_id=? and created_by=?" , bindargs );
			rc = MyApplication.getDBHandle().getQryRes();
		}catch(SQLException sqle)
        {
    		throw sqle;
		}
		return(rc);
	}
	/**
	 * A successful insert sets REC_EXISTS, so committing the same object again updates it.
	 */
	public int commit() throws SQLException{
		if(this.recordExists()){
			this.update();
		}else{
			this.insert();
		}
		// Returns the rc of whichever write ran: 1 when it ran, or 0 when the handle was not open;
		// a SQLException propagates instead of returning.
		return (rc);
	}
	public boolean recordExists(){
		return(this.REC_EXISTS);
	}
}
