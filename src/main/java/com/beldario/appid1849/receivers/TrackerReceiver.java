/*
 * Turns tracking off in response to a broadcast with the action "stop", by storing false under the
 * tracking-enabled preference key that DownloadState defines.
 */
package com.beldario.appid1849.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.beldario.appid1849.activities.DownloadState;
import com.beldario.appid1849.helper.MyPreferencesManager;

public class TrackerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("TrackerReceiver", "onReceive");
         // A null intent, or any action other than "stop", leaves the preference unchanged.
         if(intent != null) {
             if(intent.getAction().equals("stop")) {
                 MyPreferencesManager savePreferenceManager = new MyPreferencesManager(context);
                 savePreferenceManager.saveBooleanPreferences(DownloadState.TRACKING_ENABLED_KEY, false);
             }
         }
    }
}
