/*
 * Drives the start screen against a mock server and the shadow download manager, then checks what
 * reaches disk and preferences. menuServer serves a center menu made from the bundled asset, with
 * a known hash and build date, plus the database download path. start builds StartActivity with
 * the needed permissions; runStart, startWithServer and await poll the main looper until the
 * expected activity, download or text appears. A finished download is marked through
 * finishDownload and announced through sendDownloadComplete, then CopyDatabaseService is run by
 * hand to install the file. StartHelper, reached through helper(), answers the database path and
 * version questions.
 */
package com.beldario.appid1849;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;

import com.beldario.appid1849.activities.SearchGlActivity;
import com.beldario.appid1849.database.MarkersTable;
import com.beldario.appid1849.database.RouteTable;
import com.beldario.appid1849.database.UserTable;
import com.beldario.appid1849.expansion.StartHelper;
import com.beldario.appid1849.helper.Helper;
import com.beldario.appid1849.helper.MyPreferencesManager;
import com.beldario.appid1849.helper.Settings;
import com.beldario.appid1849.start.CenterMenuHandler;
import com.beldario.appid1849.start.CopyDatabaseService;
import com.beldario.appid1849.start.StartActivity;

import org.apache.commons.io.FileUtils;
import org.json.simple.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.util.concurrent.Callable;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {
    /**
     * A known hash and build date put into the served menu, so tests can tell served values from
     * bundled ones.
     */
    private static final String HASH = "f00d";
    private static final String BUILD_DATE = "1600000000";
    private final Application app = RuntimeEnvironment.getApplication();
    private final MyPreferencesManager preferences = new MyPreferencesManager(app);
    /**
     * The shadow of the system download manager, so tests can read queued requests and set their
     * status and sizes.
     */
    private final ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
    /**
     * Set by tests that need a server and shut down after each test; tests that never set it run
     * with no server at all.
     */
    private MockWebServer server;

    @After
    public void stopServer() throws Exception {
        if (server != null) {
            server.shutdown();
        }
    }

    @Test
    public void menuFromServerStartsDbDownloadWithProgress() throws Exception {
        StartActivity activity = startWithServer();
        // The download id is read from preferences where the start screen stored it, which ties
        // the request to this app's database download.
        DownloadManager.Request request = downloads.getRequest(preferences.loadLongPreferences("download_helper_enqueue_db"));
        assertEquals(new Settings().getSqliteUrl(app), shadowOf(request).getUri().toString());
        // The served menu, with its hash, is written under data/ in the app folder for later
        // starts.
        assertTrue(FileUtils.readFileToString(new File(new Helper(app).getMobotexFolder() + "data/main_json_1849"), "UTF-8").contains(HASH));
        assertEquals(BUILD_DATE, preferences.loadStringPreferences("db_build_date_server_1849"));
        assertEquals("55.95", preferences.loadStringPreferences("map_border_top"));
        // 10485760 is 10 × 1024 × 1024, the size stored from the menu as a float.
        assertEquals(10485760f, preferences.loadFloatPreferences("db_size_server"), 0);

        // Finished, so the poll reports once and stops (see finishDownload).
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // 500 of 2000 bytes is 25%, the text the progress label must show.
        shadowOf(request).setTotalSize(2000);
        shadowOf(request).setBytesSoFar(500);
        TextView progress = activity.findViewById(R.id.start_progressBarDb_int);
        await(() -> "25%".equals(progress.getText().toString()));
        assertEquals(View.VISIBLE, progress.getVisibility());
    }

    @Test
    public void finishedDownloadInstallsDbKeepsFavoritesAndOpensMap() throws Exception {
        startWithServer();
        UserTable user = new UserTable(app);
        ContentValues favorite = new ContentValues();
        favorite.put("name", Fixtures.MARKER_NAME);
        favorite.put("latitude", 55.7528);
        favorite.put("longitude", 37.6139);
        favorite.put("favorite", "1");
        favorite.put("server_id", Fixtures.MARKER_ID);
        // A favorite is saved in the user table before the new database arrives, so the install
        // can be checked for carrying it over.
        user.insert(favorite);
        user.closeDatabase();
        File downloaded = Fixtures.writeMainDb(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "main.sqlite"));
        // A second, unrelated .sqlite file in Downloads must be left in place by the install.
        File usersOwn = new File(downloaded.getParentFile(), "notes.sqlite");
        assertTrue(usersOwn.createNewFile());
        long id = finishDownload();

        // A completion for another download id must be ignored, so no copy service is started.
        sendDownloadComplete(id + 1);
        assertNull(nextService(CopyDatabaseService.class));
        sendDownloadComplete(id);
        // The matching completion starts CopyDatabaseService with the served hash as newHash.
        Intent copy = nextService(CopyDatabaseService.class);
        assertEquals(HASH, copy.getStringExtra("newHash"));
        // The intent service is run on the test thread, so the install is done when handleIntent
        // returns.
        Robolectric.buildIntentService(CopyDatabaseService.class, copy).create().handleIntent();

        String dbPath = helper().getObbDBPath();
        // The downloaded file is moved away from Downloads, not copied.
        assertFalse(downloaded.exists());
        assertTrue(usersOwn.exists());
        MarkersTable markers = new MarkersTable(app, dbPath);
        // The marker saved as a favorite keeps favorite = 1 in the new database, while another
        // marker (server id 102) stays 0.
        assertEquals("1", markers.select(new String[]{"favorite"}, "server_id=?", new String[]{Fixtures.MARKER_ID}).get(0).get("favorite"));
        assertEquals("0", markers.select(new String[]{"favorite"}, "server_id=?", new String[]{"102"}).get(0).get("favorite"));
        markers.closeDatabase();
        // Only after a real install are the hash and device build date stored.
        assertEquals(HASH, preferences.loadStringPreferences("sqlite_hash_1849"));
        assertEquals(BUILD_DATE, preferences.loadStringPreferences("db_build_date_device_1849"));
        Intent map = shadowOf(app).getNextStartedActivity();
        assertEquals(SearchGlActivity.class.getName(), map.getComponent().getClassName());
        assertTrue(map.getBooleanExtra("is_new_from_start", false));
    }

    /** Menu not served: the bundled menu is applied on a first start, a stored one is kept later; the DB is not fetched. */
    @Test
    public void noMenuFallsBackToStoredOrBundledMenu() throws Exception {
        server = menuServer(false);
        // The server answers the menu with 500; the first start still opens the map and takes the
        // map name from the bundled menu.
        assertEquals(SearchGlActivity.class.getName(), runStart().getComponent().getClassName());
        assertEquals("offlineMap1849", preferences.loadStringPreferences("offline_map_name"));
        assertTrue(new File(new Helper(app).getMobotexFolder() + "data/main_json_1849").isFile());

        // A stored map name marks a later start, and the bundled menu must not overwrite it.
        preferences.saveStringPreferences("offline_map_name", "stored");
        assertTrue(runStart().getBooleanExtra("is_new_from_start", false));
        assertEquals("stored", preferences.loadStringPreferences("offline_map_name"));
        // With no served menu there is no hash to fetch by, so no download is queued.
        assertEquals(0, downloads.getRequestCount());
    }

    /** No server and no DB yet: the start opens the map, whose catalog offers the data download; nothing leaves an empty DB behind or marks an update done. */
    @Test
    public void withoutDbTheCatalogAndTheCopyServiceOpen() throws Exception {
        Intent mapIntent = runStart();
        SearchGlActivity map = Robolectric.buildActivity(SearchGlActivity.class, mapIntent).setup().get();
        ((Toolbar) map.findViewById(R.id.open_gl_toolbar)).getMenu().performIdentifierAction(R.id.action_catalog, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ListView catalog = map.findViewById(R.id.catalog_fragment_listView);
        // With no database the catalog holds one row, the data download offer.
        assertEquals(1, catalog.getCount());
        assertEquals(R.id.download_data_container, catalog.getAdapter().getView(0, null, catalog).getId());

        // The download is reported done, but no file arrived: the map opens all the same.
        Robolectric.buildIntentService(CopyDatabaseService.class, new Intent().putExtra("oldHash", "").putExtra("newHash", HASH)).create().handleIntent();
        assertEquals(SearchGlActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Nothing was installed, so the update is not marked done.
        assertEquals("", preferences.loadStringPreferences("sqlite_hash_1849"));
        assertTrue(helper().getAPKExpansionFiles("patch").isEmpty());
        // No empty database may be created under the fallback file name either.
        assertFalse(app.getDatabasePath(new Settings().getDbFileNameIfDbNotExisting(app)).exists());

        // A DB under the bare name but no patch file: its entries list above the footer, whose row opens nothing.
        Fixtures.writeMainDb(app.getDatabasePath(new Settings().getDbFileNameIfDbNotExisting(app)));
        map = Robolectric.buildActivity(SearchGlActivity.class, mapIntent).setup().get();
        ((Toolbar) map.findViewById(R.id.open_gl_toolbar)).getMenu().performIdentifierAction(R.id.action_catalog, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = map.findViewById(R.id.catalog_fragment_listView);
        assertEquals(2, list.getCount());
        // Clicking the footer row must leave the catalog list on screen rather than open anything.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertTrue(list.isShown());
    }

    /** A version-4 user DB that the route table opens first gets app_id on its markers too. */
    @Test
    public void oldUserDbIsUpgradedWhicheverTableOpensIt() {
        File file = app.getDatabasePath("user_db.sqlite");
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE markers (id INTEGER PRIMARY KEY, name TEXT)");
        db.execSQL("CREATE TABLE route (id INTEGER PRIMARY KEY, name TEXT, type TEXT)");
        // Version 4 and tables without an app_id column stand for a user database from an older
        // release.
        db.setVersion(4);
        db.close();
        // Opening and closing the route table alone must run the upgrade of the whole file,
        // markers included.
        new RouteTable(app).closeDatabase();
        // A saved point keeps its app id.
        UserTable markers = new UserTable(app);
        ContentValues point = new ContentValues();
        point.put("name", "Home");
        point.put("app_id", "1849");
        markers.insert(point);
        // The select by app_id works only if the upgrade added that column to markers.
        assertEquals(1, markers.select(new String[]{"name"}, "app_id=?", new String[]{"1849"}).size());
        markers.closeDatabase();
    }

    /** A present patch file counts as the DB; an old user downloads only when an update is flagged. */
    @Test
    public void storedDbDecidesDownload() throws Exception {
        server = menuServer(true);
        // A database at the patch path counts as installed, so the start stores the served hash
        // and build date without downloading.
        Fixtures.writeMainDb(new File(helper().getObbDBPath()));
        assertEquals(SearchGlActivity.class.getName(), runStart().getComponent().getClassName());
        assertEquals(HASH, preferences.loadStringPreferences("sqlite_hash_1849"));
        assertEquals(BUILD_DATE, preferences.loadStringPreferences("db_build_date_device_1849"));

        // The second start is an old user's start; without the update flag no download is queued.
        assertTrue(runStart().getBooleanExtra("is_old_from_start", false));
        assertEquals(0, downloads.getRequestCount());
        // Setting the need-update flag makes the next start queue a download despite the present
        // database.
        preferences.saveIntPreferences("is_db_need_update", 1);
        start();
        await(() -> downloads.getRequestCount() == 1);
        // Marking the download finished stops the progress poll, which would otherwise keep
        // running after the test.
        finishDownload();
    }

    /** The DB version check (at least 9) and the bare-name rule of the DB path. */
    @Test
    public void dbFileRules() throws Exception {
        File db = new File(helper().getObbDBPath());
        // No file means no version, so the check fails before the fixture is written.
        assertFalse(helper().isDbExistAndVersionAtLeast(9));
        Fixtures.writeMainDb(db);
        assertTrue(helper().isDbExistAndVersionAtLeast(9));
        SQLiteDatabase sql = SQLiteDatabase.openDatabase(db.getPath(), null, 0);
        // Lowering the version row to 8 makes the same file fail the check for at least 9.
        sql.execSQL("UPDATE version SET version = 8");
        sql.close();
        assertFalse(helper().isDbExistAndVersionAtLeast(9));
        // A file that is not SQLite must fail the check instead of throwing.
        FileUtils.writeStringToFile(db, "not a database", "UTF-8");
        assertFalse(helper().isDbExistAndVersionAtLeast(9));
        // A bare file name is not taken as the database path; the full patch path is.
        assertFalse(Settings.isDbPath("main1849.sqlite"));
        assertTrue(Settings.isDbPath(db.getPath()));
    }

    private MockWebServer menuServer(boolean menuUp) throws Exception {
        // The bundled asset menu is the base, so the served menu differs from it only in hash and
        // build date.
        JSONObject menu = (JSONObject) new CenterMenuHandler(app, null, "1849").loadAssetJson();
        menu.put("sqlite_hash", HASH);
        menu.put("db_build_date_server", BUILD_DATE);
        MockWebServer server = Fixtures.server(80);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The menu URL's path is found by removing the server root from it, so the same
                // rule works whatever host the mock server has.
                if (request.getPath().equals(Settings.getCenterMenuUrl("1849").replace(Settings.MAIN_URL2, ""))) {
                    return menuUp ? new MockResponse().setBody(menu.toJSONString()) : new MockResponse().setResponseCode(500);
                }
                // The database download path answers 200 with no body; any other path gets 404.
                return new MockResponse().setResponseCode(request.getPath().equals("/files/sqliteForAll/1849/main.sqlite") ? 200 : 404);
            }
        });
        return server;
    }

    private StartActivity startWithServer() throws Exception {
        server = menuServer(true);
        StartActivity activity = start();
        // Waits until the start screen has queued at least one download, which shows the served
        // menu was read.
        await(() -> downloads.getRequestCount() > 0);
        return activity;
    }

    /** Runs the start screen as SplashActivity opens it and returns the screen it opens. */
    private Intent runStart() throws Exception {
        start();
        Intent[] next = new Intent[1];
        // The array holds the intent found inside the lambda, which can only write to an
        // effectively final holder.
        await(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    private StartActivity start() {
        // Storage and location are granted, so the start screen goes on without a permission
        // prompt.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        // The easy-map flag matches the extra SplashActivity sets on a first launch.
        Intent intent = new Intent(app, StartActivity.class).putExtra("is_need_easymap_activity", true);
        return Robolectric.buildActivity(StartActivity.class, intent).setup().get();
    }

    /** Also ends the progress poll, which otherwise spins on (SystemClock.sleep doesn't wait on this host). */
    private long finishDownload() {
        long id = preferences.loadLongPreferences("download_helper_enqueue_db");
        // Only the status changes; sizes stay as they were, and the id is returned for completion
        // broadcasts.
        shadowOf(downloads.getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        return id;
    }

    private void sendDownloadComplete(long id) {
        // The broadcast is delivered on the main looper, so the idle lets the receiver run before
        // the caller checks for services.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextService(Class<?> service) {
        // Pulls started services one by one until the wanted class is found; the others pulled on
        // the way are dropped from the queue.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                return intent;
            }
        }
        return null;
    }

    private StartHelper helper() {
        // updateZipStatus is overridden with an empty body, so the helper can run with no screen
        // behind it.
        return new StartHelper(app, "1849", preferences) {
            @Override
            public void updateZipStatus(String status) {
            }
        };
    }

    /**
     * Polls the condition, idling the main looper between tries; it fails with "timed out" after
     * 100 tries, about 10 seconds.
     */
    private static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; !done.call(); i++) {
            assertTrue("timed out", i < 100);
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
