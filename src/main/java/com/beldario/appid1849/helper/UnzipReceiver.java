/*
 * Broadcast receiver that, on the "com.beldario.supermap.downloadfinished" action, refreshes the
 * DownloadGlActivity it was built with. It makes the same three calls UnZipHelper makes after
 * unzipping.
 */
package com.beldario.appid1849.helper;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.beldario.appid1849.activities.DownloadGlActivity;

public class UnzipReceiver extends BroadcastReceiver {

    Activity activity;

    final static String TAG = "UnzipReceiver";

    public UnzipReceiver(Activity activity) {
        this.activity = activity;
    }

    /**
     * Leaves activity null, so the instanceof check fails and received broadcasts change nothing.
     */
    public UnzipReceiver() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        //check action
        String action = intent.getAction();
        Log.d(TAG, "action = " + action);
        // Only this exact action string triggers the refresh; all other actions are only logged.
        if (action.equals("com.beldario.supermap.downloadfinished")) {
            if (activity instanceof DownloadGlActivity) {
                DownloadGlActivity downloadActivity = (DownloadGlActivity) activity;
                downloadActivity.updateDownloadPanel();
                downloadActivity.updateItem(downloadActivity.getCurrentItem());
                downloadActivity.refreshViews();
            }
        }
    }
}
