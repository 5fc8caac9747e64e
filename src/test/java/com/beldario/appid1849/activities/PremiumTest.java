/*
 * Robolectric tests for the map screen's paid features: in-app purchase, free tries of offline
 * address search, the rating prompt, marker info with its photo gallery, and pins drawn from
 * cached icons. setUp binds the billing service intent to a local store object offering one SKU at
 * $2.99, so the activity's billing calls reach it. openMap() starts the map as the splash screen
 * does and runs the looper for a second. panel() reads fragments by tag ("pro", "info", "rate"),
 * and dialogMessage() reads the newest AlertDialog. Tests share state through the Prefs premium
 * flag, int preferences and a static flag on ControlGlActivity.
 */
package com.beldario.appid1849.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toolbar;

import com.android.vending.billing.StandInBillingStore;
import com.beldario.appid1849.Fixtures;
import com.beldario.appid1849.R;
import com.beldario.appid1849.helper.Helper;
import com.beldario.appid1849.helper.MyPreferencesManager;
import com.beldario.appid1849.helper.Prefs;
import com.beldario.appid1849.mapdata.MapDataController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.layers.marker.MarkerItem;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PremiumTest {
    /**
     * Int preference counting offline address searches already used. The search test treats 5 as
     * the limit.
     */
    private static final String TRIES = "offline_map_show_calculate_counter";
    /**
     * Int preference counting app starts toward the rating prompt. -1 and 0 are the values the
     * answers leave behind.
     */
    private static final String RATE_STARTS = "rate_prompt_starts";
    /**
     * The only product the store offers, and the productId a valid purchase result must carry.
     */
    private static final String SKU = "offline_map_access1849";

    private Application app;
    private StandInBillingStore store;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Fixtures.installCity(app);
        // Created fresh for each test, so purchases recorded in one test do not carry into
        // another.
        store = new StandInBillingStore(Collections.singletonMap(SKU, "$2.99"));
        // Requests to bind the billing intent for package com.android.vending now reach the store.
        // This must be registered before openMap().
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "Billing"), store);
    }

    @Test
    public void buyFromDrawerStaysUnpaid() throws Exception {
        SearchGlActivity activity = openMap();
        View pro = openPremiumFromDrawer(activity);
        assertNotNull(findText(pro, activity.getString(R.string.no_ads)));
        Button buy = pro.findViewById(R.id.premium_buy);
        // The buy button shows the price the store returned for the SKU.
        assertEquals(activity.getString(R.string.buy) + " ($2.99)", buy.getText().toString());
        buy.performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The store answers the buy with an error, shown in a dialog, and premium stays off.
        assertEquals("Billing error: Invalid buy", dialogMessage());
        assertFalse(Prefs.isPremium());
        // the banner stays
        assertEquals(1, activity.mapViews.adsContainer.getChildCount());
        pro.findViewById(R.id.premium_cancel).performClick();
        assertNull(panel(activity, "pro"));
    }

    @Test
    public void onlyAValidPurchaseResultMakesPremium() throws Exception {
        SearchGlActivity activity = openMap();
        openPremiumFromDrawer(activity);
        // 1001 is the request code the purchase flow returns under. A canceled result without data
        // shows an error, and a valid result for another SKU leaves premium off.
        activity.onActivityResult(1001, Activity.RESULT_CANCELED, null);
        assertEquals("Billing error: data is not valid", dialogMessage());
        activity.onActivityResult(1001, Activity.RESULT_OK, purchase("other_sku"));
        assertFalse(Prefs.isPremium());

        // Only a result for the offered SKU thanks the user, swaps the drawer items, removes the
        // ad banner and closes the premium panel.
        activity.onActivityResult(1001, Activity.RESULT_OK, purchase(SKU));
        assertEquals(activity.getString(R.string.full_version_thanks), dialogMessage());
        assertTrue(premiumMenuShown(activity));
        assertEquals(0, activity.mapViews.adsContainer.getChildCount());
        assertNull(panel(activity, "pro"));
    }

    @Test
    public void purchaseOwnedInStoreFoundAtStart() throws Exception {
        // Recorded before openMap() so the purchase query during the one-second idle finds an
        // owned item.
        store.recordPurchaseForTest(SKU, purchase(SKU).getStringExtra("INAPP_PURCHASE_DATA"));
        SearchGlActivity activity = openMap();
        assertTrue(premiumMenuShown(activity));
        assertEquals(0, activity.mapViews.adsContainer.getChildCount());
        // The marker info now offers its full text.
        selectMuseum(activity);
        Button more = panel(activity, "info").findViewById(R.id.infowindow_fragment_pager_unblock);
        assertEquals(activity.getString(R.string.bottom_sheet_more), more.getText().toString());
        // Clicking the full-version button hides it without opening the premium panel.
        more.performClick();
        assertEquals(View.GONE, more.getVisibility());
        assertNull(panel(activity, "pro"));
    }

    @Test
    public void addressSearchFreeTries() throws Exception {
        // premiumDialogShown is static, so it survives between tests in the same process. It is
        // reset by reflection so the first search offers the dialog again.
        Field shown = ControlGlActivity.class.getDeclaredField("premiumDialogShown");
        shown.setAccessible(true);
        // a fresh process (the dialog is offered once per process)
        shown.set(null, false);
        // Local server on port 80 answering the geocoder request with one address.
        MockWebServer geocoder = Fixtures.server(80);
        try {
            geocoder.enqueue(new MockResponse().setBody("{\"resourceSets\":[{\"resources\":[{\"name\":\"1 Museum Street\","
                    + "\"geocodePoints\":[{\"coordinates\":[55.751,37.612]}]}]}]}"));
            SearchGlActivity activity = openMap();
            // With no tries used, the first search shows the offer dialog with 5 free tries and
            // still runs. The result list holds 3 rows, the toast reports 4 left, and the counter
            // becomes 1.
            search(activity, "Museum");
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(activity.getString(R.string.offline_address_search), dialogMessage());
            assertEquals(activity.getString(R.string.try_for_free) + " (5)", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
            waitFor(() -> activity.mapViews.resultsContainer.getAdapter() != null);
            // two markers and the address
            assertEquals(3, activity.mapViews.resultsContainer.getAdapter().getCount());
            assertEquals("You have 4 free tries left", ShadowToast.getTextOfLatestToast());
            assertEquals(1, activity.preferences.loadIntPreferences(TRIES));
            // The positive button opens the premium page with the address-search text.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertPremiumPage(activity, R.string.offline_address_search);

            // All tries used: the premium screen instead of the search, no request.
            activity.onBackPressed();
            // Counter set to the limit of 5. The next search shows the premium page, sends no new
            // request (count stays 1) and leaves the counter at 5.
            activity.preferences.saveIntPreferences(TRIES, 5);
            search(activity, "Museum");
            assertPremiumPage(activity, R.string.offline_address_search);
            assertEquals(1, geocoder.getRequestCount());
            assertEquals(5, activity.preferences.loadIntPreferences(TRIES));
        } finally {
            geocoder.shutdown();
        }
    }

    @Test
    public void ratingPromptAnswers() throws Exception {
        // With the count at 3, this start shows no prompt, but the next start in the loop does.
        // Each pass resets the count to 4 so the following start shows the prompt again.
        new MyPreferencesManager(app).saveIntPreferences(RATE_STARTS, 3);
        assertNull(panel(openMap(), "rate"));
        // rating 5 rates in the store, "later" asks again, rating 1 never again
        int[][] answers = {{R.id.set_mark_5, -1}, {R.id.set_mark_later, 0}, {R.id.set_mark_1, -1}};
        for (int[] answer : answers) {
            SearchGlActivity activity = openMap();
            panel(activity, "rate").findViewById(answer[0]).performClick();
            assertNull(panel(activity, "rate"));
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(answer[0] == R.id.set_mark_5 ? "market://details?id=" + app.getPackageName() : null,
                    started == null ? null : started.getDataString());
            assertEquals(answer[1], activity.preferences.loadIntPreferences(RATE_STARTS));
            // Right after any answer, the next start shows no prompt.
            assertNull(panel(openMap(), "rate"));
            activity.preferences.saveIntPreferences(RATE_STARTS, 4);
        }
    }

    @Test
    public void markerInfoAndGallery() throws Exception {
        SearchGlActivity map = openMap();
        selectMuseum(map);
        View info = panel(map, "info");
        // Without premium, the info panel shows the short text and offers the full version. The
        // button opens the premium page with the landmarks text.
        assertEquals("A museum of the city's history.", ((TextView) info.findViewById(R.id.infowindow_fragment_pager_tv)).getText().toString());
        Button unblock = info.findViewById(R.id.infowindow_fragment_pager_unblock);
        assertEquals(map.getString(R.string.get_full_version), unblock.getText().toString());
        unblock.performClick();
        assertPremiumPage(map, R.string.many_articles_about_landmarks_with_photos);

        // The photos action starts PhotosActivity with the marker's gallery URL as its "url"
        // extra.
        shadowOf(map).clickMenuItem(R.id.action_photos);
        Intent photos = shadowOf(app).getNextStartedActivity();
        assertEquals(PhotosActivity.class.getName(), photos.getComponent().getClassName());
        assertEquals(Fixtures.GALLERY_URL, photos.getStringExtra("url"));
        MockWebServer server = Fixtures.server(80);
        try {
            String anna = "{\"author\":\"Anna\",\"pictureLicense\":\"CC BY-SA 4.0\",\"picLink\":\"http://content.example/a\"}";
            // Two gallery entries, the second with only an author, so the counter reads 1/2 once
            // loading finishes.
            server.enqueue(new MockResponse().setBody("{\"gallery\":[" + anna + ",{\"author\":\"Ben\"}]}"));
            PhotosActivity activity = Robolectric.buildActivity(PhotosActivity.class, photos).setup().get();
            TextView counter = activity.findViewById(R.id.gallery_activity_text);
            waitFor(() -> "1/2".equals(counter.getText().toString()));
            assertEquals("/files/gallery/1849/101.json", server.takeRequest().getPath());
            TextView owner = activity.findViewById(R.id.pic_fragment_owner);
            assertEquals("Photo: Anna", owner.getText().toString());
            // Tapping the owner opens a credit dialog with the license. Its positive button opens
            // the picture link.
            owner.performClick();
            AlertDialog credit = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Photo: Anna", shadowOf(credit).getTitle().toString());
            assertEquals("License: CC BY-SA 4.0", dialogMessage());
            credit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("http://content.example/a", shadowOf(app).getNextStartedActivity().getDataString());
            ((ViewPager) activity.findViewById(R.id.gallery_activity_pager)).setCurrentItem(1);
            assertEquals("2/2", counter.getText().toString());
            // Another gallery opens at its first picture.
            server.enqueue(new MockResponse().setBody("{\"gallery\":[" + anna + ",{},{}]}"));
            // A new activity with a three-entry response starts again at 1/3, not at the page left
            // open before.
            TextView next = Robolectric.buildActivity(PhotosActivity.class, photos).setup().get().findViewById(R.id.gallery_activity_text);
            waitFor(() -> "1/3".equals(next.getText().toString()));
        } finally {
            server.shutdown();
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void mapPinsFromCachedIcons() throws Exception {
        // Point the museum's icon_url in the main database at a URL. The pin is expected to come
        // from the blue image cached under the marker's id rather than from a download.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(MapDataController.getMainDbPath(app), null, 0);
        db.execSQL("UPDATE markers SET icon_url=? WHERE server_id=?", new Object[]{"http://content.example/101.png", Fixtures.MARKER_ID});
        db.close();
        File icon = new File(new Helper(app).getMobotexFolder() + "pics/1849/" + Fixtures.MARKER_ID + ".jpg");
        icon.getParentFile().mkdirs();
        Bitmap blue = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(icon)) {
            blue.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Map<MarkerItem, Bitmap> markers = (Map<MarkerItem, Bitmap>) openMap().mapSurface.map().layers().get(0);
        // Layer 0 is filled after start-up, so the test waits for all three database markers.
        waitFor(() -> markers.size() == 3);
        Bitmap pin = null;
        for (MarkerItem marker : markers.keySet()) {
            pin = Fixtures.MARKER_NAME.equals(marker.title) ? markers.get(marker) : pin;
        }
        // Pin size is 68 dp in pixels. At density 1, size is 68 and the pin is 85 px tall, the
        // extra quarter being the point. Pixel (34, 34) is the icon's blue, and (34, 76) lies on
        // the border.
        int size = Math.round(68 * app.getResources().getDisplayMetrics().density);
        assertEquals(size + size / 4, pin.getHeight());
        assertEquals(Color.BLUE, pin.getPixel(size / 2, size / 2));
        // Rating above 100: a gold border, down to the pin's point.
        assertEquals(Color.parseColor("#FFD700"), pin.getPixel(size / 2, size + size / 8));
    }

    /** The map screen as SplashActivity opens it, 1 s on (BillingHelper's query). */
    private SearchGlActivity openMap() {
        Intent intent = new Intent(app, SearchGlActivity.class).putExtra("map_trigger", "offline_map");
        SearchGlActivity activity = Robolectric.buildActivity(SearchGlActivity.class, intent).setup().get();
        // Lets delayed start-up work, including the one-second billing query, run before the test
        // looks at the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    private static View panel(SearchGlActivity activity, String tag) {
        // Idling first lets pending fragment transactions commit. The result is null when no
        // fragment has the tag or it has been removed.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment == null ? null : fragment.getView();
    }

    private static void assertPremiumPage(SearchGlActivity activity, int text) {
        assertNotNull(findText(panel(activity, "pro"), activity.getString(text)));
    }

    private static View openPremiumFromDrawer(SearchGlActivity activity) {
        shadowOf(activity).clickMenuItem(android.R.id.home);
        ((View) findText(activity.findViewById(R.id.nav_view), activity.getString(R.string.nav_premium)).getParent()).performClick();
        return panel(activity, "pro");
    }

    private static boolean premiumMenuShown(SearchGlActivity activity) {
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        // Premium shows in the drawer as the buy item hidden and the "have" item visible.
        return !menu.findItem(R.id.nav_premium).isVisible() && menu.findItem(R.id.nav_premium_have).isVisible();
    }

    private static Intent purchase(String sku) {
        // Purchase result with productId set to the given SKU and purchaseState 0.
        return new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"" + sku + "\",\"purchaseState\":0}");
    }

    private static void search(SearchGlActivity activity, String query) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.open_gl_toolbar)).getMenu();
        ((SearchView) menu.findItem(R.id.action_search).getActionView()).setQuery(query, true);
    }

    /** Offline, so the search lists only the main DB's markers; picks City Museum. */
    private static void selectMuseum(SearchGlActivity activity) throws Exception {
        // Network info is set to null during the search so only local results appear, then
        // restored. The first result row is clicked to select the museum.
        ConnectivityManager network = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        search(activity, "City");
        waitFor(() -> activity.mapViews.resultsContainer.getVisibility() == View.VISIBLE);
        activity.mapViews.resultsContainer.performItemClick(null, 0, 0);
        shadowOf(network).setActiveNetworkInfo(online);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Sleeps before idling, so results posted from background threads are on the looper when
        // it runs. Gives up after 100 rounds, about 10 s.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Depth-first search of the view tree for a TextView whose text matches exactly. Returns the
     * first match, or null if none.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        View found = null;
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = findText(((ViewGroup) view).getChildAt(i), text);
        }
        return found;
    }

    private static String dialogMessage() {
        // Idles first so a dialog posted by the last action is showing before its message is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}
