/*
 * Shows an update prompt with three buttons. Renew records the click in Flurry, Firebase and a
 * stored flag, then opens the store page. Open restarts the app at SplashActivity and closes this
 * screen, and close just finishes. When a language is saved in "user_lang_pref", the activity's
 * context is wrapped with it.
 */
package com.beldario.appid1849.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.beldario.appid1849.R;
import com.beldario.appid1849.helper.AllInOne;
import com.beldario.appid1849.helper.FirebaseUtil;
import com.beldario.appid1849.helper.FlurryUtil;
import com.beldario.appid1849.helper.MyContextWrapper;
import com.beldario.appid1849.helper.MyPreferencesManager;
import com.beldario.appid1849.helper.Settings;

import java.util.HashMap;
import java.util.Map;

public class UpdateActivity extends AppCompatActivity {

    public static String renewClickedPref = "renew_clicked_pref";

    private MyPreferencesManager preferences;

    @Override
    protected void attachBaseContext(Context newBase) {
        // preferences is created here, before onCreate, because attachBaseContext runs first and
        // needs the saved language. The renew listener reuses the same instance.
        preferences = new MyPreferencesManager(newBase);

        String appLanguage = preferences.loadStringPreferences("user_lang_pref");
        if(!appLanguage.isEmpty()) {
            super.attachBaseContext(MyContextWrapper.wrap(newBase, appLanguage));
        }
        else {
            super.attachBaseContext(newBase);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		setContentView(R.layout.update);

        final FirebaseUtil firebaseUtil = new FirebaseUtil();
        firebaseUtil.logEvent("renew_activity", new Bundle());

        Button buttonRenew = (Button) findViewById(R.id.update_button);
        buttonRenew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String appId = new Settings().getAppId(UpdateActivity.this);
                // With a null value, the Flurry event carries the app id as its parameter key and
                // "load" as its value.
                logFlurryEvent("renew_to_alone", appId, null);
                firebaseUtil.logEvent("renew_click", new Bundle());
                // renewClickedPref is set to true before the store opens, and this class never
                // clears it.
                preferences.saveBooleanPreferences(renewClickedPref, true);
                AllInOne.openInAppStore("notification");
            }
        });

        Button buttonOpen = (Button) findViewById(R.id.update_open);
        buttonOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(UpdateActivity.this, SplashActivity.class));
                finish();
            }
        });

        Button buttonClose = (Button) findViewById(R.id.update_close);
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
	}

    private void logFlurryEvent(String key, String subkey, String subvalue) {
        if(subvalue == null || subvalue.isEmpty()) {
            subvalue = "load";
        }

        Map<String, String> params = new HashMap<>();
        params.put(subkey, subvalue);

        FlurryUtil.logEvent(key, params);
    }
}
