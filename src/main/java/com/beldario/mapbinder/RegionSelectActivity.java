/*
 * Lets the user pick a map region, either from regions already saved on the device or from a list
 * downloaded from a web API, and lets them remove saved regions. On Android M and later, onCreate
 * first asks for storage and fine-location permissions, and only once they are granted does
 * showDownloadButton run. That leads to loadSavedRegions, which shows the saved list, or to
 * downloadRegions when no saved ids exist. The downloaded JSON is parsed by handleRegionsResponse
 * into the regions array, which the search box filters and the item click listener reads through
 * the shared filtered flag. Subclasses supply the last location, the current region id, the
 * database check, logging and what happens on selection. setWorkDir must be called before any
 * method that builds a file path, or getWorkDir throws.
 */
package com.beldario.mapbinder;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.io.FileUtils;

/**
 * Abstract because location, current region, database presence, logging and the selection action
 * come from subclasses; removal requests arrive through onRegionRemoved from the saved-region
 * adapter, which receives this activity as its listener.
 */
public abstract class RegionSelectActivity extends android.support.v7.app.AppCompatActivity implements SavedRegionListener {

    private ListView listView;
    private ProgressBar progressBar;
    private Button downloadButton;
    private File dbFile;
    /**
     * regions is the full parsed list and filteredRegions the latest search result; the click
     * listener uses the filtered flag to decide which of the two a list position indexes.
     */
    private RegionInfo[] regions, filteredRegions;
    private RegionListAdapter adapter;
    /**
     * Used as a plain string prefix, as in workDir + "data/main_json_" + id, so it must end with a
     * path separator to form valid paths.
     */
    private String workDir;
    private PrefsStore storage;
    /**
     * Read only by setupActionBar; with the default 0 the ColorDrawable is fully transparent, so a
     * subclass sets it before onCreate runs.
     */
    protected int actionBarColor = 0;
    private EditText searchView;
    private LinearLayout searchContainer;
    private Menu menu;
    /**
     * Set while the current region is being removed; onBackPressed ignores the back key when it is
     * true.
     */
    private boolean removing = false;
    /**
     * True while the adapter shows filteredRegions; reset whenever the full regions array is put
     * back.
     */
    private boolean filtered = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.region_bind_activity);
        // storage must exist before isFirstRun or loadSavedRegions read preferences, so it is
        // created before any other setup.
        storage = new PrefsStore(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(getString(R.string.change_region));
            toolbar.bringToFront();
            setSupportActionBar(toolbar);
            // The search views are wired only when the layout has a toolbar, because
            // setupSearchView also takes over the toolbar's navigation click.
            setupSearchView(toolbar);
        }
        setupActionBar();

        listView = (ListView) findViewById(R.id.region_lv);
        progressBar = (ProgressBar) findViewById(R.id.region_pb);
        downloadButton = (Button) findViewById(R.id.region_download);

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadRegions();
            }
        });

        ((Button) findViewById(R.id.region_reload)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadRegions();
            }
        });

        // The "first run" logs fire only while the saved-region id set has never been written to
        // preferences.
        if(isFirstRun()){
            logAction("region_onCreate");
        }

        // Runtime permissions exist only from M on; older versions hold them from install, so the
        // saved list or download starts at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            logEvent("region", "permission", "first");
            requestStoragePermissions();
        } else {
            showDownloadButton();
        }
    }

    public void setupActionBar() {
        android.support.v7.app.ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setBackgroundDrawable(new ColorDrawable(actionBarColor));
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Case-insensitive substring search over name and alternative text, producing a ranked copy
     * that replaces the adapter's data. Each region is copied before setPriority so that ranking
     * never changes the entries in regions. For phrase "ber", a region named "Berlin" gets
     * priority 10, and a region matching only in its alternative text keeps the priority its copy
     * already had. Regions with a null name are skipped entirely.
     */
    private void filterRegions(String phrase) {

        if (regions == null || regions.length == 0) {
            return;
        }

        List<RegionInfo> filtered = new ArrayList<>();

        for (int i = 0; i < regions.length; i++) {

            RegionInfo current = new RegionInfo(regions[i]);
            String name = current.getName();
            if (name == null) {
                continue;
            }

            // Name matches rank above matches on the alternative text
            if (name.toLowerCase().contains(phrase.toLowerCase())) {
                current.setPriority(10);
                filtered.add(current);
            } else if (current.getAltName().toLowerCase().contains(phrase.toLowerCase())) {
                filtered.add(current);
            }
        }

        // Sorts by priority, highest first; Collections.sort is stable, so regions with equal
        // priority stay in their downloaded order.
        Collections.sort(filtered, (lhs, rhs) -> {
            if (lhs.getPriority() > rhs.getPriority()) {
                return -1;
            }
            if (lhs.getPriority() < rhs.getPriority()) {
                return 1;
            }
            return 0;
        });

        // Before a download has created the adapter there is nothing to show, so the result is
        // dropped and filtered stays false.
        if (adapter != null) {
            this.filtered = true;
            this.filteredRegions = filtered.toArray(new RegionInfo[filtered.size()]);
            adapter.setRegions(filteredRegions);
            listView.setSelection(0);
        }
    }

    /**
     * Resets the screen to a loading state by hiding the error view and the button, showing the
     * progress bar and detaching any saved-list adapter. It then fetches the region list in the
     * background. The request carries the device language code, so the returned names depend on
     * the locale.
     */
    private void downloadRegions() {

        if(isFirstRun()){
            logAction("region_downloadCities");
        }
        findViewById(R.id.region_connection).setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        listView.setAdapter(null);
        downloadButton.setVisibility(View.GONE);

        final String DOWNLOAD_URL = "https://api.regions.example/api.php?action=getRelation&relationVersion=3&lang=" + Locale.getDefault().getLanguage();

        // doInBackground returns the body text, or null for a non-2xx status or any IOException;
        // null later makes handleRegionsResponse show the connection error view.
        AsyncTask<String, Void, String>task = new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                // Each call builds its own client with 30-second connect, read and write timeouts,
                // so a stalled server ends in an IOException instead of an endless spinner.
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .writeTimeout(30, TimeUnit.SECONDS)
                        .build();
                try {
                    Request request = new Request.Builder()
                            .url(params[0])
                            .build();
                    Response response = client.newCall(request).execute();
                    if (!response.isSuccessful()) {
                        response.close();
                        return null;
                    }
                    return response.body().string();
                } catch (IOException e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String response) {
                super.onPostExecute(response);
                progressBar.setVisibility(View.GONE);
                if (isFirstRun()) {
                    logAction("region_onPostExecute");
                }
                handleRegionsResponse(response);
            }
        };

        // THREAD_POOL_EXECUTOR lets this run alongside other AsyncTasks instead of queueing behind
        // them on the default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, DOWNLOAD_URL);
    }

    /**
     * Reached once permissions are settled, from either onCreate, requestStoragePermissions or
     * onRequestPermissionsResult.
     */
    private void showDownloadButton() {
        downloadButton.setVisibility(View.VISIBLE);
        loadSavedRegions();
    }

    /**
     * Checks each saved region id and keeps only those that have both a database and a saved main
     * JSON. Incomplete ones have their JSON, database and hash entry cleared. Example: history {a,
     * b} where b lacks its JSON stores {a} back and lists only a. With no history, or an empty
     * one, it downloads the full list instead.
     */
    private void loadSavedRegions() {
        Log.d("RegionHelperActivity", "setSavedResult");
        Set<String>idsHistory = storage.getStringSet("region_click_id");

        Set<String> idsForSave = new HashSet<>();
        ArrayList<String> itemIds = new ArrayList<>();
        if (idsHistory != null && idsHistory.size() > 0) {
            Log.d("RegionHelperActivity", "idsHistory.size(): " + idsHistory.size());
            if (idsHistory.size() >= 2) {
                logEvent("activation", "region", "more than 2 downloaded");
            }
            for (String itemId : idsHistory) {
                Log.d("RegionHelperActivity", "itemId= " + itemId);
                Log.d("RegionHelperActivity", "Is id have db= " + hasDatabase(itemId));
                Log.d("RegionHelperActivity", "Is id have save json= " + hasSavedJson(itemId));
                if (hasDatabase(itemId) && hasSavedJson(itemId)) {
                    itemIds.add(itemId);
                    idsForSave.add(itemId);
                } else {
                    deleteMainJson(itemId);
                    deleteRegionDb(itemId);
                    clearHashForRegion(itemId);
                }
            }
            // Writing the pruned set back drops the stale ids, so the next visit does not check
            // them again.
            storage.setStringSet("region_click_id", idsForSave);
            showSavedRegionList(itemIds);
        } else {
            downloadRegions();
        }
    }

    private void setupSearchView(Toolbar toolbar) {
        searchView = (EditText) findViewById(R.id.search_view);
        // Only onTextChanged does anything; the other two callbacks are required by TextWatcher.
        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.d("RegionHelperActivity", "phrase = " + s);
                // Filtering starts at two characters; shorter text brings the full list back.
                if (s.length() > 1) {
                    filterRegions(s.toString());
                } else if (adapter != null) {
                    filtered = false;
                    // Putting the full array back also sets filtered to false first, so clicks
                    // index regions again and not a stale search result.
                    adapter.setRegions(regions);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        searchContainer = (LinearLayout) findViewById(R.id.search_container);
        ImageView searchClear = (ImageView) findViewById(R.id.search_clear);
        // Sets the cursor drawable by reflection on a private TextView field; if the field is
        // missing or inaccessible the exception is swallowed and the default cursor stays.
        try {
            Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
            f.setAccessible(true);
            f.set(searchView, R.drawable.cursor);
        } catch (Exception ignored) {
        }
        searchClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires onTextChanged with length 0, which restores the
                // unfiltered list.
                searchView.setText("");
            }
        });
        // The search bar starts hidden and is opened only from the toolbar search menu item.
        searchContainer.setVisibility(View.GONE);

        // The navigation arrow closes an open search bar first, and only leaves the activity when
        // search is already hidden.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() { // when clicked on the toggle button
            @Override
            public void onClick(View v) {
                Log.d("RegionHelperActivity", "setNavigationOnClickListener.mDrawerLayout");
                if (searchContainer.getVisibility() == View.VISIBLE) {
                    Log.d("RegionHelperActivity", "searchContainer.getVisibility()==View.VISIBLE");
                    setSearchVisible(false);
                } else {
                    finish();
                }
            }
        });
    }

    /**
     * Showing hides the menu search item, reveals and focuses the field, and 200 ms later sends a
     * synthetic touch down and up at (0,0), so the field reacts as if tapped. Hiding dismisses the
     * keyboard at once, then after the same delay clears the text, which restores the full list,
     * hides the bar and brings the menu item back.
     */
    private void setSearchVisible(boolean show) {
        if (show) {
            if (menu != null) {
                menu.findItem(R.id.action_bar_search).setVisible(false);
            }
            searchContainer.setVisibility(View.VISIBLE);
            searchView.requestFocus();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    searchView.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                    searchView.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
                }
            }, 200);
        } else {
            searchView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    searchView.setText("");
                    searchContainer.setVisibility(View.GONE);
                    if (menu != null) {
                        menu.findItem(R.id.action_bar_search).setVisible(true);
                    }
                }
            }, 200);
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        }
    }

    /**
     * Requests only the permissions not yet granted; when both are already held it goes straight
     * to showDownloadButton. The answer arrives in onRequestPermissionsResult under
     * permissionRequestCode.
     */
    private void requestStoragePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissions = new ArrayList<>();

            int hasStoragePermission = checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int hasGPSPermission = checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION);
            if (hasStoragePermission != PackageManager.PERMISSION_GRANTED)
                permissions.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (hasGPSPermission != PackageManager.PERMISSION_GRANTED)
                permissions.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
            if (permissions.size() > 0) {
                Log.d("RegionHelperActivity", "hasStoragePermission = " + hasStoragePermission);
                Log.d("RegionHelperActivity", "hasGPSPermission = " + hasGPSPermission);
                requestPermissions(permissions.toArray(new String[permissions.size()]), permissionRequestCode);
            } else {
                showDownloadButton();
            }
        } else {
            showDownloadButton();
        }
    }

    /**
     * True only while the "region_click_id" set has never been stored; once any set, even an empty
     * one, is written, it stays false.
     */
    private boolean isFirstRun(){
        return storage.getStringSet("region_click_id")==null;
    }

    private void showSavedRegionList(final ArrayList<String> savedIds){
        // This activity is passed both as the context and as the SavedRegionListener that receives
        // removal requests.
        SavedRegionAdapter adapter = new SavedRegionAdapter(this,this,savedIds);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Saved entries have no name at hand, so selection passes null as the name.
                onRegionSelected(savedIds.get(position),null);
            }
        });
    }

    private boolean hasSavedJson(String regionId) {
        // Must match the path deleteMainJson removes, otherwise saved regions would be pruned or
        // kept wrongly.
        String jsonPath = getWorkDir() + "data/main_json_" + regionId;
        Log.d("RegionHelperActivity", "Main json path: " + jsonPath);
        File jsonFile = new File(jsonPath);
        return jsonFile.exists();
    }

    /**
     * Turns the raw response into the region list. A null response or JSON syntax error shows the
     * connection error view and leaves the previous regions untouched. On success the raw text is
     * cached as relations2.json in the app's internal files directory; a write failure only shows
     * a toast and the list still appears.
     */
    private void handleRegionsResponse (String response) {

        if (response == null) {
            Log.d("RegionHelperActivity", "Obj is null");
            findViewById(R.id.region_connection).setVisibility(View.VISIBLE);
            return;
        }

        GsonBuilder builder = new GsonBuilder();
        // RegionDeserializer handles each array element, so the field mapping lives there and not
        // in Gson's defaults.
        builder.registerTypeAdapter(RegionInfo.class, new RegionDeserializer());
        Gson parser = builder.create();

        try {
            regions = parser.fromJson(response, RegionInfo[].class);
        } catch (JsonSyntaxException exc) {
            Log.e("RegionHelperActivity", exc.getLocalizedMessage());
            findViewById(R.id.region_connection).setVisibility(View.VISIBLE);
            return;
        }

        if (regions != null) {
            // Search is offered once a list exists; menu is null if the options menu has not been
            // inflated yet.
            if (menu != null) {
                menu.findItem(R.id.action_bar_search).setVisible(true);
            }
            String filePath = getFilesDir().getAbsolutePath() + "/relations2.json";
            Log.d("RegionHelperActivity", "Result: " + response);
            try {
                FileUtils.write(new File(filePath), response);
            } catch (IOException e) {
                Toast.makeText(this, "Can't write to files directory", Toast.LENGTH_LONG).show();
            }

            // Preselect the first region whose bounds contain the user's location
            int position = 0;
            Location userLocation = getLastLocation();
            if (userLocation != null) {
                for (int i = 0; i < regions.length; i++) {
                    RegionInfo reg = regions[i];
                    if (reg != null) {
                        double longitude = userLocation.getLongitude();
                        double latitude = userLocation.getLatitude();
                        // Comparisons are strict, so a point exactly on a bound does not match;
                        // with no location or no match the first region, position 0, is
                        // preselected. Example: longitude 30.3 and latitude 59.9 match a region
                        // with longitudes 29 to 31 and latitudes 59 to 61.
                        if (reg.getMinLongitude() < longitude && reg.getMaxLongitude() > longitude && reg.getMinLatitude() < latitude && reg.getMaxLatitude() > latitude) {
                            position = i;
                            break;
                        }
                    }
                }
            }

            // A new adapter always shows the full list, so any earlier filter state must be
            // cleared first.
            filtered = false;
            adapter = new RegionListAdapter(this, regions, position);
            listView.setAdapter(adapter);
            listView.setSelection(position);
            // Position checks guard against a click landing on an index outside the array
            // currently in use; items with an empty id are ignored and not selected.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    RegionInfo item = null;
                    if (filtered) {
                        if (filteredRegions != null && filteredRegions.length > position)
                            item = filteredRegions[position];
                    } else {
                        if (regions.length > position)
                            item = regions[position];
                    }
                    if (item != null) {
                        String regionId = item.getId();
                        Log.d("RegionHelperActivity", "id: " + regionId);
                        if (!regionId.isEmpty()) {
                            if(isFirstRun()){
                                logAction("region_click");
                            }
                            onRegionSelected(regionId, item.getName());
                        }
                    }
                }
            });
        } else {
            findViewById(R.id.region_connection).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    protected abstract Location getLastLocation ();

    private final int fallbackCode = 165;
    /**
     * Identifies this activity's own permission request; other request codes are passed on to the
     * superclass.
     */
    private final int permissionRequestCode = 417;

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == permissionRequestCode) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                boolean permissionRefused = false;
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        // A refusal stops the download button from showing until the dialog path
                        // resolves.
                        permissionRefused = true;
                        Log.d("RegionHelperActivity", "shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION) = " + shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION));
                        Log.d("RegionHelperActivity", "shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE) = " + shouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE));
                        if (!shouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)&&!shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                            logEvent("start", "permission", "alert 1");
                            showPermissionDialog(true);
                        } else {
                            logEvent("start", "permission", "alert 2");
                            showPermissionDialog(false);
                        }
                        break;
                    }
                }
                if (permissionRefused) {
                    return;
                }
            }
            logEvent("start", "permission", "last");
            showDownloadButton();
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The dialog cannot be cancelled, so its single button is the only way out. The settings path
     * opens the app details screen and closes this activity, while the retry path runs the whole
     * permission request again. The message text is chosen by device language, Russian or English.
     */
    private void showPermissionDialog(boolean openSettings) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(Locale.getDefault().getLanguage().equals("ru") ? "Вы не можете пользоваться приложением, если не разрешите доступ к диску и к GPS" : "You can not use the application if you do not allow access to the disk and to the GPS");
        builder.setPositiveButton(openSettings ? getString(R.string.settings) : getString(R.string.default_try_again), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (openSettings) {
                    openAppSettings();
                    finish();
                } else {
                    requestStoragePermissions();
                }
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    private void openAppSettings() {
        // The "package" URI limits the settings screen to this app; request code 446 is not
        // handled in this class.
        Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.setData(Uri.fromParts("package", getPackageName(), null));
        startActivityForResult(i, 446);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Opening search here still lets the superclass handle the item, so the return value comes
        // from super.
        if (item.getItemId() == R.id.action_bar_search) {
            setSearchVisible(true);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.region, menu);
        // Kept so other methods can toggle the search item; until this runs, menu is null, hence
        // their null checks.
        this.menu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Removes all local data for a saved region off the main thread behind a progress dialog. If
     * it is the current region, the up button is hidden and removing blocks the back key, so the
     * user cannot leave mid-removal. Afterwards loadSavedRegions rebuilds the list, which starts a
     * download when no saved region is left.
     */
    @Override
    public void onRegionRemoved(final String regionId) {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Removing...");
        progressDialog.show();
        if(getCurrentRegionId().equals(regionId)){
            android.support.v7.app.ActionBar supportActionBar = getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setDisplayHomeAsUpEnabled(false);
                removing=true;
            }
        }

        new AsyncTask<Void, Void, Void>(){

            @Override
            protected Void doInBackground(Void... voids) {

                // Files go before preferences; removeClickedId drops the id from history, so the
                // reload after this no longer lists it.
                deleteRegionDb(regionId);
                deleteOfflineMapData(regionId);
                deletePics(regionId);
                deleteMainJson(regionId);
                clearHashForRegion(regionId);
                removeClickedId(regionId);
                clearDirectionState(regionId);

                return null;
            }


            @Override
            protected void onPostExecute(Void aVoid) {
                // Runs on the main thread, so the list refresh and the dialog dismissal are done
                // after every deletion has finished.
                loadSavedRegions();
                progressDialog.dismiss();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,(Void)null);


    }


    /**
     * Fails fast with a RuntimeException so that no path is ever built from a null prefix.
     */
    private String getWorkDir() {
        if(workDir ==null){
            throw new RuntimeException("Work directory is null");
        }
        return workDir;
    }

    public void setWorkDir (String workDir) {
        this.workDir = workDir;
    }

    public abstract String getCurrentRegionId();

    private void clearDirectionState(String regionId) {
        // Storing null under both keys clears the saved from and to directions for this region.
        storage.setObject("from_direction_saved"+regionId, null);
        storage.setObject("to_direction_saved"+regionId,null);
    }

    /**
     * Builds a new set without regionId and stores it, leaving the set returned by storage
     * unmodified.
     */
    private void removeClickedId(String regionId) {
        Set<String> idsHistory = storage.getStringSet("region_click_id");
        Set<String> idsForSave = new HashSet<>();
        for (String item:idsHistory){
            if(!item.equals(regionId)){
                idsForSave.add(item);
            }
        }
        storage.setStringSet("region_click_id",idsForSave);
    }

    private void clearHashForRegion(String regionId) {
        String dbHashKey = "sqlite_hash_" + regionId;
        // An empty string replaces the stored database hash for this region rather than removing
        // the key.
        storage.setString(dbHashKey,"");
    }

    private void deletePics(String regionId) {
        // Pictures live in a per-region folder, workDir + "pics/<id>/".
        String picsPath = getWorkDir()+"pics/" + regionId+"/";
        File picsFolder = new File(picsPath);
        deleteDirectory(picsFolder);
    }

    protected abstract boolean hasDatabase (String regionId);

    public void setDbFile(File dbFile) {
        this.dbFile = dbFile;
    }

    /**
     * The short-circuit && means delete is tried only for the current region and only when a file
     * was set; every other case just logs "NOT deleted".
     */
    private void deleteRegionDb(String regionId) {

        // The file passed to setDbFile belongs to the current region only.
        if (regionId.equals(getCurrentRegionId())&&dbFile!=null&&dbFile.delete()) {
            Log.d("RegionHelperActivity", "Db is deleted");
        } else {
            Log.d("RegionHelperActivity", "Db is NOT deleted");
        }
    }

    /**
     * Renames first and then deletes the renamed copy, so the original path is free straight away.
     * Example: ".../pics/42" becomes ".../pics/_42" followed by a random 0-99 suffix, such as
     * "_4217". Deletion then acts only on the renamed path.
     */
    public void deleteDirectory(File path) {

        // Rename first so the original path is free right away
        File to = new File(path.getParent() + File.separator + "_" + path.getName() + new Random().nextInt(100));

        path.renameTo(to);

        deleteRecursively(to);

    }

    /**
     * Depth-first: children are removed before their parent, because File.delete only succeeds on
     * files and empty directories.
     */
    private void deleteRecursively(File dir)
    {
        // Before attempting to delete the folder, need to delete all sub-folders and files
        if(dir == null)
            return;

        if(dir.isDirectory())
        {
            File[] children = dir.listFiles();

            for(File child : children)
                deleteRecursively(child);
        }

        dir.delete();
    }

    private void deleteOfflineMapData(String regionId) {
        String fileName = "offlineMap" + regionId;
        // Offline map data sits in a folder named "offlineMap<id>-gh/" under the work directory.
        String offlinePath = getWorkDir()+fileName + "-gh/";
        File offlineFolder = new File(offlinePath);
        deleteDirectory(offlineFolder);
    }

    private void deleteMainJson(String regionId) {

        String jsonPath = getWorkDir() + "data/main_json_" + regionId;
        File f = new File(jsonPath);

        // The outcome is only logged; a JSON file that was never there simply logs "NOT deleted".
        if (f.delete()) {
            Log.d("RegionHelperActivity", "Json is deleted");
        } else {
            Log.d("RegionHelperActivity", "Json is NOT deleted");
        }
    }

    @Override
    public void onBackPressed() {
        // While the current region is being removed, back presses are dropped so the activity
        // stays open.
        if (!removing) {
            super.onBackPressed();
        }
    }

    /**
     * Called only on first-run paths in this class, keyed by a short action name.
     */
    protected abstract void logAction (String actionName);

    protected abstract void logEvent (String eventCategory, String eventAction, String eventLabel);

    /**
     * name is the region name for downloaded entries and null for saved entries.
     */
    @Override
    public abstract void onRegionSelected (String id, String name);

}
