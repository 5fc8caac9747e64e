/*
 * Decides where the app goes on launch. onCreate starts a background reachability check. A
 * successful response leads to the consent request, which stores the ad-tailoring choice and may
 * start analytics before calling initializeApp; any failure goes straight to initializeApp.
 * initializeApp must run before the parsing and event methods, because it creates the preferences,
 * Firebase helper and map binder they use. The data of a view intent is matched against a fixed
 * series of coordinate templates, and the first match sets the shared point, zoom and label
 * fields. The result then chooses between the map screen, the start screen and the store page.
 */
package com.beldario.appid1849.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.facebook.device.yearclass.DeviceInfo;
import com.flurry.android.FlurryAgent;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.beldario.appid1849.binder_module.BindHelper;
import com.beldario.appid1849.callbacks.EventTracker;
import com.beldario.appid1849.callbacks.PairCallback;
import com.beldario.appid1849.helper.AllInOne;
import com.beldario.appid1849.helper.FirebaseUtil;
import com.beldario.appid1849.helper.FlurryUtil;
import com.beldario.appid1849.helper.GDPR;
import com.beldario.appid1849.helper.MyPreferencesManager;
import com.beldario.appid1849.helper.Prefs;
import com.beldario.appid1849.helper.Settings;
import com.beldario.appid1849.keys.ApiKeyProvider;
import com.beldario.appid1849.expansion.StartHelper;
import com.beldario.appid1849.notifications.AlarmHelper;
import com.beldario.appid1849.notifications.NewMapOrDbService;
import com.beldario.appid1849.objects.MyGeoPoint;
import com.beldario.appid1849.services.ConfigService;
import com.beldario.appid1849.start.StartActivity;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.fabric.sdk.android.Fabric;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.oscim.core.GeoPoint;

public class SplashActivity extends AppCompatActivity implements PairCallback, EventTracker {

