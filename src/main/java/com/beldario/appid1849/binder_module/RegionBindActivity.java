/*
 * Adapts RegionSelectActivity to this app. Before the parent's onCreate it sets the database file,
 * working folder and action bar color. It also supplies location, the current region id, analytics
 * hooks and region selection. Location updates follow the lifecycle: started in onResume, stopped
 * in onPause, with the client disconnected in onStop. A selected region is handed to BindHelper,
 * which records it and opens StartActivity.
 */
package com.beldario.appid1849.binder_module;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import com.beldario.appid1849.callbacks.EventTracker;
import com.beldario.appid1849.helper.FirebaseUtil;
import com.beldario.appid1849.helper.FlurryUtil;
import com.beldario.appid1849.helper.Helper;
import com.beldario.appid1849.helper.MyContextWrapper;
import com.beldario.appid1849.helper.MyPreferencesManager;
import com.beldario.appid1849.helper.Settings;
import com.beldario.appid1849.map_module.MyLocationManager;
import com.beldario.appid1849.theme.ThemeHelper;
import com.beldario.mapbinder.RegionSelectActivity;

import java.io.File;
import java.util.HashMap;

public class RegionBindActivity extends RegionSelectActivity implements EventTracker{
    private MyLocationManager locationManager;
    private MyPreferencesManager prefs;
    private FirebaseUtil firebaseUtil;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // These settings are made before super.onCreate, so they are already in place when the
        // parent's onCreate runs.
        String workDirName = new Helper(this).getMobotexFolder();
        String dbFileName = new Settings().getDbFileName(this, "binder");
        String dbFolder = this.getDatabasePath("user_db.sqlite").getParent();
        // A plain file name from Settings is placed in the app's database folder, the parent
        // directory of user_db.sqlite; a name Settings already treats as a path is used unchanged.
        if (!Settings.isDbPath(dbFileName))
            dbFileName = dbFolder + "/" + dbFileName;
        setDbFile(new File(dbFileName));
        this.setWorkDir(workDirName);
        prefs = new MyPreferencesManager(this);
        actionBarColor = new ThemeHelper(this).getActionBarColor();
        firebaseUtil=new FirebaseUtil();
        super.onCreate(savedInstanceState);
        // Created only after super.onCreate; the null checks in the lifecycle and location methods
        // cover calls that come before this line.
        locationManager = new MyLocationManager(this, "");
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the saved language when one is set, so this screen's
        // resources use that language; an empty value keeps the system locale.
        prefs=new MyPreferencesManager(newBase);
        String lang=prefs.loadStringPreferences("user_lang_pref");
        if(!lang.isEmpty()) {
            super.attachBaseContext(MyContextWrapper.wrap(newBase, lang));
        }
        else super.attachBaseContext(newBase);
    }

    @Override
    protected void logEvent(final String eventName, String param, String value) {
        // A null or empty value is recorded as "load", so the event always carries a value; the
        // Flurry call itself is posted to the UI thread.
        if(value==null || value.isEmpty()) value="load";
        final HashMap<String,String> eventValue = new HashMap<String, String>();
        eventValue.put(param, value);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FlurryUtil.logEvent(eventName, eventValue);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Log.d("RegionBindActivity", "home click");
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public String getCurrentRegionId() {
        Settings settings = new Settings();
        return settings.getAppId(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (locationManager != null) {
            locationManager.startPeriodicUpdates();
        }
    }

    @Override
    protected void logAction(String actionName) {
        firebaseUtil.logEvent(actionName,new Bundle());
    }

    @Override
    public void onRegionSelected(String id, String name) {
        // A new BindHelper per selection reloads the map borders from prefs. The click source is
        // always BinderModule and no point is passed.
        BindHelper helper=new BindHelper(prefs);
        helper.openRegionActivity(this,this,id,name,null, BindHelper.ClickSource.BinderModule);
    }

    @Override
    protected Location getLastLocation() {
        if (locationManager != null) {
            return locationManager.getLocation();
        }
        return null;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (locationManager != null) {
            locationManager.stopPeriodicUpdates();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (locationManager != null) {
            locationManager.disconnectClient();
        }
    }

    /**
     * Maps EventTracker's category, action and label onto logEvent's event name, parameter key and
     * value, so a null label is logged as "load".
     */
    @Override
    public void sendEvent(String category, String action, String label) {
        logEvent(category,action,label);
    }

    @Override
    public void sendFirebaseEvent(String action) {
        firebaseUtil.logEvent(action,new Bundle());
    }

    /**
     * Reports every database name as present, whatever name is passed.
     */
    @Override
    protected boolean hasDatabase(String dbNAme) {
        return true;
    }
}
