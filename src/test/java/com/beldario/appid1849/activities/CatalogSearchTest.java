/*
 * Drives the map activity under Robolectric to check the catalog, its search history and the
 * toolbar search. Each test starts from a fresh activity opened on the offline map over the city
 * installed by Fixtures, with fine location granted. Helpers act as the user would, through menu
 * items, list item clicks and touch events on rows, and then let the main looper run. settle
 * advances that looper a fixed 300 ms, and waitFor repeats settle until a condition holds, because
 * geocoding and marker loading finish later. Results are read back from list adapters, the map's
 * second layer and the history table. Tests that need geocoding answer from a MockWebServer, which
 * tearDown shuts down while also restoring the default locale.
 */
package com.beldario.appid1849.activities;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toolbar;

import com.beldario.appid1849.Fixtures;
import com.beldario.appid1849.R;
import com.beldario.appid1849.database.EasySearchHistoryTable;
import com.beldario.appid1849.database.UserTable;
import com.beldario.appid1849.helper.MyPreferencesManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.layers.marker.MarkerItem;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The map screen's catalog, its history and the toolbar search (markers and addresses). */
@RunWith(RobolectricTestRunner.class)
public class CatalogSearchTest {
    /**
     * Marker titles expected for the Museums category, in the order the results layer lists them.
     */
    private static final List<String> MUSEUMS = Arrays.asList(Fixtures.MARKER_NAME, "Art Gallery", "Science Museum");
    /**
     * Captured before any test runs so tearDown can undo the Russian locale set in the search
     * test; the default locale is process-wide and would otherwise carry into later tests.
     */
    private final Locale locale = Locale.getDefault();
    private Application app;
    private SearchGlActivity map;
    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Fixtures.installCity(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The two extras open the activity straight on the offline map; setup() carries it through
        // create, start and resume before settle lets posted work run.
        map = Robolectric.buildActivity(SearchGlActivity.class, new Intent(app, SearchGlActivity.class)
                .putExtra("is_need_start_activity", true).putExtra("map_trigger", "offline_map")).setup().get();
        settle();
    }

    @After
    public void tearDown() throws Exception {
        Locale.setDefault(locale);
        if (server != null) {
            server.shutdown();
        }
    }

    @Test
    public void catalogCategoryAndHistoryRowsShowTheirMarkers() {
        // Category navigation: one top row, then its single subcategory, whose pick closes the
        // catalog fragment and shows the three museums with the category as the title.
        ListView list = openCatalog();
        assertEquals(Arrays.asList("Sights"), rows(list));
        click(list, 0);
        assertEquals(Arrays.asList("Museums"), rows(list));
        click(list, 0);
        assertNull(find("catalog"));
        assertShown("Museums", MUSEUMS);
        map.onBackPressed();
        assertEquals("", map.getActionBar().getTitle().toString());

        // An object picked in a search before; newest history rows come first.
        history(Fixtures.MARKER_NAME, Fixtures.MARKER_ID);
        // The category pick above also wrote a history row, so history now holds it below the
        // newer inserted marker row.
        list = openHistory();
        assertEquals(Arrays.asList(Fixtures.MARKER_NAME, "Museums"), rows(list));
        click(list, 1);
        assertShown("Museums", MUSEUMS);
        click(openHistory(), 0);
        assertNull(find("catalog"));
        // Picking a marker row shows only that marker plus its info fragment.
        waitFor(() -> titles().equals(Arrays.asList(Fixtures.MARKER_NAME)) && find("info") != null);
        // Picking rows that are already in the history leaves the count at two, so a repeated pick
        // adds no row.
        assertEquals(2, rows(openHistory()).size());
    }

