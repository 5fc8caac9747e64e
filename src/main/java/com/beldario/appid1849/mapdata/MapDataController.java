package com.beldario.appid1849.mapdata;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.SparseArray;

import com.beldario.appid1849.activities.ControlGlActivity;
import com.beldario.appid1849.database.MarkersTable;
import com.beldario.appid1849.database.UserTable;
import com.beldario.appid1849.helper.Helper;
import com.beldario.appid1849.helper.Settings;
import com.beldario.appid1849.map_module.MapHelper;
import com.beldario.appid1849.map_module.MarkerIconHelper;
import com.beldario.appid1849.objects.Marker;
import com.beldario.appid1849.services.DownloadPicsService;
import com.beldario.appid1849.views.MapView;

import org.oscim.android.AndroidMap;
import org.oscim.core.BoundingBox;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.layers.marker.MarkerItem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's own data on the map's layers: the markers of the main DB with the user's points, the
 * current results (a category, one object, a sent label) and the route line. Each marker layer maps
 * a MarkerItem to its icon.
 */
public class MapDataController {
    /** Zoom level for a single point (an object, a sent point without zoom). */
    public static final int OBJECT_ZOOM = 16;

    private final ControlGlActivity activity;
    /**
     * LinkedHashMap keeps rows in the order they were read: the user's points first, then the main
     * DB markers.
     */
    private final Map<MarkerItem, Bitmap> markers = new LinkedHashMap<>();
    private final Map<MarkerItem, Bitmap> results = new LinkedHashMap<>();
    private final List<GeoPoint> route = new ArrayList<>();
    /**
     * Null before attachMap and after release. The loading methods then do nothing.
     */
    private AndroidMap map;
    private IconTask markersTask;
    private IconTask resultsTask;

    public MapDataController(ControlGlActivity activity, MapView mapView) {
        this.activity = activity;
    }

    /**
     * The main DB file, or null while none is installed. A bare "mainNNNN.sqlite" lives beside
     * user_db.sqlite, as RegionBindActivity resolves it.
     */
    public static String getMainDbPath(Context context) {
        String dbFile = new Settings().getDbFileName(context, "MapDataController");
        // A full path is used as it is. A bare file name is resolved in the databases folder.
        if (!Settings.isDbPath(dbFile)) {
            dbFile = context.getDatabasePath("user_db.sqlite").getParent() + "/" + dbFile;
        }
        // Null while the file is absent, so callers skip the main DB.
        return new File(dbFile).isFile() ? dbFile : null;
    }

    public void registerApp(String appId) {
        activity.sendEvent("app", "first_launch", appId);
    }

    public void applyMapType(int page, String appId) {
        activity.sendEvent("premium", "page_" + page, appId);
    }

    public void attachMap(AndroidMap map) {
        this.map = map;
        // Each call adds the three layers, so a map is attached once.
        map.layers().add(markers);
        map.layers().add(results);
        map.layers().add(route);
    }

    /**
     * Loads the markers of the main DB and the user's points onto the markers layer. Without a map
     * there is nothing to show them on; opening a map reloads.
     */
    public void reload(String appId) {
        if (map == null) {
            return;
        }
        // Cancelling the older load keeps it from overwriting this one, because a cancelled task
        // skips onPostExecute.
        if (markersTask != null) {
            markersTask.cancel(true);
        }
        // replace=true: the finished task swaps the whole markers layer.
        markersTask = new IconTask(appId, null, markers, true);
        markersTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Shows the rows as the current results and moves the map to them.
     */
    public void showRows(SparseArray<HashMap<String, String>> rows) {
        // Cleared first, so empty rows or a missing map still remove the previous results.
        clearResults();
        if (map == null || rows.size() == 0) {
            return;
        }
        List<GeoPoint> points = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            points.add(pointOf(rows.valueAt(i)));
        }
        resultsTask = new IconTask(new Settings().getAppId(activity), rows, results, false);
        resultsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        BoundingBox box = new BoundingBox(points);
        MapPosition position = map.getMapPosition();
        // One point, or several at the same place, give a box with no size to fit. The map then
        // centres on it at OBJECT_ZOOM.
        if (box.getLatitudeSpan() == 0 && box.getLongitudeSpan() == 0) {
            position.setPosition(points.get(0));
            position.setZoomLevel(OBJECT_ZOOM);
        } else {
            DisplayMetrics screen = activity.getResources().getDisplayMetrics();
            // Fits the box to the full screen in pixels.
            position.setByBoundingBox(box, screen.widthPixels, screen.heightPixels);
        }
        map.setMapPosition(position);
    }

    public void clearResults() {
        if (resultsTask != null) {
            resultsTask.cancel(true);
            resultsTask = null;
        }
        results.clear();
    }

