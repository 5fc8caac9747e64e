/*
 * Checks each way the offline map reaches the device and the download panel that drives it, under
 * Robolectric. setUp installs the city, packs the installed map folder into a temporary zip with
 * <name>-gh/ entries, mounts external storage and registers ample free space. Tests that need the
 * map missing delete its folder through mapScreen. press clicks a button and reads the enqueued
 * request by the id the app saved in preferences. finish marks that request done, writes the zip
 * to its destination on success and sends the completion broadcast. runUnZipService then runs the
 * started unzip service synchronously.
 */
package com.beldario.appid1849.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beldario.appid1849.Fixtures;
import com.beldario.appid1849.R;
import com.beldario.appid1849.expansion.StartHelper;
import com.beldario.appid1849.helper.Helper;
import com.beldario.appid1849.helper.MyPreferencesManager;
import com.beldario.appid1849.map_module.UnZipService;
import com.beldario.appid1849.preferences.SettingsActivity;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The offline map arrives by download (map panel, settings), from the OBB, or from a zip found on resume. */
@RunWith(RobolectricTestRunner.class)
public class MapDownloadTest {
    /**
     * Base name of the map; its folder, the .map file and the zip in the work folder are all
     * derived from it.
     */
    private static final String NAME = "offlineMap1849";
    /**
     * Download URL the app is expected to request for this map.
     */
    private static final String URL = "http://service.example/files/offlineMaps/1849/offlineMap1849-v3.zip";

    private Application app;
    private MyPreferencesManager prefs;
    private String work;
    private File mapFile;
    private File zip;

    /** A finished first start; its map folder is also packed the way the server ships it (<name>-gh/...). */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Fixtures.installCity(app);
        prefs = new MyPreferencesManager(app);
        // Work folder from Helper; the paths below are plain concatenations onto it, so it must
        // end with a separator.
        work = new Helper(app).getMobotexFolder();
        mapFile = new File(work + NAME + "-gh/" + NAME + ".map");
        zip = File.createTempFile("map", ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Each file of the installed map folder goes in under <name>-gh/, so unzipping into
            // the work folder recreates mapFile's folder.
            for (File f : mapFile.getParentFile().listFiles()) {
                out.putNextEntry(new ZipEntry(NAME + "-gh/" + f.getName()));
                FileUtils.copyFile(f, out);
            }
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        freeSpace(100000);
    }

