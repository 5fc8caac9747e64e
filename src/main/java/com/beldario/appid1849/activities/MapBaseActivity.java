package com.beldario.appid1849.activities;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.Toast;

import com.beldario.appid1849.ads.AppPromoHelper;
import com.beldario.appid1849.helper.DownloadHelper;
import com.beldario.appid1849.helper.MyContextWrapper;
import com.beldario.appid1849.helper.MyPreferencesManager;
import com.beldario.appid1849.helper.Prefs;
import com.beldario.appid1849.menu.DownloadButton;

import org.oscim.android.AndroidMap;
import org.oscim.core.MapPosition;
import org.oscim.tiling.source.mapfile.MapFileTileSource;

import java.util.HashMap;

/**
 * Owns the offline map surface: opens the map file, positions it, and drives it from the map
 * buttons. Also the storage permission and the unzip hooks of the download code below.
 */
public abstract class MapBaseActivity extends NavigationDrawerActivity {
    private static final float TILT_3D = 60;

    protected DownloadButton downloadButton;
    protected org.oscim.android.MapView mapSurface;
    protected AndroidMap mapForgeView;
    protected final LinkHelper linkHelper = new LinkHelper();
    protected MyPreferencesManager preferencesManager;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Runs before onCreate, so ControlGlActivity.onCreate already finds its preferences.
        preferencesManager = new MyPreferencesManager(newBase);
        preferences = preferencesManager;
        String lang = preferences.loadStringPreferences("user_lang_pref");
        super.attachBaseContext(lang.isEmpty() ? newBase : MyContextWrapper.wrap(newBase, lang));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The size / unzip line of the download bar.
        statusText = downloadSizeView;
        View.OnClickListener mapButtons = this::onMapButton;
        mapViews.plus.setOnClickListener(mapButtons);
        mapViews.minus.setOnClickListener(mapButtons);
        mapViews.compass.setOnClickListener(mapButtons);
        mapViews.threeD.setOnClickListener(mapButtons);
        mapViews.myPosition.setOnClickListener(mapButtons);
        mapViews.circle.setOnClickListener(v -> execute());
        // A map that is already on the device is opened here; the download code opens new ones.
        if (hasStoragePermission() && isOfflineMapDownloaded()) {
            openMapFile(getMapFilePath());
        }
        if (Prefs.isPremium()) {
            showPremiumMenuState();
        }
    }

    private void onMapButton(View button) {
        if (mapForgeView == null) {
            return;
        }
        MapPosition position = mapForgeView.getMapPosition();
        if (button == mapViews.plus) {
            position.setZoomLevel(position.getZoomLevel() + 1);
        } else if (button == mapViews.minus) {
            position.setZoomLevel(Math.max(0, position.getZoomLevel() - 1));
        } else if (button == mapViews.compass) {
            position.setBearing(0);
        } else if (button == mapViews.threeD) {
            position.setTilt(position.getTilt() == 0 ? TILT_3D : 0);
        } else if (location != null) {
            position.setPosition(location.getLatitude(), location.getLongitude());
        } else {
            Toast.makeText(this, "No location yet", Toast.LENGTH_SHORT).show();
            return;
        }
        mapForgeView.setMapPosition(position);
    }

    protected boolean requestStoragePermission(int requestCode) {
        if (hasStoragePermission()) {
            return true;
        }
        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        return false;
    }

    protected void onPermissionGranted() {
        // startDownload(), called right after, does the work.
    }

    /**
     * Shows the map file on a new surface (the old map may have been destroyed by the download
     * code), at the sent point with its label, else over the whole map. A file that can't be opened
     * leaves the screen without a map.
     */
    protected void openMapFile(String mapFilePath) {
        MapFileTileSource tileSource = new MapFileTileSource();
        tileSource.setMapFile(mapFilePath);
        org.oscim.android.MapView surface = new org.oscim.android.MapView(this);
        if (!surface.map().setBaseMap(tileSource)) {
            Log.e("MapBaseActivity", "can't open " + mapFilePath);
            Toast.makeText(this, "Map file error", Toast.LENGTH_LONG).show();
            return;
        }
        if (mapSurface != null) {
            mapViews.mapContainer.removeView(mapSurface);
            mapSurface.onDestroy();
        }
        mapSurface = surface;
        mapViews.mapContainer.addView(mapSurface, 0);
        mapForgeView = mapSurface.map();
        mapDataController.attachMap(mapForgeView);
        refreshMap();
        if (hasLocationExtras()) {
            HashMap<String, String> row = new HashMap<>();
            row.put("name", label);
            row.put("latitude", String.valueOf(latitude));
            row.put("longitude", String.valueOf(longitude));
            SparseArray<HashMap<String, String>> rows = new SparseArray<>();
            rows.put(0, row);
            mapDataController.showRows(rows);
            if (zoom != 0) {
                mapForgeView.setMapPosition(mapForgeView.getMapPosition().setZoomLevel(zoom));
            }
            // A later reopen (after a download) must not jump back to the sent point.
            resetIntentExtras();
        } else {
            MapPosition position = mapForgeView.getMapPosition();
            DisplayMetrics screen = getResources().getDisplayMetrics();
            position.setByBoundingBox(tileSource.getMapInfo().boundingBox, screen.widthPixels, screen.heightPixels);
            mapForgeView.setMapPosition(position);
        }
        mapLoaded = true;
    }

    /**
     * A map file that doesn't open (e.g. cut short) counts as not downloaded, so the download panel
     * stays in view and offers the map again.
     */
    @Override
    protected boolean isOfflineMapDownloaded() {
        MapFileTileSource tileSource = new MapFileTileSource();
        boolean opens = tileSource.setMapFile(getMapFilePath()) && tileSource.open().isSuccess();
        tileSource.close();
        return opens;
    }

    public int getCurrentItem() {
        // The download code only handles the vector map.
        return DownloadHelper.VECTOR_MAP;
    }

    /**
     * An unzip finished: show the new map.
     */
    public void updateItem(int item) {
        if (item == DownloadHelper.VECTOR_MAP && isOfflineMapDownloaded()) {
            openMapFile(getMapFilePath());
        }
    }

    public void refreshViews() {
        mapView.refresh();
    }

    abstract SparseArray<HashMap<String, String>> getItemParams();

    @Override
    public void onResume() {
        super.onResume();
        if (mapSurface != null) {
            mapSurface.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapSurface != null) {
            mapSurface.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mapSurface != null) {
            mapSurface.onDestroy();
        }
    }

    /**
     * Opens a web page, e.g. the FAQ offered when the storage permission is refused.
     */
    static class LinkHelper {
        void openUrl(Context context, String url) {
            new AppPromoHelper().openLink(context, url);
        }
    }
}
