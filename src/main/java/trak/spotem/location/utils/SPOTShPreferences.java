/*
 * Wraps one private SharedPreferences file with typed read and write helpers, plus bulk operations
 * that work on every key sharing a prefix. Each read returns the caller's default when the key is
 * absent. Each write or removal commits at once, through its own Editor. Keys ending in an
 * underscore are meant to have a suffix appended, so that a whole group can later be listed or
 * deleted by its prefix.
 */
package trak.spotem.location.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class SPOTShPreferences {

    /**
     * Constants without a trailing underscore name one entry each, while the rest are prefixes for
     * per-suffix entries.
     */
    public final static String SPOTEM_READYFOR_POLLING="SPOTEM_READYFOR_POLLING";
    public final static String SPOTEM_POLLINGTIME="SPOTEM_POLLING_TIME_";
    public final static String SPOTEM_LAST_POLLEDTIME="SPOTEM_LAST_POLLED_TIME_";
    public final static String SPOTEM_LAST_TRACKS_UPLOADEDTIME="SPOTEM_LAST_TRACKS_UPLOADEDTIME_";
    public final static String SPOTEM_GEOPULLINGTIME="SPOTEM_GEOPULLING_TIME_";

    public final static String CAMERA_WHICH_SIDE="SPOTEM_CAMERAWHICHSIDE";
    public final static String SPOTEM_APP_GEOLAT="SPOTEM_APP_GEO_LAT_";
    public final static String SPOTEM_APP_GEOLON="SPOTEM_APP_GEO_LON_";
    public final static String SPOTEM_SERVER_JSON_CACHEKEYS="SPOTEM_SERVER_JSON_CACHEKEYS_";
    public final static String SPOTEM_TRACKINGMODE="SPOTEM_TRACKINGTYPE_";

    public final static String SPOTEM_PENDINGUSERACCEPTANCE_WINDOWOPEN="SPOTEM_PENDINGUSERACCEPTANCE_WINDOWOPEN";
    public final static String SPOTEM_REQUESTTRACKMESSAGES_WINDOWOPEN="SPOTEM_REQUESTTRACKMESSAGES_WINDOWOPEN";
    public final static String SPOTEM_USER_ALARMID="SPOTEM_USER_ALARM_ID_";
    public final static String SPOTEM_USER_SIMCHANGENOTIFY_ENABLED="SPOTEM_USER_SIMCHANGENOTIFY_ENABLED_";
    public final static String SPOTEM_PENDING_EMERGENCYALERT="SPOTEM_PENDING_EMERGENCYALERT_";
    public final static String SPOTEM_LASTTIME_EMERGENCYALERTED="SPOTEM_LASTTIME_EMERGENCYALERTED_";
    public final static String SPOTEM_USER_AUTOSHOW_MSGLIST="SPOTEM_USER_AUTOSHOW_MSGLIST_";
    public final static String SPOTEM_USER_AUTOSHOW_PENDLIST="SPOTEM_USER_AUTOSHOW_PENDLIST_";
    public final static String SPOTEM_USER_BEEP_ON="SPOTEM_USERBEEP_ON_";
    public final static String SPOTEM_LASTLOGGED_USERID="SPOTEM_LASTLOGGED_USERID";
    public final static String SPOTEM_APP_HAS_EXITED="SPOTEM_APP_HAS_EXITED";
    public final static String SPOTEM_TRACKLIST_WINDOWOPEN="SPOTEM_TRACKLIST_WINDOWOPEN";
    public final static String SPOTEM_USER_TRACKS_BYNOFDAYS="SPOTEM_USERTRACKS_BYNOFDAYS_";


    /**
     * Every instance opens the same file name, so separate instances see the same stored values.
     */
    private final String PREFS_NAME = "SPOTEMPrefsFile";
    protected SharedPreferences settings = null;



    public SPOTShPreferences(Context cntxt){
        settings = cntxt.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
    }




    /**
     * The contains check returns the default for absent keys. A key stored with another type still
     * reaches getString, which throws ClassCastException.
     */
    public String readPreferences(String key,String defalt){
        String retVal = defalt;
        if(settings!=null && settings.contains(key))
            retVal = settings.getString( key,defalt);
        return retVal;
    }

    public int readPreferences(String key,int defalt){
        int retVal = defalt;
        if(settings!=null && settings.contains(key))
            retVal = settings.getInt( key,defalt);
        return retVal;
    }
    public long readPreferences(String key,long defalt){
        long retVal = defalt;
        if(settings!=null && settings.contains(key))
            retVal = settings.getLong(key,defalt);
        return retVal;
    }
    public boolean readPreferences(String key,boolean defalt){
        boolean retVal = defalt;
        if(settings!=null && settings.contains(key))
            retVal = settings.getBoolean(key, defalt);
        return retVal;
    }
    /**
     * Reports presence whatever type the stored value has.
     */
    public boolean isPreferencesExist(String key){
        return settings.contains(key);
    }
    /**
     * commit writes synchronously before returning, so a read right after this call sees the new
     * value.
     */
    public void writePreferences(String key,String val){
        if(settings!=null) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(key, val);
            editor.commit();
        }
    }
    public void writePreferences(String key,boolean val){
        if(settings!=null) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(key, val);
            editor.commit();
        }
    }
    public void writePreferences(String key,int val){
        if(settings!=null) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt(key, val);
            editor.commit();
        }
    }
    public void writePreferences(String key,long val){
        if(settings!=null) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putLong(key, val);
            editor.commit();
        }
    }

    /**
     * Nothing is committed when the key is absent.
     */
    public void removePreferences(String key){
        if(settings!=null && settings.contains(key)) {
            SharedPreferences.Editor editor = settings.edit();
            editor.remove(key);
            editor.commit();
        }
    }

    /**
     * Removes every key that starts with keylike, committing once per key. For example, keylike
     * "SPOTEM_POLLING_TIME_" removes "SPOTEM_POLLING_TIME_a" and "SPOTEM_POLLING_TIME_b" but
     * leaves "SPOTEM_POLLINGTIME". Any exception is printed and swallowed, so keys removed before
     * it stay removed.
     */
    public void deletePreferences(String keylike){
        try{
            // The lock is on the SharedPreferences object, so it only orders this block against
            // other code that synchronizes on that same object.
            synchronized (settings) {

                    // Only keys are read here, so the stored values' real types do not matter
                    // despite the cast.
                    Map<String, String> shrprefmap = (Map<String, String>)  settings.getAll();
                    Iterator iterator = shrprefmap.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, String> pairs = (Map.Entry<String, String>) iterator.next();
                        String skey = pairs.getKey();
                        if (skey.startsWith(keylike)) {
                            if (skey.substring(0, keylike.length()).equals(keylike)) {
                                removePreferences(skey);
                            }
                        }
                    }


            }
        }
        catch(Exception e){System.out.println( "Error@deletePreferences Exception=" + e.toString());}
    }
    /**
     * Collects each matching key with its first 11 characters dropped. The cut does not depend on
     * the length of keylike, so keylike "abc" and key "abcdefghijkXY" give "XY". A matching key
     * shorter than 11 characters throws. The exception is swallowed, and only the entries gathered
     * before it are returned.
     */
    public ArrayList<String> getMappedaccounts(String keylike){
        ArrayList<String> accntslist=new ArrayList<String>();
        try{
            Map<String, String> shrprefmap = (Map<String, String>)  settings.getAll();
            Iterator iterator = shrprefmap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> pairs = (Map.Entry<String, String>) iterator.next();
                String skey = pairs.getKey();
                    if (skey.startsWith(keylike)) {
                        if (skey.substring(0, keylike.length()).equals(keylike)) {
                          accntslist.add(skey.substring(11));
                        }
                    }

                }
            return accntslist;

        }
        catch(Exception e){}
        return accntslist;
    }
    /**
     * Returns the stored values, not the keys, of every entry whose key starts with keylike, in
     * the map's iteration order. Any exception ends the scan early and returns what was gathered
     * so far.
     */
    public ArrayList<String> getSelectedAccountids(String keylike){
        ArrayList<String> accntslist=new ArrayList<String>();
        try{
            Map<String, String> shrprefmap = (Map<String, String>)  settings.getAll();
            Iterator iterator = shrprefmap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> pairs = (Map.Entry<String, String>) iterator.next();
                String skey = pairs.getKey();
                if (skey.startsWith(keylike)) {
                    if (skey.substring(0, keylike.length()).equals(keylike)) {
                        accntslist.add(pairs.getValue());
                    }
                }

            }
            return accntslist;

        }
        catch(Exception e){}
        return accntslist;
    }



}
