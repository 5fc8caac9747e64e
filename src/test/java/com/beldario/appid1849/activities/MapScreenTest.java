/*
 * Robolectric tests that build the map activity from an intent, then check what it shows and how
 * its controls respond. Each test starts from the same state: a city installed through Fixtures
 * and fine-location permission granted. start() runs SearchGlActivity through its full setup
 * lifecycle. pos(), layer() and titles() read the vtm map position and marker layers back from the
 * activity, and waitFor() pumps the main looper until work the activity posts becomes visible.
 * fix() feeds a GPS location through the shadow LocationManager. Rows written with UserTable
 * before start() are what the activity loads as user points and favorites.
 */
package com.beldario.appid1849.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.beldario.appid1849.AboutActivity;
import com.beldario.appid1849.Fixtures;
import com.beldario.appid1849.R;
import com.beldario.appid1849.binder_module.NewBindActivity;
import com.beldario.appid1849.database.UserTable;
import com.beldario.appid1849.fragment.ProFragment;
import com.beldario.appid1849.helper.DownloadHelper;
import com.beldario.appid1849.map_module.FavoriteListActivity;
import com.beldario.appid1849.map_module.MapHelper;
import com.beldario.appid1849.map_module.MarkersSorted;
import com.beldario.appid1849.objects.Marker;
import com.beldario.appid1849.preferences.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.android.AndroidMap;
import org.oscim.core.BoundingBox;
import org.oscim.core.MapPosition;
import org.oscim.core.MercatorProjection;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.tiling.source.mapfile.MapFileTileSource;
import org.oscim.tiling.source.mapfile.MapInfo;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The map screen as the start screens open it: map, buttons, drawer, saved points, favorites. */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {
    /**
     * The point pointIntent sends. The map stays here when myPosition is pressed before any fix
     * exists, which the zoom test checks.
     */
    private static final double LAT = 55.7515, LON = 37.6125;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Robolectric gives each test a fresh application. installCity must run before any
        // activity starts, because the tests read the map file path and database that the activity
        // opens.
        app = RuntimeEnvironment.getApplication();
        Fixtures.installCity(app);
        // Granted before start() so the activity can listen for the locations that fix() later
        // simulates.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void opensAtTheSentPointWithItsLabel() throws Exception {
        SearchGlActivity map = start(pointIntent(15, "Meeting point"));
        // The GL surface must have been attached inside the layout's map container, not left
        // detached.
        assertSame(map.findViewById(R.id.open_gl_map_container), map.mapSurface.getParent());
        // baseMap is a private field of AndroidMap. It is read by reflection to get the tile
        // source the map actually rendered from.
        Field baseMap = AndroidMap.class.getDeclaredField("baseMap");
        baseMap.setAccessible(true);
        MapInfo shown = ((MapFileTileSource) baseMap.get(map.mapForgeView)).getMapInfo();
        MapInfo file = mapInfo(map.getMapFilePath());
        // Bounding-box text joined with file size serves as a single comparison key. Matching keys
        // show that the activity loaded the same file that mapInfo() opens independently.
        assertEquals(file.boundingBox.toString() + file.fileSize, shown.boundingBox.toString() + shown.fileSize);
        assertAt(map, LAT, LON);
        assertEquals(15, pos(map).getZoomLevel());
        // The labelled marker reaches layer 1 after start-up, so the looper is pumped until its
        // title appears.
        waitFor(() -> titles(layer(map, 1)).contains("Meeting point"));
        // A successfully loaded map keeps the download toolbar hidden.
        assertEquals(View.GONE, map.findViewById(R.id.open_gl_download_toolbar).getVisibility());

        // A map reopened after an unzip shows the whole map, not the sent point again.
        map.updateItem(DownloadHelper.VECTOR_MAP);
        assertAtCentre(map, file);
    }

    @Test
    public void withoutPointShowsBoundsAndBrokenMapLeavesDownloadPanel() throws Exception {
        // With no point extras, the map opens centred on the map file's bounding box.
        SearchGlActivity map = start(mapIntent());
        assertAtCentre(map, mapInfo(map.getMapFilePath()));
        // Overwrite the valid map file with a few plain bytes so that opening it as a map file
        // fails.
        File mapFile = new File(map.getMapFilePath());
        try (FileOutputStream out = new FileOutputStream(mapFile)) {
            out.write("mapsforge binary OSM, cut short".getBytes());
        }
        // Two passes: the first with the truncated file, the second after the file was deleted at
        // the end of the first. Both must leave mapSurface null and the download toolbar visible.
        for (int i = 0; i < 2; i++) {
            map = start(pointIntent(15, "Meeting point"));
            assertNull(map.mapSurface);
            assertEquals(View.VISIBLE, map.findViewById(R.id.open_gl_download_toolbar).getVisibility());
            mapFile.delete();
        }
    }

    @Test
    public void dbMarkersAndUserPointsAreOnTheMap() throws Exception {
        // User rows must exist before start() because the activity reads them while building its
        // marker layer.
        UserTable users = new UserTable(app);
        users.insert(userRow("5001", "My Hotel", 1, 0, ""));
        // Favorite only (user_point 0), so it is expected to stay off layer 0.
        users.insert(userRow("5002", "Only a favorite", 0, 1, "1849"));
        users.closeDatabase();
        SearchGlActivity map = start(mapIntent());
        // equals checks both membership and iteration order of layer 0. The user point comes
        // first, then the database markers, and the favorite-only row is excluded.
        List<String> expected = Arrays.asList("My Hotel", Fixtures.MARKER_NAME, "Art Gallery", "Science Museum");
        waitFor(() -> titles(layer(map, 0)).equals(expected));
    }

    @Test
    public void zoomCompass3dAndMyPositionButtonsMoveTheMap() {
        SearchGlActivity map = start(pointIntent(15, "Meeting point"));
        // Zoom steps by one level: 15 becomes 16 after plus, then drops to 14 after two minus
        // clicks.
        map.mapViews.plus.performClick();
        assertEquals(16, pos(map).getZoomLevel());
        map.mapViews.minus.performClick();
        map.mapViews.minus.performClick();
        assertEquals(14, pos(map).getZoomLevel());
        // Bearing is set directly to 45 so the compass click has a rotation to reset to 0.
        map.mapForgeView.setMapPosition(pos(map).setBearing(45));
        map.mapViews.compass.performClick();
        assertEquals(0, pos(map).getBearing(), 0);
        // threeD toggles: the first click tilts the map, the second returns the tilt to 0.
        map.mapViews.threeD.performClick();
        assertTrue(pos(map).getTilt() > 0);
        map.mapViews.threeD.performClick();
        assertEquals(0, pos(map).getTilt(), 0);
        // Before any fix, the button only shows a toast and leaves the map at the sent point.
        map.mapViews.myPosition.performClick();
        assertEquals("No location yet", ShadowToast.getTextOfLatestToast());
        assertAt(map, LAT, LON);
        // After a simulated fix, the same button centres the map on it.
        fix(55.7501, 37.6110);
        map.mapViews.myPosition.performClick();
        assertAt(map, 55.7501, 37.6110);
    }

    @Test
    public void drawerItemsStartTheirScreens() {
        SearchGlActivity map = start(mapIntent());
        // getNextStartedActivity consumes the shadow's queue, so each check sees only the screen
        // opened by the click just before it.
        ShadowActivity shadow = shadowOf(map);
        clickDrawer(map, R.id.nav_about);
        assertStarted(AboutActivity.class, shadow.getNextStartedActivity());
        clickDrawer(map, R.id.nav_settings);
        // Settings is started for a result, with request code 242. About and the binder screen are
        // started plainly.
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertStarted(SettingsActivity.class, settings.intent);
        assertEquals(242, settings.requestCode);
        clickDrawer(map, R.id.closest_city_more);
        assertStarted(NewBindActivity.class, shadow.getNextStartedActivity());
        // Premium opens no activity. It adds a ProFragment tagged "pro" to the map screen.
        clickDrawer(map, R.id.nav_premium);
        assertTrue(map.getSupportFragmentManager().findFragmentByTag("pro") instanceof ProFragment);
    }

    @Test
    public void saveLocationStoresUserPointThatEditPointRenames() throws Exception {
        SearchGlActivity map = start(mapIntent());
        // Without a fix, saving only shows a toast: no editor starts and no user-point row is
        // written.
        clickDrawer(map, R.id.nav_save_location);
        assertEquals("No location yet", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(map).getNextStartedActivity());
        assertEquals(0, savedPoints().size());

        fix(55.7501, 37.6110);
        clickDrawer(map, R.id.nav_save_location);
        // With a fix, the row is written before EditPointActivity opens. The Marker extra must
        // carry the same id and name as the stored row, and the row's latitude must equal the fix.
        ShadowActivity.IntentForResult edit = shadowOf(map).getNextStartedActivityForResult();
        assertStarted(EditPointActivity.class, edit.intent);
        Marker marker = (Marker) edit.intent.getSerializableExtra("marker");
        HashMap<String, String> point = savedPoints().get(0);
        assertEquals(marker.getId(), point.get("server_id"));
        assertEquals(marker.getName(), point.get("name"));
        assertEquals(55.7501, Double.parseDouble(point.get("latitude")), 1e-9);

        // The editor is built from the same intent the map sent. Its result is then handed back
        // with receiveResult, as if the user returned to the map.
        EditPointActivity editor = Robolectric.buildActivity(EditPointActivity.class, edit.intent).setup().get();
        EditText name = editor.findViewById(R.id.edit_point_name);
        assertEquals(marker.getName(), name.getText().toString());
        name.setText("Home");
        editor.findViewById(R.id.edit_point_save).performClick();
        shadowOf(map).receiveResult(edit.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        // The returned result must rename the stored row and redraw layer 0 with the new title.
        assertEquals("Home", savedPoints().get(0).get("name"));
        waitFor(() -> titles(layer(map, 0)).contains("Home"));
    }

    @Test
    public void favoritesListPickCentresTheMap() throws Exception {
        // Four rows: two favorites with this app's app_id, one favorite of another app_id and one
        // user point. Only the first two may reach the list.
        UserTable users = new UserTable(app);
        users.insert(userRow(Fixtures.MARKER_ID, Fixtures.MARKER_NAME, 0, 1, "1849"));
        users.insert(userRow("102", "Art Gallery", 0, 1, "1849"));
        users.insert(userRow("7001", "Other city's museum", 0, 1, "1850"));
        users.insert(userRow("5001", "My Hotel", 1, 0, ""));
        users.closeDatabase();
        SearchGlActivity map = start(mapIntent());
        // The circle button starts FavoriteListActivity for a result.
        map.mapViews.circle.performClick();
        ShadowActivity.IntentForResult pick = shadowOf(map).getNextStartedActivityForResult();
        assertStarted(FavoriteListActivity.class, pick.intent);

        FavoriteListActivity favorites = Robolectric.buildActivity(FavoriteListActivity.class, pick.intent).setup().get();
        ListView list = favorites.findViewById(R.id.map_listView);
        List<View> rows = new ArrayList<>();
        // Each row is inflated with a null convertView so its text views can be read directly.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(list.getAdapter().getView(i, null, list));
        }
        assertEquals(2, rows.size());
        // No location reaches the list, so it keeps the stored order.
        assertEquals(Fixtures.MARKER_NAME + ",Art Gallery,Museums", text(rows.get(0), R.id.contacts_listview_title) + ","
                + text(rows.get(1), R.id.contacts_listview_title) + "," + text(rows.get(0), R.id.contacts_listview_type));
        // The row click sets the list's result, and receiveResult passes it back to the map. The
        // map must then centre at 55.7528, 37.6139, show only that marker in layer 1 and add the
        // "info" fragment.
        rows.get(0).performClick();
        shadowOf(map).receiveResult(pick.intent, shadowOf(favorites).getResultCode(), shadowOf(favorites).getResultIntent());
        assertAt(map, 55.7528, 37.6139);
        waitFor(() -> titles(layer(map, 1)).equals(Arrays.asList(Fixtures.MARKER_NAME))
                && map.getSupportFragmentManager().findFragmentByTag("info") != null);
    }

    @Test
    public void sortDataPutsRecommendedThenTheNearestFirst() {
        // sortData ranks from 55.7500, 37.6100. At this latitude one degree of longitude is about
        // 0.563 of a degree of latitude, giving row1 about 63 m, row2 about 229 m and row0 about
        // 395 m away. Recommended row3 still comes first despite being farthest.
        SparseArray<HashMap<String, String>> rows = new SparseArray<>();
        // The last, farthest row is recommended and comes first.
        double[][] points = {{55.7528, 37.6139}, {55.7501, 37.6110}, {55.7515, 37.6125}, {55.7600, 37.6200}};
        for (int i = 0; i < points.length; i++) {
            HashMap<String, String> row = new HashMap<>();
            row.put("name", "row" + i);
            row.put("recommended", i == 3 ? "1" : "0");
            row.put("latitude", String.valueOf(points[i][0]));
            row.put("longitude", String.valueOf(points[i][1]));
            rows.put(i, row);
        }
        List<String> names = new ArrayList<>();
        for (MarkersSorted sorted : new MapHelper().sortData(location(55.7500, 37.6100), rows)) {
            names.add(sorted.item.get("name"));
        }
        assertEquals(Arrays.asList("row3", "row1", "row2", "row0"), names);
    }

    private Intent mapIntent() {
        return new Intent(app, SearchGlActivity.class);
    }

    /**
     * Extras keys as the activity reads them: zoom level, marker label and the point's
     * coordinates.
     */
    private Intent pointIntent(int zoom, String label) {
        return mapIntent().putExtra("zoom", zoom).putExtra("label", label)
                .putExtra("latitude", LAT).putExtra("longitude", LON);
    }

    private static void assertStarted(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    /**
     * setup() takes the activity through create, start, resume and visible before it is returned.
     */
    private static SearchGlActivity start(Intent intent) {
        return Robolectric.buildActivity(SearchGlActivity.class, intent).setup().get();
    }

    private static MapPosition pos(SearchGlActivity map) {
        return map.mapForgeView.getMapPosition();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Opens the file separately to read its header. open() must succeed, so an unreadable fixture
     * fails here and not in a later comparison. The source is closed after reading.
     */
    private static MapInfo mapInfo(String path) {
        MapFileTileSource source = new MapFileTileSource();
        source.setMapFile(path);
        assertTrue(source.open().isSuccess());
        MapInfo info = source.getMapInfo();
        source.close();
        return info;
    }

    /**
     * A tolerance of 1e-4 degrees is about 11 m in latitude.
     */
    private static void assertAt(SearchGlActivity map, double lat, double lon) {
        assertEquals(lat, pos(map).getLatitude(), 1e-4);
        assertEquals(lon, pos(map).getLongitude(), 1e-4);
    }

    /**
     * The expected centre latitude is the midpoint in Mercator Y, converted back to degrees, not
     * the plain average of the two latitudes. Longitude is linear in Mercator, so the box's own
     * centre is used for it.
     */
    private static void assertAtCentre(SearchGlActivity map, MapInfo file) {
        BoundingBox box = file.boundingBox;
        double y = (MercatorProjection.latitudeToY(box.getMinLatitude()) + MercatorProjection.latitudeToY(box.getMaxLatitude())) / 2;
        assertAt(map, MercatorProjection.toLatitude(y), box.getCenterPoint().getLongitude());
    }

    /**
     * Marker layers are read as maps keyed by MarkerItem. Index 0 holds database and user markers;
     * index 1 holds the labelled or picked marker.
     */
    @SuppressWarnings("unchecked")
    private static Map<MarkerItem, ?> layer(SearchGlActivity map, int index) {
        return (Map<MarkerItem, ?>) map.mapForgeView.layers().get(index);
    }

    private static List<String> titles(Map<MarkerItem, ?> layer) {
        List<String> titles = new ArrayList<>();
        for (MarkerItem item : layer.keySet()) {
            titles.add(item.getTitle());
        }
        return titles;
    }

    /**
     * Up to 100 rounds of idling the main looper and sleeping 100 ms, about 10 s in all. The final
     * assert fails the test if the condition never became true.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static Location location(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private void fix(double lat, double lon) {
        // simulateLocation delivers the fix to listeners registered with the shadow
        // LocationManager. Idling runs any callbacks the activity posts in response before the
        // test asserts.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location(lat, lon));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the drawer with the home button and taps the item's row. */
    private static void clickDrawer(Activity activity, int itemId) {
        // The home item opens the navigation drawer.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        View nav = activity.findViewById(R.id.nav_view);
        ArrayList<View> titles = new ArrayList<>();
        // The row is found by its menu title's text. The text view's parent is the clickable row.
        nav.findViewsWithText(titles, ((NavigationView) nav).getMenu().findItem(itemId).getTitle(), View.FIND_VIEWS_WITH_TEXT);
        ((View) titles.get(0).getParent()).performClick();
        // Runs whatever the drawer click posted, such as starting a screen or adding a fragment,
        // before the caller checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Every row uses Fixtures.ROUTE_FROM coordinates and Fixtures.CATEGORY. Only the user_point,
     * favorite and app_id values decide where the row shows up.
     */
    private static ContentValues userRow(String serverId, String name, int userPoint, int favorite, String appId) {
        ContentValues values = new ContentValues();
        values.put("server_id", serverId);
        values.put("name", name);
        values.put("latitude", Fixtures.ROUTE_FROM.getLatitude());
        values.put("longitude", Fixtures.ROUTE_FROM.getLongitude());
        values.put("map_id", Fixtures.CATEGORY);
        values.put("user_point", userPoint);
        values.put("favorite", favorite);
        values.put("app_id", appId);
        return values;
    }

    private SparseArray<HashMap<String, String>> savedPoints() {
        UserTable users = new UserTable(app);
        // Only rows flagged user_point 1, limited to the three columns the tests compare. The
        // table is closed after each read.
        SparseArray<HashMap<String, String>> rows = users.select(new String[]{"server_id", "name", "latitude"}, "user_point=?", new String[]{"1"});
        users.closeDatabase();
        return rows;
    }
}