    @Test
    public void searchListsMarkersAndAddressesInsideTheMapAndAPickGoesToHistory() throws Exception {
        // The first enqueued body answers the English-locale address lookup with two resources.
        server = Fixtures.server(80);
        server.enqueue(new MockResponse().setBody("{\"resourceSets\":[{\"estimatedTotal\":2,\"resources\":["
                + bing("Museum Lane 3, Moscow", 55.76, 37.62) + "," + bing("Museum Lane 3, Saint Petersburg", 59.93, 30.31) + "]}]}"));
        // A fix at the route start is the origin for the nearest-first ordering checked below.
        fix(Fixtures.ROUTE_FROM.getLatitude(), Fixtures.ROUTE_FROM.getLongitude());
        ListView list = search("museum");
        assertTrue(take().getPath().startsWith("/REST/v1/Locations?q=museum&key="));
        // nearest first; the Saint Petersburg address lies outside the map
        assertEquals(Arrays.asList("Science Museum", Fixtures.MARKER_NAME, "Museum Lane 3, Moscow"), rows(list));
        // The free-try counter reads one after this single address search.
        assertEquals(1, new MyPreferencesManager(app).loadIntPreferences("offline_map_show_calculate_counter"));

        // the address becomes a user point, shown and kept in the history
        click(list, 2);
        // Picking a row hides the results list.
        assertEquals(View.GONE, list.getVisibility());
        waitFor(() -> titles().equals(Arrays.asList("Museum Lane 3, Moscow")));
        // Row 0 is this pick; coordinates are stored as strings, hence the text "55.76".
        HashMap<String, String> row = historyRows().get(0);
        assertEquals("55.76", row.get("latitude"));
        UserTable users = new UserTable(app);
        // The history row's server_id links it to the user point row, which carries the address as
        // its name.
        assertEquals("Museum Lane 3, Moscow", users.select(new String[]{"name"}, "server_id=?", new String[]{row.get("server_id")}).get(0).get("name"));
        users.closeDatabase();

        // Russian: the Yandex geocoder, whose "pos" is "longitude latitude"
        Locale.setDefault(new Locale("ru"));
        // The second member lies outside the map, so only one row is expected.
        server.enqueue(new MockResponse().setBody("{\"response\":{\"GeoObjectCollection\":{\"featureMember\":["
                + yandex("Москва, Музейный переулок, 5", "37.63 55.77") + "," + yandex("Санкт-Петербург, Невский проспект", "30.31 59.93") + "]}}}"));
        list = search("музей");
        // The query appears percent-encoded as UTF-8 in the path, and the Russian locale sends it
        // to this path instead of /REST/v1/Locations.
        assertTrue(take().getPath().startsWith("/1.x/?geocode=%D0%BC%D1%83%D0%B7%D0%B5%D0%B9&format=json"));
        assertEquals(Arrays.asList("Москва, Музейный переулок, 5"), rows(list));
        click(list, 0);
        waitFor(() -> titles().equals(Arrays.asList("Москва, Музейный переулок, 5")));
        // 55.77 is the second number of "37.63 55.77", which shows the pair was read longitude
        // first; this pick is history row 1, after the English one.
        assertEquals("55.77", historyRows().get(1).get("latitude"));

        // a marker found by name; no match at all shows the empty text
        shadowOf(app.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
        list = search("gallery");
        assertEquals(Arrays.asList("Art Gallery"), rows(list));
        click(list, 0);
        // Art Gallery's pick is the third history row and carries the marker's server_id "102".
        assertEquals("102", historyRows().get(2).get("server_id"));
        search("zzz");
        // list is the same results view as before, and a query with no match leaves it hidden.
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, map.mapViews.noSearchResult.getVisibility());
        // Only the two geocoder searches reached the server.
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void afterTheFreeTriesAnAddressSearchOpensThePremiumScreenInstead() throws Exception {
        server = Fixtures.server(80);
        // With five used tries the search still lists local markers, but it opens the Pro fragment
        // instead of calling the geocoder, so the server records nothing.
        new MyPreferencesManager(app).saveIntPreferences("offline_map_show_calculate_counter", 5);
        ListView list = search("science");
        assertEquals(Arrays.asList("Science Museum"), rows(list));
        assertNotNull(find("pro"));
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void inRouteModeAHistoryRowSetsTheRouteEnd() {
        // A history row for the marker, so the catalog opened from the directions sheet lists one
        // entry.
        history(Fixtures.MARKER_NAME, Fixtures.MARKER_ID);
        ((Toolbar) map.findViewById(R.id.open_gl_toolbar)).getMenu().performIdentifierAction(R.id.action_directions, 0);
        settle();
        View panel = find("directions").getView();
        // Tapping the To field opens the point sheet in the drawer's recycler view; row 1 of that
        // sheet opens the catalog fragment.
        panel.findViewById(R.id.get_directions_drawer_to).performClick();
        settle();
        tapRow(panel.findViewById(R.id.get_directions_drawer_rv), 1);
        ListView list = find("catalog").getView().findViewById(R.id.catalog_fragment_listView);
        assertEquals(Arrays.asList(Fixtures.MARKER_NAME), rows(list));
        click(list, 0);
        assertNull(find("catalog"));
        // The pick closes the catalog and writes the marker's name into the To field.
        assertEquals(Fixtures.MARKER_NAME, ((TextView) panel.findViewById(R.id.get_directions_drawer_to)).getText().toString());
    }

    /**
     * Builds one resource of the English-locale geocoder JSON, with the same point in point and
     * geocodePoints; latitude comes first in the coordinates array.
     */
    private static String bing(String name, double lat, double lon) {
        String point = "{\"type\":\"Point\",\"coordinates\":[" + lat + "," + lon + "]}";
        return "{\"name\":\"" + name + "\",\"point\":" + point + ",\"address\":{\"formattedAddress\":\"" + name
                + "\"},\"geocodePoints\":[" + point + "]}";
    }

    /**
     * Builds one feature member of the Russian-locale geocoder JSON; pos is passed as written, so
     * callers give longitude first.
     */
    private static String yandex(String text, String pos) {
        return "{\"GeoObject\":{\"metaDataProperty\":{\"GeocoderMetaData\":{\"kind\":\"street\",\"text\":\"" + text
                + "\"}},\"name\":\"" + text + "\",\"Point\":{\"pos\":\"" + pos + "\"}}}";
    }

    /**
     * Waits up to 5 s for the next recorded request; a null result makes the caller's getPath call
     * throw.
     */
    private RecordedRequest take() throws InterruptedException {
        return server.takeRequest(5, TimeUnit.SECONDS);
    }

    /** Submits the query in the toolbar's search field and waits for the list or the empty text. */
    private ListView search(String query) {
        // Both result views are hidden first so the wait below reacts to this query, not to the
        // state left by a previous one.
        ListView list = map.mapViews.resultsContainer;
        list.setVisibility(View.GONE);
        map.mapViews.noSearchResult.setVisibility(View.GONE);
        Toolbar toolbar = map.findViewById(R.id.open_gl_toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery(query, true);
        // setQuery with submit set to true fires the submit listener, as the keyboard's search
        // action would.
        settle();
        waitFor(() -> list.getVisibility() == View.VISIBLE || map.mapViews.noSearchResult.getVisibility() == View.VISIBLE);
        return list;
    }

    private ListView openCatalog() {
        ((Toolbar) map.findViewById(R.id.open_gl_toolbar)).getMenu().performIdentifierAction(R.id.action_catalog, 0);
        settle();
        // The fragment is looked up by its tag, so the catalog must be showing or this throws
        // NullPointerException.
        return find("catalog").getView().findViewById(R.id.catalog_fragment_listView);
    }

    private ListView openHistory() {
        ListView list = openCatalog();
        // The switch turns the same list to history rows, so the view found before the click is
        // returned.
        find("catalog").getView().findViewById(R.id.catalog_fragment_switch).performClick();
        return list;
    }

    private void assertShown(String title, List<String> markers) {
        // Waits for the results layer to hold exactly these titles in this order, then checks the
        // action bar title.
        waitFor(() -> titles().equals(markers));
        assertEquals(title, map.getActionBar().getTitle().toString());
    }

    private void click(ListView list, int position) {
        // A fresh row view is built from the adapter for the click, and the position also serves
        // as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        settle();
    }

    private static List<String> rows(ListView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Reads text1 from a fresh adapter view for each row, not from the views on screen, so
            // all rows are read, including any scrolled off.
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(android.R.id.text1)).getText().toString());
        }
        return texts;
    }

