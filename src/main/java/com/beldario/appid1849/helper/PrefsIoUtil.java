/*
 * Static helpers that read and write the app's default SharedPreferences, fetched through
 * MyApplication.getAppContext() on every call. Each accessor has two overloads: one takes a string
 * resource id, turns it into the key text with getKey, and delegates to the one that takes the key
 * itself. Each writer opens a fresh Editor, puts one value and calls apply(). apply() updates the
 * in-memory store at once and saves to disk in the background, so a read right after a write in
 * the same process sees the new value.
 */
package com.beldario.appid1849.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.beldario.appid1849.MyApplication;

import java.util.Collections;
import java.util.Set;

/**
 * Класс для работы c настройками.
 */
public final class PrefsIoUtil {

    /**
     * Private, so the class is used only through its static methods.
     */
    private PrefsIoUtil() {

    }

    // =====================================================================
    // ==== ID-based methods ===============================================
    // =====================================================================

    public static String getString(int keyId, String defaultValue) {
        // A resource id that does not exist makes Resources.getString throw NotFoundException
        // before the preferences are touched.
        return getString(getKey(keyId), defaultValue);
    }

    public static void setString(int keyId, String value) {
        setString(getKey(keyId), value);
    }

    public static Set<String> getStringSet(int keyId, Set<String> defaultValue) {
        return getStringSet(getKey(keyId), defaultValue);
    }

    public static void setStringSet(int keyId, Set<String> value) {
        setStringSet(getKey(keyId), value);
    }

    public static long getLong(int keyId, long defaultValue) {
        return getLong(getKey(keyId), defaultValue);
    }

    public static void setLong(int keyId, long value) {
        setLong(getKey(keyId), value);
    }

    public static int getInt(int keyId, int defaultValue) {
        return getInt(getKey(keyId), defaultValue);
    }

    public static void setInt(int keyId, int value) {
        setInt(getKey(keyId), value);
    }

    public static boolean getBoolean(int keyId, boolean defaultValue) {
        return getBoolean(getKey(keyId), defaultValue);
    }

    public static void setBoolean(int keyId, boolean value) {
        setBoolean(getKey(keyId), value);
    }

    // =====================================================================
    // ==== KEY-based methods ==============================================
    // =====================================================================

    public static String getString(String key, String defaultValue) {
        // The stored value must be a String, because a key saved with another type throws
        // ClassCastException here. The default is returned only when the key is absent.
        return getPreferences().getString(key, defaultValue);
    }

    public static void setString(String key, String value) {
        // Each setter commits its own Editor, so writing several keys gives several separate
        // apply() calls rather than one batch.
        edit().putString(key, value).apply();
    }

    public static Set<String> getStringSet(String key, Set<String> defaultValue) {
        Set<String> stringSet = getPreferences().getStringSet(key, defaultValue);
        // Wraps the result so callers cannot change the set instance held by SharedPreferences,
        // which must not be modified. A null default for a missing key stays null.
        return stringSet == null ? null : Collections.unmodifiableSet(stringSet);
    }

    public static void setStringSet(String key, Set<String> value) {
        edit().putStringSet(key, value).apply();
    }

    public static long getLong(String key, long defaultValue) {
        return getPreferences().getLong(key, defaultValue);
    }

    public static void setLong(String key, long value) {
        edit().putLong(key, value).apply();
    }

    public static int getInt(String key, int defaultValue) {
        return getPreferences().getInt(key, defaultValue);
    }

    public static void setInt(String key, int value) {
        edit().putInt(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return getPreferences().getBoolean(key, defaultValue);
    }

    public static void setBoolean(String key, boolean value) {
        edit().putBoolean(key, value).apply();
    }

    public static void remove(int keyId) {
        remove(getKey(keyId));
    }

    public static void remove(String key) {
        // Removing a key that is not present leaves the preferences unchanged.
        edit().remove(key).apply();
    }

    public static boolean contains(int keyId) {
        return getPreferences().contains(getKey(keyId));
    }

    public static boolean contains(String key) {
        return getPreferences().contains(key);
    }

    // =====================================================================
    // ==== Helper methods =================================================
    // =====================================================================

    public static String getKey(int keyId, Object... formatArgs) {
        // Format arguments fill placeholders in the string resource. The id-based overloads pass
        // none, so the resource text is used as it stands.
        return getResources().getString(keyId, formatArgs);
    }

    private static Context getContext() {
        return MyApplication.getAppContext();
    }

    private static Resources getResources() {
        return getContext().getResources();
    }

    private static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(getContext());
    }

    private static SharedPreferences.Editor edit() {
        return getPreferences().edit();
    }

}