    /**
     * Puts one user marker (e.g. the saved location) on the markers layer and centres on it. A null
     * marker (no location fix yet) is ignored.
     */
    public void addMarker(Marker marker, String appId) {
        if (marker == null || map == null) {
            return;
        }
        HashMap<String, String> row = new HashMap<>();
        row.put("name", marker.getName());
        row.put("latitude", String.valueOf(marker.getLatitude()));
        row.put("longitude", String.valueOf(marker.getLongitude()));
        // The marker's id becomes its server_id, as for rows of the main DB.
        row.put("server_id", String.valueOf(marker.getId()));
        SparseArray<HashMap<String, String>> rows = new SparseArray<>();
        rows.put(0, row);
        // This task is not tracked. Its marker is added to the markers layer, and the next reload
        // that finishes replaces the layer and drops it.
        new IconTask(appId, rows, markers, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        MapPosition position = map.getMapPosition();
        position.setPosition(marker.getLatitude(), marker.getLongitude());
        map.setMapPosition(position);
    }

    public void showRoute(List<GeoPoint> points) {
        // Replaces any earlier route.
        route.clear();
        route.addAll(points);
    }

    public void hideRoute() {
        route.clear();
    }

    public void release() {
        if (markersTask != null) {
            markersTask.cancel(true);
        }
        clearResults();
        markers.clear();
        route.clear();
        map = null;
    }

    private static GeoPoint pointOf(HashMap<String, String> row) {
        return new GeoPoint(MapHelper.getLatitudeFromHashMap(row), MapHelper.getLongitudeFromHashMap(row));
    }

    /**
     * Builds the marker items and their icons off the UI thread (icons may come from the network),
     * then puts them on the layer. Without rows it reads the markers of the main DB and the user's
     * points.
     */
    private class IconTask extends AsyncTask<Void, Void, Map<MarkerItem, Bitmap>> {
        private final String appId;
        private final SparseArray<HashMap<String, String>> rows;
        private final Map<MarkerItem, Bitmap> layer;
        private final boolean replace;

        IconTask(String appId, SparseArray<HashMap<String, String>> rows, Map<MarkerItem, Bitmap> layer, boolean replace) {
            this.appId = appId;
            this.rows = rows;
            this.layer = layer;
            this.replace = replace;
        }

        @Override
        protected Map<MarkerItem, Bitmap> doInBackground(Void... params) {
            // Either the given rows, or both sources read fresh, are loaded here.
            List<HashMap<String, String>> all = new ArrayList<>();
            if (rows != null) {
                addAll(all, rows);
            } else {
                // user_db is opened before anything opens RouteTable (see RouteTable.onUpgrade).
                UserTable userTable = new UserTable(activity);
                userTable.createTableIfNotExists();
                addAll(all, userTable.select(new String[]{"latitude", "longitude", "name", "server_id", "map_id", "icon_url"},
                        "user_point=?", new String[]{"1"}));
                userTable.closeDatabase();
                // Without a main DB, only the user's points are shown.
                String mainDb = getMainDbPath(activity);
                if (mainDb != null) {
                    MarkersTable markersTable = new MarkersTable(activity, mainDb);
                    addAll(all, markersTable.select(MarkersTable.MAIN_COLUMNS));
                    markersTable.closeDatabase();
                }
            }
            MarkerIconHelper iconHelper = new MarkerIconHelper(activity, appId);
            // Checked once per task; every icon of this run uses the same answer.
            boolean online = new Helper(activity).isInternetAvailable();
            Map<MarkerItem, Bitmap> items = new LinkedHashMap<>();
            ArrayList<String> picIds = new ArrayList<>();
            for (HashMap<String, String> row : all) {
                // Checked on every row, so a cancel stops the work within one row.
                if (isCancelled()) {
                    return null;
                }
                items.put(new MarkerItem(row, row.get("name"), row.get("description"), pointOf(row)),
                        iconHelper.getBitmapIconForAttractions(row, online));
                String iconUrl = row.get("icon_url");
                // Only rows with an icon URL need their picture downloaded.
                if (iconUrl != null && !iconUrl.isEmpty()) {
                    picIds.add(row.get("server_id"));
                }
            }
            if (!picIds.isEmpty()) {
                // Icons are cached for the next start without network.
                activity.startService(new Intent(activity, DownloadPicsService.class).putStringArrayListExtra("server_ids", picIds));
            }
            return items;
        }

        @Override
        protected void onPostExecute(Map<MarkerItem, Bitmap> items) {
            // Runs on the UI thread. The layer maps are filled here, never from the background
            // thread.
            if (replace) {
                layer.clear();
            }
            layer.putAll(items);
        }

        private void addAll(List<HashMap<String, String>> all, SparseArray<HashMap<String, String>> some) {
            for (int i = 0; i < some.size(); i++) {
                all.add(some.valueAt(i));
            }
        }
    }
}
