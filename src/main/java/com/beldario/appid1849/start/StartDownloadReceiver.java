/*
 * onReceive first checks that the broadcast is a download completion and that its id matches the
 * one stored under "download_helper_enqueue_db". It then unregisters itself and asks
 * DownloadManager for that download's status. On success it starts CopyDatabaseService with the
 * two hashes; otherwise it calls openMainScreen. setOldHash and setSqliteHash must be called
 * before the broadcast arrives, because onReceive reads both fields once. The activity is also
 * expected to have registered this receiver.
 */
package com.beldario.appid1849.start;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import com.beldario.appid1849.helper.DownloadHelper;
import com.beldario.appid1849.helper.FirebaseUtil;
import com.beldario.appid1849.helper.MyPreferencesManager;

/**
 * Waits for the database download that StartInitActivity started and hands the file to
 * CopyDatabaseService, which then opens the map. A failed download opens the map without it.
 */
public class StartDownloadReceiver extends BroadcastReceiver {
    private final StartInitActivity activity;
    private final DownloadHelper downloadHelper;
    private final MyPreferencesManager preferences;
    private final FirebaseUtil firebaseUtil;
    /**
     * An empty oldHash marks a device that had no database before. onReceive then logs the
     * new_user_* analytics events.
     */
    private String oldHash = "";
    private String sqliteHash = "";

    public StartDownloadReceiver(StartInitActivity activity, DownloadHelper downloadHelper,
                                 MyPreferencesManager preferences, FirebaseUtil firebaseUtil) {
        this.activity = activity;
        this.downloadHelper = downloadHelper;
        this.preferences = preferences;
        this.firebaseUtil = firebaseUtil;
    }

    public void setOldHash(String oldHash) {
        this.oldHash = oldHash;
    }

    public void setSqliteHash(String sqliteHash) {
        this.sqliteHash = sqliteHash;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
            return;
        }
        // Every finished download is announced; only the one DownloadHelper.startDownloadSQLite
        // stored is the database.
        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        // Another download's broadcast leaves the receiver registered, so it keeps waiting for the
        // database's.
        if (downloadId != preferences.loadLongPreferences("download_helper_enqueue_db")) {
            return;
        }
        // Unregistering first means only one completion is handled. If the activity never
        // registered this receiver, unregisterReceiver throws IllegalArgumentException.
        activity.unregisterReceiver(this);

        boolean success = false;
        // A null cursor, or one with no row (for example a removed download), leaves success
        // false, which counts as a failed download.
        Cursor cursor = downloadHelper.getDownloadManager().query(new DownloadManager.Query().setFilterById(downloadId));
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                success = status == DownloadManager.STATUS_SUCCESSFUL;
            }
            cursor.close();
        }
        Log.d("StartDownloadReceiver", "db download " + downloadId + " success: " + success);

        if (success) {
            if (oldHash.isEmpty()) {
                firebaseUtil.logEvent("new_user_db_download_success", new Bundle());
            }
            Intent copy = new Intent(activity, CopyDatabaseService.class);
            // These are the hashes passed to the setters; if a setter was never called, the
            // service gets an empty string.
            copy.putExtra("newHash", sqliteHash);
            copy.putExtra("oldHash", oldHash);
            activity.startService(copy);
        } else {
            if (oldHash.isEmpty()) {
                firebaseUtil.logEvent("new_user_db_download_error", new Bundle());
            }
            activity.openMainScreen();
        }
    }
}
