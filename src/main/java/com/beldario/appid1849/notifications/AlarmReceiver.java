/*
 * Handles the daily alarm and device boot or app-update broadcasts. It re-arms the next day's
 * alarm through AlarmHelper, sends analytics events, and on one language-dependent weekday chooses
 * between background update checks and an upgrade notification. Rescheduling on every matching
 * broadcast keeps the daily cycle going. The boot actions re-create the alarm because scheduled
 * alarms do not survive a reboot.
 */
package com.beldario.appid1849.notifications;

import android.Manifest;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.beldario.appid1849.R;
import com.beldario.appid1849.activities.SplashActivity;
import com.beldario.appid1849.activities.UpdateActivity;
import com.beldario.appid1849.helper.MyPreferencesManager;
import com.beldario.appid1849.helper.NotificationHelper;
import com.beldario.appid1849.helper.Settings;
import com.beldario.appid1849.services.ConfigService;

import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

public class AlarmReceiver extends BroadcastReceiver {
    final String tag =  "AlarmReceiver";
    final int requestCode = 45323;
    final int jobId = 3444;

    AlarmHelper alarmHelper;
    private static String channelId = "channel_update";

    public AlarmReceiver() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        Log.d(tag, "action: " + action);

        // Any other action is ignored entirely.
        if (AlarmHelper.alarmAction.equals(action) ||
                action.equals(Intent.ACTION_BOOT_COMPLETED) ||
                action.equals("android.intent.action.QUICKBOOT_POWERON") ||
                action.equals(Intent.ACTION_REBOOT) ||
                action.equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
            // The next day's alarm is re-armed before anything else, so it is already scheduled
            // even if a later step throws.
            alarmHelper = new AlarmHelper(context);
            alarmHelper.scheduleNextDayTask();

            // The event reports whether fine location permission is granted and is labelled with
            // the app id from Settings.
            Tracker tracker = GoogleAnalytics.getInstance(context.getApplicationContext()).newTracker("UA-00000000-0");
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Gps")
                    .setAction("status: " + hasLocationPermission(context))
                    .setLabel(new Settings().getAppId(context))
                    .build());

            Log.d(tag, "Point");

            int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
            // The weekday for the update reminder depends on the device language
            int day = Calendar.WEDNESDAY;

            // An English-language device acts only on Mondays, a Russian one on Tuesdays, and all
            // others on Wednesdays.
            if (Locale.getDefault().getLanguage().equals("en")) {
                day = Calendar.MONDAY;
            } else if (Locale.getDefault().getLanguage().equals("ru")) {
                day = Calendar.TUESDAY;
            }

            MyPreferencesManager preferencesManager = new MyPreferencesManager(context);

            NotificationHelper notificationHelper = new NotificationHelper(context);

            // On any other weekday the receiver only reschedules the alarm and sends the first
            // event.
            if (today == day) {
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Power devices")
                        .setAction("is power: " + preferencesManager.loadBooleanPreferences(SplashActivity.powerDeviceKey))
                        .setLabel("is tablet: " + context.getResources().getBoolean(R.bool.isTablet))
                        .build());

                Random random = new Random();

                // A coin flip picks between the background update check and the upgrade path.
                if (random.nextBoolean()) {
                    Log.d(tag, "NewMapOrDbService");

                    startServiceCompat(context, NewMapOrDbService.class);

                    startServiceCompat(context, ConfigService.class);
                } else {
                    Log.d(tag, "UpdateActivity");

                    // Users who already tapped renew in UpdateActivity get the background checks
                    // instead of the upgrade notification.
                    if (preferencesManager.loadBooleanPreferences(UpdateActivity.renewClickedPref)) {
                        startServiceCompat(context, NewMapOrDbService.class);

                        startServiceCompat(context, ConfigService.class);
                    } else {
                        // Stays 0 below Android N, where the NotificationManager importance
                        // constants are not available.
                        int importance = 0;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            importance = NotificationManager.IMPORTANCE_DEFAULT;
                        }
                        notificationHelper.createNotification(
                                context.getString(R.string.app_name),
                                context.getString(R.string.get_all_offline_world_maps),
                                new Intent(context, UpdateActivity.class),
                                channelId,
                                "Full version upgrade",
                                importance);
                    }
                }
            }
        }
    }

    /**
     * From Android O, a service started from the background must use startForegroundService, which
     * obliges that service to call startForeground soon after. NewMapOrDbService does this in
     * onCreate.
     */
    private void startServiceCompat(Context context, Class<?> cls) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(new Intent(context, cls));
        } else {
            context.startService(new Intent(context, cls));
        }
    }

    /**
     * Before Android M, permissions are granted at install time, so the check reports true there.
     */
    private boolean hasLocationPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        } else {
            return true;
        }
    }
}