    /** The row a search pick of this marker writes. */
    private void history(String name, String serverId) {
        EasySearchHistoryTable table = new EasySearchHistoryTable(app);
        // Creates the table in case no history exists yet; the stored coordinates are always
        // ROUTE_TO's, whatever name is given.
        table.createTableIfNotExists();
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("address", "");
        values.put("server_id", serverId);
        values.put("latitude", String.valueOf(Fixtures.ROUTE_TO.getLatitude()));
        values.put("longitude", String.valueOf(Fixtures.ROUTE_TO.getLongitude()));
        values.put("map_id", "");
        table.insert(values);
        table.closeDatabase();
    }

    private List<HashMap<String, String>> historyRows() {
        EasySearchHistoryTable table = new EasySearchHistoryTable(app);
        // SparseArray keeps its keys sorted, so walking it by index gives rows in ascending key
        // order; the tests index the result in pick order.
        SparseArray<HashMap<String, String>> rows = table.select(table.ALL_COLUMNS, "_id");
        table.closeDatabase();
        List<HashMap<String, String>> list = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            list.add(rows.valueAt(i));
        }
        return list;
    }

    private Fragment find(String tag) {
        return map.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Titles of the current results layer. */
    @SuppressWarnings("unchecked")
    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        // Layer 1 of the map view is read as a Map whose MarkerItem keys are the shown markers;
        // the cast is unchecked, so any other layer type there fails with ClassCastException.
        for (MarkerItem item : ((Map<MarkerItem, ?>) map.mapForgeView.layers().get(1)).keySet()) {
            titles.add(item.getTitle());
        }
        return titles;
    }

    private void fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        // The fix goes through the shadow LocationManager to the app's registered GPS listeners,
        // and settle lets the app react to it.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        settle();
    }

    private void tapRow(ViewGroup list, int position) {
        // getChildAt counts laid-out children, so position is relative to the first visible row; a
        // down and an up at its centre, 50 ms apart, form a tap.
        View row = list.getChildAt(position);
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    private static void settle() {
        // Advances the main looper's clock by 300 ms and runs everything due by then, including
        // delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private static void waitFor(BooleanSupplier condition) {
        // At most 100 rounds of settle plus 100 ms of real sleep, so background threads such as
        // network calls have time to post results; the final assert fails the test if the
        // condition never held.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            settle();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }
}
