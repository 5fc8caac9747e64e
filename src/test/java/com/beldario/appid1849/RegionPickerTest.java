/*
 * Robolectric tests for the app's region pickers. setUp grants the storage and location
 * permissions and starts the HTTPS mock server on port 443, and tearDown stops it. The first two
 * tests reach RegionBindActivity after installCity: one through the map drawer and the server's
 * region list, the other through the saved-region list and its removal. The third test reads a
 * country-grouped app list in NewBindActivity from a port-80 server. Every asynchronous answer is
 * awaited by idling the main looper.
 */
package com.beldario.appid1849;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.beldario.appid1849.activities.SearchGlActivity;
import com.beldario.appid1849.binder_module.NewBindActivity;
import com.beldario.appid1849.binder_module.RegionBindActivity;
import com.beldario.appid1849.expansion.StartHelper;
import com.beldario.appid1849.helper.Helper;
import com.beldario.appid1849.helper.MyPreferencesManager;
import com.beldario.appid1849.start.StartActivity;
import com.beldario.mapbinder.RegionListAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegionPickerTest {
    /** The regions server's list (RegionDeserializer's keys): c1/c3 bound the longitude, c2/c4 the latitude. */
    private static final String REGIONS = "["
            + "{\"name\":\"Berlin\",\"country\":\"Germany\",\"id\":\"501\",\"c1\":13.0,\"c2\":52.3,\"c3\":13.8,\"c4\":52.7,\"s_mb\":12.5},"
            + "{\"name\":\"Munich\",\"country\":\"Germany\",\"id\":\"502\",\"c1\":11.3,\"c2\":48.0,\"c3\":11.8,\"c4\":48.3,\"s_mb\":8},"
            + "{\"name\":\"Paris\",\"country\":\"France\",\"id\":\"503\",\"c1\":2.2,\"c2\":48.8,\"c3\":2.5,\"c4\":48.9,\"s_mb\":20},"
            + "{\"name\":\"Germantown\",\"country\":\"USA\",\"id\":\"504\",\"c1\":-77.3,\"c2\":39.1,\"c3\":-77.2,\"c4\":39.2,\"s_mb\":3}]";

    /**
     * Robolectric's application, which all preferences, files and started-activity intents in a
     * test go through.
     */
    private Application app;
    /**
     * Each test that needs the region list enqueues its responses before the picker sends the
     * request.
     */
    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The location grant lets the picker use the fake GPS fix that the first test sets.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        // httpsServer sets the javax.net.ssl trust store properties. It must run before any
        // activity builds its OkHttp client, or the client will not trust the server's
        // certificate.
        server = Fixtures.httpsServer();
    }

    @After
    public void tearDown() throws Exception {
        // Frees port 443 so the next test's setUp can bind it again.
        server.shutdown();
    }

    @Test
    public void drawerPickerListsFiltersAndPicksRegion() throws Exception {
        // Gives SearchGlActivity the menu, map, graph and main DB that a finished first start
        // leaves behind.
        Fixtures.installCity(app);
        // The user stands in Munich
        Location here = new Location(LocationManager.GPS_PROVIDER);
        // 48.14/11.58 lies inside Munich's box (latitude 48.0–48.3 from c2/c4, longitude 11.3–11.8
        // from c1/c3) and outside every other region. That is why only row 1 gets the marker icon
        // below.
        here.setLatitude(48.14);
        here.setLongitude(11.58);
        here.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Enabling the provider first keeps the injected last-known fix from being ignored as
        // coming from a disabled provider.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        SearchGlActivity map = Robolectric.buildActivity(SearchGlActivity.class).setup().get();
        // The activity is not launched. getNextStartedActivity captures the intent so the picker
        // can be built from it.
        map.onNavigationItemSelected(((NavigationView) map.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_change_city));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(RegionBindActivity.class.getName(), intent.getComponent().getClassName());

        // The first answer fails: the connection message shows and its button asks again.
        server.enqueue(new MockResponse().setResponseCode(500));
        // MockWebServer answers in queue order, so the first request gets the 500 and the reload
        // gets the list.
        server.enqueue(new MockResponse().setBody(REGIONS));
        RegionBindActivity picker = Robolectric.buildActivity(RegionBindActivity.class, intent).setup().get();
        // The toolbar stays above the list, in the app's colour under its white title.
        View toolbar = picker.findViewById(com.beldario.mapbinder.R.id.toolbar);
        int[] toolbarAt = new int[2], listAt = new int[2];
        toolbar.getLocationInWindow(toolbarAt);
        picker.findViewById(com.beldario.mapbinder.R.id.region_lv).getLocationInWindow(listAt);
        // Index 1 is the y coordinate in the window, so a smaller value means the toolbar is drawn
        // higher.
        assertTrue(toolbarAt[1] < listAt[1]);
        // The cast requires a plain colour background. Any other drawable fails with a
        // ClassCastException.
        assertEquals(app.getColor(R.color.primary), ((ColorDrawable) toolbar.getBackground()).getColor());
        View connection = picker.findViewById(com.beldario.mapbinder.R.id.region_connection);
        await(() -> connection.getVisibility() == View.VISIBLE);
        // takeRequest returns the oldest recorded request, which is the one that failed, not the
        // reload.
        assertEquals("/api.php?action=getRelation&relationVersion=3&lang=en", server.takeRequest().getPath());
        picker.findViewById(com.beldario.mapbinder.R.id.region_reload).performClick();
        ListView list = picker.findViewById(com.beldario.mapbinder.R.id.region_lv);
        // The adapter becomes a RegionListAdapter only once a list has arrived, so this also
        // proves the reload worked.
        await(() -> list.getAdapter() instanceof RegionListAdapter);

        // Rows show name, country and size; the region around the user is marked.
        assertEquals(Arrays.asList("Berlin", "Munich", "Paris", "Germantown"), names(list));
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Germany", text(row, com.beldario.mapbinder.R.id.lv_item_sub));
        // s_mb 8 is shown with one decimal place, as "8.0 Mb".
        assertEquals("8.0 Mb", text(row, com.beldario.mapbinder.R.id.lv_item_size));
        assertEquals(View.VISIBLE, row.findViewById(com.beldario.mapbinder.R.id.lv_item_icon).getVisibility());
        // INVISIBLE rather than GONE, so rows without the marker keep the same layout.
        assertEquals(View.INVISIBLE, list.getAdapter().getView(0, null, list).findViewById(com.beldario.mapbinder.R.id.lv_item_icon).getVisibility());

        // One letter does not filter; then name matches rank above country matches.
        EditText search = picker.findViewById(com.beldario.mapbinder.R.id.search_view);
        search.setText("g");
        // A single letter leaves all four rows in place.
        assertEquals(4, list.getAdapter().getCount());
        search.setText("germ");
        // For "germ", Germantown matches by name and ranks first. Berlin and Munich match only by
        // country, Germany, and keep the server's order. Paris (France) is dropped.
        assertEquals(Arrays.asList("Germantown", "Berlin", "Munich"), names(list));

        // A pick of the filtered list's first row saves that region and opens its start flow.
        list.performItemClick(null, 0, 0);
        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), start.getComponent().getClassName());
        assertTrue(start.getBooleanExtra("is_need_easymap_activity", false));
        MyPreferencesManager prefs = new MyPreferencesManager(app);
        assertEquals("504", prefs.loadStringPreferences("APP_ID"));
        assertEquals("Germantown", prefs.loadStringPreferences("region_bind_activity_name_504"));
        // region_click_id holds every picked id as a set. The second test relies on this set as
        // its saved-region list.
        assertEquals(new HashSet<>(Arrays.asList("504")), prefs.loadStringSet("region_click_id"));

        // Clearing the search brings the whole list back, and a pick takes the row shown.
        search.setText("");
        assertEquals(Arrays.asList("Berlin", "Munich", "Paris", "Germantown"), names(list));
        // After clearing, position 0 is Berlin again, so the pick is stored under 501.
        list.performItemClick(null, 0, 0);
        assertEquals("Berlin", prefs.loadStringPreferences("region_bind_activity_name_501"));
    }

    @Test
    public void savedRegionIsListedPickedAndRemoved() throws Exception {
        Fixtures.installCity(app);
        String work = new Helper(app).getMobotexFolder();
        // The overridden updateZipStatus does nothing. The helper only computes the OBB path where
        // installCity wrote the main DB.
        File db = new File(new StartHelper(app, "1849", new MyPreferencesManager(app)) {
            @Override
            public void updateZipStatus(String status) {
            }
        }.getObbDBPath());
        File pics = new File(work + "pics/1849/1.jpg");
        pics.getParentFile().mkdirs();
        // Puts a file in pics/1849 so that the removal's deletion of the folder is observable.
        assertTrue(pics.createNewFile());
        MyPreferencesManager prefs = new MyPreferencesManager(app);
        prefs.saveStringPreferences("region_bind_activity_name_1849", "Moscow");
        // Region 77 was picked once but never got its menu: it is dropped from the saved list.
        prefs.saveStringSet("region_click_id", new HashSet<>(Arrays.asList("1849", "77")));

        RegionBindActivity picker = Robolectric.buildActivity(RegionBindActivity.class, new Intent(app, RegionBindActivity.class)).setup().get();
        ListView list = picker.findViewById(com.beldario.mapbinder.R.id.region_lv);
        assertEquals(1, list.getAdapter().getCount());
        // Loading the saved list also rewrites the stored set without the stale id.
        assertEquals(new HashSet<>(Arrays.asList("1849")), prefs.loadStringSet("region_click_id"));
        assertTrue(db.exists());
        View row = list.getAdapter().getView(0, null, list);
        TextView name = row.findViewById(com.beldario.mapbinder.R.id.saved_text);
        assertEquals("Moscow", name.getText().toString());
        name.performClick();
        // Tapping a saved region's name opens its start flow directly.
        assertEquals(StartActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Removing the region clears its files and entries; with none left the server list follows.
        server.enqueue(new MockResponse().setBody(REGIONS));
        row.findViewById(com.beldario.mapbinder.R.id.saved_remove).performClick();
        picker.onBackPressed();
        // With nothing saved, back is expected to keep the picker open on the server list rather
        // than close it.
        assertFalse(picker.isFinishing());
        await(() -> list.getAdapter() instanceof RegionListAdapter);
        assertFalse(db.exists());
        assertFalse(new File(work + "offlineMap1849-gh").exists());
        assertFalse(pics.getParentFile().exists());
        assertFalse(new File(work + "data/main_json_1849").exists());
        assertEquals("", prefs.loadStringPreferences("sqlite_hash_1849"));
        assertEquals(0, prefs.loadStringSet("region_click_id").size());
        // The key is expected to hold the literal string "null" after removal.
        assertEquals("null", PreferenceManager.getDefaultSharedPreferences(app).getString("from_direction_saved1849", ""));
        assertEquals(4, list.getAdapter().getCount());
    }

    @Test
    public void otherMapsGroupedByCountryOpenStorePage() throws Exception {
        // Port 80 receives the example hosts' plain HTTP requests. The finally block frees the
        // port even when an assertion fails.
        MockWebServer maps = Fixtures.server(80);
        try {
            maps.enqueue(new MockResponse().setBody("[{\"country_name\":\"Germany\",\"country_array\":["
                    + "{\"name\":\"Berlin\",\"package\":\"com.example.berlin\"},{\"name\":\"Munich\",\"package\":\"com.example.munich\"}]},"
                    + "{\"country_name\":\"France\",\"country_array\":[{\"name\":\"Paris\",\"package\":\"com.example.paris\"}]}]"));
            NewBindActivity activity = Robolectric.buildActivity(NewBindActivity.class, new Intent(app, NewBindActivity.class)).setup().get();
            ExpandableListView list = activity.findViewById(R.id.new_binder_listview);
            // The adapter is set only after the response has been parsed.
            await(() -> list.getExpandableListAdapter() != null);
            assertEquals("/appsRelations/api/getlist/lang/en/module/5868/v/2", maps.takeRequest().getPath());

            ExpandableListAdapter adapter = list.getExpandableListAdapter();
            // One group per country_name, in the JSON's order, so group 1 is France.
            assertEquals(2, adapter.getGroupCount());
            assertEquals("France", text(adapter.getGroupView(1, false, null, list), R.id.standart_listview_item_text));
            assertEquals(2, adapter.getChildrenCount(0));
            assertEquals("Munich", text(adapter.getChildView(0, 1, false, null, list), R.id.standart_listview_item_text));

            list.expandGroup(1);
            // Group 1 is expanded first so its child is visible and has a flat list position to
            // click.
            list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0);
            Intent store = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            // Only the prefix is checked, because the store URI carries further query parameters
            // after the package.
            assertTrue(store.getDataString().startsWith("market://details?id=com.example.paris&"));
        } finally {
            maps.shutdown();
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Reads the rows through the adapter, so the result follows the current filter and its order.
     */
    private static List<String> names(ListView list) {
        ListAdapter adapter = list.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(text(adapter.getView(i, null, list), com.beldario.mapbinder.R.id.lv_item_text));
        }
        return names;
    }

    /** Lets background work post back to the main looper until the condition holds (at most 10 s). */
    private static void await(Callable<Boolean> condition) throws Exception {
        // Up to 100 rounds: each sleeps 100 ms so background threads can finish, then runs the
        // tasks they posted to the main looper.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checks once more so that a timeout fails the test with an assertion instead of passing
        // silently.
        assertTrue(condition.call());
    }
}
