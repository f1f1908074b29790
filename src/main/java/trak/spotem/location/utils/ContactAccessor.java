/*
 * Gives the app one shared ContactAccessor. Its concrete class is picked once from the platform's
 * SDK level and then created by reflection. Below level 5 it is one class nested in
 * MobileContacts, otherwise another. Callers go through getInstance and then getList, whose Vector
 * contents each implementation defines.
 */
package trak.spotem.location.utils;

import android.os.Build;

import java.util.Vector;

/**
 * Implementations are picked by class name and built by reflection, so each needs a public
 * no-argument constructor. The '$' names classes nested in MobileContacts.
 */
public abstract class ContactAccessor 
{
	 private static ContactAccessor sInstance;

	    /**
	     * Loads the accessor implementation by class name, chosen by the SDK version.
	     */

	    // Get an instance of the ContactAccessor for this current SDK.
	     // @return ContactAccessor.
	    public static ContactAccessor getInstance() {
	        // The first call picks the implementation; later calls reuse the same instance.
	        if (sInstance == null) {
	            String className;

	            // Check the version of the SDK we are running on, and chose a
	            // ContactAccessor that uses features available to that
	               // version.

	              if (Integer.parseInt(Build.VERSION.SDK) < 5)
	                  className = "trak.spotem.location.utils.MobileContacts$ContactAccessorSdk3_4";
	              else
	                  className = "trak.spotem.location.utils.MobileContacts$ContactAccessorSdk5";

	            // Find the required class by name and instantiate it.
	            try {
	                // asSubclass throws ClassCastException if the loaded class does not extend
	                // ContactAccessor; the catch below wraps that too.
	                Class<? extends ContactAccessor> clazz =
	                        Class.forName(className).asSubclass(ContactAccessor.class);
	                sInstance = clazz.newInstance();

	            } catch (Exception e) {
	                // A renamed class or a missing constructor ends up here as an unchecked
	                // exception.
	                throw new IllegalStateException(e);
	            }
	        }
	        return sInstance;
	    }
	    public abstract Vector getList();	
}
