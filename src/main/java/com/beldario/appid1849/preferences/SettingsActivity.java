/*
 * Builds the app's settings screen and keeps it in step with saved preferences, most of them read
 * and written through MyPreferencesManager. It shows the device and server build dates for the
 * database and the offline map, and raises alerts and update buttons when they differ. It also
 * runs the offline map download panel: it acts as the PanelCallback of a DownloadButton and hands
 * work to DownloadHelper and ProgressManager. The screen also sets the language, units, map detail
 * level and ad and analytics consent. attachBaseContext must create the preferences manager before
 * onCreate. onCreate then sets appId before any build-date key is built from it, and onDestroy
 * unregisters the media receiver that onCreate registered.
 */
package com.beldario.appid1849.preferences;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.beldario.appid1849.R;
import com.beldario.appid1849.activities.BaseActivity;
import com.beldario.appid1849.activities.DownloadState;
import com.beldario.appid1849.activities.SplashActivity;
import com.beldario.appid1849.ads.AppPromoHelper;
import com.beldario.appid1849.expansion.StartHelper;
import com.beldario.appid1849.callbacks.PanelCallback;
import com.beldario.appid1849.helper.AdmobUtil;
import com.beldario.appid1849.helper.AllInOne;
import com.beldario.appid1849.helper.DownloadHelper;
import com.beldario.appid1849.helper.GDPR;
import com.beldario.appid1849.helper.Helper;
import com.beldario.appid1849.helper.MyContextWrapper;
import com.beldario.appid1849.helper.MyPreferencesManager;
import com.beldario.appid1849.helper.Prefs;
import com.beldario.appid1849.helper.ProgressManager;
import com.beldario.appid1849.helper.Settings;
import com.beldario.appid1849.helper.V4Helper;
import com.beldario.appid1849.theme.BackgroundColorProvider;
import com.beldario.appid1849.map_module.MapForgeDownloadReceiver;
import com.beldario.appid1849.menu.DownloadButton;
import com.beldario.appid1849.start.StartActivity;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Activity for the settings screen; as the PanelCallback it receives updateDownloadPanel,
 * startDownload and stopDownload from the vector DownloadButton.
 */
public class SettingsActivity extends BaseActivity implements PanelCallback {

    /**
     * Used as the log tag, both in onResume and through setTag, which copies it into TAG.
     */
    final String className = "SettingsActivity";
    public android.support.b.a.a.a_2 logger = new android.support.b.a.a.a_2(className);
    /**
     * Labels for detail levels 0 to 3; the saved "saved_map_style_level" value is used directly as
     * an index, so it must stay in that range or setText throws.
     */
    private final CharSequence[] detailLevels = new CharSequence[] {" Auto ", " Low ", " Medium ", " High "};
    /**
     * Offline map name from preferences with ".zip" removed; it names both the map folder and the
     * zip file that is downloaded.
     */
    String mapName;
    MyPreferencesManager preferencesManager;
    LocaleDateFormatter dateFormatter;
    public DownloadButton vectorButton;
    /**
     * Download URL, rewritten in onCreate to a "-v4.zip" or "-v3.zip" variant depending on
     * V4Helper.
     */
    String mapUrl;
    ProgressBar vectorProgress;
    public DownloadHelper downloadHelper;
    Button updateDbButton;
    /**
     * Created on each startDownload and registered on the application context, not on this
     * activity.
     */
    MapForgeDownloadReceiver downloadReceiver;
    private ProgressManager progressManager;
    /**
     * Filled in onCreate; every build-date preference key ends with it, so those keys are only
     * valid after it is set.
     */
    private String appId = "";
    private Helper helper;
    private SdCardReceiver mediaReceiver;
    private StartHelper dbStatusChecker;
    private InterstitialAd interstitialAd;
    String[] userTypes;
    String[] mapStyleFiles;
    String[] onOffLabels;

