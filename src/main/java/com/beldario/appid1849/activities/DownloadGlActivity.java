/*
 * Adds offline vector-map download to the map activity. A download toolbar with a button and
 * progress bar is shown while no map file exists. The button leads to startDownload, which takes
 * one of three paths: it opens an existing map, copies one from the OBB file, or downloads the zip
 * through DownloadHelper, with a receiver for DownloadManager broadcasts. A zip on disk that
 * matches the expected size is unzipped on resume, and progress polling runs between onResume and
 * onPause. Storage permission is requested with code 544, and startDownload runs again once it is
 * granted.
 */
package com.beldario.appid1849.activities;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.beldario.appid1849.R;
import com.beldario.appid1849.callbacks.PanelCallback;
import com.beldario.appid1849.helper.DownloadHelper;
import com.beldario.appid1849.helper.ProgressManager;
import com.beldario.appid1849.helper.UnZipHelper;
import com.beldario.appid1849.helper.UnzipReceiver;
import com.beldario.appid1849.helper.V4Helper;
import com.beldario.appid1849.map_module.MapForgeDownloadReceiver;
import com.beldario.appid1849.map_module.UnZipService;
import com.beldario.appid1849.menu.DownloadButton;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

public abstract class DownloadGlActivity extends MapBaseActivity implements PanelCallback {
    public android.support.b.a.a.a_2 logger = new android.support.b.a.a.a_2("DownloadGlActivity");
    /**
     * Listens for the download-finished broadcast; registered in onCreate and unregistered in
     * onDestroy.
     */
    private UnzipReceiver unzipReceiver;
    /**
     * A new instance is made for each map download in startDownload and registered on the
     * application context.
     */
    private MapForgeDownloadReceiver mapForgeReceiver;
    private ProgressManager progressManager;
    protected DownloadHelper downloadHelper;
    private LinearLayout downloadToolbar;
    private ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These views are looked up after super.onCreate has set the layout.
        downloadToolbar = (LinearLayout) findViewById(R.id.open_gl_download_toolbar);
        downloadButton = (DownloadButton) findViewById(R.id.open_gl_download_btn);
        progressBar = (ProgressBar) findViewById(R.id.open_gl_download_pb);

        // The button's look depends on the background colour computed in the base onCreate.
        downloadButton.setBackGround(backgroundColor);
        downloadButton.setOnMapDownload(DownloadGlActivity.this);
        progressManager = new ProgressManager(this, preferences);
        downloadHelper = new DownloadHelper(this);

