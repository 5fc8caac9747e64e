/*
 * Schedules a single wake-up broadcast to AlarmReceiver at a random time on the next calendar day.
 * Every call builds the same PendingIntent (same receiver, action and request code) with
 * FLAG_UPDATE_CURRENT. A new schedule therefore replaces the pending alarm instead of adding
 * another one.
 */
package com.beldario.appid1849.notifications;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.Calendar;
import java.util.Random;

public class AlarmHelper {
    /**
     * Action string that AlarmReceiver compares against to recognise this alarm.
     */
    public static String alarmAction = "com.beldario.alarm_action";
    final private String tag =  "AlarmHelper";
    final private int requestCode = 146;

    private AlarmManager alarmManager;
    private Context context;

    public AlarmHelper(Context context) {
        Log.d(tag, "Constructor call");

        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        this.context = context;
    }

    private PendingIntent createAlarmIntent() {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(alarmAction);
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Takes today's date, sets a random hour of 14 to 17, minute of 0 to 45 and second of 0 to 60,
     * then adds one day. A run on Monday at 20:00 might give Tuesday 15:32:07.
     */
    private Calendar getNextDayCalendar() {
        Calendar next = Calendar.getInstance();
        next.set(Calendar.HOUR_OF_DAY, randomInRange(14, 17));
        next.set(Calendar.MINUTE, randomInRange(0, 45));
        next.set(Calendar.SECOND, randomInRange(0, 60));

        next.add(Calendar.DAY_OF_WEEK, 1);

        return next;
    }

    public void scheduleNextDayTask() {
        Log.d(tag, "setNextDayTask call");

        Calendar calendar = getNextDayCalendar();

        PendingIntent alarmIntent = createAlarmIntent();

        // From KitKat on, the system may defer alarms set with set(), so setExact is used there to
        // keep the chosen time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setExactAlarm(alarmManager, calendar.getTimeInMillis(), alarmIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);
        }

        Log.d(tag, "Set alarm at: " + calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE) + ", " + calendar.get(Calendar.DAY_OF_WEEK));
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setExactAlarm(AlarmManager alarmManager, long triggerTime, PendingIntent alarmIntent) {
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerTime, alarmIntent);
    }

    /**
     * Both bounds are inclusive: randomInRange(14, 17) calls nextInt(4) and adds 14, giving a
     * value from 14 to 17.
     */
    private int randomInRange(int min, int max) {
        Random r = new Random();
        return r.nextInt((max - min) + 1) + min;
    }
}