    /**
     * Runs before onCreate, so this is where preferencesManager is first created; onCreate and the
     * rest of the class reuse it.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        preferencesManager = new MyPreferencesManager(newBase);
        String lang = preferencesManager.loadStringPreferences("user_lang_pref");
        // An empty saved language keeps the system locale; otherwise the base context is wrapped
        // so resources load in the chosen language.
        if (!lang.isEmpty()) {
            Context wrapped = MyContextWrapper.wrap(newBase, lang);
            super.attachBaseContext(wrapped);
        } else {
            super.attachBaseContext(newBase);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        sendEvent("settings", "onCreate");
        // The receiver refreshes the SD card section when media is mounted or unmounted; onDestroy
        // unregisters it, so the two calls must stay paired.
        mediaReceiver = new SdCardReceiver();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        this.registerReceiver(mediaReceiver, intentFilter);

        progressManager = new ProgressManager(this, preferencesManager);

        // Must run before isMapBuildOutdated, updateDbStatus and the version getters, since they
        // all add appId to their preference keys.
        appId = new Settings().getAppId(this);

        dateFormatter = new LocaleDateFormatter();
        helper = new Helper(this);
        downloadHelper = new DownloadHelper(this);

        userTypes = new String[] { "Tourist", "Citizen" };
        mapStyleFiles = new String[]{ "low/my_style.xml", "low/my_style_2.xml"};
        onOffLabels = new String[] { getString(R.string.off), getString(R.string.on) };

        // Db Status Checker
        dbStatusChecker = new StartHelper(this, appId, preferencesManager) {
            @Override
            public void updateZipStatus(String status) {
            }
        };

        // Called here for its side effect of showing or hiding the map build alert; the returned
        // flag is read again in updateDownloadPanel.
        isMapBuildOutdated();

        ImageView mapInfo = findViewById(R.id.settings_offline_map_info);
        if (mapInfo != null) {
            mapInfo.setOnClickListener(new View.OnClickListener() {
                private AlertDialog alertDialog;
                @Override
                public void onClick(View v) {

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SettingsActivity.this);
                    // The message is two lines, local build date then server build date, each
                    // "Unknown" when the stored value is missing or not a number.
                    alertDialogBuilder.setMessage(getMapDeviceVersion() + "\n" + getMapServerVersion());

                    alertDialogBuilder.setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (alertDialog != null) alertDialog.dismiss();
                                }
                            });

                    // The builder's show() returns the dialog, which is kept so the OK handler can
                    // dismiss it.
                    alertDialog = alertDialogBuilder.show();
                }
            });
        }

        ImageView dbInfo = findViewById(R.id.settings_db_info);
        if (dbInfo != null) {
            dbInfo.setOnClickListener(new View.OnClickListener() {
                private AlertDialog alertDialog;
                @Override
                public void onClick(View v) {

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SettingsActivity.this);
                    // Same layout as the map dialog, but built from the database build-date
                    // preferences.
                    alertDialogBuilder.setMessage(getDbDeviceVersion() + "\n" + getDbServerVersion());

                    alertDialogBuilder.setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (alertDialog != null) alertDialog.dismiss();
                                }
                            });

                    alertDialog = alertDialogBuilder.show();
                }
            });
        }

        TextView version = findViewById(R.id.settings_db_build_size);
        // The stored size is in bytes; for example 1234567 bytes divided by 1048576 gives about
        // 1.177, which "#.##" prints as "1.18".
        float dbSize = preferencesManager.loadFloatPreferences("db_size_server");
        DecimalFormat megabytesFormat = new DecimalFormat("#.##");
        String sizeMB = megabytesFormat.format(dbSize/1048576);

        if (version != null) {
            String result =  getString(R.string.size_of_database) + ":";
            result = String.format("%s %s Mb", result, sizeMB);
            version.setText(result);
        }
        // The stored map name may include ".zip", for example "city.zip" becomes "city", so later
        // paths can add "-gh/" and ".map".
        mapName = preferencesManager.loadStringPreferences("offline_map_name");
        mapName = mapName.replace(".zip", "");
        mapUrl = preferencesManager.loadStringPreferences("offline_map_url");
        // The URL's ".zip" is swapped for a versioned suffix, for example "city.zip" becomes
        // "city-v4.zip" for V4 apps and "city-v3.zip" otherwise.
        if (V4Helper.isMapMustV4(appId)) {
            mapUrl = mapUrl.replace(".zip", "-v4.zip");
        } else {
            mapUrl = mapUrl.replace(".zip", "-v3.zip");
        }

        // Vector Button
        vectorButton = findViewById(R.id.settings_vector_button);
        // This activity is the PanelCallback the button reports to, through updateDownloadPanel,
        // startDownload and stopDownload.
        vectorButton.setOnMapDownload(this);

        vectorProgress = findViewById(R.id.settings_vector_loader);

        TextView mapSize = findViewById(R.id.setting_vector_map_size);
        if (mapSize != null) {
            // Reads the same "offline_map_file_size_v3" value that startDownload passes to
            // beginDownload.
            String mapSizeMB = getMapSizeText();
            mapSize.setText(String.format("%s: %s Mb", getString(R.string.map_type_map_size), mapSizeMB));
        }

        showVectorPath();
        showDbPath();

        // Runs after mapName, mapUrl, vectorButton and vectorProgress are set, since
        // updateDownloadPanel reads all of them.
        updateDownloadPanel();

        // True when the screen was opened with "is_from_service"; it decides whether the bottom
        // button opens the map or just closes settings.
        final boolean fromService = getIntent().getBooleanExtra("is_from_service", false);

        Button openClose = findViewById(R.id.settings_open_close);
        if (openClose != null) {
            if (fromService) {
                openClose.setText(R.string.open_map);
            } else {
                openClose.setText(getString(R.string.close));
            }
            openClose.setBackgroundColor(new BackgroundColorProvider(this).getBackgroundColor());
            openClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When opened from the service there may be no map screen under this one, so
                    // the splash activity is started instead of finishing.
                    if (fromService) {
                        Intent splash = new Intent(SettingsActivity.this, SplashActivity.class);
                        startActivity(splash);
                    } else {
                        finish();
                    }
                }
            });
        }

        updateDbButton = findViewById(R.id.settings_update_db);
        if (updateDbButton != null) {
            updateDbButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // VECTOR_MAP is the offline map download, the same one used by beginDownload,
                    // startProgress and stopDownload in this class; a database update is refused
                    // while it runs.
                    if (progressManager.isDownloading(DownloadHelper.VECTOR_MAP)) {
                        Toast.makeText(SettingsActivity.this, "Map is updating... Try again later",
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The flag is saved before StartActivity is launched, so that screen finds the
                    // update request when it starts.
                    MyPreferencesManager pm = new MyPreferencesManager(SettingsActivity.this);
                    pm.saveIntPreferences("is_db_need_update", 1);

                    Intent splash = new Intent(SettingsActivity.this, StartActivity.class);
                    startActivity(splash);
                }
            });
        }
        updateDbStatus();

        // Languages
        Spinner spinner = (Spinner) findViewById(R.id.settings_langs_spinner);

        // The two arrays are read in parallel: the label shown at a position belongs to the alias
        // at the same position.
        final String[] languages = getResources().getStringArray(R.array.languages);
        final String[] languageAlias = getResources().getStringArray(R.array.languageAlias);

        // Adapter that holds the views
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.my_spinner_item, languages);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        // The spinner starts at the entry whose alias matches the current default locale language,
        // or at entry 0 when none matches.
        final int languageIndex = findLanguageIndex(languageAlias);
        spinner.setSelection(languageIndex);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // setSelection also fires this listener, so positions equal to the starting index
                // are ignored to avoid a restart loop.
                if (languageIndex != position) {
                    String newLanguageAlias = languageAlias[position];
                    preferencesManager.saveStringPreferences("user_lang_pref", newLanguageAlias);

                    Intent splash = new Intent(SettingsActivity.this, SplashActivity.class);
                    startActivity(splash);
                    // The new language is applied only when contexts are created again through
                    // attachBaseContext, so every activity in the task is closed and the app
                    // restarts from the splash screen.
                    finishAffinity();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // do nothing
            }
        });


        TextView dbTitle = findViewById(R.id.settings_db_title);
        dbTitle.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                String lastLogDate = "Empty";

                // The tracker log is kept as a JSON array string; only its last entry's "ts" field
                // is read.
                String trackerLog = preferencesManager.loadStringPreferences(DownloadState.TRACKER_LOG);

                if (trackerLog != null && !trackerLog.isEmpty()) {
                    JsonParser jsonParser = new JsonParser();

                    JsonElement jsonElement = jsonParser.parse(trackerLog);

                    if (jsonElement != null) {
                        JsonArray jsonArray = jsonElement.getAsJsonArray();

                        if (jsonArray.size() > 0) {
                            // The "ts" value is used as epoch milliseconds directly, unlike the
                            // build dates below, which are stored in seconds.
                            long timestamp = jsonArray.get(jsonArray.size() - 1).getAsJsonObject().get(
                                    "ts").getAsLong();

                            Calendar calendar = Calendar.getInstance();
                            calendar.setTimeInMillis(timestamp);
                            SimpleDateFormat formatter = new SimpleDateFormat("d MMM " +
                                    "yyyy HH:mm:ss", Locale.getDefault());
                            lastLogDate = formatter.format(calendar.getTime());
                        }
                    }
                }

                Toast.makeText(SettingsActivity.this, "Last Tl date:: " + lastLogDate, Toast.LENGTH_LONG).show();
                // Returning false leaves the long click unconsumed, so other handling of the event
                // can still run.
                return false;
            }
        });

        // Detail level of offline map
        TextView mapTitle = findViewById(R.id.settings_offline_map_title);

        Button detailButton = findViewById(R.id.settings_detail);
        // The saved level picks the label shown on the button; a level never saved loads whatever
        // default MyPreferencesManager returns for a missing int.
        int level = preferencesManager.loadIntPreferences(
                "saved_map_style_level");
        detailButton.setText(detailLevels[level]);
        detailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDetailDialog((Button) v);
            }
        });

        // The radio group is set to match the saved unit before its listener is attached, so
        // setting it here does not write the preference.
        boolean isMiles = Prefs.isMiles();

        RadioGroup mileKm = findViewById(R.id.settings_mil_kil);
        if (isMiles) {
            mileKm.check(R.id.settings_mil);
        } else {
            mileKm.check(R.id.settings_kil);
        }
        // Any checked id other than the kilometre button counts as miles.
        mileKm.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.settings_kil) {
                    Prefs.setIsMiles(false);
                } else {
                    Prefs.setIsMiles(true);
                }
            }
        });

        TextView privacy = findViewById(R.id.settings_privacy);
        privacy.setMovementMethod(LinkMovementMethod.getInstance());

        TextView adPartners = findViewById(R.id.settings_ad_partners);
        adPartners.setMovementMethod(LinkMovementMethod.getInstance());

        TextView analyticPartners = findViewById(R.id.settings_analytic_partners);
        analyticPartners.setMovementMethod(LinkMovementMethod.getInstance());

        CheckBox tailorAdsCb = findViewById(R.id.settings_tailor_ads);
        tailorAdsCb.setChecked(Prefs.isTailorAds());

        ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        // The ad consent SDK and the app preference are both updated, so ad requests and the
        // checkbox agree on the next launch.
        tailorAdsCb.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                consentInformation.setConsentStatus(ConsentStatus.PERSONALIZED);
            } else {
                consentInformation.setConsentStatus(ConsentStatus.NON_PERSONALIZED);
            }
            Prefs.setTailorAds(isChecked);
        });


        CheckBox analyticsCb = findViewById(R.id.settings_analytics);
        analyticsCb.setChecked(Prefs.isCanSendAnalytics());
        analyticsCb.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                // The analytics consent status is 1 when enabled and 2 when disabled, and the
                // choice is applied to Firebase collection at once.
                Prefs.setAnalyticsConsentStatus(1);

                FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(true);
                // Crashlytics is started only when analytics is switched on; switching off does
                // not stop it in this code.
                Fabric.with(this, new Crashlytics());
            } else {
                Prefs.setAnalyticsConsentStatus(2);
                FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(false);
            }
            GDPR.saveIsUseAnalyticsStatus();
        });

        // Shows the SD card section only when external storage directories exist.
        updateSdCardUi();

        // The ad is loaded early so it may be ready when a map download starts in startDownload.
        loadAdmobInterstitial();
        checkStoragePermission();
    }

    /**
     * The ad unit id is read from the "admob_number" preference, and the request is built by
     * AdmobUtil.
     */
    private void loadAdmobInterstitial() {
        String key = "admob_number";
        String adMobApplicationID = preferencesManager.loadStringPreferences(key);

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(adMobApplicationID);
        AdRequest adRequest = AdmobUtil.getRequest();
        interstitialAd.loadAd(adRequest);
    }

