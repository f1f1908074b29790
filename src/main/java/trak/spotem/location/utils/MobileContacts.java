/*
 * Reads contacts that have a mobile phone number into a Vector of MobileContacts, each holding a
 * display name and a number, sorted by name in locale order. getList delegates to the accessor
 * that ContactAccessor.getInstance returns. One nested accessor queries the older Contacts
 * provider and the other queries ContactsContract phone rows. Both read the static context, which
 * only the one-argument constructor sets.
 */
package trak.spotem.location.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.util.Log;

import java.util.Vector;

public class MobileContacts {
    
	public static final String TAG = "MobileContacts";
    /**
     * Static, so it is shared with the nested accessors. If it is still null, their query throws
     * inside the try, and an empty Vector comes back.
     */
    private static Context context = null;
    /**
     * Filled only by the nested accessors; for other instances it stays empty.
     */
    private String ContactsName = "";      //Contact Name
    private String ContactMPhone ="";   // Contact Mobile Phone number
            
    /**
     * Used by the accessors for result items; it leaves the shared context unchanged.
     */
    public MobileContacts(){}
    
    public MobileContacts(Context cntxt)
    {
    	// Replaces the context for every instance and accessor in the process.
    	context = cntxt; 
    }
    
    public String getContactsName()
    {
    	return ContactsName;
    }  
    
    public String getContactMPhone()
    {
    	return ContactMPhone;
    }
    
    /**
     * Returns a raw Vector whose elements are MobileContacts. A failed query gives an empty
     * Vector, not null.
     */
    public Vector  getList() {
        
        ContactAccessor mContactAccessor = ContactAccessor.getInstance();
        return mContactAccessor.getList();
        
    }
    
    @SuppressWarnings("deprecation")
    public static class ContactAccessorSdk3_4 extends ContactAccessor {
        
        @Override
        public Vector  getList() {
        	Vector vecList = new Vector(0);
        	 
        	Cursor cur = null;
            try {
            	ContentResolver cr = context.getContentResolver();
            	// Keeps only rows whose phone type equals the mobile type constant.
            	String selection = Contacts.PhonesColumns.TYPE + " = '" +  Contacts.PhonesColumns.TYPE_MOBILE + "'";
            	String sortOrder = Contacts.People.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
            	cur = cr.query(Contacts.People.CONTENT_URI,
            	             new String[] { Contacts.People._ID, 
            	             Contacts.People.DISPLAY_NAME, 
            	             Contacts.PhonesColumns.NUMBER,
            	             Contacts.PhonesColumns.TYPE}, selection, null, sortOrder);
            	  // A null cursor throws here; the catch logs it and the empty Vector is returned.
            	  if (cur.getCount() > 0)
            	  {
            	    while (cur.moveToNext()) 
            	    {
            	    	MobileContacts obj = new MobileContacts();
                            	        
            	        String id = cur.getString(cur.getColumnIndex(Contacts.People._ID));
            	                        
            	        // Indexes 1 and 2 follow the projection order: display name, then number.
            	        obj.ContactsName = cur.getString(1);
            	        obj.ContactMPhone= cur.getString(2);
            	        
            	        vecList.addElement(obj);
            	    }
            	    
            	  }
                        
            }catch (Exception e) 
            {
            	Log.i(TAG, "Error@ContactAccessorSdk3_4-Exception: "+e.toString());
            	                     
            }finally {
                // The cursor is closed whether the loop finishes or throws.
                if (cur != null) {
                     cur.close();
                 }
            }
                
            return vecList;
        }
    }
    
    
    public static class ContactAccessorSdk5 extends ContactAccessor {
        
        @Override
        public Vector  getList() {
        	Vector vecList = new Vector(0);
        	 
        	Cursor cur = null;
            try {
            	ContentResolver cr = context.getContentResolver();
            	// DATA2 is the column that holds the phone type, so only mobile numbers are
            	// selected. A contact with two mobile numbers yields two entries.
            	String selection = ContactsContract.CommonDataKinds.Phone.DATA2 + " = '" +  ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE + "'";
            	String sortOrder = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
            	cur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            	        new String[] { ContactsContract.CommonDataKinds.Phone._ID, 
            	    		            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            	    		            ContactsContract.CommonDataKinds.Phone.NUMBER} , selection, null, sortOrder);
            	  if (cur.getCount() > 0)
            	  {
            	    while (cur.moveToNext()) 
            	    {
            	    	MobileContacts obj = new MobileContacts();
                            	        
            	        long id = cur.getLong(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
            	                        
            	        // Indexes follow the projection order: display name, then number.
            	        obj.ContactsName = cur.getString(1);
            	        obj.ContactMPhone= cur.getString(2);
            	        
            	        vecList.addElement(obj);
            	    }
            	    
            	  }
                        
            }catch (Exception e) 
            {
            	Log.i(TAG, "Error@ContactAccessorSdk5-Exception: "+e.toString());
            	                     
            }finally {
                if (cur != null) {
                     cur.close();
                 }
            }
                
            return vecList;
        }
    }
 }
