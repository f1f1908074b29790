/*
 * Maps one row of watcheduserdata_tbl, keyed by user_id, to an object holding a watched user's
 * fields, and moves that row's photo blob between files and the table. Reads (the id constructor's
 * fetch, and getList) fill the fields by column position from QRY_SELECT and set REC_EXISTS.
 * commit then uses that flag to choose between update and insert, and insert sets it when exactly
 * one row was written. insert and update write only the text columns: insertBin stores a file's
 * bytes and type, and preparebinaryfile writes the stored blob back to a file. All database access
 * goes through MyApplication.getDBHandle().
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

public class WatchedUserData {
	
	private final String TAG="WatchedUserData";
	/**
	 * Row count from the last write, taken from getQryRes or from executeWatcherBin; insert uses
	 * it to set REC_EXISTS, and commit, delete and insertBin return it.
	 */
	private int rc=0;
	/**
	 * True once the row for TrackUserID is known to be in the table; commit uses it to choose
	 * between update and insert.
	 */
	protected boolean REC_EXISTS=false;
	private SimpleDateFormat sdf1 = new SimpleDateFormat("MM/dd/yyyy"); 
 	private String TrackUserID="";
	private String TrackMobileNo="";
	private String TrackUserStatus="";
	private String TrackUserName="";
	private byte[] TrackUserPhoto=null;
	private String TrackUserPhotoType="";
	private String TrackUserNetworkCountryCode="";
	private String TrackUserDOB="";
	private String TrackUserGender="";
	
	/**
	 * The column order fixes the indexes 0 to 7 read in fetch and getList. dob comes back as
	 * MM/dd/yyyy text, and only the photo's type is selected, not the photo itself.
	 */
	private static final String QRY_SELECT = "select  user_id, usermobileno, userstatus, username,  network_country_code, strftime('%m/%d/%Y',dob), gender, userphoto_type from watcheduserdata_tbl ";
	private static final String QRY_DELETE = "delete from watcheduserdata_tbl ";
	private static final String QRY_INSERT ="insert into watcheduserdata_tbl ( user_id, usermobileno, userstatus, username, network_country_code, dob, gender ) values( ?,?,?,?,?,?,?)";
	private static final String QRY_UPDATE ="update watcheduserdata_tbl set  usermobileno=?,userstatus=?,username=?,network_country_code=?,dob=?,gender=?   where user_id=?";
	/**
	 * preparebinaryfile reads only the first column of this query and takes the byte count from
	 * QRY_BINLENRETRIEVE instead of binln.
	 */
	private static final String QRY_BINRETRIEVE = "select userphoto,(length(hex(userphoto))/2) as binln, userphoto_type from watcheduserdata_tbl where user_id=?";
	private static final String QRY_BINLENRETRIEVE = "select length(userphoto) as binln, userphoto_type from watcheduserdata_tbl where user_id=?";
	
	public WatchedUserData(){
		TrackUserID= "";
		TrackMobileNo= "";
		TrackUserStatus= "";
		TrackUserName= "";
		TrackUserPhoto= null;
		TrackUserPhotoType= "";
		TrackUserNetworkCountryCode= "";
		TrackUserDOB= "";
		TrackUserGender= "";
		REC_EXISTS=false;
	}	
	
	/**
	 * A non-empty id loads the row at once. If no row is found, REC_EXISTS stays false and the id
	 * is kept, so commit inserts a row with it.
	 */
	public WatchedUserData(String trakdid){
		TrackUserID= trakdid;
		TrackMobileNo= "";
		TrackUserStatus= "";
		TrackUserName= "";
		TrackUserPhoto= null;
		TrackUserPhotoType= "";
		TrackUserNetworkCountryCode= "";
		TrackUserDOB= "";
		TrackUserGender= "";
		REC_EXISTS=false;
		if (! TrackUserID.equals("")) 
			fetch();
	}	
	
	// Getter methods 
	public String getTrackUserID(){
		return TrackUserID;
	}	
	
	public String getTrackMobileNo(){
		return TrackMobileNo;
	}	
	
	public String getTrackUserStatus(){
		return TrackUserStatus;
	}	
	
	public String getTrackUserName(){
		return TrackUserName;
	}	
		
	public byte[] getTrackUserPhoto(){
		return TrackUserPhoto;
	}	
	
	public String getTrackUserPhotoType(){
		return TrackUserPhotoType;
	}	
	
	public String getTrackUserNetworkCountryCode(){
		return TrackUserNetworkCountryCode;
	}	
	
	public String getTrackUserDOB(){
		return TrackUserDOB;
	}	
	
	public String getTrackUserGender(){
		return TrackUserGender;
	}	
	
	// Setter methods 
	public void setTrackUserID(String value){
		  TrackUserID = value;
	}	
	  
	public void setTrackMobileNo(String value){
		  TrackMobileNo = value;
	}	
	  
	public void setTrackUserStatus(String value){
		  TrackUserStatus = value;
	}	
	  
	public void setTrackUserName(String value){
		  TrackUserName = value;
	}	
	  
	public void setTrackUserPhoto(byte[] value){
		  TrackUserPhoto = value;
	}	
	  
	public void setTrackUserPhotoType(String value){
		  TrackUserPhotoType = value;
	}	
	  
	public void setTrackUserNetworkCountryCode(String value){
		  TrackUserNetworkCountryCode = value;
	}	
	  
	public void setTrackUserDOB(String value){
		  TrackUserDOB = value;
	}	
	  
	public void setTrackUserGender(String value){
		  TrackUserGender = value;
	}	
	  
  	/**
  	 * Loads the first row matching TrackUserID into the fields and maps SQL NULL to "".
  	 * TrackUserPhoto is not touched. When no row matches, nothing changes; a SQLException is only
  	 * logged, so callers still see the defaults.
  	 */
  	private void fetch() throws SQLException {
		Cursor cursor = null;
	    String [] parameters = {TrackUserID };

	    try {
	    	cursor = MyApplication.getDBHandle().execute(QRY_SELECT + " where user_id=?", parameters);
	    	cursor.moveToFirst();
	    	if (cursor.getCount()>0){
	    		REC_EXISTS=true;
	    		
		    	TrackUserID = ( ! cursor.isNull(0)) ? cursor.getString(0) : "";
		    	TrackMobileNo = ( ! cursor.isNull(1)) ? cursor.getString(1) : "";
		    	TrackUserStatus = ( ! cursor.isNull(2)) ? cursor.getString(2) : "";
		    	TrackUserName = ( ! cursor.isNull(3)) ? cursor.getString(3) : "";
		    	TrackUserNetworkCountryCode = ( ! cursor.isNull(4)) ? cursor.getString(4) : "";
		    	TrackUserDOB = ( ! cursor.isNull(5)) ? cursor.getString(5) : "";
		    	TrackUserGender = ( ! cursor.isNull(6)) ? cursor.getString(6) : "";
		    	TrackUserPhotoType = ( ! cursor.isNull(7)) ? cursor.getString(7) : "";
		    }
	    }
	    catch (SQLException sqle) {
	    	Log.i(TAG, "Error@" + TAG +" class in fetch: " + sqle.toString());
	    }
	    finally{
	    	if (cursor != null && !cursor.isClosed()) {
	    		cursor.deactivate();
	    		cursor.close();
	    	}
	    }
	}

	/**
	 * Builds a new object for each row of the whole table, ordered by username descending. Photo
	 * bytes are not loaded. The list is empty when there are no rows or the query throws
	 * SQLException.
	 */
	public ArrayList<WatchedUserData> getList() {
		Cursor cursor = null;
	    String [] parameters =  null;
	    ArrayList<WatchedUserData> objList = new ArrayList<WatchedUserData>(0);
	    try {

	        cursor = MyApplication.getDBHandle().execute(QRY_SELECT + " order by username desc ", parameters);
	        cursor.moveToFirst();
	        // moveToNext past the last row puts the position at the count, which ends the loop.
	        while (cursor.getPosition() < cursor.getCount()) {
	        	// Each listed object is a stored row, so commit() on one of them updates it.
	        	REC_EXISTS=true;
	        	WatchedUserData obj = new WatchedUserData();
	        	obj.REC_EXISTS=true;
	    		
	        	obj.TrackUserID = ( ! cursor.isNull(0)) ? cursor.getString(0) : "";
	        	obj.TrackMobileNo = ( ! cursor.isNull(1)) ? cursor.getString(1) : "";
	        	obj.TrackUserStatus = ( ! cursor.isNull(2)) ? cursor.getString(2) : "";
	        	obj.TrackUserName = ( ! cursor.isNull(3)) ? cursor.getString(3) : "";
	        	obj.TrackUserNetworkCountryCode = ( ! cursor.isNull(4)) ? cursor.getString(4) : "";
	        	obj.TrackUserDOB = ( ! cursor.isNull(5)) ? cursor.getString(5) : "";
	        	obj.TrackUserGender = ( ! cursor.isNull(6)) ? cursor.getString(6) : "";
	        	obj.TrackUserPhotoType= ( ! cursor.isNull(7)) ? cursor.getString(7) : ""; 
	           	objList.add(obj);
	            cursor.moveToNext();
	        }
	   	}
	    catch (SQLException sqle) {
	    	Log.i(TAG, "Error@" + TAG +" class in getList: " + sqle.toString());
	    }
	    finally{
	   		if (cursor != null && !cursor.isClosed()) {
	   			cursor.deactivate();
	   			cursor.close();
	   		}
	     }
	    return objList;
	 }

	  public void insert() {
		  Cursor cursor = null;
		  // The date is rewritten in the field itself before binding, so after insert TrackUserDOB
		  // holds what getHypenedDate returned for yyyy-MM-dd, not the MM/dd/yyyy form that fetch
		  // reads.
		  TrackUserDOB = DBAdapter.getHypenedDate(TrackUserDOB, "yyyy-MM-dd");
		  String [] parameters = { TrackUserID,TrackMobileNo,TrackUserStatus,TrackUserName,TrackUserNetworkCountryCode,TrackUserDOB,TrackUserGender};

		  try {
			  MyApplication.getDBHandle().updateQry(QRY_INSERT, parameters);		
			  rc=MyApplication.getDBHandle().getQryRes();
			  // Only a count of exactly 1 marks the row as stored; any other count makes the next
			  // commit try insert again.
			  REC_EXISTS=(rc==1);
		  }			catch (SQLException sqle) 
		  {	throw sqle;  }
		  finally{
			  if (cursor != null && !cursor.isClosed()) {
				  cursor.deactivate();
				  cursor.close();
			  }
		  }
	  } //insert method ends
	
	  /**
	   * Reads the whole file into memory in 10240-byte blocks and passes user_id, the bytes and
	   * the type to executeWatcherBin, whose count is returned. A missing file skips all work and
	   * returns rc as the last operation left it. Any exception is logged and gives 0.
	   */
	  public int insertBin(String uid, File f, boolean newinsert ) {
			if (f.exists()){
				String fName =f.getName();
				String fType="";
			  	if (fName.contains(".")) {
			   		// The type is everything after the first dot, so photo.tar.jpg gives tar.jpg;
			   		// a name with no dot gives "".
			   		fType = fName.substring(fName.indexOf(".") + 1);
			   	}
                long length = f.length();
				try {
					int binlength=(int) length;
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					InputStream is = null;
					int sizeRead = 0;
					int bufSize = 10240;
					byte[] buffer = new byte[bufSize];
					is  = new FileInputStream(f);
					ContentValues map = new ContentValues();
					map.put("user_id", uid);
					while ((sizeRead = is.read(buffer)) > 0) { 
						baos.write(buffer, 0, sizeRead); 
					}
					is.close();
					map.put("userphoto", baos.toByteArray());
					map.put("userphoto_type", fType);
					rc = MyApplication.getDBHandle().executeWatcherBin(newinsert, map);
					map.clear();
			  	} catch (IOException e) {
			        Log.i(TAG, "Error@" + TAG + ".insertBin class in IOException(0): " + e.toString());
			        rc=0;
			  	} catch (SQLException e) {
			        Log.i(TAG, "Error@" + TAG + ".insertBin class in SQLException(0): " + e.toString());
			        rc=0;
			  	} catch (Exception e) {
			        Log.i(TAG, "Error@" + TAG + ".insertBin class in Exception(0): " + e.toString());
			        rc=0;
			  	}
			}
		  return rc;
	  } //insertBin method ends
	
	  public void update() {
		  TrackUserDOB = DBAdapter.getHypenedDate(TrackUserDOB, "yyyy-MM-dd");
		  // The order matches the placeholders in QRY_UPDATE, with user_id last for the where
		  // clause. REC_EXISTS is not changed here.
		  String [] parameters = { TrackMobileNo,TrackUserStatus,TrackUserName,TrackUserNetworkCountryCode,TrackUserDOB,TrackUserGender,TrackUserID};
		  try {
			  MyApplication.getDBHandle().updateQry(QRY_UPDATE, parameters);
			  rc=MyApplication.getDBHandle().getQryRes();
		  }
		  catch (SQLException sqle) 
		  {	throw sqle;  }
	  } //update method ends
	  
	  /**
	   * Tests for a non-empty blob by its byte length; a missing row or a NULL photo gives false.
	   * When a row is found, its photo type is also copied into TrackUserPhotoType.
	   */
	  public boolean isProfilePhotoExist(String userid) {
		  int binlen=0;
		  boolean photoexist=false;
		  Cursor cursor=null; 
		  String [] parameters = { userid };
		  try {
			 cursor = MyApplication.getDBHandle().execute(QRY_BINLENRETRIEVE, parameters);
		     if (cursor.moveToFirst()) {
		    	 binlen = (! cursor.isNull(0)) ? cursor.getInt(0) :0;
		    	 TrackUserPhotoType=(! cursor.isNull(1)) ? cursor.getString(1):"";
		    	 if (binlen > 0) photoexist=true;
		     	}
		     } catch (SQLException e) {
		    	 Log.i(TAG, "Error@" + TAG +" class in isProfilePhotoExist(" +  userid + "): SQLException-" + e.toString());
		     } catch (Exception e) {
		    	 Log.i(TAG, "Error@" + TAG +" class in isProfilePhotoExist(" +  userid + "): Exception-" + e.toString());
		     } finally {
		    	 if (cursor != null && !cursor.isClosed()) {
		    		 cursor.deactivate();
		    		 cursor.close();
		    	 }
		     }
		return photoexist;
	  } //isProfilePhotoExist method ends
	  
	  /**
	   * TempBinFolder is joined to the name without a separator, so it must already end with one.
	   * The result is "" when there is no row, the blob is empty or the export fails. An existing
	   * file with the same name is returned as is, without reading the database.
	   */
	  public String preparebinaryfile(String TempBinFolder, String userid) {
		  Cursor cursor=null, subCursor=null; 
		  String [] parameters = { userid };
		  FileOutputStream outTempFile = null;
		  String TemporaryBinFile="";
		  boolean exported=false;
		  try {
			 	cursor = MyApplication.getDBHandle().execute(QRY_BINLENRETRIEVE, parameters);
			    if (cursor.moveToFirst()) {
			    	REC_EXISTS=true;
			    	int binlen=0;
			    	binlen = (! cursor.isNull(0)) ? cursor.getInt(0) :0;
			    	String bintype=(! cursor.isNull(1)) ? cursor.getString(1):"";
			    	if (binlen > 0) {
			    		 // The length cursor is closed before the blob reads, so at most one
			    		 // cursor is open while data is copied.
			    		 if (cursor != null && !cursor.isClosed()){
			    			 cursor.deactivate();
			    			 cursor.close();
			    			 cursor=null;
			    		 }
			    		 // For example, folder pics/, id 42 and type png give
			    		 // pics/PROFILE_PIC42.png; an empty type still leaves the trailing dot.
			    		 TemporaryBinFile = TempBinFolder + "PROFILE_PIC" + userid + "." + bintype;
			    		 File fExist = new File(TemporaryBinFile);
			    		 if (!fExist.exists()) {
			        		 String subquery_binretrieve ="";
			    			 outTempFile = new FileOutputStream(TemporaryBinFile);
			    			 int MAX_READ=200000;
			    			 // SQLite substr counts positions from 1, so x starts at 1 and
			    			 // advances by the bytes read.
			    			 int x =1;
			    			 if (binlen >MAX_READ) {
			    				 // read the blob in chunks of at most MAX_READ bytes
			    				 while (x <= binlen ) {
			    					 int read=0; 
			    					 // For a 450000-byte blob this reads 200000 bytes from 1,
			    					 // 200000 from 200001 and 50000 from 400001. x then becomes
			    					 // 450001 and the loop ends.
			    					 if ((binlen-x+1) > MAX_READ) read=MAX_READ;
			    					 else read = binlen-x+1;
			    					 subquery_binretrieve ="select substr(userphoto, " + x + ", " +  read +") as bindata from watcheduserdata_tbl where user_id = ?";  
			    					 subCursor = MyApplication.getDBHandle().execute(subquery_binretrieve, parameters);
				        			 if (subCursor.moveToFirst()) {
				        				 REC_EXISTS=true;
				        			     TrackUserPhoto = (! subCursor.isNull(0)) ? subCursor.getBlob(0) : null;
				        			     // A NULL chunk makes this write throw. The general catch
				        			     // then leaves exported false, and the finally block
				        			     // deletes the file.
				        			     outTempFile.write(TrackUserPhoto, 0, read);
				        			     outTempFile.flush();
							    		 if (subCursor != null && ! subCursor.isClosed()){
							    			 subCursor.deactivate();
							    			 subCursor.close();
							    			 subCursor=null;
							    		 }
				        			}
				        			x = x+ read;
			    				 } // while x<=binlen
			    			 } else {  // read whole binary data
		    					 // Blobs of at most MAX_READ bytes are fetched in one query, and
		    					 // exactly binlen bytes of the result are written.
		    					 subquery_binretrieve =QRY_BINRETRIEVE;  
			    				 subCursor = MyApplication.getDBHandle().execute(subquery_binretrieve, parameters);
			        			 if (subCursor.moveToFirst()) {
			        				 REC_EXISTS=true;
			        			     TrackUserPhoto = (! subCursor.isNull(0)) ? subCursor.getBlob(0) : null;
			        			     outTempFile.write(TrackUserPhoto, 0, binlen);
			        			     outTempFile.flush();
						    		 if (subCursor != null && ! subCursor.isClosed()){
						    			 subCursor.deactivate();
						    			 subCursor.close();
						    			 subCursor=null;
						    		 }
			        			}
			    			 } // read whole binary
			    		 } // if temporary bin file does not exist
			    	} // if binlen>0
			    }
			    // Also reached when there is no row, the blob is empty or the file already exists.
			    // In those cases outTempFile is still null, so the finally block keeps the result.
			    exported=true;
			} catch (IOException e) {
			     Log.i(TAG, "Error@" + TAG +" class in preparebinaryfile(" +  TemporaryBinFile + "): IOException-" + e.toString());
			} catch (SQLException e) {
			     Log.i(TAG, "Error@" + TAG +" class in preparebinaryfile(" +  TemporaryBinFile + "): SQLException-" + e.toString());
			} catch (Exception e) {
			     Log.i(TAG, "Error@" + TAG +" class in preparebinaryfile(" +  TemporaryBinFile + "): Exception-" + e.toString());
			} finally {
				// A file left partly written is removed, so no later call reuses it.
				if (outTempFile != null) {
					try {
						outTempFile.flush();
						outTempFile.close();
					} catch (IOException e) {
						// A failed close also counts as a failed export, so the file is deleted
						// and "" is returned.
						exported=false;
					}
					if (!exported) {
						new File(TemporaryBinFile).delete();
						TemporaryBinFile="";
					}
				}
			    if (subCursor != null && !subCursor.isClosed()) {
			    	subCursor.deactivate();
			    	subCursor.close();
			    }
		    	if (cursor != null && !cursor.isClosed()){
		    		cursor.deactivate();
		    		cursor.close();
		    	}
		    }
			return TemporaryBinFile;
	  } //preparebinaryfile method ends
	  
	  /**
	   * Removes the row for TrackUserID and returns the count from getQryRes; a SQLException is
	   * passed on to the caller.
	   */
	  public int delete() {
		  String [] parameters = { TrackUserID };
		  try {
			  MyApplication.getDBHandle().updateQry(QRY_DELETE + " where user_id=?", parameters);
			  rc=MyApplication.getDBHandle().getQryRes();
		  }
		  catch (SQLException sqle) 
		  {	throw sqle;  }
		  return rc;
	  } //delete method ends
	  
		/**
		 * REC_EXISTS is set by reads and by a successful insert, so a second commit on a new
		 * object updates the row the first one inserted.
		 */
		public int commit() throws SQLException {
			// The returned rc is the count from whichever write ran, so 0 means no row was changed
			// or added.
			if (recordExists()) 
				update();
			else 
				insert();
			return rc;
		}

		public boolean recordExists() {	
			return REC_EXISTS;	
		}
		  
}