        IntentFilter downloadFinishedFilter = new IntentFilter("com.beldario.supermap.downloadfinished");
        unzipReceiver = new UnzipReceiver(this);
        registerReceiver(unzipReceiver, downloadFinishedFilter);
        // updateDownloadPanel is called at the end, after the toolbar, button and progress bar
        // exist, because it uses them.
        updateDownloadPanel();
    }

    public void prepareDownloadButton() {
        Log.d("DownloadGlActivity", "readyToDownload");
        Log.d("DownloadGlActivity", "isObbMapExist: " +
                mapFileManager.isObbMapExist());
        Log.d("DownloadGlActivity", "checkIsMapExists: " +
                mapFileManager.checkIsMapExists());
        // The button is reset to start mode with progress 0, passing the OBB and unpacked-map
        // existence checks logged above.
        downloadButton.setType("startDownload", 0, mapFileManager.isObbMapExist(),
                mapFileManager.checkIsMapExists());
        progressBar.setProgress(0);

        String offlineName = getOfflineMapName();
        File internalMap = new File(helper.getMobotexFolder() + offlineName + "-gh/");
        // The click listener gets the map's "-gh/" folder, the same directory getMapFilePath
        // points into.
        downloadButton.setMyOnClickListener(DownloadGlActivity.this, internalMap);
    }

    /**
     * Hides the download toolbar when the offline map is present, otherwise shows it.
     */
    @Override
    public void updateDownloadPanel() {
        Log.d("DownloadGlActivity", "checkBtn");
        // Both checks are needed: without storage permission the panel stays visible even if the
        // map file exists. In the missing case the size text is refreshed and the button reset.
        if (hasStoragePermission() && isOfflineMapDownloaded()) {
            Log.d("DownloadGlActivity", "Offline map exist");
            downloadToolbar.setVisibility(View.GONE);
        } else {
            Log.d("DownloadGlActivity", "Offline map NOT exist");
            showMapSize();
            downloadToolbar.setVisibility(View.VISIBLE);
            prepareDownloadButton();
        }
    }

    public void monitorUnzipProgress() {
        Log.d("Test", "Start 1");
        // Polls the static UnZipService.entryName once a second on its own thread and mirrors it
        // into statusText on the UI thread. After an initial one-second wait, an empty name ends
        // the loop. The no-free-space error text also ends it, after being shown once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d("Test", "Start 2");
                try {
                    Thread.sleep(1000);
                    while (true) {
                        if (!UnZipService.entryName.equals("")) {
                            Log.d("Test", "entryName: " + UnZipService.entryName);
                            Thread.sleep(1000);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (statusText != null) {
                                        statusText.setText(String.format("Unzip: %s", UnZipService.entryName));
                                    }
                                }
                            });
                            if (UnZipService.entryName.equals("Unzip error. No free space.")) {
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                } catch (Exception e) {
                    // Any exception, including an interrupt during sleep, ends the polling and is
                    // only logged.
                    Log.e("DownloadGlActivity", e.getMessage());
                }
            }
        }).start();
    }

    private void showMapSize() {
        // The size is stored in bytes as text; for example "52428800" gives "50.00 Mb".
        // Unparseable text shows a toast and then "0.00 Mb". Formatting uses the default locale,
        // so the decimal separator may be a comma.
        String offlineMapFileSize = preferences.loadStringPreferences("offline_map_file_size_v3");
        float fileSize = 0;
        try {
            fileSize = Float.parseFloat(offlineMapFileSize);
        } catch (NumberFormatException nfe) {
            Toast.makeText(this, "Map size error", Toast.LENGTH_SHORT).show();
        }
        String sizeInMB = String.format("%.2f", (fileSize / (1024.0f * 1024.0f))) + " Mb";
        if (statusText != null) {
            statusText.setText(sizeInMB);
        }
    }

    private void clearMapView() {
        // Either view may be null and is then skipped; the map view's layers are cleared before it
        // is destroyed.
        if (mapSurface != null) {
            mapSurface.destroyDrawingCache();
        }
        if (mapForgeView != null) {
            mapForgeView.layers().clear();
            mapForgeView.destroy();
        }
    }

    @Override
    public void startDownload() {
        Log.d("DownloadGlActivity", "startDownload");
        // The method returns early when permission is missing. Once it is granted,
        // onRequestPermissionsResult calls startDownload again.
        if (!requestStoragePermission(544)) {
            return;
        }
        // The current map view is torn down before any path opens or writes a map file.
        clearMapView();
        // The order matters: an unpacked map is opened directly, an OBB copy is made off the main
        // thread, and only when neither exists is the zip downloaded.
        if (isOfflineMapDownloaded()) {
            openMapFile(getMapFilePath());
            updateDownloadPanel();
        } else if (mapFileManager.isObbMapExist()) {
            copyMapInBackground();
        } else {
            // download mapfile
            String offlineName = getOfflineMapName();
            // Registered on the application context, so it keeps receiving the DownloadManager
            // completion and notification-click broadcasts after this activity is gone.
            mapForgeReceiver = new MapForgeDownloadReceiver(this, downloadHelper, offlineName);
            IntentFilter filter = new IntentFilter();
            filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            filter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
            getApplicationContext().registerReceiver(mapForgeReceiver, filter);
            String url = getMapUrl();
            Log.d("DownloadGlActivity", "url: " + url);
            // The expected byte size, URL, target name "<name>.zip" and vector map type go to
            // DownloadHelper. The progress UI is shown only when it reports that the download
            // started.
            if (downloadHelper.beginDownload(getExpectedFileSize(), url, offlineName + ".zip", DownloadHelper.VECTOR_MAP, true)) {
                showDownloadProgress();
            }
        }
    }

    private void copyMapInBackground() {
        Log.d("DownloadGlActivity", "copyMapAsync");
        // copyMap runs on the thread pool; onPostExecute runs on the UI thread, where the map is
        // opened and the panel updated.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                mapFileManager.copyMap();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                openMapFile(getMapFilePath());
                updateDownloadPanel();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private String getMapUrl() {
        // The version suffix goes before ".zip": "city.zip" becomes "city-v4.zip" when V4Helper
        // requires v4 for appId, else "city-v3.zip".
        String offlineMapUrl = preferences.loadStringPreferences("offline_map_url");
        if (V4Helper.isMapMustV4(appId)) {
            return offlineMapUrl.replace(".zip", "-v4.zip");
        } else {
            return offlineMapUrl.replace(".zip", "-v3.zip");
        }
    }

    @Override
    public void stopDownload() {
        // Stops the progress display, then cancels the vector-map download in DownloadHelper.
        progressManager.stopProgress();

        downloadHelper.stopDownload(DownloadHelper.VECTOR_MAP);
    }

    /**
     * Starts the progress display and switches the button to cancel mode
     */
    public void showDownloadProgress() {
        progressManager.startProgress(progressBar, null, downloadButton, DownloadHelper.VECTOR_MAP);
        downloadButton.setType("cancel", 0, false, false);
    }

    @Override
    public void onResume() {
        Log.d("DownloadGlActivity", "onResume");

        super.onResume();
        // The panel is refreshed on each resume, since the map file or the permission may have
        // changed while paused. Progress polling restarts here and is stopped in onPause.
        updateDownloadPanel();

        progressManager.startProgress(progressBar, null, downloadButton, DownloadHelper.VECTOR_MAP);
        unzipDownloadedMap();
    }

    private void unzipDownloadedMap() {
        String offlineName = getOfflineMapName();
        // The zip lies directly in the map folder as "<name>.zip", beside the "<name>-gh/"
        // directory that holds the .map file.
        File localFile = new File(helper.getMobotexFolder() + offlineName + ".zip");
        // The zip is unzipped only when no download is running, no map is there yet, the zip is
        // present, and its size equals the expected size. A size that failed to parse is 0, so
        // it matches only an empty zip.
        if (!progressManager.isDownloading(DownloadHelper.VECTOR_MAP) && !isOfflineMapDownloaded() && localFile.exists() && localFile.length() == getExpectedFileSize()) {
            UnZipHelper unZipHelper = new UnZipHelper();
            unZipHelper.unzipFile(this, localFile, null, null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        progressManager.stopProgress();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // unzipReceiver is null only if onCreate did not reach its creation.
        if (unzipReceiver != null) {
            unregisterReceiver(unzipReceiver);
        }
    }

    private float getExpectedFileSize() {
        // Uses the same preference as showMapSize. Null, empty or unparseable text gives 0 with no
        // message, and unzipDownloadedMap compares that value to the zip's length.
        String offlineMapFileSize = preferences.loadStringPreferences("offline_map_file_size_v3");
        float expectedFileSize = 0;

        if (offlineMapFileSize != null && !offlineMapFileSize.equals("")) {
            try {
                expectedFileSize = Float.parseFloat(offlineMapFileSize);
            } catch (NumberFormatException nfe) {
                // do nothing
            }
        }
        return expectedFileSize;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 544 is the code startDownload passes to requestStoragePermission.
        if (requestCode == 544) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // permission was granted
                onPermissionGranted();
                // The download is retried now that the permission check will pass.
                startDownload();
            } else {
                // On denial, a dialog is shown that back or an outside touch cannot dismiss. Help
                // opens the FAQ page in Russian when the device language is "ru", else in English.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("No permission to read external storage.");
                builder.setPositiveButton("Help", (dialog, which) -> {
                    if (Locale.getDefault().getLanguage().equals("ru")) {
                        linkHelper.openUrl(this, "http://mapapp.example/ru/site/faq");
                    } else {
                        linkHelper.openUrl(this, "http://mapapp.example/en/site/faq");
                    }
                });
                builder.setNegativeButton("OK", (dialog, which) -> {
                    // do nothing
                });
                builder.setCancelable(false);
                builder.show();
            }
        }
    }

    @Override
    SparseArray<HashMap<String, String>> getItemParams() {
        return null;
    }
}
