/*
 * Tracks an Android DownloadManager download for one of three object types, whose id is read from
 * MyPreferencesManager under a key chosen by type. isDownloading checks once whether that download
 * is running. startProgress starts a background thread that polls the download every second and
 * posts the percentage to a DownloadButton, a ProgressBar and a TextView on the UI thread. The
 * public downloading flag is shared by the caller and that thread: startProgress sets it, and
 * stopProgress or a finished, failed or vanished download clears it, which ends the loop.
 */
package com.beldario.appid1849.helper;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.os.SystemClock;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beldario.appid1849.menu.DownloadButton;

public class ProgressManager {
    public boolean downloading = false;
    final String LOG_TAG = "ShowProgress";
    MyPreferencesManager myPreferencesManager;
    Activity activity;
    DownloadManager dm;

    public ProgressManager(Activity activity, MyPreferencesManager myPreferencesManager) {
        this.activity = activity;
        dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        this.myPreferencesManager = myPreferencesManager;
    }


    /**
     * The polling thread sees the change only at its next loop check, so one more poll and its UI
     * post can still happen.
     */
    public void stopProgress() {
        downloading = false;
    }

    /**
     * Returns true only when a row exists for the stored id and its status is RUNNING. Pending,
     * paused, finished or unknown downloads give false.
     */
    public boolean isDownloading(int objectType) {

        DownloadManager.Query query = new DownloadManager.Query();

        long enqueue = getEnqueue(objectType);
        Log.d(LOG_TAG, "enqueue = " + enqueue);

        query.setFilterById(enqueue);
        Cursor c = dm.query(query);
        if (c.moveToFirst()) {
            int columnIndex = c
                    .getColumnIndex(DownloadManager.COLUMN_STATUS);
            if (DownloadManager.STATUS_RUNNING == c.getInt(columnIndex)) {
                c.close();
                return true;
            }
        }
        c.close();
        return false;
    }

    public void startProgress(final ProgressBar progressBar, final TextView textProgress, final DownloadButton button, final int objectType) {

        // Set before the thread starts so that the while check passes on the first run. Each call
        // starts another polling thread, and all of them share this one flag.
        downloading = true;

        new Thread(new Runnable() {
            public void run() {
                // Runs until stopped, the download succeeds or fails, or its id is no longer found.
                while (downloading) {

                    SystemClock.sleep(1000);

                    DownloadManager.Query query = new DownloadManager.Query();

                    // The id is reread on every pass, so a new download stored under the same key
                    // is followed without restarting the thread.
                    long enqueue = getEnqueue(objectType);
                    Log.d(LOG_TAG, "enqueue = " + enqueue);

                    query.setFilterById(enqueue);
                    final Cursor c = dm.query(query);
                    if (c != null && c.moveToFirst()) {
                        int sizeIndex = c
                                .getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                        // The size columns are longs; a cursor may answer them only as long.
                        final long bytes_downloaded = c.getLong(sizeIndex);
                        int sizeIndexFull = c
                                .getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                        final long bytes_total = c.getLong(sizeIndexFull);

                        int columnIndex = c
                                .getColumnIndex(DownloadManager.COLUMN_STATUS);

                        // A finished or failed download ends the loop after this pass, but
                        // progress is still posted below for this last row.
                        if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)
                                || DownloadManager.STATUS_FAILED == c.getInt(columnIndex)) {
                            downloading = false;
                        }
                        // A total of 0 leaves no percentage to compute. The cursor is closed here
                        // because continue skips the close at the bottom.
                        if (bytes_total == 0) {
                            c.close();
                            continue;
                        }
                        // In long so bytes times 100 cannot overflow; 500 of 2000 bytes gives 25.
                        final int dl_progress = (int) (bytes_downloaded * 100 / bytes_total);

                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                // Once downloaded equals total the views are left unchanged, so a
                                // completed download never posts 100 here. Each view may be null
                                // and is then skipped.
                                if (button != null && bytes_downloaded != bytes_total) {
                                    button.setType("cancel", dl_progress, false, false);
                                }
                                if (progressBar != null && bytes_downloaded != bytes_total) {
                                    progressBar.setProgress(dl_progress);
                                }
                                if (textProgress != null && bytes_downloaded != bytes_total) {
                                    textProgress.setText(dl_progress + "%");
                                }
                            }
                        });

                    } else {
                        // A null cursor, or no row for the id, stops polling.
                        downloading = false;
                    }
                    if (c != null) {
                        c.close();
                    }
                }
            }
        }).start();
    }

    /**
     * Any type other than VECTOR_MAP or RASTER_MAP reads the database download key.
     */
    private long getEnqueue(int objectType) {
        long enqueue = 0;
        if (objectType == DownloadHelper.VECTOR_MAP) {
            enqueue = myPreferencesManager.loadLongPreferences("download_helper_enqueue_vector");
        } else if (objectType == DownloadHelper.RASTER_MAP) {
            enqueue = myPreferencesManager.loadLongPreferences("download_helper_enqueue_raster");
        } else {
            enqueue = myPreferencesManager.loadLongPreferences("download_helper_enqueue_db");
        }
        return enqueue;
    }
}
