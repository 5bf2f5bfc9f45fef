/*
 * Loads every SharedPreferences entry into a static cache on the first getInstance call with a
 * non-null argument. Typed getters read only that cache and fall back to the caller's default, so
 * a stored value of another type throws ClassCastException. save and clear change the cache at
 * once but reach storage only through commit, using one shared editor. save, clear and
 * clearOrderKeys call edit on the stored SharedPreferences, so getInstance must have received one
 * first.
 */
package com.nordenex.rubblemaker;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

//Utility class to get key and values from SharedPref, and easily return default value when not set
//Keep in mind! Value types are not inferred from inserted val; the val needs to be type casted to the expected type!
public class Pref {
    public static final String
            PREF_FILE = "rubblemaker",

    //Settings
            SOUND = "sounds_enabled",
            RANDOM_MAPS_ENABLED = "random_maps_enabled",
            MAX_UNLOCKED_MAP = "max_unlocked_map",
            CURRENT_MAP = "current_map",
            P_KEY = "LCctMCYDJWEjCQUeHAodLlYZHwYkITcjIiA7JiUwViU/JiAmbAYlLS4lJDUBOBZNfCpEWVxQKUNcIgZFXBYJUTBGODoUFi43GgVAA0cDFipHDkgyAQ9VDy9UFAoCDn0iLDoBIwslPSElSAojJydQUVkXETMoHl0/JloVTlM7GzkxLRJbBBhfBwwgP1FULj1RKTUsAyMCMQ5/ExlcIQcvPRsLOGZ0N0ACHyUvRy4zERscHjoZF3wDDSs2QSdbE1c2GRUcKhE1FREkKz4ELAxGLDsibhFaPAw+UkMRGgAdMj0CQwQvODMzADAiPTU+HA9WUhs8JhYOGD48I1sjIgMYHxokWwcyL1YRPAAAL1oDFiFEGCIkAC4GHw5dMUopCFM8IDcrHgZBXh8xf1ZbWTgQKCUEFjpKBwwEFj8WCwEDPhklCAIaACMfMAEsWTgtASI2XXoSDAMBMSQoEAEOIwAjXS4CLQAAXwgEAg8iWwlWBAxQKko/NjMMNCM4KCgeHiRPGTAnKi4lIDY=",
            P_KEY2 = "android/annotation/Deprecated",
            SKU_FULL_VERSION = "rm_full_version",
            FULL_VERSION = "full_version",
            FULL_VERSION_CHK = "full_version_chk",
            ORDER_ID = "order_id",
            ORDER_TIME = "order_time";

    /**
     * Starts empty, so every getter returns its default until loadAll replaces it; static, so all
     * callers share it.
     */
    private static Map<String, Object> mMap = new HashMap<>();
    private static SharedPreferences mSharedPreferences;
    /**
     * Created lazily and never reset, so staged changes build up across calls until a commit.
     */
    private static SharedPreferences.Editor mEdit;

    private static class PrefHolder {
        //holds inner class, Pref singleton instance
        public static final Pref INSTANCE = new Pref();
    }

    //Return singleton instance of Pref class for this app
    public static Pref getInstance(SharedPreferences sharedPreferences) {
        // Only the first non-null SharedPreferences is kept; later arguments are ignored, and a
        // null argument leaves the cache empty.
        if(mSharedPreferences == null && sharedPreferences != null) {
            mSharedPreferences = sharedPreferences;
            loadAll();
        }
        return PrefHolder.INSTANCE;
    }

    private Pref() {}

    public boolean isNull() {
        return (mSharedPreferences == null);
    }

    private static void loadAll() {
        // Unchecked cast; the map returned by getAll replaces the empty initial one.
        mMap = (Map<String, Object>)mSharedPreferences.getAll();
    }

    public Object getValOf(String key, Object def) {
        if(mMap.containsKey(key))
            return mMap.get(key);
        return def;
    }

    public String getString(String key, String def) {
        if(mMap.containsKey(key))
            return (String)mMap.get(key);
        return def;
    }

    public int getInt(String key, int def) {
        if(mMap.containsKey(key))
            return (int)mMap.get(key);
        return def;
    }

    public long getLong(String key, long def) {
        if(mMap.containsKey(key))
            return (Long)mMap.get(key);
        return def;
    }

    public boolean getBoolean(String key, boolean def) {
        if(mMap.containsKey(key))
            return (boolean)mMap.get(key);
        return def;
    }

    //Stages 1 value in the editor; commit() writes it to Shared Preferences
    @SuppressLint("CommitPrefEdits")
    public void save(String key, Object val) {
        if(mEdit == null) {
            mEdit = mSharedPreferences.edit();
        }

        // The cache takes any type, but only Integer, Boolean, String and Long reach the editor,
        // so other values are lost on the next load.
        mMap.put(key, val);

        if(val instanceof Integer) {
            mEdit.putInt(key, (int)val);
        } else if(val instanceof Boolean) {
            mEdit.putBoolean(key, (boolean)val);
        } else if(val instanceof String) {
            mEdit.putString(key, (String)val);
        } else if(val instanceof  Long) {
            mEdit.putLong(key, (Long)val);
        }
    }

    public boolean saveAndCommit(String key, Object val) {
        save(key, val);
        return commit();
    }

    @SuppressLint("CommitPrefEdits")
    public void clear(String key) {
        if(mEdit == null) {
            mEdit = mSharedPreferences.edit();
        }

        mMap.remove(key);
        mEdit.remove(key);
    }

    public boolean clearAndCommit(String key) {
        clear(key);
        return commit();
    }

    public boolean commit() {
        // Returns false only if save or clear has never run; otherwise it commits the reused
        // editor.
        return mEdit != null ? mEdit.commit() : false;
    }

    //Drops purchase data and caps progress at the last demo map
    public void clearOrderKeys(){
        int maxUnlocked=getInt(MAX_UNLOCKED_MAP,0);
        // Progress above MapData.END_OF_DEMO_MAP is lowered to it; a missing key reads as 0 and is
        // left alone.
        if(maxUnlocked>MapData.END_OF_DEMO_MAP) save(MAX_UNLOCKED_MAP,MapData.END_OF_DEMO_MAP);

        clear(FULL_VERSION);
        clear(FULL_VERSION_CHK);
        clear(ORDER_ID);
        clear(ORDER_TIME);
        // One commit writes the cap and all four removals together.
        commit();
    }
}
