/*
 * Base activity for the OpenGL map screen. onCreate finds the layout's views and groups them in a
 * MapViewHolder, then builds MapView and MapDataController on top of them. It then loads the app
 * id, makes sure a UUID is stored, and reads the start position from the launching intent. Billing
 * and offline-map access are combined so that map-type switches can be gated behind a limited
 * number of free tries, counted in a stored preference. Subclasses share the protected fields set
 * here; the objects created in onCreate are only usable after it has run, and onDestroy releases
 * the billing connection and the data controller.
 */
package com.beldario.appid1849.activities;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.beldario.appid1849.R;
import com.beldario.appid1849.helper.FirebaseUtil;
import com.beldario.appid1849.helper.FlurryUtil;
import com.beldario.appid1849.helper.Helper;
import com.beldario.appid1849.helper.LangHelper;
import com.beldario.appid1849.helper.MyPreferencesManager;
import com.beldario.appid1849.helper.Prefs;
import com.beldario.appid1849.helper.Settings;
import com.beldario.appid1849.objects.Marker;
import com.beldario.appid1849.views.BigCircleView;
import com.beldario.appid1849.views.SmallCircleView;
import com.beldario.appid1849.views.MapView;
import com.beldario.appid1849.binder_module.BindHelper;
import com.beldario.appid1849.callbacks.ActionCallback;
import com.beldario.appid1849.offlinemap.OfflineMapAccess;
import com.beldario.appid1849.offlinemap.BillingHelper;
import com.beldario.appid1849.expansion.StartHelper;
import com.beldario.appid1849.mapdata.MapDataController;
import com.beldario.appid1849.theme.BackgroundColorProvider;
import com.beldario.appid1849.holders.MapViewHolder;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public abstract class ControlGlActivity extends AppCompatActivity implements ActionCallback {

    /**
     * Start position and zoom from the launching intent; 0 means not given, as hasLocationExtras
     * checks.
     */
    protected double latitude = 0;
    protected double longitude = 0;
    protected int zoom = 0;
    protected String label = "";
    protected String appId = "";
    protected String searchText = "";
    /**
     * Current device location; createMarkerAtLocation returns null while this is null.
     */
    protected Location location = null;
    protected MapViewHolder mapViews;
    protected LangHelper languageHelper;
    protected MapDataController mapDataController;
    protected MapView mapView;
    protected FirebaseUtil firebase;
    /**
     * Colour from BackgroundColorProvider, read once in onCreate and handed to MapView and to
     * subclasses.
     */
    protected int backgroundColor;
    protected StartHelper mapFileManager;
    /**
     * Spacing values in pixels, each converted from dp in onCreate and truncated to int; they are
     * 0 before that.
     */
    protected int smallSpacing;
    protected int normalSpacing;
    protected int mediumSpacing;
    protected int largeSpacing;
    protected int extraLargeSpacing;
    protected int hugeSpacing;
    public static boolean mapReady = false;
    protected BindHelper mapBinder;
    private OfflineMapAccess premiumChecker;
    protected BillingHelper mapDownloader;
    /**
     * Static, so the premium dialog from canUseOfflineMap appears at most once per process, across
     * all instances of this activity.
     */
    private static boolean premiumDialogShown = false;
    protected MyPreferencesManager preferences;
    protected Helper helper;
    protected FragmentManager fragmentManager;
    protected TextView statusText;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drawer_n_activity);
        firebase = new FirebaseUtil();
        fragmentManager = getSupportFragmentManager();
        premiumChecker = new OfflineMapAccess();
        mapDownloader = new BillingHelper(this, false);
        mapDownloader.queryPurchasesDelayed();
        helper = new Helper(this);
        languageHelper = new LangHelper(preferences);
        mapBinder = new BindHelper(preferences);
        // Views are looked up by id in drawer_n_activity, which setContentView must have inflated
        // above; findViewById returns null for any id not in that layout.
        FrameLayout openGlMapContainer = (FrameLayout) findViewById(R.id.open_gl_map_container);
        BigCircleView openGlPlus = (BigCircleView) findViewById(R.id.open_gl_plus);
        BigCircleView openGlMinus = (BigCircleView) findViewById(R.id.open_gl_minus);
        BigCircleView openGlCircle = (BigCircleView) findViewById(R.id.open_gl_circle);
        BigCircleView openGlMyPosition = (BigCircleView) findViewById(R.id.open_gl_my_position);
        SmallCircleView openGlCompass = (SmallCircleView) findViewById(R.id.open_gl_compass);
        SmallCircleView open_gl_3d = (SmallCircleView) findViewById(R.id.open_gl_3d);
        CardView openGlRelationsCard = (CardView) findViewById(R.id.open_gl_relations_card);
        Button openGlRelationsBtnBack = (Button) findViewById(R.id.open_gl_relations_btn_back);
        LinearLayout openGlBigCircles = (LinearLayout) findViewById(R.id.open_gl_big_circles);
        TextView licenseText = (TextView) findViewById(R.id.license_text);
        FrameLayout openGlCompassContainer = (FrameLayout) findViewById(R.id.open_gl_compass_container);
        FrameLayout openGlPoiContainer = (FrameLayout) findViewById(R.id.open_gl_poi_container);
        FrameLayout open_gl_3d_container = (FrameLayout) findViewById(R.id.open_gl_3d_container);
        Toolbar openGlToolbar = (Toolbar) findViewById(R.id.open_gl_toolbar);
        CoordinatorLayout mapMain = (CoordinatorLayout) findViewById(R.id.map_main);
        FrameLayout mapFrameContainer = (FrameLayout) findViewById(R.id.map_frame_container);
        ListView openGlResultsContainer = (ListView) findViewById(R.id.open_gl_results_container);
        TextView openGlNoSearchResult = (TextView) findViewById(R.id.open_gl_no_search_result);
        FrameLayout adsContainer = (FrameLayout) findViewById(R.id.open_gl_ads_container);

        mapViews = new MapViewHolder(
                openGlPlus,
                openGlMinus,
                openGlCircle,
                openGlMyPosition,
                openGlCompass,
                open_gl_3d,
                openGlRelationsCard,
                openGlRelationsBtnBack,
                openGlBigCircles,
                licenseText,
                openGlMapContainer,
                openGlCompassContainer,
                openGlPoiContainer,
                open_gl_3d_container,
                openGlToolbar,
                mapMain,
                mapFrameContainer,
                openGlResultsContainer,
                openGlNoSearchResult,
                adsContainer
        );

        BackgroundColorProvider backgroundColorProvider = new BackgroundColorProvider(this);
        // MapView and the download button use the background colour to pick their look.
        backgroundColor = backgroundColorProvider.getBackgroundColor();
        // MapView is built from the holder, and initViews is called before setupViews.
        // MapDataController is created only after both so it gets a prepared view.
        mapView = new MapView(this, mapViews, backgroundColor);
        mapView.initViews();
        mapViews.adsContainer.setBackgroundColor(Color.BLACK);
        mapView.setupViews();
        mapDataController = new MapDataController(this, mapView);

        // loadAppId must come before ensureUuid, which throws when appId is empty. Both must
        // follow MapDataController's creation because ensureUuid calls its registerApp.
        loadAppId();
        ensureUuid();

        // updateZipStatus may be called off the main thread, so the text is set through
        // runOnUiThread. The update is skipped when no statusText view is set.
        mapFileManager = new StartHelper(this, appId, preferences) {
            @Override
            public void updateZipStatus(final String status) {
                ControlGlActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ControlGlActivity.this.statusText != null) {
                            ControlGlActivity.this.statusText.setText(status);
                        }
                    }
                });
            }
        };

        smallSpacing = (int) helper.dipToPixel(4.0f);
        normalSpacing = (int) helper.dipToPixel(16.0f);
        mediumSpacing = (int) helper.dipToPixel(50.0f);
        largeSpacing = (int) helper.dipToPixel(72.0f);
        extraLargeSpacing = (int) helper.dipToPixel(84.0f);
        hugeSpacing = (int) helper.dipToPixel(100.0f);

        // Intent extras are read last; the position fields keep their zero defaults until then.
        readIntentExtras();
    }

    public void showDownloadMenu(final int mapType) {
        mapDownloader.startPurchase(false, mapType);
    }

    /**
     * Reloads map data for the current appId, so it is only meaningful after loadAppId has run.
     */
    public void refreshMap() {
        mapDataController.reload(appId);
    }

    // Generate UUID if there is no one
    private void ensureUuid() {
        // A UUID is made only when none is stored. The app is registered with its appId first and
        // the UUID saved after, so an empty appId throws before anything is stored.
        if (Prefs.getUUID().isEmpty()) {
            String uuid = UUID.randomUUID().toString();
            if (!appId.isEmpty()) {
                mapDataController.registerApp(appId);
                Prefs.setUUID(uuid);
            } else {
                throw new RuntimeException("Can't create UUID. AppId is empty.");
            }
        }
    }

    protected void loadAppId() {
        // An analytics event is logged, then the id from Settings replaces the empty default in
        // appId.
        firebase.logEvent("appId", new Bundle());
        Settings appSettings = new Settings();
        appId = appSettings.getAppId(this);
    }

    protected Marker createMarkerAtLocation() {
        // Builds a marker at the known location with a random id, named with the current local
        // time in day.month.year hours:minutes:seconds form. Returns null when no location is
        // known.
        if (location != null) {
            Marker marker = new Marker();
            marker.setLatitude(location.getLatitude());
            marker.setLongitude(location.getLongitude());
            marker.generateRandomId();
            DateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault());
            String date = sdf.format(new Date());
            marker.setName(date);
            return marker;
        } else {
            return null;
        }
    }

    protected void readIntentExtras() {
        Intent intent = getIntent();
        if (intent != null) {
            // Each extra is removed right after reading, so a later call on the same intent falls
            // back to the defaults instead of applying the same position again.
            latitude = intent.getDoubleExtra("latitude", 0);
            Log.d("ControlGlActivity", "sentLatitude = " + latitude);
            intent.removeExtra("latitude");
            longitude = intent.getDoubleExtra("longitude", 0);
            Log.d("ControlGlActivity", "sentLongitude = " + longitude);
            intent.removeExtra("longitude");
            zoom = intent.getIntExtra("zoom", 0);
            intent.removeExtra("zoom");
            // getStringExtra returns null when no label was sent, so label can become null here
            // despite its empty-string default.
            label = intent.getStringExtra("label");
            intent.removeExtra("label");
        }
    }

    /**
     * Returns the fields to their no-extras state; label goes back to an empty string, not null.
     */
    protected void resetIntentExtras() {
        latitude = 0;
        longitude = 0;
        zoom = 0;
        label = "";
    }

    protected boolean hasLocationExtras() {
        // Either coordinate being non-zero counts as a sent position, so a point exactly at 0,0 is
        // treated as none.
        return latitude != 0 || longitude != 0;
    }

    protected boolean canUseOfflineMap(final String calculatedRoute, final int mapType) {
        // When a purchase is suggested, fewer than 5 used tries and no alert flag show the premium
        // dialog, with calculatedRoute as its text, once per process, and return true. Otherwise
        // the offline map of mapType is applied and false is returned; with no purchase suggested
        // it returns true at once. Example: 3 used tries give a dialog whose free-try button shows
        // (2).
        if (premiumChecker.isPurchaseSuggested(languageHelper)) {
            int tries = preferences.loadIntPreferences("offline_map_show_calculate_counter");
            boolean flag = premiumChecker.hasAlertFlag(this);
            if (tries < 5 && !flag) {
                if (!premiumDialogShown) {
                    premiumDialogShown = true;
                    showPremiumDialog(tries, true, calculatedRoute, mapType);
                }
                return true;
            } else {
                showOfflineMap(mapType);
                return false;
            }
        } else {
            return true;
        }
    }

    public void showOfflineMap(final int mapType) {
        // The view and the data controller both switch to mapType, so the drawn map and its data
        // stay in step.
        mapView.applyMapType(mapType);
        mapDataController.applyMapType(mapType, appId);
    }

    public void showTriesLeft() {
        // A free try is counted only while a purchase is suggested.
        if (!premiumChecker.isPurchaseSuggested(languageHelper)) {
            return;
        }

        int tries = preferences.loadIntPreferences("offline_map_show_calculate_counter");
        // The counter is raised before the message, so the toast shows the tries left after this
        // one. A stored 2 becomes 3 and shows 2 left; a stored 3 becomes 4 and shows 1 left using
        // the alternate strings.
        tries++;
        String message1 = getString(R.string.you_have_x_tries_left_1);
        String message2 = getString(R.string.you_have_x_tries_left_2);
        String message = message1 + " " + (5 - tries) + " " + message2;
        if (tries == 4) {
            message = getString(R.string.you_have_x_tries_left_1a) + " " + (5 - tries) + " " + getString(R.string.you_have_x_tries_left_2a);
        }
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();

        // Saved after the toast; canUseOfflineMap stops offering the dialog once this count
        // reaches 5.
        preferences.saveIntPreferences("offline_map_show_calculate_counter", tries);
    }

    private void showPremiumDialog(int tries, boolean countable, final String message, final int mapType) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton(getString(R.string.buy_premium), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Buying first notifies MapView, then applies the requested map type.
                mapView.onPremiumSelected();
                showOfflineMap(mapType);
            }
        });
        // With countable, the cancel button shows the remaining free tries, 5 minus tries;
        // otherwise it shows a plain cancel label.
        String negativeText = countable
                ? getString(R.string.try_for_free) + " (" + (5 - tries) + ")"
                : getString(R.string.default_cancel);
        // The negative button only closes the dialog, so nothing changes beyond what the caller
        // already returned.
        alertDialog.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }
        });
        alertDialog.show();
    }

    public void sendFirebaseEvent(String eventName) {
        firebase.logEvent(eventName, new Bundle());
    }

    public void sendEvent(final String name, final String event, String supply) {
        // A null or empty supply is logged as "load". The event becomes the single map key with
        // that value, and the call is posted to FlurryUtil on the UI thread.
        String value = supply;
        if (supply == null || supply.isEmpty()) {
            value = "load";
        }
        final Map<String, String> params = new HashMap<>();
        params.put(event, value);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FlurryUtil.logEvent(name, params);
            }
        });
    }

    public String getMapFilePath() {
        String offlineMapName = getOfflineMapName();
        // Example: offline_map_name "city.zip" gives the folder followed by "city-gh/city.map"; no
        // separator is added after the folder string.
        return helper.getMobotexFolder() + offlineMapName + "-gh/" + offlineMapName + ".map";
    }

    protected String getOfflineMapName() {
        // replace removes every ".zip" in the stored name, not just a trailing one.
        return preferences.loadStringPreferences("offline_map_name").replace(".zip", "");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1001 is handled here, by passing the purchase result to the billing
        // helper.
        if (requestCode == 1001) {
            mapDownloader.handlePurchaseResult(resultCode, data);
        }
    }

    protected boolean isOfflineMapDownloaded() {
        // Checks only that the .map file exists at getMapFilePath, not its size or contents.
        String filePath = getMapFilePath();
        File file = new File(filePath);
        return file.exists();
    }

    @Override
    public void onDestroy() {
        // The billing connection and map data are released after the framework teardown.
        super.onDestroy();
        mapDownloader.disconnect();
        mapDataController.release();

    }

    protected boolean hasStoragePermission() {
        // Before Android 6.0 (API 23), storage permission is granted at install, so only newer
        // versions need the runtime check.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }
}
