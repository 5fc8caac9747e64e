/*
 * Runs the settings, about and update screens under Robolectric and checks what each shows and
 * what each tap stores or starts. Each test starts from the state Fixtures.installCity leaves in
 * the application, then reads and writes preferences through one MyPreferencesManager. The map
 * screen's drawer leads to the about and settings screens; settings is otherwise built straight
 * from an intent and given an idle main looper, so work it posts is done before any assertion.
 * Dates come from epoch-second strings in preferences, and the tests compare their formatted text
 * in English and, after a language switch, in Russian.
 */
package com.beldario.appid1849;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.beldario.appid1849.activities.DownloadState;
import com.beldario.appid1849.activities.SearchGlActivity;
import com.beldario.appid1849.activities.SplashActivity;
import com.beldario.appid1849.activities.UpdateActivity;
import com.beldario.appid1849.helper.Helper;
import com.beldario.appid1849.helper.MyPreferencesManager;
import com.beldario.appid1849.helper.Prefs;
import com.beldario.appid1849.preferences.SettingsActivity;
import com.beldario.appid1849.start.StartActivity;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Filled in setUp before each test, so every test reads the same application instance.
     */
    private Application app;
    private MyPreferencesManager prefs;

    @Before
    public void setUp() throws Exception {
        // installCity runs before the preferences manager is made, so the manager reads what that
        // setup wrote.
        app = RuntimeEnvironment.getApplication();
        Fixtures.installCity(app);
        prefs = new MyPreferencesManager(app);
    }

    @Test
    public void drawerOpensAboutAndSettings() {
        // setup() drives create, start and resume, so the navigation drawer and its menu exist
        // before any item is picked.
        SearchGlActivity map = Robolectric.buildActivity(SearchGlActivity.class).setup().get();
        Menu drawer = ((NavigationView) map.findViewById(R.id.nav_view)).getMenu();
        map.onNavigationItemSelected(drawer.findItem(R.id.nav_about));
        // The about screen is built from the exact intent the map started, so any extras it
        // carries reach the screen under test.
        Activity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(map).getNextStartedActivity()).setup().get();
        // The first child of the content view holds the app name and version text on two lines.
        assertEquals(app.getString(R.string.app_name) + "\nVersion 1.0", text(((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0)));

        map.onNavigationItemSelected(drawer.findItem(R.id.nav_settings));
        // Settings is started for a result, so the shadow records it as a request with a code
        // rather than as a plain start.
        ShadowActivity.IntentForResult forResult = shadowOf(map).getNextStartedActivityForResult();
        assertEquals(242, forResult.requestCode);
        SettingsActivity settings = settings(forResult.intent);
        // The size text is the resource label plus the database size left by installCity, here 10
        // Mb.
        assertEquals(app.getString(R.string.size_of_database) + ": 10 Mb", text(settings, R.id.settings_db_build_size));
        assertEquals(View.GONE, settings.findViewById(R.id.settings_update_db).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.settings_sd_container).getVisibility());
        // The installed current map can be deleted; then its download is offered.
        assertEquals("Delete", text(settings, R.id.settings_vector_button));
        // Deleting asks first: the click only opens a dialog, and nothing is removed until its
        // positive button is pressed.
        settings.findViewById(R.id.settings_vector_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The deletion finishes on the main looper, so the file check and the button text must
        // wait for this idle.
        idle();
        // The installed map's folder under the app folder is gone after the confirmed delete.
        assertFalse(new File(new Helper(app).getMobotexFolder() + "offlineMap1849-gh").exists());
        assertEquals("Download", text(settings, R.id.settings_vector_button));
        settings.findViewById(R.id.settings_open_close).performClick();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void choicesAreSavedAndTrackerLogShown() {
        // Every choice below takes effect at once, with no save step, so each assertion reads the
        // stored value right after the tap.
        SettingsActivity settings = settings(new Intent(app, SettingsActivity.class));
        RadioGroup units = settings.findViewById(R.id.settings_mil_kil);
        // Checking one radio button unchecks the other, and each check updates the stored unit:
        // miles, then back to kilometres.
        units.check(R.id.settings_mil);
        assertTrue(Prefs.isMiles());
        units.check(R.id.settings_kil);
        assertFalse(Prefs.isMiles());
        CheckBox ads = settings.findViewById(R.id.settings_tailor_ads);
        // One check sets both the ad consent library's status to PERSONALIZED and the app's own
        // tailored-ads flag.
        ads.setChecked(true);
        assertEquals(ConsentStatus.PERSONALIZED, ConsentInformation.getInstance(app).getConsentStatus());
        assertTrue(Prefs.isTailorAds());
        CheckBox analytics = settings.findViewById(R.id.settings_analytics);
        analytics.setChecked(true);
        assertTrue(Prefs.isCanSendAnalytics());
        analytics.setChecked(false);
        assertFalse(Prefs.isCanSendAnalytics());

        // The log holds two entries with millisecond timestamps; the second, 1546344000000, is
        // both the last and the largest, and the toast shows it as 1 Jan 2019.
        prefs.saveStringPreferences(DownloadState.TRACKER_LOG, "[{\"ts\":1000},{\"ts\":1546344000000}]");
        // A long press on the database title is the hidden way to show the tracker log date in a
        // toast.
        settings.findViewById(R.id.settings_db_title).performLongClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Last Tl date:: 1 Jan 2019"));

        settings.findViewById(R.id.settings_detail).performClick();
        // Picking item 2 in the detail dialog stores 2 as the map style level, sets RESULT_OK and
        // closes settings.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(2, prefs.loadIntPreferences("saved_map_style_level"));
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertTrue(settings.isFinishing());

        // A cancelled storage request (no results) closes the screen like a refusal.
        SettingsActivity cancelled = settings(new Intent(app, SettingsActivity.class));
        // Empty permission and result arrays stand for a request the user dismissed; the screen
        // must finish just as it does on a refusal.
        cancelled.onRequestPermissionsResult(112, new String[0], new int[0]);
        assertTrue(cancelled.isFinishing());
    }

    @Test
    public void languageSwitchRestartsFromSplashInIt() throws Exception {
        SettingsActivity settings = settings(new Intent(app, SettingsActivity.class));
        ((Spinner) settings.findViewById(R.id.settings_langs_spinner)).setSelection(4);
        // The language change and the restart are posted to the main looper, so they run only
        // during this idle.
        idle();
        assertEquals("ru", prefs.loadStringPreferences("user_lang_pref"));
        assertTrue(settings.isFinishing());
        // Settings restarts the app from SplashActivity rather than recreating itself, so the new
        // language applies from the first screen on.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        // Robolectric reports the spinner's pick twice (set, then layout); one restart is followed.
        shadowOf(app).clearNextStartedActivities();
        // Only create() is run on the splash screen, since it hands on to the map from background
        // work rather than from its own lifecycle.
        Robolectric.buildActivity(SplashActivity.class, next).create();
        // The splash work runs on another thread and reports on the main looper, so the loop
        // sleeps and idles up to 100 times, about 10 seconds, until an activity is started.
        for (int i = 0; i < 100 && (next = shadowOf(app).getNextStartedActivity()) == null; i++) {
            Thread.sleep(100);
            idle();
        }
        // get() without setup() is enough here: only the locale of the activity's resources is
        // checked, not its views.
        Activity map = Robolectric.buildActivity(SearchGlActivity.class, next).get();
        assertEquals("ru", map.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // Opened again in Russian: nothing restarts, dates put the day first.
        prefs.saveStringPreferences("db_build_date_device_1849", "1546344000");
        settings = settings(new Intent(app, SettingsActivity.class));
        // The stored language already matches the current locale, so opening settings now must not
        // start any activity.
        assertNull(shadowOf(app).getNextStartedActivity());
        settings.findViewById(R.id.settings_db_info).performClick();
        assertTrue(dialogMessage().startsWith("DB version (Device): 01 января 2019\n"));
    }

    @Test
    public void versionTextsAndDbUpdate() {
        // Noon UTC, the same day in every usual time zone.
        prefs.saveStringPreferences("map_build_date_v3_device_1849", "1546344000");
        prefs.saveStringPreferences("map_build_date_v3_server_1849", "1700049600");
        prefs.saveStringPreferences("db_build_date_server_1849", "1700049600");
        // A device date that is not a number is shown as Unknown rather than failing the dialog.
        prefs.saveStringPreferences("db_build_date_device_1849", "x");
        SettingsActivity settings = settings(new Intent(app, SettingsActivity.class));
        settings.findViewById(R.id.settings_offline_map_info).performClick();
        assertEquals("Map version (Device): January 01 2019\nMap version (Server): November 15 2023", dialogMessage());
        settings.findViewById(R.id.settings_db_info).performClick();
        assertEquals("DB version (Device): Unknown\nDB version (Server): November 15 2023", dialogMessage());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.settings_map_build_alert).getVisibility());
        assertEquals("Update", text(settings, R.id.settings_vector_button));

        settings.findViewById(R.id.settings_update_db).performClick();
        // The update button only sets the need-update flag to 1 and hands over to StartActivity,
        // which does the download.
        assertEquals(1, prefs.loadIntPreferences("is_db_need_update"));
        assertEquals(StartActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void updateScreenButtons() {
        // UpdateActivity has three buttons; each is checked in turn, and the close button needs a
        // fresh screen because update_open finishes the first one.
        UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        update.findViewById(R.id.update_button).performClick();
        // Going to the store records that the renew button was clicked before the market intent is
        // sent.
        assertTrue(prefs.loadBooleanPreferences(UpdateActivity.renewClickedPref));
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().startsWith("market://details"));
        update.findViewById(R.id.update_open).performClick();
        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(update.isFinishing());
        update = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        update.findViewById(R.id.update_close).performClick();
        assertTrue(update.isFinishing());
    }

    /**
     * Builds a settings screen from the given intent and idles the main looper, so posted setup
     * work is done before the caller looks at views.
     */
    private SettingsActivity settings(Intent intent) {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        idle();
        return settings;
    }

    /**
     * Runs every task already queued on the main looper; tasks posted by other threads after this
     * call wait for the next idle.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return text(activity.findViewById(id));
    }

    /**
     * Throws ClassCastException if the view is not a TextView.
     */
    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * Reads the message of the most recent alert dialog, so it must be called right after the
     * click that opens the dialog.
     */
    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}
