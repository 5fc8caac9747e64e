/*
 * Reacts to DownloadManager completion broadcasts for the vector map download by looking up that
 * download's status. On success it copies the server's map build date to the device entry,
 * refreshes the settings screen, lets the download screen watch unzip progress and starts
 * UnZipService on the downloaded file. On failure it shows an error toast and stops the download
 * screen's download. Either outcome unregisters the receiver from the application context, so it
 * must have been registered there; when no status row is found it stays registered. Each step is
 * reported as an analytics event.
 */
package com.beldario.appid1849.map_module;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;
import android.widget.Toast;

import com.beldario.appid1849.R;
import com.beldario.appid1849.activities.DownloadGlActivity;
import com.beldario.appid1849.helper.DownloadHelper;
import com.beldario.appid1849.helper.FlurryUtil;
import com.beldario.appid1849.helper.MyPreferencesManager;
import com.beldario.appid1849.helper.Settings;
import com.beldario.appid1849.preferences.SettingsActivity;

import java.util.HashMap;
import java.util.Map;

public class MapForgeDownloadReceiver extends BroadcastReceiver {
    final String LOG_TAG = "MapForgeReceiver";

    /**
     * The activity, helper and file name are set only by the three-argument constructor, and
     * onReceive uses all three when a download completes.
     */
    Activity activity;
    DownloadHelper downloadHelper;
    String mapFileName;

    public MapForgeDownloadReceiver(Activity activity, DownloadHelper downloadHelper, String mapFileName) {
        this.activity = activity;
        this.downloadHelper = downloadHelper;
        this.mapFileName = mapFileName;
    }

    public MapForgeDownloadReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(LOG_TAG, "ACTION");
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
            Log.d(LOG_TAG, "Download complete");
            DownloadManager.Query query = new DownloadManager.Query();
            // Only the vector map's download id is queried, so a completion broadcast for any
            // other download still reports this download's status.
            long downloadId = downloadHelper.getEnqueue(DownloadHelper.VECTOR_MAP);
            Log.d(LOG_TAG, "enqueue= "+downloadId);
            query.setFilterById(downloadId);
            DownloadManager downloadManager = downloadHelper.getDownloadManager();
            Cursor c = downloadManager.query(query);
            // No row for the queried id: only an event is logged and the receiver stays
            // registered.
            if (c.moveToFirst()) {
                int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                Log.d(LOG_TAG, "columnIndex= "+columnIndex);
                int status = c.getInt(columnIndex);
                if (DownloadManager.STATUS_SUCCESSFUL == status) {
                    sentEvent("end download success");

                    String appId = new Settings().getAppId(context);
                    MyPreferencesManager preferencesManager = new MyPreferencesManager(context);
                    String buildDateV3Server = preferencesManager.loadStringPreferences("map_build_date_v3_server_" + appId);
                    // The device build date is overwritten only when a server date was saved, and
                    // this happens before isMapBuildOutdated runs so that check sees the new
                    // value.
                    if(!buildDateV3Server.isEmpty()){
                        preferencesManager.saveStringPreferences("map_build_date_v3_device_" + appId, buildDateV3Server);
                    }

                    if(activity instanceof SettingsActivity) {
                        SettingsActivity settingsActivity = (SettingsActivity) activity;
                        if(settingsActivity.vectorButton != null) {
                            settingsActivity.vectorButton.setType("delete", 100, false, false);
                            settingsActivity.isMapBuildOutdated();
                        }
                    }

                    sentEvent("start unzip through service");
                    Log.d("Test", "Start -1");
                    if(activity instanceof DownloadGlActivity) {
                        Log.d("Test", "Start 0");
                        ((DownloadGlActivity) activity).monitorUnzipProgress();
                    }

                    // The service gets the map file name passed to the constructor under the
                    // "mapFileName" extra.
                    Intent serviceIntent = new Intent(activity, UnZipService.class);
                    serviceIntent.putExtra("mapFileName", mapFileName);
                    activity.startService(serviceIntent);
                    activity.getApplicationContext().unregisterReceiver(this);
                } else {
                    sentEvent("end download with error");
                    Toast.makeText(context, context.getString(R.string.no_free_disk_space), Toast.LENGTH_LONG).show();
                    if(activity instanceof DownloadGlActivity) {
                        ((DownloadGlActivity) activity).stopDownload();
                        ((DownloadGlActivity) activity).updateDownloadPanel();
                    }
                    activity.getApplicationContext().unregisterReceiver(this);
                }
            } else {
                sentEvent("end download, cursor is null");
            }
            c.close();
        }
        if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {
            Log.d(LOG_TAG, "ACTION_NOTIFICATION_CLICKED");
        }
    }

    /**
     * Logs a "map" analytics event through FlurryUtil with the step text under the "vector" key.
     */
    private void sentEvent(String value){
        Map<String,String> paramMap = new HashMap<>();
        paramMap.put("vector", value);
        FlurryUtil.logEvent("map", paramMap);
    }
}
