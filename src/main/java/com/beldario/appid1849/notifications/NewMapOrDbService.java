/*
 * Background job that refreshes the center menu from the server, then notifies the user when
 * stored build dates show a newer offline map or database. onHandleIntent runs on the
 * IntentService worker thread: it reads the notification flag and builds a CenterMenuHandler. Only
 * when the network is available does it fetch the menu URL, hand the parsed JSON to the handler,
 * and compare stored server and device build dates. Map dates are checked before database dates,
 * and at most one notification is posted per run.
 */
package com.beldario.appid1849.notifications;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.beldario.appid1849.R;
import com.beldario.appid1849.activities.SplashActivity;
import com.beldario.appid1849.helper.FlurryUtil;
import com.beldario.appid1849.helper.Helper;
import com.beldario.appid1849.helper.MyPreferencesManager;
import com.beldario.appid1849.helper.NotificationHelper;
import com.beldario.appid1849.helper.Settings;
import com.beldario.appid1849.preferences.SettingsActivity;
import com.beldario.appid1849.start.CenterMenuHandler;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class NewMapOrDbService extends IntentService {
    MyPreferencesManager preferencesManager;
    CenterMenuHandler menuHandler;
    /**
     * Set from the show_notifications extra, defaulting to true; false suppresses the update
     * notifications but not the menu refresh.
     */
    boolean showNotifications = true;
    private String appId = "";
    private NotificationHelper notificationHelper;

    public NewMapOrDbService() {
        super("NewMapOrDbService");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        notificationHelper = new NotificationHelper(this);

        // On Android O and later this service is started with startForegroundService, so it must
        // enter the foreground promptly. It does so with a minimal-importance notification on
        // channel_info.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intent = new Intent(this, SplashActivity.class);
            Notification notification = notificationHelper.getNotification(
                    this.getString(R.string.app_name),
                    "", intent, "channel_info",
                    "Info",
                    NotificationManager.IMPORTANCE_MIN);

            startForeground(2, notification);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        showNotifications = intent.getBooleanExtra("show_notifications", true);
        preferencesManager = new MyPreferencesManager(this);

        appId = new Settings().getAppId(this);

        menuHandler = new CenterMenuHandler(this, preferencesManager, appId);
        // Without connectivity nothing further happens, including the build-date check.
        boolean isInternet = new Helper(this).isInternetAvailable();
        if (isInternet) {
            Settings settings = new Settings();
            String url = settings.getCenterMenuUrl(appId);
            makeRequest(url);
        }
    }

    /**
     * Runs a blocking OkHttp call on the worker thread. A successful reply is parsed with
     * json-simple and handed to CenterMenuHandler.parseCenterMenu.
     */
    private void makeRequest(String url) {
        try {
            OkHttpClient okHttpClient = new OkHttpClient();
            Request request = new Request.Builder().url(url).build();
            Response response = okHttpClient.newCall(request).execute();
            String responseBody = response.body().string();
            if(response.isSuccessful()){
                JSONParser jsonParser = new JSONParser();
                Object json = jsonParser.parse(responseBody);
                if (json != null) {
                    menuHandler.parseCenterMenu((JSONObject) json);
                }
            }
        } catch (IOException ex) {
            FlurryUtil.onError(NewMapOrDbService.class.getSimpleName(), "makeRequest IOException", ex);
        } catch (ParseException ex) {
            FlurryUtil.onError(NewMapOrDbService.class.getSimpleName(), "makeRequest ParseException", ex);
        }

        // Runs after the request whether or not it succeeded, comparing whatever build dates are
        // stored at that point.
        checkBuildDates();
    }

    private void checkBuildDates() {
        String serverMapBuildDate = preferencesManager.loadStringPreferences("map_build_date_v3_server_" + appId);
        String deviceMapBuildDate = preferencesManager.loadStringPreferences("map_build_date_v3_device_" + appId);

        // An empty device date, or any mismatch with the server date, counts as an update. For
        // example, server value A against device value B triggers the map notice, and the database
        // dates are not looked at.
        if (deviceMapBuildDate.isEmpty() || !serverMapBuildDate.equals(deviceMapBuildDate)) {
            if (showNotifications) {
                showUpdateNotification(this.getString(R.string.new_offline_map_is_available));
            }
        } else {
            String serverDbBuildDate = preferencesManager.loadStringPreferences("db_build_date_server_" + appId);
            String deviceDbBuildDate = preferencesManager.loadStringPreferences("db_build_date_device_" + appId);

            // Database dates are compared the same way, but only once the map dates match.
            if (deviceDbBuildDate.isEmpty() || !serverDbBuildDate.equals(deviceDbBuildDate)) {
                if (showNotifications) {
                    showUpdateNotification(this.getString(R.string.new_version_db_is_available));
                }
            }
        }
    }

    private void showUpdateNotification(String title) {
        Log.d("NewMapOrDbService", "needUpdateFromService");

        Intent intent = new Intent(this, SettingsActivity.class);
        // Lets SettingsActivity tell that it was opened from this notification.
        intent.putExtra("is_from_service", true);

        String channelId = "channel_new";

        int importance = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            importance = NotificationManager.IMPORTANCE_DEFAULT;
        }
        notificationHelper.createNotification(
                title,
                getString(R.string.touch_to_renew),
                intent,
                channelId,
                getString(R.string.new_offline_map_is_available),
                importance);
    }
}
