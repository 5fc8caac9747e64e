/*
 * Adds a navigation drawer, action bar styling and map overlay controls to the map screen of
 * ControlGlActivity, using its inherited mapViews, mapView, mapDataController, preferences,
 * languageHelper, appId and backgroundColor. onCreate wires everything in a fixed order: drawer
 * menu and listener, then the toolbar as support action bar, then home icon, drawer toggle and bar
 * styling, then overlay views and the download banner. Drawer taps go through
 * onNavigationItemSelected, which sends a tracking event and then starts an activity, places a
 * marker, sends a support email or opens a store listing before closing the drawer. The
 * closestCities map is filled from a stored JSON preference while the menu is built, and city
 * items read it later to build store package names.
 */
package com.beldario.appid1849.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.beldario.appid1849.AboutActivity;
import com.beldario.appid1849.R;
import com.beldario.appid1849.ads.AppPromoHelper;
import com.beldario.appid1849.binder_module.NewBindActivity;
import com.beldario.appid1849.binder_module.RegionBindActivity;
import com.beldario.appid1849.callbacks.EventTracker;
import com.beldario.appid1849.helper.AllInOne;
import com.beldario.appid1849.helper.LogUtils;
import com.beldario.appid1849.objects.Marker;
import com.beldario.appid1849.preferences.SettingsActivity;
import com.beldario.appid1849.views.SmallCircleView;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public abstract class NavigationDrawerActivity extends ControlGlActivity implements
        NavigationView.OnNavigationItemSelectedListener, EventTracker {

    //View
    private TextView relationsName;
    /**
     * Root drawer container; setupDrawerToggle and onNavigationItemSelected dereference it without
     * a null check, so the layout must contain drawer_layout.
     */
    protected DrawerLayout drawerLayout;
    private NavigationView navigationView;
    /**
     * Created in setupDrawerToggle during onCreate; onPostCreate and onConfigurationChanged
     * forward to it, so it must exist before either runs.
     */
    protected ActionBarDrawerToggle drawerToggle;

    private LinearLayout zoomContainer;
    /**
     * Looked up in onCreate but never written here; it is left to subclasses.
     */
    protected TextView downloadSizeView;

    protected SmallCircleView poiButton;
    protected Button relationsButton;

    /**
     * Created first in onCreate because updateDownloadInfo, called at the end of onCreate, asks it
     * whether the banner should show.
     */
    protected AppPromoHelper networkStatus;
    protected boolean optionsVisible = false;

    //other
    private HashMap<Integer, CityEntry> closestCities = new HashMap<>();

    /**
     * Both flags start false and nothing in this class changes them; subclasses decide what they
     * mean.
     */
    protected boolean mapLoaded = false;
    protected boolean displayRequest = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Only forwards to the superclass, so base-context handling stays as ControlGlActivity
        // defines it.
        super.attachBaseContext(newBase);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Every lookup below needs a content view and the inherited mapViews, so the superclass
        // call must come first.
        super.onCreate(savedInstanceState);
        networkStatus = new AppPromoHelper();
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        // Menu setup and the selection listener are skipped entirely when the layout has no
        // nav_view.
        if (navigationView != null) {
            setupNavigationMenu();
            navigationView.setNavigationItemSelectedListener(this);
        }
        LogUtils.debug("UiGlActivity", "viewHolder.toolbar: " + mapViews.toolbar);
        // The toolbar must become the support action bar before the next three calls, each of
        // which reads getSupportActionBar and does nothing useful without it.
        setSupportActionBar(mapViews.toolbar);
        setDefaultIconToBar();
        setupDrawerToggle();
        setupActionBar();

        relationsName = (TextView) findViewById(R.id.open_gl_relations_name);
        relationsButton = (Button) findViewById(R.id.open_gl_relations_btn);

        zoomContainer = (LinearLayout) findViewById(R.id.open_gl_zoom_container);
        // Zoom controls are hidden only in landscape; other orientations keep whatever visibility
        // the layout declares.
        if (getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE) {
            zoomContainer.setVisibility(View.GONE);
        }
        downloadSizeView = (TextView) findViewById(R.id.open_gl_download_size);
        // touristContainer is declared further down, next to the tourist helpers that read it.
        touristContainer = (LinearLayout) findViewById(R.id.map_tourist_container);

        setupPoiButton();

        // Sets the banner once from the network state at creation; later changes show only when
        // updateDownloadInfo is called again.
        updateDownloadInfo();
    }

    public void hideDownloadInfo() {
        // The map is refreshed after every banner visibility change so it redraws around the new
        // layout.
        mapViews.downloadInfo.setVisibility(View.GONE);
        mapView.refresh();
    }

    public void updateDownloadInfo() {
        // Available network shows the banner, otherwise it is hidden; there is no third state.
        if (networkStatus.isAvailable(this)) {
            showDownloadInfo();
        } else {
            hideDownloadInfo();
        }
    }

    public void showDownloadInfo() {
        mapViews.downloadInfo.setVisibility(View.VISIBLE);
        mapView.refresh();
    }

    /**
     * Called straight after the nav_save_location item has placed a marker at the current
     * location.
     */
    public abstract void onLocationSaved();

    public void refreshDownloads() {
        // Delegates to the map view, which owns the download list.
        mapView.reloadDownloads();
    }

    private LinearLayout touristContainer;

    public void hideTouristContainer() {
        // Both tourist helpers do nothing when the layout lacks map_tourist_container.
        if (touristContainer != null)
            touristContainer.setVisibility(View.GONE);
    }

    public void showTouristContainer(String text) {
        if (touristContainer != null) {
            touristContainer.setVisibility(View.VISIBLE);
        }
    }

    public void showPremiumMenuState() {
        // Swaps the buy entry for the owned entry; nothing here swaps it back, and navigationView
        // must be non-null.
        navigationView.getMenu().findItem(R.id.nav_premium).setVisible(false);
        navigationView.getMenu().findItem(R.id.nav_premium_have).setVisible(true);
    }

    protected void setPoiIcon(int shortNameLength) {
        if (poiButton != null) {
            // Only an exact zero picks the cafe icon; any other value, for example 3 or even -1,
            // picks the looks-4 icon.
            if (shortNameLength == 0) {
                poiButton.setImageResource(R.drawable.ic_local_cafe_black_24dp);
            } else {
                poiButton.setImageResource(R.drawable.ic_looks_4_black_24dp);
            }
        }
    }

    private void setupPoiButton() {
        poiButton = (SmallCircleView) findViewById(R.id.open_gl_poi);

        if (poiButton != null) {
            // The layout may omit the button, so every POI helper checks it for null first.
            poiButton.setPressedBackground(Color.WHITE);
        }
    }

    protected void hidePoiButton() {
        if (poiButton != null)
            poiButton.setVisibility(View.GONE);
    }

    protected void showPoiOrHouseNumbers(String shortNameString) {
        Log.d("UiGlActivity", "showPoiOrHouseNumbers: " + shortNameString);
        // The argument is only logged; visibility is the sole effect.
        if (poiButton != null)
            poiButton.setVisibility(View.VISIBLE);
    }

    protected void setRelationsName(String name) {
        if (relationsName != null) {
            relationsName.setText(name);
        }
    }


    public void setupActionBar() {
        // The action bar background is tinted with the background colour, and its title is
        // cleared so the toolbar shows no text until setActionBarTitle is called.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Home-as-up gives the toolbar a home button, which setDefaultIconToBar and
            // setBackIconToBar restyle and the drawer toggle uses.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setBackgroundDrawable(new ColorDrawable(backgroundColor));
            actionBar.setTitle("");
            // Zero elevation drops the bar shadow so it blends into the tinted background.
            actionBar.setElevation(0.0F);
        }
    }

    protected void setActionBarTitle(String title) {
        ActionBar actionBar = getSupportActionBar();
        // A null title leaves the current title unchanged, while an empty string still clears it.
        if (actionBar != null && title != null)
            actionBar.setTitle(title);
    }

    private void setupDrawerToggle() {
        // The same string resource serves as both the open and the close accessibility
        // description; the overrides below only call super.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                R.string.our_other_apps, R.string.our_other_apps) {

            /** Called when a drawer has settled in a completely closed state. */
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            /** Called when a drawer has settled in a completely open state. */
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };

        drawerToggle.setDrawerIndicatorEnabled(true);
        // Registering the toggle lets it follow drawer slides, and syncState makes the indicator
        // match the drawer's current open or closed state.
        drawerLayout.setDrawerListener(drawerToggle);
        drawerToggle.syncState();
    }

    public void setDefaultIconToBar() {
        Log.d("Test", "setDefIconToBar");
        ActionBar actionBar = getSupportActionBar();
        // The icon is changed only when an action bar exists and actionBar.getThemedContext() returns non-null.
        if (actionBar == null || actionBar.getThemedContext() == null) {
            return;
        }
        actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);
    }

    public void setBackIconToBar() {
        Log.d("Test", "setDefIconToBar");
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null || actionBar.getThemedContext() == null) {
            return;
        }
        actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        // nav_about is tested in its own if ahead of the else-if chain; because item ids differ,
        // at most one branch acts on any selection, and unknown ids only close the drawer.
        int id = menuItem.getItemId();

        Log.d("UiGlActivity", "id = " + id);

        if (id == R.id.nav_about) {
            sendTrackingEvent("drawer", "about");
            startActivity(new Intent(this, AboutActivity.class));
        }

        if (id == R.id.nav_save_location) {
            sendTrackingEvent("drawer", "save location");
            showMarker(createMarkerAtLocation());
            onLocationSaved();
        } else if (id == R.id.nav_change_city) {
            sendTrackingEvent("drawer", "change_city");
            startActivity(new Intent(this, RegionBindActivity.class));
        } else if (id == R.id.nav_city_guides) {
            sendTrackingEvent("drawer", "city guides");
            openStoreListing("com.beldario.cityguides");
        } else if (id == R.id.nav_premium) {
            sendTrackingEvent("drawer", "premium");
            showOfflineMap(3);
        } else if (id == R.id.nav_hotels) {
            sendTrackingEvent("drawer", "hotels");
            openStoreListing("com.inicall.myhotels");
        } else if (id == R.id.nav_trip_planner) {
            sendTrackingEvent("drawer", "trip planner");
            openStoreListing("com.beldario.tripplanner");
        } else if (id == R.id.nav_en_phrasebook) {
            sendTrackingEvent("drawer", "en phrasebook");
            openStoreListing("com.mobokids.phrasebook");
        } else if (id == R.id.nav_de_phrasebook) {
            sendTrackingEvent("drawer", "de phrasebook");
            openStoreListing("com.mobokids.phrasebookde");
        } else if (id == R.id.nav_settings) {
            sendTrackingEvent("drawer", "settings");
            // The settings result comes back through onActivityResult with request code 242.
            startActivityForResult(new Intent(this, SettingsActivity.class), 242);
        } else if (id == R.id.nav_support) {
            sendSupportEmail();
        } else if (id == R.id.closest_city_1) {
            // Each city slot reads the CityEntry that setupNavigationMenu stored under that same
            // item id.
            openClosestCity(closestCities.get(R.id.closest_city_1));
        } else if (id == R.id.closest_city_2) {
            sendTrackingEvent("drawer", "other_city");
            openClosestCity(closestCities.get(R.id.closest_city_2));
        } else if (id == R.id.closest_city_3) {
            openClosestCity(closestCities.get(R.id.closest_city_3));
        } else if (id == R.id.closest_city_4) {
            openClosestCity(closestCities.get(R.id.closest_city_4));
        } else if (id == R.id.closest_city_5) {
            openClosestCity(closestCities.get(R.id.closest_city_5));
        } else if (id == R.id.closest_city_6) {
            openClosestCity(closestCities.get(R.id.closest_city_6));
        } else if (id == R.id.closest_city_7) {
            openClosestCity(closestCities.get(R.id.closest_city_7));
        } else if (id == R.id.closest_city_8) {
            openClosestCity(closestCities.get(R.id.closest_city_8));
        } else if (id == R.id.closest_city_more) {
            sendTrackingEvent("drawer", "offline maps");
            startActivity(new Intent(NavigationDrawerActivity.this, NewBindActivity.class));
        }

        // Runs for every selection, matched or not, and returning true marks the item as handled
        // and selected.
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    public void showMarker(Marker marker) {
        // The marker is handed to the map data controller together with the inherited appId.
        mapDataController.addMarker(marker, appId);
    }

    private void openClosestCity(CityEntry cityEntry) {
        sendTrackingEvent("drawer", "other_city");
        // The city id is appended directly to the package prefix, so id "42" opens the listing for
        // "com.beldario.appid42".
        openStoreListing("com.beldario.appid" + cityEntry.getId());
    }

    /**
     * Holds one city from the stored guide list; only the id is read back, by openClosestCity.
     */
    private class CityEntry {
        private String id = "";
        @SuppressWarnings("unused")
        private String name = "";

        public CityEntry(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public String getId() {
            return id;
        }
    }

    protected void sendSupportEmail() {
        // Picks a localized subject when the device language is "ru" and English otherwise, then
        // appends appId in brackets, so an appId of 7 gives "The app does not work correctly [7]".
        String subject =
                ((Locale.getDefault().getLanguage().equals("ru")) ?
                        "\u041f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435 \u0440\u0430\u0431\u043e\u0442\u0430\u0435\u0442 \u043d\u0435\u043f\u0440\u0430\u0432\u0438\u043b\u044c\u043d\u043e" :
                        "The app does not work correctly") + " [" + appId + "]";

        String body = "Please describe the problem";
        if (Locale.getDefault().getLanguage().equals("ru"))
            body = "\u041f\u043e\u0436\u0430\u043b\u0443\u0439\u0441\u0442\u0430, \u043e\u043f\u0438\u0448\u0438\u0442\u0435 \u043f\u0440\u043e\u0431\u043b\u0435\u043c\u0443.";

        // ACTION_SEND with a text type is what the package manager query below is matched against.
        Intent email = new Intent(Intent.ACTION_SEND);
        email.setType("plain/text");

        // Prefer the Gmail client when it is installed
        List<ResolveInfo> resInfos = getPackageManager().queryIntentActivities(email, 0);
        ResolveInfo best = null;
        // A match is a package ending in ".gm" or an activity name containing "gmail" in any case;
        // the loop keeps the last match, so if several apps match, the later one in the query
        // result wins.
        for (ResolveInfo info : resInfos) {
            if (info.activityInfo.packageName.endsWith(".gm") || info.activityInfo.name.toLowerCase().contains("gmail"))
                best = info;
        }
        // With no match the intent stays implicit and the system picks or offers a handler.
        if (best != null) {
            email.setClassName(best.activityInfo.packageName, best.activityInfo.name);
        }

        email.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
        email.putExtra(Intent.EXTRA_SUBJECT, subject);
        email.putExtra(Intent.EXTRA_TEXT, body);

        startActivity(email);
    }

    @SuppressWarnings({"ConstantConditions", "deprecation"})
    protected void setupNavigationMenu() {
        // The English phrasebook shows for "ru" or "de" devices when
        // languageHelper.isLangDefLang("en") holds, and the German one for "ru" or "en" devices
        // when it holds for "de"; a "de" device whose default language is "en" sees only the
        // English item.
        if ((Locale.getDefault().getLanguage().equals("ru") ||
                Locale.getDefault().getLanguage().equals("de")) &&
                languageHelper.isLangDefLang("en")) {
            navigationView.getMenu().findItem(R.id.nav_en_phrasebook).setVisible(true);
        }
        if ((Locale.getDefault().getLanguage().equals("ru") ||
                Locale.getDefault().getLanguage().equals("en")) &&
                languageHelper.isLangDefLang("de")) {
            navigationView.getMenu().findItem(R.id.nav_de_phrasebook).setVisible(true);
        }

        navigationView.getMenu().findItem(R.id.nav_city_guides).setVisible(true);

        // Change city is hidden on every setup, so the nav_change_city branch is only reached if
        // something else makes it visible.
        navigationView.getMenu().findItem(R.id.nav_change_city).setVisible(false);

        // These decorations run before the try block, so a bad JSON preference cannot stop them
        // from being applied.
        setupOurAppsMenu();

        setupUpdateMenu();

        try {
            // The preference should hold a JSON array of objects with string "id" and "name"; an
            // empty string skips the section, and malformed JSON or a missing key jumps to the
            // catch.
            String entry = preferences.loadStringPreferences("other_cities_guide");
            if (!entry.isEmpty()) {
                JsonElement entries = new JsonParser().parse(entry);
                if (entries != null && entries.isJsonArray()) {
                    JsonArray guides = entries.getAsJsonArray();
                    MenuItem item = navigationView.getMenu().findItem(R.id.nav_closest_cities);
                    item.setVisible(true);

                    // The suffix is ten spaces plus "Ads "; the last five characters, " Ads ", get
                    // a grey background and white text, so a title "Cities" (6 chars) becomes 20
                    // chars with the badge spanning 15 to 20.
                    SpannableString styledText = new SpannableString(item.getTitle() + "          Ads ");
                    styledText.setSpan(new BackgroundColorSpan(Color.GRAY),
                            styledText.length() - 5, styledText.length(), Spanned.SPAN_COMPOSING);
                    styledText.setSpan(new ForegroundColorSpan(Color.WHITE),
                            styledText.length() - 5, styledText.length(), Spanned.SPAN_COMPOSING);
                    item.setTitle(styledText);

                    // At most eight city slots exist in the drawer menu
                    int times = (8 < guides.size()) ?
                            8 :
                            guides.size();

                    String cityId, cityName;
                    // times is the smaller of 8 and the array size: 11 entries fill all eight
                    // slots, while 3 fill slots 1 to 3 and slots 4 to 8 keep their layout
                    // visibility.
                    for (int i = 0; i < times; i++) {
                        JsonObject city = guides.get(i).getAsJsonObject();
                        cityId = city.get("id").getAsString();
                        cityName = city.get("name").getAsString();
                        // Index i fills slot i+1, setting its title, making it visible and
                        // recording its CityEntry under the same id.
                        switch (i) {
                            case 0:
                                navigationView.getMenu().findItem(R.id.closest_city_1).setTitle(cityName).setVisible(true);
                                closestCities.put(R.id.closest_city_1, new CityEntry(cityId, cityName));
                                break;
                            case 1:
                                navigationView.getMenu().findItem(R.id.closest_city_2).setTitle(cityName).setVisible(true);
                                closestCities.put(R.id.closest_city_2, new CityEntry(cityId, cityName));
                                break;
                            case 2:
                                navigationView.getMenu().findItem(R.id.closest_city_3).setTitle(cityName).setVisible(true);
                                closestCities.put(R.id.closest_city_3, new CityEntry(cityId, cityName));
                                break;
                            case 3:
                                navigationView.getMenu().findItem(R.id.closest_city_4).setTitle(cityName).setVisible(true);
                                closestCities.put(R.id.closest_city_4, new CityEntry(cityId, cityName));
                                break;
                            case 4:
                                navigationView.getMenu().findItem(R.id.closest_city_5).setTitle(cityName).setVisible(true);
                                closestCities.put(R.id.closest_city_5, new CityEntry(cityId, cityName));
                                break;
                            case 5:
                                navigationView.getMenu().findItem(R.id.closest_city_6).setTitle(cityName).setVisible(true);
                                closestCities.put(R.id.closest_city_6, new CityEntry(cityId, cityName));
                                break;
                            case 6:
                                navigationView.getMenu().findItem(R.id.closest_city_7).setTitle(cityName).setVisible(true);
                                closestCities.put(R.id.closest_city_7, new CityEntry(cityId, cityName));
                                break;
                            case 7:
                                navigationView.getMenu().findItem(R.id.closest_city_8).setTitle(cityName).setVisible(true);
                                closestCities.put(R.id.closest_city_8, new CityEntry(cityId, cityName));
                                break;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure hides the header; slots filled before the failure stay visible and keep
            // their closestCities entries.
            navigationView.getMenu().findItem(R.id.nav_closest_cities).setVisible(false);
        }
    }

    private void setupUpdateMenu() {
        // The nav_update_2 item carries a custom action view whose button opens the app store with
        // the "drawer" source tag.
        View actionView = navigationView.getMenu().findItem(R.id.nav_update_2).getActionView();
        Button update2 = (Button) actionView.findViewById(R.id.drawer_update_2_button);
        update2.setOnClickListener(view -> AllInOne.openInAppStore("drawer"));

        MenuItem freeUpdateItem = navigationView.getMenu().findItem(R.id.nav_free_update);
        // Same " Ads " badge as the closest cities header, applied to the free update item.
        SpannableString styledText = new SpannableString(freeUpdateItem.getTitle() +
                "          Ads ");
        styledText.setSpan(new BackgroundColorSpan(Color.GRAY),
                styledText.length() - 5, styledText.length(), Spanned.SPAN_COMPOSING);
        styledText.setSpan(new ForegroundColorSpan(Color.WHITE),
                styledText.length() - 5, styledText.length(), Spanned.SPAN_COMPOSING);
        freeUpdateItem.setTitle(styledText);
    }

    private void setupOurAppsMenu() {
        // Same " Ads " badge, applied to the our_apps item.
        MenuItem ourAppsItem = navigationView.getMenu().findItem(R.id.our_apps);
        SpannableString styledText = new SpannableString(ourAppsItem.getTitle() +
                "          Ads ");
        styledText.setSpan(new BackgroundColorSpan(Color.GRAY),
                styledText.length() - 5, styledText.length(), Spanned.SPAN_COMPOSING);
        styledText.setSpan(new ForegroundColorSpan(Color.WHITE),
                styledText.length() - 5, styledText.length(), Spanned.SPAN_COMPOSING);
        ourAppsItem.setTitle(styledText);
    }

    public void sendTrackingEvent(String event, String action) {
        // Forwards to sendEvent with a null third argument for every drawer event.
        sendEvent(event, action, null);
    }

    private void openStoreListing(String link) {
        try {
            // The market scheme opens the store app; the referrer is URL-encoded (%3D for '=', %26
            // for '&') so it travels as one parameter,
            // utm_source=myapps&utm_medium=binder&utm_term=drawer.
            Intent googleIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "market://details?id=" + link +
                            "&referrer=utm_source%3Dmyapps%26utm_medium%3Dbinder%26utm_term%3Ddrawer"));
            startActivity(googleIntent);
        } catch (ActivityNotFoundException anfe) {
            // Without a handler for market links, the same package and referrer open as a Google
            // Play web page.
            Intent httpIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "http://play.google.com/store/apps/details?id=" + link +
                            "&referrer=utm_source%3Dmyapps%26utm_medium%3Dbinder%26utm_term%3Ddrawer"));
            startActivity(httpIntent);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs again after state restoration so the indicator matches a drawer restored as open.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwarded so the toggle can update its indicator for the new configuration.
        drawerToggle.onConfigurationChanged(newConfig);
    }
}
