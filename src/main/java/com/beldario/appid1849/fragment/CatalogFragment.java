/*
 * Shows a two-level list of maps read from a local SQLite database: top-level entries first, then
 * the maps under a chosen entry. A second list holds past searches from the history table. A
 * switch flips the list between the two, and in server mode the switch is hidden and only history
 * is shown. Item clicks either go down one level or pass the chosen entry to the host activity
 * through AnalyticsCallback calls. When no patch expansion file is found, a footer button sets an
 * update flag in preferences and starts StartActivity, but only if there is enough storage.
 */
package com.beldario.appid1849.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.Toast;

import com.beldario.appid1849.R;
import com.beldario.appid1849.adapter.CatalogAdapter;
import com.beldario.appid1849.adapter.HistoryAdapter;
import com.beldario.appid1849.callbacks.AnalyticsCallback;
import com.beldario.appid1849.database.EasySearchHistoryTable;
import com.beldario.appid1849.database.MapList;
import com.beldario.appid1849.database.MapListFirst;
import com.beldario.appid1849.expansion.StartHelper;
import com.beldario.appid1849.helper.Helper;
import com.beldario.appid1849.helper.MyPreferencesManager;
import com.beldario.appid1849.helper.Settings;
import com.beldario.appid1849.start.StartActivity;

import java.util.HashMap;

public class CatalogFragment extends Fragment implements View.OnClickListener {

    private LinearLayout upButtonLayout;
    /**
     * Catalog rows keyed by list position, as returned by the table select; replaced on each
     * loadMaps and looked up by position in the item click handler.
     */
    private SparseArray<HashMap<String,String>> maps;
    /**
     * Null means the top level is listed; otherwise this is the map_id whose child maps loadMaps
     * lists. Cleared by reset.
     */
    private String parentMapId = null;
    /**
     * True while the listed rows are top-level entries, which makes openMap go down a level
     * instead of opening details.
     */
    private boolean isTopLevel;
    private ListView listView;
    private AnalyticsCallback listener;
    private String language = "en";
    private Helper helper;
    private MyPreferencesManager preferences;
    private LinearLayout downloadContainer;
    private int topPadding;
    private Switch modeSwitch;
    private String appId = "";
    /**
     * Read when the view is created, to pick history-only mode, and on every item click; set it
     * through setServerMode before the view exists.
     */
    private boolean serverMode = false;
    /**
     * Passed unchanged to logEvent for history clicks in server mode.
     */
    private boolean routeFlag = false;
    /**
     * History rows, newest first; loaded once per view creation, so rows added later appear only
     * after the view is recreated.
     */
    SparseArray<HashMap<String, String>> history;

    public static CatalogFragment newInstance() {
        return new CatalogFragment();
    }

