/*
 * Wraps the app's default shared preferences for string, string-set and Gson-serialized object
 * values. The constructor opens the preferences and one editor that every setter reuses. Each
 * setter commits right away, so a value can be read back as soon as the setter returns.
 */
package com.beldario.mapbinder;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import java.util.Set;

public class PrefsStore {


    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    Context context;



    public PrefsStore(Context context){
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        editor = preferences.edit();
    }

    public void setStringSet(String key, Set<String> set) {


        // Below Honeycomb this method does nothing, so no value is stored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            editor.putStringSet(key, set);
            editor.commit();
        }
    }

    public Set<String> getStringSet(String key) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // A missing key yields null, which is also the only result on older platforms.
            return preferences.getStringSet(key, null);
        }else{
            return null;
        }
    }

    public void setString(String key, String val) {
        editor.putString(key, val);
        editor.commit();
    }

    public String getString(String key) {
        return preferences.getString(key, "");
    }

    public void setObject(String key, Object newVal){
        Gson myGson = new Gson();

        String jsonConfig = myGson.toJson(newVal);
        editor.putString(key, jsonConfig);
        editor.commit();
    }

}