    public static String powerDeviceKey = "is_power_device";
    private FirebaseUtil firebaseUtil;
    private BindHelper mapBinder;
    MyPreferencesManager preferences;
    /**
     * These hold the point, zoom and label parsed from a view intent. They keep their defaults (0,
     * 0, 0 and empty) when no template matches, and they are passed on to SearchGlActivity and to
     * onPairReceived.
     */
    private double pointLatitude = 0;
    private double pointLongitude = 0;
    private int zoom = 0;
    private String label = "";
    private String appId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobileAds.initialize(this);
        checkServerAvailable();
    }

    private void checkServerAvailable() {
        AsyncTask<String, Void, Boolean> task = new AsyncTask<String, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(String... params) {
                return isServerReachable(params);
            }

            @Override
            protected void onPostExecute(Boolean value) {
                onResult(value);
            }

            // Each check builds a new client with 7-second connect, read and write timeouts. Only
            // a successful (2xx) response counts as reachable, and an IOException counts as
            // unreachable; try-with-resources closes the response.
            protected Boolean isServerReachable(String... params) {
                OkHttpClient okHttpClient = new OkHttpClient.Builder()
                        .connectTimeout(7, TimeUnit.SECONDS)
                        .readTimeout(7, TimeUnit.SECONDS)
                        .writeTimeout(7, TimeUnit.SECONDS)
                        .build();
                try {
                    String url = params[0];
                    Request request = new Request.Builder().url(url).build();
                    try (Response response = okHttpClient.newCall(request).execute()) {
                        return response.isSuccessful();
                    }
                } catch (IOException e) {
                    return false;
                }
            }

            protected void onResult(Boolean value) {
                Log.d("SplashActivity", "onPostExecute");
                // A reachable server leads to the consent flow, which itself ends in
                // initializeApp. Otherwise consent is skipped, and Prefs.setTailorAds is not
                // called on this path.
                if(value) {
                    requestConsent();
                }
                else {
                    initializeApp();
                }
            }

        };

        // Running on the thread pool executor keeps this check from queuing behind other
        // AsyncTasks on the default serial executor. The URL is the task's only parameter.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Settings.getCenterMenuUrl("7"));
    }

    /**
     * The shared helpers are created first because savePowerDeviceFlag, the scheme parsing and the
     * Firebase event methods all use them. An empty stored hash for this app id is treated as a
     * first launch: the config service starts, a next-day alarm is scheduled, and isMapReady will
     * return false. finish() closes the splash after whichever screen or store page was opened.
     */
    private void initializeApp() {
        preferences = new MyPreferencesManager(this);
        appId = new Settings().getAppId(this);
        firebaseUtil = new FirebaseUtil();

        String sqlitePreferencesKey = "sqlite_hash_" + appId;
        String sqliteHash = preferences.loadStringPreferences(sqlitePreferencesKey);
        mapBinder = new BindHelper(preferences);

        if (Prefs.isCanSendAnalytics()) {
            Fabric.with(this, new Crashlytics());
        }

        if (sqliteHash.equals("")) {
            Intent intent = new Intent(this, ConfigService.class);
            startService(intent);
            new AlarmHelper(SplashActivity.this).scheduleNextDayTask();
        }

        savePowerDeviceFlag();
        launchByScheme(sqliteHash);
        finish();
    }

    private void requestConsent() {
        ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        String[] publisherIds = {"pub-0000000000000000"};
        // Both listener methods end in initializeApp, so the app continues whether the consent
        // update succeeds or fails.
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                Log.d("SplashActivity", "consentStatus: " + consentStatus);
                boolean isTailoredAds;
                // Inside the EEA, or when the location is unknown, ads are tailored only on an
                // explicit PERSONALIZED status. Elsewhere they are tailored unless the status is
                // NON_PERSONALIZED, so UNKNOWN means tailored ads outside the EEA and untailored
                // ones inside it.
                if(consentInformation.isRequestLocationInEeaOrUnknown()) {
                    Log.d("SplashActivity", "User from EU");
                    isTailoredAds = consentStatus == ConsentStatus.PERSONALIZED;
                }
                else {
                    Log.d("SplashActivity", "User NOT from EU");
                    isTailoredAds = consentStatus != ConsentStatus.NON_PERSONALIZED;
                }

                Prefs.setTailorAds(isTailoredAds);
                GDPR.saveIsUseAnalyticsStatus();

                // Flurry, Firebase Analytics collection and Crashlytics are started only when
                // Prefs reports that analytics may be sent.
                if(Prefs.isCanSendAnalytics()) {
                    new FlurryAgent.Builder()
                            .withLogEnabled(true)
                            .withCaptureUncaughtExceptions(true)
                            .withContinueSessionMillis(10)
                            .withLogLevel(Log.VERBOSE)
                            .build(SplashActivity.this, new ApiKeyProvider().getKey());

                    FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(SplashActivity.this);
                    firebaseAnalytics.setAnalyticsCollectionEnabled(true);

                    Fabric.with(SplashActivity.this, new Crashlytics());
                }
                initializeApp();
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                Log.e("SplashActivity", "errorDescription: " + errorDescription);
                initializeApp();
            }
        });
    }

    /**
     * There are three outcomes. A parsed point inside the map borders leads to launchNextScreen,
     * and so does no parsed point at all. A parsed point outside the borders opens the store page
     * instead, and no app screen is started.
     */
    private void launchByScheme(String sqliteHash) {
        boolean isHaveScheme = parseSchemeIntent();
        Log.d("SplashActivity", "isHaveScheme: " + isHaveScheme);

        if(isHaveScheme && mapBinder.isWithinBorders(pointLatitude, pointLongitude)) {
            Log.d("SplashActivity", "isHaveScheme && isPointOnMap");
            launchNextScreen(sqliteHash);
        }
        else if (isHaveScheme && !mapBinder.isWithinBorders(pointLatitude, pointLongitude)) {
            openStorePage();
        }
        else {
            launchNextScreen(sqliteHash);
        }
    }

    private void savePowerDeviceFlag() {
        int numCores = DeviceInfo.getNumberOfCPUCores();
        long totalMemoryBytes = DeviceInfo.getTotalMemory(this);
        // Needs at least four cores and more than 2621440 KiB (2.5 GiB) of total memory; the
        // flag is only ever set to true here, never cleared.
        if(numCores >= 4 && totalMemoryBytes > 2621440L * 1024) {
            preferences.saveBooleanPreferences(powerDeviceKey, true);
        }
    }

    private void openStorePage() {
        AllInOne.openInAppStore("splash");
    }

    /**
     * The map screen opens only when isMapReady accepts the stored hash, the map files and the
     * database. In that case the leftover database file is removed, NewMapOrDbService starts with
     * show_notifications false, and the parsed point, zoom and label go to SearchGlActivity.
     * Otherwise StartActivity is opened.
     */
    private void launchNextScreen(String sqliteHash) {
        if (isMapReady(sqliteHash)) {
            Log.d("SplashActivity", "All resources inside");
            removeOldDatabase();

            Intent intentService = new Intent(this, NewMapOrDbService.class);
            intentService.putExtra("show_notifications", false);
            startService(intentService);

            Intent intent = new Intent(SplashActivity.this, SearchGlActivity.class);
            intent.putExtra("is_need_start_activity", true);
            intent.putExtra("map_trigger", "offline_map");
            intent.putExtra("zoom", zoom);
            intent.putExtra("label", label);
            intent.putExtra("latitude", pointLatitude);
            intent.putExtra("longitude", pointLongitude);
            startActivity(intent);
        }
        else {
            Intent intent = new Intent(SplashActivity.this, StartActivity.class);
            intent.putExtra("is_need_easymap_activity", true);
            startActivity(intent);
        }
    }

    /**
     * Only a view intent is parsed. isHaveScheme is never changed, so the method returns true only
     * through an early return after a template matches, and false on every other path.
     */
    private boolean parseSchemeIntent() {
        boolean isHaveScheme = false;
        Intent intent = getIntent();
        String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
            Uri uri = intent.getData();
            Log.d("SplashActivity", "uri.getSchemeSpecificPart(): " + uri.getSchemeSpecificPart());
            String buff = uri.getSchemeSpecificPart();
            if(buff != null) {
                sendFirebaseEvent("scheme_1");

                // Known host prefixes are stripped so the rest starts with the coordinates or the
                // query. For example, "//maps.google.com/55.7,37.6" becomes "55.7,37.6".
                if(buff.contains("mapsite.example")) {
                    buff = buff.replace("//www.mapsite.example?", "").replace("//mapsite.example?", "");
                }
                if(buff.contains("maps.google.com")) {
                    buff = buff.replace("//www.maps.google.com/", "").replace("//maps.google.com/", "");
                }

                // Removes every run of whitespace, non-breaking spaces and '|' characters, since
                // the character class also lists '|'. This lets "55.7, 37.6" match template 0 as
                // "55.7,37.6".
                buff = buff.replaceAll("[\\s|\\u00A0]+", "");

                Log.d("SplashActivity", "Template 0");
                // Templates are tried in a fixed order and the first match wins. Each template
                // needs the coordinates it returns to have a decimal point, so a plain "55,37"
                // matches none of them.
                GeoPoint gp = parseSimpleCoords(buff);
                if (gp != null) {
                    storePoint(gp);
                    return true;
                }

                Log.d("SplashActivity", "Template 1");
                gp = parseQueryCoordsLabel(buff);
                if (gp != null) {
                    storePoint(gp);
                    return true;
                }

                Log.d("SplashActivity", "Template 2");
                gp = parseCoordsZoomSuffix(buff);
                if(gp != null) {
                    storePoint(gp);
                    return true;
                }

                Log.d("SplashActivity", "Template 3");
                gp = parseZeroQueryCoords(buff);
                if(gp != null) {
                    storePoint(gp);
                    return true;
                }

                Log.d("SplashActivity", "Template 4");
                gp = parseQueryCoordsZoom(buff);
                if(gp != null) {
                    storePoint(gp);
                    return true;
                }

                Log.d("SplashActivity", "Template 5");
                gp = parseCoordsQueryLabelZoom(buff);
                if(gp != null) {
                    storePoint(gp);
                    return true;
                }

                Log.d("SplashActivity", "Template 6");
                gp = parseCoordsZoomQuery(buff);
                if(gp != null) {
                    storePoint(gp);
                    return true;
                }

                Log.d("SplashActivity", "Template 7");
                gp = parseZeroQueryLabel(buff);
                if(gp != null) {
                    storePoint(gp);
                    return true;
                }

                // When nothing matches, the cleaned text is reported to Flurry and Firebase, and
                // the method falls through to return false.
                sendEvent("scheme", "error", buff);
                Log.d("SplashActivity", "Template error: " + buff);

                Bundle params = new Bundle();
                params.putString("value", buff);
                logFirebaseEvent("scheme_error", params);
            }
        }

        return isHaveScheme;
    }

    /**
     * Looks in the folder that holds user_db.sqlite for the file name that Settings supplies, and
     * deletes that file if it exists. A failed delete is only logged, and any exception is
     * reported to Flurry and swallowed so the launch continues.
     */
    private void removeOldDatabase() {
        try {
            String databaseDir = getDatabasePath("user_db.sqlite").getParent();
            String oldDbName = new Settings().getDbFileNameIfDbNotExisting(this);

            File oldDatabase = new File(databaseDir + "/" + oldDbName);
            if (oldDatabase.exists()) {
                boolean deleteResult = oldDatabase.delete();

                if (deleteResult) {
                    Log.d("SplashActivity", "Old db deleted");
                }
                else {
                    Log.d("SplashActivity", "Error while deleting old db");
                }
            }
        }
        catch (Exception e) {
            FlurryUtil.onError("SplashActivity", "removeOldDatabase", e);
        }
    }

    /**
     * Accepts only a whole string of the form "lat,lon", such as "55.75,37.62". The anchored
     * pattern can match at most once, so the loop returns on its first pass or not at all.
     */
    private GeoPoint parseSimpleCoords(String buff) {
        String templateSimpleCoords = "^-?[0-9]+\\.[0-9]+,-?[0-9]+\\.[0-9]+$";

        Pattern pattern = Pattern.compile(templateSimpleCoords);
        Matcher matcher = pattern.matcher(buff);

        while (matcher.find())
        {
            String part    = buff.substring(matcher.start(),matcher.end());
            return toGeoPoint(part);
        }
        return null;
    }

    private GeoPoint parseQueryCoordsLabel(String buff) {
        // Example: "55.7,37.6?q=55.8,37.7(Home)&z=14" gives the point 55.8,37.7 from the q= part,
        // zoom 14 and the label "Home" (template 5 has the same pattern, so it is never reached).
        String templatePart1 = "^-?[0-9]+\\.[0-9]+,-?[0-9]+\\.[0-9]+\\?q=-?[0-9]+\\.[0-9]+,-?[0-9]+\\.[0-9]+\\(.+\\)&z=[0-9]+$";
        // [?q=] is a character class that matches a single '?', 'q' or '='. The find starts at the
        // first '?' and, being greedy, ends at the last '(', so start+3 skips "?q=" and end-1
        // drops the "(".
        String zeroTemplate = "[?q=].+[.].+[,].+[.].+[(]";

        Pattern pattern = Pattern.compile(templatePart1);
        Matcher matcher = pattern.matcher(buff);

        while (matcher.find())
        {
            pattern = Pattern.compile(zeroTemplate);
            matcher = pattern.matcher(buff);

            while (matcher.find()) {
                parseZoom(buff);
                extractLabel(buff);
                buff = buff.substring(matcher.start() + 3, matcher.end() - 1);
                return toGeoPoint(buff);
            }
        }
        return null;
    }

    private GeoPoint parseCoordsZoomSuffix(String buff) {
        String templatePart1 = "^-?[0-9]+\\.[0-9]+,-?[0-9]+\\.[0-9]+\\?z=[0-9]+$";
        // This greedy match runs from the start up to the last '?' or 'z'. For "55.7,37.6?z=14" it
        // ends just after the 'z', so end-2 drops "?z" and leaves "55.7,37.6", while parseZoom
        // sets zoom to 14.
        String zeroTemplate = "^.+[.].+[,].+[.].+[?z]";

        Pattern pattern = Pattern.compile(templatePart1);
        Matcher matcher = pattern.matcher(buff);

        while (matcher.find())
        {
            pattern = Pattern.compile(zeroTemplate);
            matcher = pattern.matcher(buff);

            while (matcher.find()) {
                parseZoom(buff);
                buff = buff.substring(matcher.start(), matcher.end() - 2);
                return toGeoPoint(buff);
            }
        }
        return null;
    }

    /**
     * Handles "0,0?q=lat,lon(label)". For "0,0?q=55.8,37.7(Home)" the inner match runs from '=' to
     * '('; both are cut off to leave "55.8,37.7", and extractLabel sets the label to "Home".
     */
    private GeoPoint parseZeroQueryLabel(String buff) {
        String templatePart1 = "^0,0\\?q=-?[0-9]+\\.[0-9]+,-?[0-9]+\\.[0-9]+\\(.+\\)$";
        String zeroTemplate = "[=].+[.].+[,].+[.].+[(]";

        Log.d("SplashActivity", "Part 1: " + buff);

        Pattern pattern = Pattern.compile(templatePart1);
        Matcher matcher = pattern.matcher(buff);

        while (matcher.find())
        {
            Log.d("SplashActivity", "Part 2: " + buff.substring(matcher.start(),matcher.end()));
            pattern = Pattern.compile(zeroTemplate);
            matcher = pattern.matcher(buff);

            while (matcher.find()) {
                extractLabel(buff);
                buff = buff.substring(matcher.start() + 1, matcher.end() - 1);
                return toGeoPoint(buff);
            }
        }
        return null;
    }

    /**
     * Handles "0,0?q=lat,lon" with no label or zoom; for example, "0,0?q=55.8,37.7" gives the
     * point 55.8,37.7.
     */
    private GeoPoint parseZeroQueryCoords(String buff) {
        String templatePart1 = "^0,0\\?q=-?[0-9]+\\.[0-9]+,-?[0-9]+\\.[0-9]+$";
        String zeroTemplate = "[=].+[.].+[,].+[.].+";

        Log.d("SplashActivity", "Part 1: " + buff);

        Pattern pattern = Pattern.compile(templatePart1);
        Matcher matcher = pattern.matcher(buff);

        while (matcher.find())
        {
            Log.d("SplashActivity", "Part 2: " + buff.substring(matcher.start(),matcher.end()));
            pattern = Pattern.compile(zeroTemplate);
            matcher = pattern.matcher(buff);

            while (matcher.find()) {
                // The template has no parentheses, so extractLabel finds no match and the label
                // keeps its current value.
                extractLabel(buff);
                // the match runs to the end of the string, so only the leading "=" is cut off
                buff = buff.substring(matcher.start() + 1, matcher.end());
                return toGeoPoint(buff);
            }
        }
        return null;
    }

    /**
     * Handles "?q=lat,lon?z=N". For "?q=55.8,37.7?z=12" the inner match starts at '=' and ends at
     * the second '?'. Trimming one character from each side leaves "55.8,37.7", and parseZoom sets
     * zoom to 12.
     */
    private GeoPoint parseQueryCoordsZoom(String buff) {
        String templatePart1 = "^\\?q=-?[0-9]+\\.[0-9]+[,]-?[0-9]+\\.[0-9]+\\?z=[0-9]+$";
        String zeroTemplate = "[=].+[.].+[,].+[.].+[?]";

        Pattern pattern = Pattern.compile(templatePart1);
        Matcher matcher = pattern.matcher(buff);

        while (matcher.find())
        {
            pattern = Pattern.compile(zeroTemplate);
            matcher = pattern.matcher(buff);

            while (matcher.find()) {
                parseZoom(buff);
                buff = buff.substring(matcher.start() + 1, matcher.end() - 1);
                return toGeoPoint(buff);
            }
        }
        return null;
    }

    private GeoPoint parseCoordsQueryLabelZoom(String buff) {
        String templatePart1 = "^-?[0-9]+\\.[0-9]+[,]-?[0-9]+\\.[0-9]+\\?q=-?[0-9]+\\.[0-9]+[,]-?[0-9]+\\.[0-9]+\\(.+\\)&z=[0-9]+$";
        String zeroTemplate = "[=].+[.].+[,].+[.].+[(]";

        Pattern pattern = Pattern.compile(templatePart1);
        Matcher matcher = pattern.matcher(buff);

        while (matcher.find())
        {
            pattern = Pattern.compile(zeroTemplate);
            matcher = pattern.matcher(buff);

            while (matcher.find()) {
                parseZoom(buff);
                extractLabel(buff);
                // This is the same extraction as template 1, except that it starts after the first
                // '=' rather than three characters after the '?'. Both yield the q= pair.
                buff = buff.substring(matcher.start() + 1, matcher.end() - 1);
                return toGeoPoint(buff);
            }
        }
        return null;
    }

    private GeoPoint parseCoordsZoomQuery(String buff) {
        String templatePart1 = "^-?[0-9]+\\.[0-9]+[,]-?[0-9]+\\.[0-9]+\\?z=[0-9]+&q=-?[0-9]+\\.[0-9]+[,]-?[0-9]+\\.[0-9]+$";
        // This greedy match runs from the start to the last '?'. For "55.7,37.6?z=14&q=55.8,37.7"
        // it yields "55.7,37.6", so the returned point is the pair before the query, not the q=
        // pair.
        String zeroTemplate = "^.+\\..+,.+\\..+\\?";

        Pattern pattern = Pattern.compile(templatePart1);
        Matcher matcher = pattern.matcher(buff);

        while (matcher.find())
        {
            pattern = Pattern.compile(zeroTemplate);
            matcher = pattern.matcher(buff);

            while (matcher.find()) {
                parseZoom(buff);
                extractLabel(buff);
                buff = buff.substring(matcher.start(), matcher.end() - 1);
                return toGeoPoint(buff);
            }
        }
        return null;
    }

    /**
     * Takes the text between the first '(' and the last ')'; for example, "(Home)" gives "Home".
     * The literal text "null" becomes an empty label, and with no parentheses the previous label
     * is kept.
     */
    private void extractLabel(String buff) {
        Pattern pattern = Pattern.compile("[(].+[)]");
        Matcher matcher = pattern.matcher(buff);

        while (matcher.find()) {
            label = buff.substring(matcher.start() + 1, matcher.end() - 1);
            if(label.equals("null")) {
                label = "";
            }
        }
    }

    /**
     * This runs only after a template matches, so "scheme_2" marks a successful parse. "scheme_1"
     * is sent for every view intent that has a scheme-specific part.
     */
    private void storePoint(GeoPoint gp) {
        pointLatitude = gp.getLatitude();
        pointLongitude = gp.getLongitude();
        sendFirebaseEvent("scheme_2");
    }

    /**
     * Reads "z=" followed by digits only at the very end of the text; without it, zoom keeps its
     * value. A number too large for an int, such as "z=99999999999", makes parseInt throw and sets
     * zoom to 0.
     */
    private void parseZoom(String buff) {
        String zoomString = "";
        Pattern pattern = Pattern.compile("z=[0-9]+$");
        Matcher matcher = pattern.matcher(buff);

        while (matcher.find()) {
            zoomString = buff.substring(matcher.start(), matcher.end());
            Log.d("SplashActivity", "zoomString = " + zoomString);
        }

        if(!zoomString.isEmpty()) {
            try {
                zoom = Integer.parseInt(zoomString.replace("z=", ""));
            }
            catch (NumberFormatException e) {
                zoom = 0;
            }
            Log.d("SplashActivity", "zoom = " + zoom);
        }
    }

    /**
     * Splits on a comma with optional spaces around it, and anything other than exactly two parts
     * gives (0, 0). Each part that fails to parse falls back to 0.0 on its own, so "55.7,abc"
     * gives (55.7, 0.0).
     */
    private GeoPoint toGeoPoint(String coords) {
        double latitude = 0.0;
        double longitude = 0.0;
        List<String> items = Arrays.asList(coords.split("\\s*,\\s*"));
        if(items.size() == 2) {
            try {
                latitude = Double.parseDouble(items.get(0));
            }
            catch (NumberFormatException e) {  }
            try {
                longitude = Double.parseDouble(items.get(1));
            }
            catch (NumberFormatException e) { }
        }

        return new GeoPoint(latitude, longitude);
    }

    /**
     * Every check runs and logs before the combined result is built. The map screen needs a
     * non-empty stored hash, existing map files that pass validation, and a database that
     * StartHelper reports as present with version at least 9. The anonymous StartHelper ignores
     * zip status messages.
     */
    private boolean isMapReady(String sqliteHash) {
        StartHelper startHelper = new StartHelper(SplashActivity.this, appId, preferences) {
            @Override
            public void updateZipStatus(String message) {

            }
        };
        boolean isMapExists = startHelper.checkIsMapExists();
        if(!isMapExists) {
            Log.d("SplashActivity", "No map inside");
        }

        boolean isDbValid = startHelper.isDbExistAndVersionAtLeast(9);
        if(!isDbValid) {
            Log.d("SplashActivity", "No db or db is old");
        }

        boolean isMapValid = startHelper.checkIsMapFilesValid();
        if(isMapValid) {
            Log.d("SplashActivity", "Map is valid");
        }
        else {
            Log.d("SplashActivity", "Map is NOT valid");
        }

        if(sqliteHash.isEmpty()) {
            Log.d("SplashActivity", "New launch");
        }

        return !sqliteHash.equals("") && isMapExists && isDbValid && isMapValid;
    }

    /**
     * Both Firebase methods use firebaseUtil, which is set only in initializeApp, so they must not
     * be called before it.
     */
    public void logFirebaseEvent(String key, Bundle params) {
        firebaseUtil.logEvent(key, params);
    }

    @Override
    public void sendFirebaseEvent(String eventName) {
        firebaseUtil.logEvent(eventName, new Bundle());
    }

    /**
     * Opens the region screen with the point, zoom and label parsed earlier. Before initializeApp
     * has created mapBinder, the call is ignored.
     */
    @Override
    public void onPairReceived(String pairAppName, String pairAppId) {
        Log.d("SplashActivity", "onFound. Name: " + pairAppName + ", appId: " + pairAppId);
        if(mapBinder != null) {
            MyGeoPoint myGeoPoint = new MyGeoPoint(pointLatitude, pointLongitude, zoom, label);
            mapBinder.openRegionActivity(this, this, pairAppId, pairAppName, myGeoPoint, BindHelper.ClickSource.Scheme);
        }
    }

    @Override
    public void sendEvent(final String eventName, final String eventKey, String value) {
        // A null or empty value is logged as "load". The event is posted with runOnUiThread, so
        // Flurry is always called on the main thread.
        if(value == null || value.isEmpty()) {
            value = "load";
        }

        final Map<String, String> params = new HashMap<>();
        params.put(eventKey, value);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FlurryUtil.logEvent(eventName, params);
            }
        });
    }
}