    @Override
    public void onAttach(Context context) {
        Log.d("CatalogFragment", "onAttach");
        super.onAttach(context);
        try {
            listener = (AnalyticsCallback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement onCatalog");
        }
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("CatalogFragment", "onCreateView");
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        helper = new Helper(getContext());
        // The persisted language picks which name column is queried and shown; for example "en"
        // reads map_name_en.
        language = new Helper(getContext()).getPersistLang();
        View view = inflater.inflate(R.layout.catalog_fragment, container, false);
        LinearLayout layout = (LinearLayout) view.findViewById(R.id.catalog_fragment_container);
        preferences = new MyPreferencesManager(getContext());
        listView = (ListView) view.findViewById(R.id.catalog_fragment_listView);
        layout.setPadding(0, topPadding, 0, 0);

        // History is read before the switch and click handler are set up, so showHistory has rows
        // whichever mode the view starts in.
        loadHistory();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The catalog branch applies only when the switch is off and server mode is off;
                // every other case treats the position as a history row, matching whichever
                // adapter is set.
                if (!modeSwitch.isChecked() && maps != null && !serverMode) {
                    HashMap<String, String> map= maps.get(position);
                    // The download footer row has no entry.
                    if (map != null) {
                        String mapId = map.get("map_id");
                        String title = map.get("map_name_" + language);
                        openMap(mapId, title);
                    }
                } else if (history != null) {
                    HashMap<String, String> map = history.get(position);
                    if (map != null) {
                        String mapId = map.get("map_id");
                        String serverId = map.get("server_id");
                        String title = map.get("name");
                        Log.d("CatalogFragment", "mapId = " + mapId);
                        Log.d("CatalogFragment", "serverId= " + serverId);
                        // A history row may carry a map_id, a server_id or both; each non-empty id
                        // triggers its own action, so a row with both does both.
                        if (mapId != null && !mapId.isEmpty()) {
                            openMapDetails(mapId, title);
                        }
                        if (serverId != null && !serverId.isEmpty()) {
                            // In server mode the row's coordinates and name go to logEvent with
                            // routeFlag, instead of opening the server map.
                            if (serverMode) {
                                String latitude = map.get("latitude");
                                String longitude = map.get("longitude");
                                String address = map.get("name");
                                listener.logEvent(latitude, longitude, address, routeFlag);
                            } else {
                                openServerMap(serverId);
                            }
                        }
                    } else {
                        Toast.makeText(getContext(), "History is empty", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        upButtonLayout = (LinearLayout) view.findViewById(R.id.catalog_fragment_up_button_layout);
        upButtonLayout.setOnClickListener(this);
        modeSwitch = (Switch) view.findViewById(R.id.catalog_fragment_switch);
        modeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d("CatalogFragment", "isChecked = " + isChecked);
                // Checked shows history and relabels the switch to offer the directory; unchecked
                // reloads the catalog at the current level.
                if (isChecked) {
                    modeSwitch.setText(getString(R.string.directory));
                    showHistory();
                } else {
                    modeSwitch.setText(getString(R.string.history));
                    loadMaps();
                }
            }
        });
        appId = new Settings().getAppId(getContext());
        String preferenceName = "sqlite_hash_" + appId;
        preferences.loadStringPreferences(preferenceName);
        // StartHelper is used here only to look up the patch expansion file path; its status
        // callback is left empty.
        String obbDbPath = new StartHelper(getContext(), appId, preferences) {
            @Override
            public void updateZipStatus(String message) { }
        }.getAPKExpansionFiles("patch");
        Log.d("CatalogFragment", "obbDbPath: " + obbDbPath);
        // no expansion file installed yet: offer the data download
        if (obbDbPath.isEmpty()) {
            addDownloadButton();
        }
        // The footer is added before loadMaps runs, so showDownloadButton finds downloadContainer;
        // when no footer was added, both show and hide do nothing.
        if (serverMode) {
            modeSwitch.setVisibility(View.GONE);
            showHistory();
        } else {
            modeSwitch.setVisibility(View.VISIBLE);
            loadMaps();
        }
        return view;
    }

    public void setRouteFlag(boolean routeFlag) {
        this.routeFlag = routeFlag;
    }

    public void setServerMode(boolean serverMode) {
        this.serverMode = serverMode;
    }

    /**
     * Makes the next loadMaps show the top level; it does not reload the list itself.
     */
    public void reset() {
        parentMapId = null;
        isTopLevel = false;
    }

    /**
     * Creates the table on first use so the select has a table to read, and orders by descending
     * _id so the newest search comes first.
     */
    private void loadHistory() {
        EasySearchHistoryTable historyDb = new EasySearchHistoryTable(getContext());
        historyDb.createTableIfNotExists();
        history = historyDb.select(historyDb.ALL_COLUMNS, "_id DESC");
        historyDb.closeDatabase();
    }

    private void showHistory() {
        HistoryAdapter historyAdapter = new HistoryAdapter(getContext(), history);
        listView.setAdapter(historyAdapter);
    }

    /**
     * With parentMapId null, lists top-level rows sorted by their localized name and shows the
     * switch and footer. Otherwise lists rows whose map_id_first equals parentMapId, and hides the
     * switch and footer while showing the up button. Each database handle is closed after its
     * select.
     */
    public void loadMaps() {
        Settings settings = new Settings();
        String dbFileName = settings.getDbFileName(getContext(), "CatalogFragment");
        MapListFirst mapListFirst = new MapListFirst(getContext(), dbFileName);
        Log.d("CatalogFragment", "Is exist: " + mapListFirst.isTableExistsWithoutCreating());
        CatalogAdapter catalogAdapter;
        if (mapListFirst.isTableExistsWithoutCreating()) {
            if (parentMapId == null) {
                // top level of the catalog
                modeSwitch.setVisibility(View.VISIBLE);
                upButtonLayout.setVisibility(View.GONE);
                maps = mapListFirst.select(
                        new String[] {"map_id", "map_name_" + language},
                        "map_name_" + language + " ASC");
                Log.d("CatalogFragment", "mapIdes.size(): " + maps.size());
                mapListFirst.closeDatabase();
                isTopLevel = true;
                catalogAdapter = new CatalogAdapter(getContext(), maps, language);
                showDownloadButton();
            } else {
                // maps belonging to the selected top level entry
                modeSwitch.setVisibility(View.GONE);
                upButtonLayout.setVisibility(View.VISIBLE);
                MapList mapList = new MapList(getContext(), dbFileName);
                maps = mapList.select(
                        new String[] {"map_id", "map_name_" + language},
                        "map_id_first=?", new String[]{parentMapId},
                        "map_name_" + language + " ASC"
                );
                mapList.closeDatabase();
                mapListFirst.closeDatabase();
                isTopLevel = false;
                catalogAdapter = new CatalogAdapter(getContext(), maps, language);
                hideDownloadButton();
            }
        } else {
            Log.d("CatalogFragment", "mapListFirst is empty: " + maps);
            mapListFirst.closeDatabase();
            catalogAdapter = new CatalogAdapter(getContext(), maps, language);
        }
        listView.setDividerHeight(1);
        listView.setAdapter(catalogAdapter);
    }

    private void hideDownloadButton() {
        if (downloadContainer != null) {
            downloadContainer.setVisibility(View.GONE);
        }
    }

    private void showDownloadButton() {
        if (downloadContainer != null) {
            downloadContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adds the download footer once per view creation; does nothing if listView has not been found
     * yet.
     */
    private void addDownloadButton() {
        if (listView != null) {
            Log.d("CatalogFragment", "addDownloadDataButton");
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View footerView = inflater.inflate(R.layout.download_data, listView, false);
            downloadContainer = (LinearLayout) footerView.findViewById(R.id.download_data_container);
            Button downloadButton = (Button) footerView.findViewById(R.id.download_data_btn);
            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("CatalogFragment", "onClick");
                    // When the helper reports room for the database, sets is_db_need_update to 1
                    // and launches StartActivity; otherwise shows the sizes.
                    if (helper.isHaveFreeSpaceForDb(preferences)) {
                        preferences.saveIntPreferences("is_db_need_update", 1);
                        Intent intent = new Intent(getContext(), StartActivity.class);
                        startActivity(intent);
                    } else {
                        showNoSpaceError();
                    }
                }
            });

            listView.addFooterView(footerView);
        }
    }

