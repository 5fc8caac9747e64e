/*
 * Robolectric tests of the background jobs: the config fetch and its daily alarm, the new map or
 * database notification, BinderService, the picture downloads and the tracker stop. Every HTTP
 * request goes to a MockWebServer on port 80. Its dispatcher echoes the path back, so each saved
 * file shows which request produced it. The field menu is the one state the tests share with the
 * dispatcher. The helpers run an IntentService synchronously, then poll with waitFor until
 * background writes or service starts appear.
 */
package com.beldario.appid1849;

import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.beldario.appid1849.activities.DownloadState;
import com.beldario.appid1849.activities.SplashActivity;
import com.beldario.appid1849.helper.Helper;
import com.beldario.appid1849.helper.MyPreferencesManager;
import com.beldario.appid1849.notifications.AlarmReceiver;
import com.beldario.appid1849.notifications.NewMapOrDbService;
import com.beldario.appid1849.preferences.SettingsActivity;
import com.beldario.appid1849.receivers.TrackerReceiver;
import com.beldario.appid1849.services.BinderService;
import com.beldario.appid1849.services.ConfigService;
import com.beldario.appid1849.services.DownloadPicsService;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.Callable;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    private Application app;
    private MockWebServer server;
    /**
     * Each test sets menu before a service asks for the menu. While it is empty, the menu request
     * gets a 404.
     */
    private String menu = "";

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = Fixtures.server(80);
        // The menu request gets this.menu (404 while empty), picture 13 a 404, any other "served <path>".
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                boolean isMenu = request.getPath().contains("getMainMenuV2");
                boolean missing = isMenu ? menu.isEmpty() : request.getPath().contains("/pics/13/");
                // For example, /api/GetDetailsJ?appId=1849&v=2 gets status 200 and the body
                // "served /api/GetDetailsJ?appId=1849&v=2", which the config assertions compare
                // word for word.
                return new MockResponse().setBody(isMenu ? menu : "served " + request.getPath()).setResponseCode(missing ? 404 : 200);
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        // Shutting the server down frees port 80 for the next test's server.
        server.shutdown();
    }

    @Test
    public void firstStartFetchesConfigAndSetsAlarmThatReschedulesItself() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).create();
        // The service start may only be recorded after the main looper runs, so it is polled
        // rather than read once.
        Intent config = waitFor(() -> shadowOf(app).getNextStartedService());
        assertEquals(ConfigService.class.getName(), config.getComponent().getClassName());
        run(ConfigService.class, config);
        assertEquals("served /api/GetDetailsJ?appId=1849&v=2", written(new File(app.getFilesDir(), "config2_1849.json")));

        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The first fetch leaves an alarm set for tomorrow afternoon.
        assertNextDay(alarm);
        // Not the reminder's weekday: the alarm only re-arms itself.
        boolean monday = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY;
        // The locale depends on whether today is Monday. Either way, the checks below expect no
        // service start and no channel_update notification.
        Locale.setDefault(monday ? new Locale("ru") : Locale.ENGLISH);
        // Robolectric matches manifest receivers by action only: hand the alarm's intent over.
        new AlarmReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
        // Handling the alarm schedules the next one, again for tomorrow in the same window.
        assertNextDay(alarms.getNextScheduledAlarm());
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(notification("channel_update"));
    }

    @Test
    public void newerMapOrDbOnServerNotifies() throws Exception {
        Fixtures.installCity(app);
        // Fixtures.installCity has written the menu file read here.
        String asset = FileUtils.readFileToString(new File(new Helper(app).getMobotexFolder() + "data/main_json_1849"), "UTF-8");
        // Only the map build date is raised above the installed value, so only the map
        // notification should follow.
        menu = asset.replace("\"map_build_date_v3_server\":\"1546300800\"", "\"map_build_date_v3_server\":\"1700049600\"");
        // The splash's silent check applies the menu and shows nothing.
        runNewMapOrDbService(false);
        assertNull(notification("channel_new"));
        // The stored key carries the app id suffix, as CenterMenuHandler does for its build dates.
        assertEquals("1700049600", new MyPreferencesManager(app).loadStringPreferences("map_build_date_v3_server_1849"));
        Notification notification = runNewMapOrDbService(true);
        assertEquals(app.getString(R.string.new_offline_map_is_available), notification.extras.getString(Notification.EXTRA_TITLE));
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, manager.getNotificationChannel("channel_new").getImportance());
        // It opens the settings, whose bottom button then opens the map.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        Robolectric.buildActivity(SettingsActivity.class, open).setup().get().findViewById(R.id.settings_open_close).performClick();
        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Clearing all notifications makes notification("channel_new") return the database notice
        // below and not the earlier map notice.
        manager.cancelAll();
        // This time only the database build date is raised, which gives the database title.
        menu = asset.replace("\"db_build_date_server\":\"1546300800\"", "\"db_build_date_server\":\"1700049600\"");
        notification = runNewMapOrDbService(true);
        assertEquals(app.getString(R.string.new_version_db_is_available), notification.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void binderServiceSavesRelationsAndConfig() throws Exception {
        run(BinderService.class, new Intent(app, BinderService.class));
        assertEquals("served /appsRelations/api/getList/module/35561/v/1/?lang=en", written(new File(app.getFilesDir(), "relations.json")));
        assertEquals("served /api.php?action=getRelation&relationVersion=3&lang=en", written(new File(app.getFilesDir(), "relations2.json")));
        assertEquals("served /api/GetDetailsJ?appId=1849&v=2", written(new File(app.getFilesDir(), "config2_1849.json")));
    }

    @Test
    public void picturesAlreadyPresentAreSkipped() throws Exception {
        File folder = new File(new Helper(app).getMobotexFolder() + "pics/1849");
        FileUtils.writeStringToFile(new File(folder, "11.jpg"), "kept", "UTF-8");
        Intent intent = new Intent(app, DownloadPicsService.class).putStringArrayListExtra("server_ids", new ArrayList<>(Arrays.asList("11", "13", "12")));
        run(DownloadPicsService.class, intent);
        assertEquals("kept", FileUtils.readFileToString(new File(folder, "11.jpg"), "UTF-8"));
        assertEquals("served /files/jsonsGuidePreview/1849/pics/12/204x204.jpg", FileUtils.readFileToString(new File(folder, "12.jpg"), "UTF-8"));
        assertTrue(new File(folder, ".nomedia").exists());
        // A picture the server doesn't have is not saved as one.
        assertFalse(new File(folder, "13.jpg").exists());
        // Only 13 and 12 are requested; 11 is skipped because its file already exists, and 13 gets
        // a 404 and is not saved.
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void trackerStopClearsTrackingFlag() {
        MyPreferencesManager prefs = new MyPreferencesManager(app);
        prefs.saveBooleanPreferences(DownloadState.TRACKER_ENABLED, true);
        // Robolectric delivers no explicit broadcast to a manifest receiver without a filter.
        new TrackerReceiver().onReceive(app, new Intent("stop"));
        assertFalse(prefs.loadBooleanPreferences(DownloadState.TRACKING_ENABLED_KEY));
    }

    /** Runs it from AlarmReceiver's intent (SplashActivity's when silent); returns its notification. */
    private Notification runNewMapOrDbService(boolean notify) {
        run(NewMapOrDbService.class, new Intent(app, NewMapOrDbService.class).putExtra("show_notifications", notify));
        return notification("channel_new");
    }

    /** As the host runs an IntentService; destroy ends its worker thread. */
    private static void run(Class<? extends IntentService> service, Intent intent) {
        // handleIntent runs onHandleIntent on the test thread. destroy is called afterwards so the
        // worker thread does not outlive the test.
        Robolectric.buildIntentService(service, intent).create().handleIntent().destroy();
    }

    private Notification notification(String channel) {
        // Returns the first posted notification on that channel, or null when there is none.
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (channel.equals(n.getChannelId())) {
                return n;
            }
        }
        return null;
    }

    /** Tomorrow between 14:00 and 17:46. */
    private static void assertNextDay(ShadowAlarmManager.ScheduledAlarm alarm) {
        Calendar at = Calendar.getInstance();
        at.add(Calendar.DAY_OF_YEAR, 1);
        int day = at.get(Calendar.DAY_OF_YEAR);
        at.setTimeInMillis(alarm.triggerAtTime);
        int minutes = at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE);
        // The expected day is today plus one day. For a trigger at 15:30, minutes is 930, which
        // lies within 840 to 1066. Only the day of year is compared, not the year.
        assertTrue(day == at.get(Calendar.DAY_OF_YEAR) && minutes >= 14 * 60 && minutes <= 17 * 60 + 46);
    }

    private static void idle() {
        // Running the pending main looper tasks lets callbacks posted from background work take
        // effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The file's text once a service's background call has written it. */
    private static String written(File file) throws Exception {
        // A missing file has length 0, so a missing or still empty file counts as not yet written.
        return waitFor(() -> file.length() > 0 ? FileUtils.readFileToString(file, "UTF-8") : null);
    }

    private static <T> T waitFor(Callable<T> check) throws Exception {
        // Up to 100 tries, 100 ms apart, gives about ten seconds. A null result means not yet, and
        // the loop idles the main looper between tries.
        for (int i = 0; i < 100; i++) {
            T value = check.call();
            if (value != null) {
                return value;
            }
            Thread.sleep(100);
            idle();
        }
        throw new AssertionError("timed out");
    }
}
