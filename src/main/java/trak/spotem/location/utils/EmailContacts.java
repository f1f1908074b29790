/*
 * Collects the device's contacts as a Vector of EmailContacts, each holding a display name and
 * that contact's email addresses joined with ", ". getList hands the work to the
 * ContactEmailAccessor singleton, which by SDK level is one of the two nested accessors below.
 * Both read the provider through the static context, so an instance must be built with a Context
 * before getList is called. The accessors create entries with the no-argument constructor and fill
 * their private fields directly; the getters only read them.
 */
package trak.spotem.location.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.util.Log;

import java.util.Vector;

@SuppressWarnings("unchecked")
public class EmailContacts
{
    /**
     * Starts empty and is only appended to, so a contact with no addresses keeps an empty string.
     */
    private String ContactsName = "";
    private String ContactsEmails= "";
    
    public static final String TAG = "EmailContacts";
    
    public EmailContacts()
    {
    }
    
    /**
     * The nested accessors read this static context. If none was set, the query throws, the
     * exception is logged, and getList returns an empty list.
     */
    private static Context context;
    
    public EmailContacts(Context cntxt)
    {
    	// Static, so this replaces the context used by every later query, from any instance.
    	context = cntxt;
    }
    
    public String getContactsName() 
    {
        return ContactsName;
    }

    public String getContactsEmails() {
        return ContactsEmails;
    }
        
    public Vector getList()
    {
    	ContactEmailAccessor mContactAccessor = ContactEmailAccessor.getInstance();
    	return mContactAccessor.getList();
    }
  //Methods to access the contacts in SDK 3 or 4
    public static class ContactAccessorSdk3_4 extends ContactEmailAccessor {

 	   public Vector getList( )
        {
        	Vector vecList = new Vector(0);
        	EmailContacts obj;        
            ContentResolver cr;
            Cursor cur = null,emailCur = null;
            try
            {
            	cr = context.getContentResolver();

        	String selection = null;
            String sortOrder = Contacts.PeopleColumns.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
            
            // One row per person, only id and display name, in localized ascending name order, so
            // the list comes out sorted by name.
            cur = cr.query(Contacts.People.CONTENT_URI, new String[] { 
            		android.provider.BaseColumns._ID,Contacts.PeopleColumns.DISPLAY_NAME }, selection, null, sortOrder);
                
            if (cur.getCount() > 0) 
            {
                while (cur.moveToNext()) 
                {
                	obj = new EmailContacts();
                    String id = cur.getString(cur.getColumnIndex(android.provider.BaseColumns._ID));
                    obj.ContactsName = cur.getString(cur.getColumnIndex(Contacts.PeopleColumns.DISPLAY_NAME));
                    String eCtnt = Contacts.ContactMethodsColumns.DATA;
                    // A separate query per person for the email contact methods whose PERSON_ID
                    // equals this id.
                    emailCur = cr.query(Contacts.ContactMethods.CONTENT_EMAIL_URI,
                            new String[] {eCtnt}, Contacts.ContactMethods.PERSON_ID + " = ?", new String[]{id}, null);                 
                                                                                                      
                	// i and pCount put a separator after every address but the last: with three
                	// rows, i=0 and i=1 add ", " and i=2 does not, giving "a, b, c".
                	int i = 0, pCount = emailCur.getCount();
                    while (emailCur.moveToNext()) 
                    {
                        String emailaddr = "" ;
                        int colpos = emailCur.getColumnIndex(eCtnt);
                        if(colpos != -1)
                        	emailaddr =  emailCur.getString( colpos );
                        obj.ContactsEmails += emailaddr;
                        if(i < pCount-1)
                        	obj.ContactsEmails += ", ";
                        i++;
                     }
                    // Closed and nulled here so the finally block does not close it a second time.
                    if(emailCur != null) {emailCur.close();emailCur = null;}
                
                    // Added even when no address was found, unlike the SDK 5 accessor.
                    vecList.addElement(obj);
             }
             if(cur != null) {cur.close();cur = null;}                        
         }
            }catch (Exception e) {
            	// Any failure, such as a null context, ends the loop; entries added so far are
            	// still returned.
            	Log.i(TAG, "Error@ContactAccessorSdk3_4-Exception: "+e.toString());
            } 
		finally 
		{
			// Closes whatever cursor an exception left open; errors while closing are ignored.
			try
			{
            if(emailCur != null) {emailCur.close();}
			if(cur != null) {cur.close();}
			}catch (Exception e) {}
		}
            return vecList;
    }
    }
    public static class ContactAccessorSdk5 extends ContactEmailAccessor {

      public Vector getList()
        {
            Cursor cur = null,emailCur = null;
            ContentResolver cr;
			EmailContacts obj;
        	Vector vecList = new Vector(0);
            try
            {
             	cr = context.getContentResolver();
            	String selection = ContactsContract.Data.CONTACT_ID + " = ?";
            	// Restricts rows to the contact's id and drops those whose DATA1 is empty.
            	String tmpselection = selection + " and " + ContactsContract.Data.DATA1 + " NOT LIKE ''";
                // All columns of all contacts, in the provider's default order, so unlike the SDK
                // 3/4 list this one is not sorted by name here.
                cur = cr.query(ContactsContract.Contacts.CONTENT_URI,null,null, null, null);  

               	if (cur.getCount() > 0) 
                {
                    while (cur.moveToNext()) 
                    {                    	
           				long cntctid = cur.getLong(cur.getColumnIndex(ContactsContract.Contacts._ID));
                      	emailCur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, new String[] { ContactsContract.CommonDataKinds.Email.DATA }, tmpselection, new String[] { Long.toString(cntctid) } , null);
           				
           				int i = 0;
           				int pCount = emailCur.getCount();
           				// Contacts with no matching email rows get no entry; their cursor is just
           				// closed below.
           				if( pCount > 0)
           				{
           					obj = new EmailContacts();
           					obj.ContactsName = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
           					while (emailCur.moveToNext()) 
           					{
           					
           						int colpos =  emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
           						// A missing column adds an empty string but still counts toward
           						// the separators.
           						obj.ContactsEmails += colpos != -1 ? emailCur.getString( colpos ) : "";
           						if(i < pCount-1)
           							obj.ContactsEmails += ", ";
           						i++;
           					}
           					if(emailCur != null) {emailCur.close(); emailCur = null;}                    						
           					vecList.addElement(obj);
           				}
           				else
           				{
           					emailCur.close(); emailCur = null;
           				}
                    }
                 if(cur != null) {cur.close();cur = null;}
                }
            }
        	catch (Exception e) {
        		Log.i(TAG, "Error@ContactAccessorSdk5-Exception: "+e.toString());
        	} 
    		finally 
    		{
    			try
    			{
    	            if(emailCur != null) {emailCur.close();}
    				if(cur != null) {cur.close();}
    			}catch (Exception e) {}
    		}
                                      
            return vecList;
        }
    }
}