    /**
     * Converts both byte counts to whole megabytes by integer division, so 5,000,000 bytes shows
     * as 4 Mb (5,000,000/1024 = 4882, and 4882/1024 = 4).
     */
    private void showNoSpaceError() {
        long folderSize = helper.getDbSize(preferences);
        long freeSpace = helper.getTotalSpaceOnStorage();
        Toast.makeText(getContext(), "Error. No free space. You have: " +
                (freeSpace / 1024 / 1024) + " Mb. You need: " +
                (folderSize / 1024 / 1024) + " Mb.", Toast.LENGTH_LONG).show();
    }

    /**
     * listener.onStart runs for every catalog click. A top-level click stores the id as the parent
     * and reloads to list its child maps; a child-level click opens details.
     */
    private void openMap(String mapId, String title) {
        Log.d("CatalogFragment", "mapId = " + mapId);
        listener.onStart();
        if (isTopLevel) {
            parentMapId = mapId;
            loadMaps();
        } else {
            openMapDetails(mapId, title);
        }
    }

    /**
     * Forwards a selection as five listener calls in this fixed order; mapId and title are the
     * only data passed.
     */
    private void openMapDetails(String mapId, String title) {
        listener.onStop();
        listener.onStart();
        listener.onRetry();
        listener.onError(mapId);
        listener.onResult(true, title);
    }

    /**
     * Same call order as openMapDetails, but passes the server id to onWarning and ends with
     * onCancel instead of onResult.
     */
    private void openServerMap(String mapId) {
        listener.onStop();
        listener.onStart();
        listener.onRetry();
        listener.onWarning(mapId);
        listener.onCancel();
    }

    /**
     * The catalog has only two levels, so clearing the parent here is the same as going up one
     * level.
     */
    private void goUp() {
        reset();
        loadMaps();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.catalog_fragment_up_button_layout) {
            goUp();
        }
    }
}
