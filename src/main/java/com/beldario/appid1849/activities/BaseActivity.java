package com.beldario.appid1849.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.beldario.appid1849.helper.FlurryUtil;
import com.beldario.appid1849.helper.MyPreferencesManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the plain screens (settings, favorites). Subclasses apply the saved language in their
 * own attachBaseContext and name their log tag and action bar title through the two hooks.
 */
public abstract class BaseActivity extends AppCompatActivity {
    protected String TAG = "BaseActivity";
    protected MyPreferencesManager myPreferencesManager;

    public abstract void setTag();

    public abstract void setActionBarTitle();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTag();
        setActionBarTitle();
    }

    public void sendEvent(String name, String event) {
        // Same shape as the map screens' events, which log "load" when there is no value.
        Map<String, String> params = new HashMap<>();
        params.put(event, "load");
        FlurryUtil.logEvent(name, params);
    }
}
