package com.beldario.appid1849.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Reads and writes the app's settings. It uses the default preferences file, the one Prefs reads
 * through PrefsIoUtil, so values stored here (borders, paid flag) are seen there too.
 */
public class MyPreferencesManager {
    private final SharedPreferences preferences;

    public MyPreferencesManager(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Returns "" for a missing key, since callers call isEmpty() and equals() on the result.
     */
    public String loadStringPreferences(String key) {
        return preferences.getString(key, "");
    }

    public void saveStringPreferences(String key, String value) {
        // apply() writes to disk in the background, but readers in this process see the new value
        // at once. The other savers work the same way.
        preferences.edit().putString(key, value).apply();
    }

    public int loadIntPreferences(String key) {
        // A missing key gives 0, so a stored 0 and an absent key look the same.
        return preferences.getInt(key, 0);
    }

    public void saveIntPreferences(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public long loadLongPreferences(String key) {
        return preferences.getLong(key, 0);
    }

    public void saveLongPreferences(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public float loadFloatPreferences(String key) {
        // Reading a key that was stored with another type throws ClassCastException. This applies
        // to every typed load.
        return preferences.getFloat(key, 0);
    }

    public void saveFloatPreferences(String key, float value) {
        preferences.edit().putFloat(key, value).apply();
    }

    public boolean loadBooleanPreferences(String key) {
        // A missing key gives false.
        return preferences.getBoolean(key, false);
    }

    public void saveBooleanPreferences(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    /**
     * Null when nothing is stored. Returns a copy, because callers add to the set and the one
     * SharedPreferences hands out must not be changed.
     */
    public Set<String> loadStringSet(String key) {
        Set<String> set = preferences.getStringSet(key, null);
        return set == null ? null : new HashSet<>(set);
    }

    public void saveStringSet(String key, Set<String> value) {
        // Do not change the set after saving it; SharedPreferences may keep the same instance.
        preferences.edit().putStringSet(key, value).apply();
    }
}
