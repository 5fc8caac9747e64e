/*
 * Builds and follows a route on the map activity under Robolectric. It covers picking both ends in
 * the directions panel, generating the route, navigating with simulated GPS fixes, re-routing,
 * arriving, and the two cases where generation is refused. setUp only installs the city and grants
 * location; each test opens the activity itself through openMap. openMap keeps the controller, so
 * a test can tear one activity down and open another. User input goes through performClick and
 * synthetic touch events on the panel's recycler view. settle drains the AsyncTask serial executor
 * before it runs the main looper, so results computed off the main thread reach the screen before
 * each assert.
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
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;

import com.beldario.appid1849.Fixtures;
import com.beldario.appid1849.R;
import com.beldario.appid1849.database.EasySearchHistoryTable;
import com.beldario.appid1849.helper.MyPreferencesManager;
import com.beldario.appid1849.helper.Prefs;
import com.beldario.appid1849.map_module.FavoriteListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DirectionsTest {

    private Application app;
    /**
     * Kept so routeIsRefused can pause, stop and destroy the first activity before it opens a
     * second one.
     */
    private ActivityController<SearchGlActivity> controller;
    private SearchGlActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Fixtures.installCity(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void routeIsBuiltAndNavigated() throws Exception {
        EasySearchHistoryTable history = new EasySearchHistoryTable(app);
        history.createTableIfNotExists();
        ContentValues row = new ContentValues();
        // These values go into ALL_COLUMNS from index 1 onward, so their order must follow that
        // array after its first entry.
        String[] values = {Fixtures.MARKER_NAME, "Beta Street 5", Fixtures.MARKER_ID, "" + Fixtures.ROUTE_TO.getLatitude(), "" + Fixtures.ROUTE_TO.getLongitude(), ""};
        for (int i = 0; i < values.length; i++) {
            row.put(history.ALL_COLUMNS[i + 1], values[i]);
        }
        history.insert(row);
        history.closeDatabase();
        openMap();
        fix(Fixtures.ROUTE_FROM.getLatitude(), Fixtures.ROUTE_FROM.getLongitude());
        View panel = openDirections();
        // From := the museum from the search history, To := my location, then swap the ends
        click(panel, R.id.get_directions_drawer_from);
        // Row 1 of the point sheet opens the catalog, and a click on its first history row picks
        // the museum; the click passes a null view.
        tapRow(panel, 1);
        ((ListView) find("catalog").getView().findViewById(R.id.catalog_fragment_listView)).performItemClick(null, 0, 0);
        settle();
        assertNull(find("catalog"));
        click(panel, R.id.get_directions_drawer_to);
        // Row 0 of the sheet is the current location.
        tapRow(panel, 0);
        click(panel, R.id.get_directions_drawer_walk);
        // The walk button stores foot routing in Prefs.
        assertTrue(Prefs.isRoteTypeFoot());
        click(panel, R.id.get_directions_drawer_change);
        assertEquals("My location", text(panel, R.id.get_directions_drawer_from));
        assertEquals(Fixtures.MARKER_NAME, text(panel, R.id.get_directions_drawer_to));

        // Generating closes the directions panel and opens the navigator fragment with a route
        // drawn on the map.
        click(panel, R.id.get_directions_drawer_generate);
        settle();
        assertNull(find("directions"));
        View navigator = find("navigator").getView();
        assertEquals("0.55 km", text(navigator, R.id.navigator_total_distance));
        assertFalse(routeLine().isEmpty());
        // One of five free tries is used, so the toast reports four left and the counter reads
        // one.
        assertEquals("You have 4 free tries left", ShadowToast.getTextOfLatestToast());
        assertEquals(1, new MyPreferencesManager(app).loadIntPreferences("offline_map_show_calculate_counter"));

        // Go starts navigation: the first instruction is 0 m away at the start point, and 549 m
        // remain, which rounds to the 0.55 km total.
        click(navigator, R.id.navigator_go);
        assertEquals(View.VISIBLE, navigator.findViewById(R.id.navigator_hints_root).getVisibility());
        assertEquals("Continue onto Alpha Street", text(navigator, R.id.navigator_next_hint_text));
        assertEquals("0 m", text(navigator, R.id.navigator_next_hint_dist));
        assertEquals("549 m", text(navigator, R.id.navigator_info_distance));
        // 25 m before the turn: its prompt is shown and spoken
        fix(55.7500, 37.6116);
        assertEquals("Turn left onto Gamma Lane", text(navigator, R.id.navigator_next_hint_text));
        assertEquals("25 m", text(navigator, R.id.navigator_next_hint_dist));
        // Moving along the route cuts the remaining distance from 549 m to 462 m.
        assertEquals("462 m", text(navigator, R.id.navigator_info_distance));
        assertEquals("Turn left onto Gamma Lane", lastSpoken());
        // far off the route: the reload panel; reload re-routes from here
        fix(55.7528, 37.6101);
        assertEquals(View.VISIBLE, navigator.findViewById(R.id.navigator_reload_root).getVisibility());
        // Reload builds a new route from the current fix, and the navigator fragment is replaced
        // with a new view showing a shorter 0.27 km total.
        click(navigator, R.id.navigator_reload);
        settle();
        Fragment rerouted = find("navigator");
        assertNotNull(rerouted);
        assertNotSame(navigator, rerouted.getView());
        assertEquals("0.27 km", text(rerouted.getView(), R.id.navigator_total_distance));

        // arrival: the finish prompt, and navigation ends
        click(rerouted.getView(), R.id.navigator_go);
        // A fix at ROUTE_TO brings the arrival prompt, removes the navigator and empties the route
        // layer.
        fix(Fixtures.ROUTE_TO.getLatitude(), Fixtures.ROUTE_TO.getLongitude());
        assertEquals("You have arrived", lastSpoken());
        assertNull(find("navigator"));
        assertTrue(routeLine().isEmpty());
        // the ends are kept; close ends the next navigation
        click(openDirections(), R.id.get_directions_drawer_generate);
        click(find("navigator").getView(), R.id.navigator_close);
        assertNull(find("navigator"));
        assertTrue(routeLine().isEmpty());
    }

    @Test
    public void routeIsRefused() throws Exception {
        // the 5 free tries are used up: the Pro screen (page 1, offline routing) instead of a route
        new MyPreferencesManager(app).saveIntPreferences("offline_map_show_calculate_counter", 5);
        // refuse itself checks that the panel stays open with no route; the Pro fragment must then
        // be on page 1.
        refuse();
        assertNotNull(find("pro"));
        assertEquals(1, ((ViewPager) find("pro").getView().findViewById(R.id.premium_view_pager)).getCurrentItem());
        // The first activity is torn down before its files are deleted and a new one is opened.
        controller.pause().stop().destroy();

        // no graph beside the map: a message and no route
        for (File file : new File(activity.getMapFilePath()).getParentFile().listFiles()) {
            if (!file.getName().endsWith(".map")) {
                assertTrue(file.delete());
            }
        }
        // Reset to zero so the free-try check passes and only the missing files can refuse the
        // route; the counter staying at zero shows that a failed generation uses no try.
        new MyPreferencesManager(app).saveIntPreferences("offline_map_show_calculate_counter", 0);
        refuse();
        assertEquals("Error. Routing is not available.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, new MyPreferencesManager(app).loadIntPreferences("offline_map_show_calculate_counter"));
    }

    /** From := my location, To := the favorite; generate leaves the panel open and builds no route. */
    private void refuse() {
        openMap();
        fix(Fixtures.ROUTE_FROM.getLatitude(), Fixtures.ROUTE_FROM.getLongitude());
        View panel = openDirections();
        // Once a fix exists, From defaults to the current location.
        assertEquals("My location", text(panel, R.id.get_directions_drawer_from));
        click(panel, R.id.get_directions_drawer_to);
        pickFavorite(panel);
        click(panel, R.id.get_directions_drawer_generate);
        assertNotNull(find("directions"));
        assertNull(find("navigator"));
        assertTrue(routeLine().isEmpty());
    }

    private void openMap() {
        Intent intent = new Intent(app, SearchGlActivity.class).putExtra("is_need_start_activity", true)
                .putExtra("map_trigger", "offline_map");
        controller = Robolectric.buildActivity(SearchGlActivity.class, intent).setup();
        activity = controller.get();
        settle();
    }

    /** The toolbar's directions item, as the user taps it. */
    private View openDirections() {
        ((Toolbar) activity.findViewById(R.id.open_gl_toolbar)).getMenu().performIdentifierAction(R.id.action_directions, 0);
        settle();
        return find("directions").getView();
    }

    /** Row 2 of the point sheet, then the favorites list answers with the museum. */
    private void pickFavorite(View panel) {
        tapRow(panel, 2);
        // Row 2 starts FavoriteListActivity for a result; the shadow records the start instead of
        // launching it, and receiveResult returns the museum's coordinates and name with an empty
        // search_server_id.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FavoriteListActivity.class.getName(), request.intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("latitude", Fixtures.ROUTE_TO.getLatitude()).putExtra("longitude", Fixtures.ROUTE_TO.getLongitude())
                .putExtra("name", Fixtures.MARKER_NAME).putExtra("search_server_id", ""));
        settle();
    }

    private void fix(double latitude, double longitude) {
        // The app asks for at most one fix a second
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        location.setAccuracy(5);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        settle();
    }

    private void tapRow(View panel, int position) {
        ViewGroup list = panel.findViewById(R.id.get_directions_drawer_rv);
        // The recycler view must be visible, because taps go to its laid-out child rows; position
        // counts from the first child.
        assertEquals(View.VISIBLE, list.getVisibility());
        View row = list.getChildAt(position);
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    private void click(View root, int id) {
        // performClick returns false when the view has no click listener, so the assert catches a
        // button that reacts to nothing.
        assertTrue(root.findViewById(id).performClick());
        settle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String lastSpoken() {
        // Last text passed to speak on the most recently created TextToSpeech instance.
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
    }

    private Fragment find(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private List<?> routeLine() {
        // Returns the first map layer that is itself a List; the tests expect it to be empty
        // whenever no route is shown.
        for (Object layer : activity.mapForgeView.layers()) {
            if (layer instanceof List) {
                return (List<?>) layer;
            }
        }
        throw new AssertionError("no route layer");
    }

    /** Waits for the AsyncTasks queued so far (graph, route), then runs the main looper and animations. */
    private void settle() {
        // Three rounds, because the serial executor runs tasks one at a time: once the latch task
        // runs, every task queued before it has finished. The looper idle after it delivers their
        // results, which may queue more tasks for the next round. The 10 s wait fails the test if
        // a task hangs.
        for (int i = 0; i < 3; i++) {
            CountDownLatch done = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            try {
                assertTrue(done.await(10, TimeUnit.SECONDS));
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
    }
}
