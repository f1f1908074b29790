/*
 * Serves a prebuilt SQLite database shipped as an app asset. The Context constructor copies the
 * asset into the app's databases directory when the file is missing. openDB then opens that file
 * read-write and keeps the handle that every query and write method uses; each of them does
 * nothing while that handle is null. updateQry, insertQry and updateBQry record their outcome in
 * QryRes for getQryRes. Static helpers convert date strings between MM/dd/yyyy and yyyy-MM-dd
 * forms and fall back to the current time on empty or unparsable input.
 */
package trak.spotem.location.dbclasses;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DBAdapter extends SQLiteOpenHelper {
	private static final String DB_NAME="spotem.sqlite";
	/**
	 * Set once in the static block; isDataBaseExist, openDB and copyDataBase all build the file
	 * path from it.
	 */
	private static String DB_PATH="";
	private static String PCKG_PATH="trak.spotem.location";
	
	private SQLiteDatabase myDataBase;
	/**
	 * Result of the last updateQry, insertQry or updateBQry: 0 on failure or with no open handle,
	 * 1 on success, or the new row id for insertQry.
	 */
	private int QryRes=0;
	private boolean DBExists;
	static{
		DB_PATH="/data/data/"+PCKG_PATH+"/databases/";
	}
	private static SimpleDateFormat hyphendate  = new SimpleDateFormat("yyyy-MM-dd");
	private static SimpleDateFormat frwdslashdate  = new SimpleDateFormat("MM/dd/yyyy");
	
	public DBAdapter()
	{
		 super(null, DB_NAME, null, 1);
	}
	public DBAdapter(Context cntxt)
	{
		 super(cntxt, DB_NAME, null, 1);
		 
		 try {
			 if (!isDataBaseExist()){ //IF DB NOT IN DEVICE THEN COPY FROM ASSET FOLDER
				 	// Opening and closing a readable database first makes the helper create the
				 	// database file and its directory, which the copy then overwrites.
				 	SQLiteDatabase db_Read = getReadableDatabase();
					db_Read.close(); 
					copyDataBase(cntxt);
				 }
			
			 DBExists = true;
		} catch (Exception e) {
			// Any failure, such as a missing asset, leaves DBExists false for getDBExist; the
			// exception is not rethrown.
			DBExists = false;
			System.out.println("Error@DBAdapter-Exception: "+e.toString());
		}
	}
	public boolean getDBExist(){
		return DBExists;
	}
	 private void copyDataBase(Context myContext) throws IOException{
	    	//Open your local db as the input stream 
	    	InputStream myInput = myContext.getAssets().open(DB_NAME);
	    	////Open the empty db as the output stream  
	    	OutputStream myOutput = new FileOutputStream(DB_PATH+DB_NAME);
	    	// transfer bytes from the inputfile to the outputfile
	    	byte[] buffer = new byte[1024];
	    	int length;
	    	// Copies 1024-byte chunks until read reports the end of the stream.
	    	while ((length = myInput.read(buffer))>0){
	    		myOutput.write(buffer, 0, length);
	    	}
	    	// Close the streams 
	    	
	    	myOutput.flush();
	    	myOutput.close();
	    	myInput.close();
	    }
	
	 public String getDBPathname(){
		 return DB_PATH+DB_NAME; 
	 }
	 public String getDBLocation(){
		 return DB_PATH; 
	 }
	 public String getDBname(){
		 return DB_NAME; 
	 }
	 public int getQryRes(){
		 return (QryRes);
	 }
	
	public void openDB() throws SQLException{
    	try
    	{
    	    // On failure the error is only printed and myDataBase stays null, so callers check
    	    // isOpen.
    	    myDataBase = SQLiteDatabase.openDatabase(DB_PATH+DB_NAME, null, SQLiteDatabase.OPEN_READWRITE);
    	}catch(SQLiteException sqle)
    	{
    		
    		System.out.println("database does't exist yet -"+sqle.toString());
    	}
	}
	public boolean isOpen(){
    	return (myDataBase!=null);
    }
	/**
	 * Nothing is created here because the schema comes with the copied asset; the version is fixed
	 * at 1.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
			//Do Nothing
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
	@Override
	public synchronized void close(){
		// Closes the handle from openDB before the helper closes its own database.
		if(myDataBase!=null){
		     myDataBase.close();
		}
		 super.close();
	}
	public boolean isDataBaseExist(){
		File dbFile = new File(DB_PATH+DB_NAME);
		return(dbFile.exists());
	}
    public Cursor execute(String pSql, String[] pSelectionArgs)throws SQLException{
    	// Stays null when openDB has not succeeded; the caller owns the returned cursor and must
    	// close it.
    	Cursor dsrcRST = null;
    	try{
    		if(myDataBase!=null){
	    		dsrcRST = myDataBase.rawQuery(pSql, pSelectionArgs);
	   		 }
    	}catch(SQLiteException sqle)
    	{
    		
    		throw sqle;
    	}
   		return(dsrcRST);
    }
    public int executeWatcherBin(boolean isnew,ContentValues map) throws SQLException
    {
    	// Returns the new row id on insert, the number of updated rows on update, and -1 when the
    	// handle is null or a SQLException was logged; QryRes is not changed.
    	int rc=-1;
    	try
    	{
	    	if(myDataBase!=null)
	    	{
		         ///INSERT
		         if(isnew)
	    		 {
		             rc = (int)myDataBase.insert("watcheduserdata_tbl", null,map);
		    	 }
	    	     ///UPDATE
		         else
		         {
		        	 // The update matches on the map's own user_id, so the map must contain it.
		        	 final String[] whereArgs = new String[]{
		        		map.getAsString("user_id")				
		 			 };
		        	 rc = myDataBase.update("watcheduserdata_tbl", map, "user_id=?", whereArgs);
		         }
	        }
	        
       }catch(SQLException e)
       {
    	   Log.e("Error writing binary job", e.toString());
       }
       return(rc);
    }
    public int executeProfileBin(boolean isnew,ContentValues map) throws SQLException
    {
    	// Same contract as executeWatcherBin, but against user_tbl.
    	int rc=-1;
    	try
    	{
	    	if(myDataBase!=null)
	    	{
		         ///INSERT
		         if(isnew)
	    		 {
		             rc = (int)myDataBase.insert("user_tbl", null,map);
		    	 }
	    	     ///UPDATE
		         else
		         {
		        	 final String[] whereArgs = new String[]{
		        		map.getAsString("user_id")				
		 			 };
		        	 rc = myDataBase.update("user_tbl", map, "user_id=?", whereArgs);
		         }
	        }
	        
       }catch(SQLException e)
       {
    	   Log.e("Error writing binary job", e.toString());
       }
       return(rc);
    }
	public void updateQry(String prepareStmt, String[] bindargs) throws SQLException {
		QryRes=0;
		try{
			if(myDataBase!=null){
				// Each argument is bound as a string at positions 1 to n, so the placeholders must
				// match bindargs in order and count; a null array runs the statement with no
				// bindings.
				SQLiteStatement stmt = myDataBase.compileStatement(prepareStmt);
				try{
					if(bindargs!=null){
						for (int i = 0; i < bindargs.length; i++) {
							stmt.bindString(i + 1, bindargs[i]);
						}
					}
					stmt.execute();
				}finally{
					// The statement is closed even when execute throws; in that case QryRes stays
					// 0 and the exception propagates.
					stmt.close();
				}
				QryRes=1;
			}
		}catch(SQLiteException sqle)
    	{
			QryRes = 0;
    		throw sqle;
    	}
    }
	public void insertQry( String TBL_NAME, ContentValues map ) throws SQLException
    {
    	
    	QryRes=0;
    	try
    	{
	    	if(myDataBase!=null)
	    	{
		         // insert returns the row id, or -1 when the insert fails, so QryRes can be -1
		         // here rather than 0.
		         QryRes = (int)myDataBase.insert(TBL_NAME, null,map);
    	    }
    	   
       }catch(SQLiteException sqle)
       {
    		QryRes = 0;
    		
    		throw sqle;
       }
    }
    public void updateBQry (String TBL_NAME, ContentValues map, String whereClause, String[] whereArgs) throws SQLException
    {
    	QryRes=0;
    	try
    	{
	    	if(myDataBase!=null)
	    	{
		         myDataBase.update(TBL_NAME, map, whereClause, whereArgs);
				 // Set to 1 whatever the number of matched rows, including none.
				 QryRes=1;
    	    }
    	    
       }catch(SQLiteException sqle)
       {
    	   QryRes=0;
		    
    		throw sqle;
       }
    }
    
	
	public static String getCurrentDateToString(String format ){
		String currdatetime = "";
		// A slash after position 0 selects MM/dd/yyyy HH:mm:ss; anything else, including an empty
		// format, selects yyyy-MM-dd HH:mm:ss. Either way the empty argument yields the current
		// time.
		if(format.indexOf("/")>0){
			currdatetime = getForwardslashedDatetime(""); //MM/dd/yyyy HH:mm:ss
		}else{
			currdatetime = getHypenedDatetime(""); //yyyy-MM-dd HH:mm:ss
		}
		return(currdatetime);
	}
	public static String getHypenedDate(String date, String format ){
		Date formatteddte;
		String nwdate=date;
		
		// Converts only when a slash appears after the first character, parsing with format; any
		// other input is returned unchanged.
		if(nwdate.indexOf("/")>0){
			formatteddte = getDateFromString(nwdate, format);
			nwdate= hyphendate.format(formatteddte.getTime()); //yyyy-MM-dd
		}
		return(nwdate);
	}
	public static String getForwardslashedDate(String date, String format){
		Date formatteddte;
		String nwdate=date;
		
		// Mirrors getHypenedDate: converts only when a hyphen appears after the first character.
		if(nwdate.indexOf("-")>0){
			formatteddte = getDateFromString(nwdate, format);
			nwdate= frwdslashdate.format(formatteddte.getTime()).toString(); // MM/dd/yyyy
		}
		return(nwdate);
	}
	public static String getHypenedDatetime(String sdte){
		Date dateconverted = getDateFromString(sdte,"MM/dd/yyyy HH:mm:ss");

		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String formattedDate = df.format(dateconverted);
		return(formattedDate);
	}
	public static String getForwardslashedDatetime(String sdte){
		Date dateconverted = getDateFromString(sdte,"yyyy-MM-dd HH:mm:ss");

		DateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		String formattedDate = df.format(dateconverted);
		return(formattedDate);
	}
	private static Date getDateFromString(String dateAsText, String dateFormat){
		Date date;
		// Parsing is strict, so out-of-range fields fail. Empty text and a parse failure both
		// produce the current time, so bad input never throws; a failure is logged and becomes
		// now.
		if (!dateAsText.equals("")){
			try {
				DateFormat df = new SimpleDateFormat(dateFormat);
			    df.setLenient(false);
			    date = df.parse(dateAsText);
			} catch (ParseException e) {
				date= new Date();
				Log.i("CLASS MODULE", "Error@DBAdapter class in getDateFromString: "+e.toString()+"  dateAsText= " + dateAsText );
			}
	  	}else{
	  		date= new Date();
	  	}
		return(date);
	}
  	
}