    /**
     * Free space is counted in blocks of the shadow StatFs size: 100000 blocks is enough for the
     * map, while 25000 is too little, as one test shows.
     */
    private void freeSpace(int blocks) {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks, blocks, blocks);
    }

    /**
     * Registers a Wi-Fi NetworkInfo in the given state, which decides whether pressing Download
     * brings up the no-Wi-Fi prompt.
     */
    private void wifi(boolean connected) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    private SearchGlActivity mapScreen(boolean withMap) throws Exception {
        // Without the map folder the activity opens with the download panel instead of the map.
        if (!withMap) {
            FileUtils.deleteDirectory(mapFile.getParentFile());
        }
        return Robolectric.buildActivity(SearchGlActivity.class).setup().get();
    }

    private void idle() {
        // Runs every main looper task that is due, without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // Bounded: under the host SystemClock.sleep returns at once, so the progress poller posts nonstop.
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            // Runs at most 1000 tasks per round instead of idle(), which would never return while
            // the poller keeps reposting; the outer loop adds 100 ms of real sleep per round, for
            // up to 100 rounds.
            for (int n = 0; n < 1000 && !main.isIdle(); n++) {
                main.runOneTask();
            }
        }
        assertTrue(done.getAsBoolean());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int panel(Activity activity) {
        return activity.findViewById(R.id.open_gl_download_toolbar).getVisibility();
    }

    private ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /** Clicks the button, accepts the no-Wi-Fi prompt if one shows, returns the last enqueued download. */
    private ShadowDownloadManager.ShadowRequest press(View button) {
        button.performClick();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The prompt is recognised by "Wi-Fi" in its message; any other dialog, such as the
        // free-space alert, is left showing.
        if (dialog != null && dialog.isShowing() && shadowOf(dialog).getMessage().toString().contains("Wi-Fi")) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
        }
        // getRequest returns null when no request has the saved id, for example after a refusal or
        // a cancel, and press then returns null.
        DownloadManager.Request request = downloads().getRequest(prefs.loadLongPreferences("download_helper_enqueue_vector"));
        return request == null ? null : shadowOf(request);
    }

    /** DownloadManager finishes: the file written where the request said (if successful), the broadcast sent. */
    private void finish(ShadowDownloadManager.ShadowRequest request, int status) throws Exception {
        request.setStatus(status);
        if (status == DownloadManager.STATUS_SUCCESSFUL) {
            // Only a successful download writes the file, copying the prepared zip to the
            // destination URI's path; a failed one leaves nothing to unzip.
            FileUtils.copyFile(zip, new File(request.getDestination().getPath()));
        }
        // The completion broadcast carries the request's id, as DownloadManager's own does.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, request.getId()));
        idle();
    }

    /** Runs the UnZipService the app started, the way the host would; null when none was started. */
    private Intent runUnZipService() {
        // Takes started services one at a time, consuming and skipping those that are not
        // UnZipService; the match runs synchronously through handleIntent, and then its posted
        // work is idled.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(UnZipService.class.getName())) {
                Robolectric.buildIntentService(UnZipService.class, i).create().handleIntent();
                idle();
                return i;
            }
        }
        return null;
    }

    @Test
    public void downloadIsUnzippedAndMapOpens() throws Exception {
        wifi(true);
        SearchGlActivity activity = mapScreen(false);
        assertEquals(View.VISIBLE, panel(activity));
        assertEquals("Download", text(activity, R.id.open_gl_download_btn));
        assertEquals("50.00 Mb", text(activity, R.id.open_gl_download_size));

        ShadowDownloadManager.ShadowRequest request = press(activity.findViewById(R.id.open_gl_download_btn));
        assertEquals(URL, request.getUri().toString());
        assertEquals("Cancel", text(activity, R.id.open_gl_download_btn));
        // Wi-Fi is connected, so the request is limited to Wi-Fi.
        assertEquals(DownloadManager.Request.NETWORK_WIFI, request.getAllowedNetworkTypes());
        // Clearing the build date lets the final check show that unzipping stored a new one.
        prefs.saveStringPreferences("map_build_date_v3_device_1849", "");
        request.setStatus(DownloadManager.STATUS_RUNNING);
        request.setTotalSize(2000);
        request.setBytesSoFar(500);
        // 500 of 2000 bytes is 25%, shown on the button and the progress bar once the poller reads
        // the request.
        waitFor(() -> "Cancel 25%".equals(text(activity, R.id.open_gl_download_btn)));
        assertEquals(25, ((ProgressBar) activity.findViewById(R.id.open_gl_download_pb)).getProgress());
        request.setTotalSize(0);

        finish(request, DownloadManager.STATUS_SUCCESSFUL);
        // The broadcast starts UnZipService with the map name; after it runs, the .map file exists
        // and the downloaded zip is gone.
        assertEquals(NAME, runUnZipService().getStringExtra("mapFileName"));
        assertTrue(mapFile.isFile());
        assertFalse(new File(work + NAME + ".zip").exists());
        assertEquals("1546300800", prefs.loadStringPreferences("map_build_date_v3_device_1849"));
        assertEquals(View.GONE, panel(activity));
        assertNotNull(activity.mapForgeView);
    }

    @Test
    public void refusedCancelledAndFailedDownloadsResetTheButton() throws Exception {
        SearchGlActivity activity = mapScreen(false);
        View button = activity.findViewById(R.id.open_gl_download_btn);
        wifi(true);
        // 100 MB free is too little for the 50 MB map: the alert, nothing enqueued
        freeSpace(25000);
        // press returns null here, and the request count confirms that nothing was enqueued.
        press(button);
        assertEquals(0, downloads().getRequestCount());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Not enough free space. Needed: 100.00 Mb"));
        assertEquals("Download", text(activity, R.id.open_gl_download_btn));

        // No Wi-Fi: the user accepts mobile data, so the download is not limited to Wi-Fi
        freeSpace(100000);
        wifi(false);
        // With Wi-Fi down the prompt is accepted, and the allowed types stay -1, with every bit
        // set, so mobile networks are allowed too.
        assertEquals(-1, press(button).getAllowedNetworkTypes());
        assertEquals(1, downloads().getRequestCount());
        // A second click on the same button cancels: the request is removed and the label reverts
        // to Download.
        button.performClick();
        idle();
        assertEquals(0, downloads().getRequestCount());
        assertEquals("Download", text(activity, R.id.open_gl_download_btn));

        // A third press enqueues again, and the failed finish shows the toast, removes the
        // request, keeps the panel and starts no unzip.
        finish(press(button), DownloadManager.STATUS_FAILED);
        assertEquals("Not enough free disk space", ShadowToast.getTextOfLatestToast());
        assertEquals(0, downloads().getRequestCount());
        assertEquals("Download", text(activity, R.id.open_gl_download_btn));
        assertEquals(View.VISIBLE, panel(activity));
        assertNull(runUnZipService());
    }

    @Test
    public void mapIsCopiedFromTheMainObb() throws Exception {
        // Anonymous subclass with a no-op status callback, used only to call getObbDBPath; the
        // main OBB is placed in that path's parent folder.
        String patch = new StartHelper(app, "1849", prefs) {
            @Override
            public void updateZipStatus(String status) {
            }
        }.getObbDBPath();
        FileUtils.copyFile(zip, new File(new File(patch).getParentFile(), "main.1." + app.getPackageName() + ".obb"));
        SearchGlActivity activity = mapScreen(false);
        // With an OBB present the button offers a copy, and the map arrives without any
        // DownloadManager request.
        assertEquals("Copy", text(activity, R.id.open_gl_download_btn));

        activity.findViewById(R.id.open_gl_download_btn).performClick();
        waitFor(() -> activity.mapForgeView != null);
        assertTrue(mapFile.isFile());
        assertEquals("100%", text(activity, R.id.open_gl_download_size));
        assertEquals(View.GONE, panel(activity));
        assertEquals(0, downloads().getRequestCount());
    }

    @Test
    public void finishedZipIsUnzippedOnResume() throws Exception {
        // A zip already in the work folder, with a saved size equal to its length, is unzipped
        // when the screen starts, with no button press.
        FileUtils.copyFile(zip, new File(work + NAME + ".zip"));
        prefs.saveStringPreferences("offline_map_file_size_v3", String.valueOf(zip.length()));
        SearchGlActivity activity = mapScreen(false);
        waitFor(() -> activity.mapForgeView != null);
        assertTrue(mapFile.isFile());
        assertFalse(new File(work + NAME + ".zip").exists());
        assertEquals(View.GONE, panel(activity));
    }

    @Test
    public void storagePermissionGatesOpeningTheMap() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SearchGlActivity activity = mapScreen(true);
        // With storage permission denied, the map file exists but is not opened, and the button
        // asks for the permission.
        assertNull(activity.mapForgeView);
        assertEquals(View.VISIBLE, panel(activity));
        assertEquals("Open map", text(activity, R.id.open_gl_download_btn));

        activity.findViewById(R.id.open_gl_download_btn).performClick();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // -1 is PackageManager.PERMISSION_DENIED, and 0 in the second call is PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(544, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{-1});
        assertEquals("No permission to read external storage.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(activity.mapForgeView);

        // Granted in the shadow before the result is delivered, so the app's own permission check
        // agrees with the granted result.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(544, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        assertNotNull(activity.mapForgeView);
        assertEquals(View.GONE, panel(activity));
        assertEquals(0, downloads().getRequestCount());
    }

    @Test
    public void settingsMapButtonUpdatesAndDeletes() throws Exception {
        // A saved build date makes settings treat the map as installed and offer Update.
        prefs.saveStringPreferences("map_build_date_v3_device_1849", "1500000000");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Button button = settings.findViewById(R.id.settings_vector_button);
        assertEquals("Update", button.getText().toString());

        ShadowDownloadManager.ShadowRequest request = press(button);
        assertEquals(URL, request.getUri().toString());
        assertEquals("Cancel", button.getText().toString());
        // The map folder is removed before finishing, so the .map file found afterwards can only
        // come from the unzip.
        FileUtils.deleteDirectory(mapFile.getParentFile());
        finish(request, DownloadManager.STATUS_SUCCESSFUL);
        // After the broadcast the button offers Delete and the build alert is hidden.
        assertEquals("Delete", button.getText().toString());
        assertEquals(View.GONE, settings.findViewById(R.id.settings_map_build_alert).getVisibility());
        assertEquals(NAME, runUnZipService().getStringExtra("mapFileName"));
        assertTrue(mapFile.isFile());

        // Delete asks for confirmation; accepting it removes the whole map folder, and the button
        // returns to Download.
        button.performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(mapFile.getParentFile().exists());
        assertEquals("Download", button.getText().toString());
    }
}