    /**
     * Shows the interstitial only when AppPromoHelper allows ads and the ad has finished loading;
     * otherwise it does nothing, and the download goes on without waiting.
     */
    private void showInterstitialIfAllowed() {
        AppPromoHelper appPromoHelper = new AppPromoHelper();
        boolean showAds = appPromoHelper.shouldShowAds(this);

        if (showAds) {
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            }
        }
    }

    /**
     * Shows the database file name that Settings builds for this screen's "settings_1" key.
     */
    private void showDbPath() {
        TextView dbPath = findViewById(R.id.settings_db_path);
        if (dbPath != null) {
            String dbPathText = new Settings().getDbFileName(this, "settings_1");
            dbPath.setText(dbPathText);
        }
    }

    /**
     * Shows the folder where offline maps are stored; getMapFile and updateDownloadPanel use the
     * same folder.
     */
    private void showVectorPath() {
        TextView vectorPath = findViewById(R.id.setting_vector_map_path);
        if (vectorPath != null) {
            String vectorText = helper.getMobotexFolder();
            vectorPath.setText(vectorText);
        }
    }

    /**
     * Called from onCreate and from SdCardReceiver; it returns at once if helper has not been
     * created yet.
     */
    private void updateSdCardUi() {
        if (helper == null) {
            return;
        }
        LinearLayout sdContainer = findViewById(R.id.settings_sd_container);

        // Below Lollipop the section is always hidden; on newer versions it is shown only when at
        // least one external storage directory is reported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (helper.getExternalStorageDirectories().length == 0) {
                sdContainer.setVisibility(View.GONE);
            } else {
                sdContainer.setVisibility(View.VISIBLE);

                Button copyToDb = findViewById(R.id.settings_copy_to_db);
                // The copy button only opens a dialog pointing to the full version; nothing is
                // copied here.
                copyToDb.setOnClickListener(v -> showCopyToSdDialog());

            }
        } else {
            sdContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Inner receiver, so it can call updateSdCardUi on this activity directly; registered in
     * onCreate for mount and unmount actions.
     */
    public class SdCardReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.d(TAG, "intent.getAction(): " + intent.getAction());
            // A null action is skipped; only the two media actions in the filter trigger a
            // refresh.
            if (intent.getAction() != null) {
                if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)
                        || intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
                    updateSdCardUi();
                }
            }
        }
    }

    private void showCopyToSdDialog() {
        Log.d(TAG, "copyToSD");

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(
                "Change storage is possible only in the full version. Update for free?");

        // "Update" opens the store with the "copy_to_sd" source label; "Cancel" only closes the
        // dialog.
        alertDialogBuilder.setPositiveButton("Update",
                (dialog, which) -> AllInOne.openInAppStore("copy_to_sd"));

        alertDialogBuilder.setNegativeButton("Cancel",
                (dialog, which) -> {});
        alertDialogBuilder.show();
    }

    /**
     * The dialog opens with the saved level pre-checked; choosing a level saves it, updates the
     * button, returns RESULT_OK to the caller and closes settings, while Cancel changes nothing.
     */
    private void showDetailDialog(Button button) {
        int level = preferencesManager.loadIntPreferences("saved_map_style_level");
        AlertDialog alert = new AlertDialog.Builder(this)
                .setTitle("Select detail Level")
                .setSingleChoiceItems(detailLevels, level, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        preferencesManager.saveIntPreferences(
                                "saved_map_style_level", item);
                        button.setText(detailLevels[item]);

                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create();
        alert.show();
    }

    /**
     * Returns the position of the first alias equal to the default locale's language code, for
     * example "de" at position 2 returns 2, and returns 0 when none match.
     */
    private int findLanguageIndex(String[] languageAlias) {
        String currentLanguage = Locale.getDefault().getLanguage();
        int i = 0;
        for (String alias : languageAlias) {
            if (alias.equals(currentLanguage)) return i;
            i++;
        }
        return 0;
    }

    /**
     * @return - true if outdated
     */
    public boolean isMapBuildOutdated() {
        // Compares the device and server map build dates stored under appId-based keys; the alert
        // is shown when the device date is empty or the two strings differ.
        TextView alert = findViewById(R.id.settings_map_build_alert);
        String keyDevice = "map_build_date_v3_device_" + appId;
        String mapBuildDataDevice = preferencesManager.loadStringPreferences(keyDevice);
        String keyServer = "map_build_date_v3_server_" + appId;
        String mapBuildDataServer = preferencesManager.loadStringPreferences(keyServer);
        if (alert != null) {
            // The dates are compared as plain strings, so both sides must be stored in the same
            // format; an empty server date against a saved device date also counts as outdated.
            if (mapBuildDataDevice.isEmpty() || !mapBuildDataServer.equals(mapBuildDataDevice)) {
                alert.setVisibility(View.VISIBLE);
                return true;
            } else {
                alert.setVisibility(View.GONE);
                return false;
            }
        }
        // Without the alert view in the layout, the method reports not outdated whatever the
        // stored dates are, which updateDownloadPanel then treats as current.
        return false;
    }

    /**
     * Builds the "DB version (Server)" line. A missing or unparsable value gives "Unknown", and a
     * stored value of "0" parses to zero, so the result is the empty string.
     */
    final String getDbServerVersion() {

        String result = "";
        String key = "db_build_date_server_";
        String value = preferencesManager.loadStringPreferences(key + appId);
        if (value.isEmpty())  {
            result = "DB version (Server)" + ": Unknown";
        } else {
            long dbBuildDateInt = 0L;

            try {
                // The stored value is seconds and is changed to milliseconds for the formatter,
                // for example "1500000000" becomes 1500000000000.
                dbBuildDateInt = Long.parseLong(value) * 1000;
                Log.d("SettingsActivity", "mapBuildDateInt = " + dbBuildDateInt);
            } catch (NumberFormatException ignore) {
                result = "DB version (Server)" + ": Unknown";
            }
            if (dbBuildDateInt != 0) {
                result = "DB version (Server)" + ": " + dateFormatter.formatTimestamp(dbBuildDateInt);
            }
        }
        return result;
    }

    /**
     * Works like getDbServerVersion, but on the device key; here "0" also gives an empty string,
     * because result is cleared after a successful parse.
     */
    final String getDbDeviceVersion() {
        String value = preferencesManager.loadStringPreferences(
                "db_build_date_device_" + appId);

        String result;
        if (value.isEmpty()) {
            result = "DB version (Device)" + ": Unknown";
        } else {
            long dbBuildDateDeviceInt = 0;
            try {
                dbBuildDateDeviceInt = Long.parseLong(value) * 1000;
                result = "";
            } catch (NumberFormatException ignore) {
                result = "DB version (Device)" + ": Unknown";
            }

            if (dbBuildDateDeviceInt != 0) {
                result = "DB version (Device)" + ": " + dateFormatter.formatTimestamp(dbBuildDateDeviceInt);
            }
        }
        return result;
    }

    /**
     * Builds the "Map version (Server)" line from the same key isMapBuildOutdated reads, turning
     * seconds into milliseconds before formatting.
     */
    final String getMapServerVersion() {
        String result = "";
        String key = "map_build_date_v3_server_" + appId;
        String value = preferencesManager.loadStringPreferences(key);
        if (value.isEmpty()) {
            result = "Map version (Server): Unknown";
        } else {
            long mapBuildDateInt = 0;
            try {
                mapBuildDateInt = Long.parseLong(value) * 1000;
                Log.d("SettingsActivity", "mapBuildDateInt = " + mapBuildDateInt);
            } catch (NumberFormatException ignore) {
                result = "Map version (Server): Unknown";
            }
            if (mapBuildDateInt != 0) {
                result = "Map version (Server): " + dateFormatter.formatTimestamp(mapBuildDateInt);
            }
        }
        return result;
    }

    /**
     * Shows the database alert and update button when the device date is missing or differs from
     * the server's. It also shows them when the database check against version 9 fails, even if
     * the dates match.
     */
    private void updateDbStatus() {
        String dbBuildDateServer = preferencesManager.loadStringPreferences(
                "db_build_date_server_" + appId);
        String dbBuildDateDevice = preferencesManager.loadStringPreferences(
                "db_build_date_device_" + appId);

        TextView alert = findViewById(R.id.settings_db_build_alert);

        if (dbBuildDateDevice.isEmpty() || !dbBuildDateServer.equals(dbBuildDateDevice)) {
            alert.setVisibility(View.VISIBLE);
            if (updateDbButton != null) {
                updateDbButton.setVisibility(View.VISIBLE);
            }
        } else {
            alert.setVisibility(View.GONE);
            if (updateDbButton != null) {
                updateDbButton.setVisibility(View.GONE);
            }
        }

        // Runs after the date comparison, so a failed version check overrides a "hide" decision
        // from the dates.
        if (!dbStatusChecker.isDbExistAndVersionAtLeast(9)) {
            alert.setVisibility(View.VISIBLE);
            updateDbButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the "Map version (Device)" line; missing or unparsable values give "Unknown", and a
     * zero timestamp gives an empty string.
     */
    final String getMapDeviceVersion() {
        String result = "";
        String key = "map_build_date_v3_device_" + appId;
        String value = preferencesManager.loadStringPreferences(key);

        if (value.isEmpty()) {
            result = "Map version (Device): Unknown";
        } else {
            long mapBuildDateDeviceInt = 0;
            try {
                mapBuildDateDeviceInt = Long.parseLong(value) * 1000;
                Log.d("SettingsActivity", "mapBuildDateDeviceInt = " + mapBuildDateDeviceInt);
            } catch (NumberFormatException ignore) {
                result = "Map version (Device): Unknown";
            }
            if (mapBuildDateDeviceInt != 0) {
                result = "Map version (Device): " + dateFormatter.formatTimestamp(mapBuildDateDeviceInt);
            }
        }
        return result;
    }

    /**
     * Turns the stored byte count into megabytes with up to two decimals, for example 2621440
     * bytes is 2.5, printed as "2.5".
     */
    private String getMapSizeText() {
        float mapFileSize = getMapFileSize();
        DecimalFormat megabytesFormat = new DecimalFormat("#.##");
        return megabytesFormat.format(mapFileSize / (1024 * 1024));
    }

    /**
     * Returns 0 when the size preference is missing, empty or not a number, so the size label then
     * reads "0 Mb".
     */
    private float getMapFileSize() {
        String key = "offline_map_file_size_v3";
        String size = preferencesManager.loadStringPreferences(key);

        float mapFileSize = 0;
        if (size != null && !size.equals("")) {
            try {
                mapFileSize = Float.parseFloat(size);
            } catch (NumberFormatException ignore) {
            }
        }
        return mapFileSize;
    }

    /**
     * The map file sits in a folder named after the map, for example mapName "city" gives "<maps
     * folder>city-gh/city.map"; the folder string is joined directly, so it must end with a
     * separator.
     */
    private File getMapFile() {
        String mobotexFolder = helper.getMobotexFolder();
        File mapFile = new File(mobotexFolder + mapName + "-gh/", mapName + ".map");
        return mapFile;
    }

    @Override
    public void onResume() {
        Log.d(className, "onResume");
        super.onResume();
        // Progress polling for the map download runs only while the activity is in the foreground;
        // onPause stops it.
        progressManager.startProgress(vectorProgress, null, vectorButton, DownloadHelper.VECTOR_MAP);
        updateDownloadPanel();
    }

    /**
     * Stops polling for progress while the activity is hidden; onResume starts it again.
     */
    @Override
    public void onPause() {
        super.onPause();
        progressManager.stopProgress();
    }

    /**
     * Sets the default settings title only when the launching intent gave no "title" extra.
     */
    @Override
    public void setActionBarTitle() {
        if (getIntent().getStringExtra("title") == null) {
            android.support.v7.app.ActionBar ab = getSupportActionBar();
            if (ab != null) {
                ab.setTitle(getString(R.string.wiki_preferences));
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mediaReceiver);
    }

    @Override
    public void setTag() {
        // Gives BaseActivity this class's name as the tag used in Log calls here.
        TAG = className;
    }

    /**
     * Sets the download button to one of three states. An existing map file with a non-empty name
     * shows "update" if the build is outdated and "delete" otherwise, with progress at 100. Any
     * other case shows "startDownload" with progress at 0.
     */
    @Override
    public void updateDownloadPanel() {
        // Calling this also refreshes the outdated alert, so each panel refresh keeps the alert
        // and button state in step.
        boolean mapBuildOutdated = isMapBuildOutdated();
        if (getMapFile().exists() && !mapName.equals("")) {
            if (mapBuildOutdated) {
                vectorButton.setType("update", 0, false, false);
            } else {
                vectorButton.setType("delete", 0, false, false);
            }
            vectorProgress.setProgress(100);
        } else {
            vectorButton.setType("startDownload", 0, false, false);
            vectorProgress.setProgress(0);
        }

        // The button receives the map folder, not the .map file, along with this activity as its
        // callback.
        File mapFileFolder = new File(helper.getMobotexFolder() + mapName + "-gh/");
        vectorButton.setMyOnClickListener(this, mapFileFolder);
    }

    /**
     * Starts the offline map download, using mapUrl for the source and mapName plus ".zip" for the
     * file name, with the size expected from preferences.
     */
    @Override
    public void startDownload() {
        showInterstitialIfAllowed();

        // The receiver handles DownloadManager completion and notification clicks for this map
        // name; it is on the application context, so it is not tied to this activity's lifecycle.
        downloadReceiver = new MapForgeDownloadReceiver(this, downloadHelper, mapName);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        intentFilter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        getApplicationContext().registerReceiver(downloadReceiver, intentFilter);

        String zipName = mapName + ".zip";
        downloadHelper.beginDownload(getMapFileSize(), mapUrl, zipName, DownloadHelper.VECTOR_MAP, true);


        progressManager.startProgress(vectorProgress, null, vectorButton, DownloadHelper.VECTOR_MAP);
        // Set after progress starts so the same button can cancel, which reaches stopDownload and
        // stops the map download.
        vectorButton.setType("cancel", 0, false, false);
    }

    /**
     * From Android M on, asks for external storage write permission with request code 112 and
     * returns false while it is pending; on older versions it returns true at once.
     */
    private boolean checkStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean hasPermission = (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED);
            if (!hasPermission) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        112);
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 112) {
            // Without storage permission the settings screen closes; a cancelled request (empty
            // results) counts as refused.
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "No permission to read external storage.",
                        Toast.LENGTH_SHORT).show();
                finish();
            }
        }

        // Request code 113 turns on the tracker flag in preferences only when the first permission
        // was granted; otherwise a toast is shown and the flag is left as it was.
        if (requestCode == 113) {

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                preferencesManager.saveBooleanPreferences(
                        DownloadState.TRACKER_ENABLED, true);

            } else {
                Toast.makeText(this, "No permission to activate tracker.",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Called by the download button's cancel state; it stops only the vector map download kind.
     */
    @Override
    public void stopDownload() {
        downloadHelper.stopDownload(DownloadHelper.VECTOR_MAP);
    }
}
