/*
 * Starts file downloads through Android's DownloadManager and remembers each download id in
 * preferences, under one key per object type. beginDownload may first ask the user about a missing
 * Wi-Fi connection. startDownload then removes an old copy of the file and checks free space and
 * write permission. makeDownloadRequest enqueues the file into the public Downloads folder, saves
 * its id and sets the downloading flag. getEnqueue and stopDownload later read that id back to
 * find or cancel the download. startDownloadSQLite is a separate path: it enqueues a fixed-name
 * database file with none of these checks.
 */
package com.beldario.appid1849.helper;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import com.beldario.appid1849.R;

import java.io.File;

public class DownloadHelper {

    /**
     * These type codes only choose the preferences key for the download id. Any value other than
     * VECTOR_MAP and RASTER_MAP, not just DB, is stored under the db key.
     */
    public static final int VECTOR_MAP = 0;
    public static final int RASTER_MAP = 1;
    public static final int DB = 2;
    private final String LOG_TAG = "DownloadHelper";
    private Activity activity;
    private DownloadManager dm;
    /**
     * Becomes true once makeDownloadRequest enqueues a request and false again only in
     * stopDownload; startDownloadSQLite leaves it unchanged.
     */
    private boolean downloading = false;
    private MyPreferencesManager myPreferencesManager;

    public DownloadHelper(Activity activity) {
        this.activity = activity;
        dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        myPreferencesManager = new MyPreferencesManager(activity);
    }

    public DownloadManager getDownloadManager() {
        return dm;
    }

    /**
     * Returns true as soon as the Wi-Fi dialog is shown, although nothing is enqueued yet. The
     * result of the later startDownload call made from the dialog is not returned to the caller.
     * fileDataSize is in bytes.
     */
    public boolean beginDownload(final float fileDataSize, final String fileUrl, final String fileName,
                                 final int objectType, final boolean wifiOnly) {

        ConnectivityManager connManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = null;
        // Without a ConnectivityManager, wifiInfo stays null and the download starts directly.
        if (connManager != null) {
            wifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        }

        // A missing Wi-Fi NetworkInfo is treated like a connection, so the download goes straight
        // ahead, restricted to Wi-Fi only when wifiOnly asks for it.
        if (wifiOnly && wifiInfo != null && !wifiInfo.isConnected()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(activity.getString(R.string.default_no_wifi));
            builder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            startDownload(fileDataSize, fileUrl, fileName, false, objectType); // confirmed: no Wi-Fi restriction
                        }
                    });
            builder.setNegativeButton(android.R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        } //do nothing
                    });
            builder.show();
            return true;
        } else {
            return startDownload(fileDataSize, fileUrl, fileName, wifiOnly, objectType);
        }

    }


    public boolean isDownloading() {
        return downloading;
    }

    /**
     * @param fileDataSize in bytes
     */
    private boolean startDownload(final float fileDataSize, final String fileUrl, final String fileName,
                                  boolean wifiOnly, final int objectType) {
        // The file name is appended to the folder string as is, with no separator added. The old
        // file is deleted before the space and permission checks, so it is gone even when those
        // checks fail.
        File file = new File(new Helper(activity).getMobotexFolder() + fileName);
        if (file.exists())
            file.delete();

        // Checks run in order (free space, then permission, then the request itself), and the
        // first one that fails returns false after showing its own message.
        if (!isHaveFreeSpace(fileDataSize))
            return false;
        if (!checkWriteToStoragePermission())
            return false;
        return makeDownloadRequest(fileUrl, fileName, wifiOnly, objectType);
    }


    private boolean checkWriteToStoragePermission() {
        // Before Android M, storage permission is granted at install time, so the check passes.
        // From M on it is checked at runtime; this method only checks and never requests it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                Toast.makeText(activity, "Error. No access to SD card. Check permissions.", Toast.LENGTH_LONG).show();
                return false;
            }
        } else {
            return true;
        }
    }

    private boolean makeDownloadRequest(String fileUrl, String fileName, boolean wifiOnly, int objectType) {
        Uri uri = null;
        // A null or empty URL leaves uri null, so the method returns false without enqueuing
        // anything.
        if (fileUrl != null && !fileUrl.equals("")) {
            try {
                uri = Uri.parse(fileUrl);
            } catch (Exception e) {
                return false;
            }
        }
        if (uri == null) {
            return false;
        }
        DownloadManager.Request request = new DownloadManager.Request(uri);
        try {
            // A public Downloads directory that cannot be used shows up as IllegalStateException
            // and is reported with a toast.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        } catch (IllegalStateException ignored) {
            Toast.makeText(activity, "Error. No access to SD card. Check permissions.", Toast.LENGTH_LONG).show();
            return false;
        }

        // Without wifiOnly, the request keeps DownloadManager's default and may use any network.
        if (wifiOnly) {
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
        }

        request.setTitle(activity.getString(R.string.app_name));
        // The id returned by enqueue is what getEnqueue and stopDownload later use to find this
        // download.
        long enqueue = dm.enqueue(request);
        saveEnqueue(enqueue, objectType);
        downloading = true;
        return true;
    }

    /**
     * @param fileDataSize in bytes
     */
    private boolean isHaveFreeSpace(float fileDataSize) {
        boolean isSDPresent = android.os.Environment.MEDIA_MOUNTED.equals(
                android.os.Environment.getExternalStorageState());
        if (isSDPresent) {
            StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
            long blockSize = statFs.getBlockSize();
            long availableBlocks = statFs.getAvailableBlocks();
            // For example, 1,000,000 free blocks of 4096 bytes give 4,096,000,000 bytes. A 2.5 GB
            // file needs 5,000,000,000 bytes, so the alert is shown and the method returns false.
            // The long value is promoted to float for the comparison.
            long availableSpace = availableBlocks * blockSize;
            if (availableSpace < fileDataSize * 2) { //require twice the file size
                showNoSpaceAlert(availableSpace, fileDataSize);
                return false;
            } else {
                return true;
            }
        } else {
            Toast.makeText(activity, "Error. SD card is disconnected", Toast.LENGTH_LONG).show();
            return false;
        }
    }

    /**
     * @param availableSpace in bytes
     * @param fileDataSize   in bytes
     */
    private void showNoSpaceAlert(long availableSpace, float fileDataSize) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Integer division truncates the available space, so 4,096,000,000 bytes shows as 3906 Mb.
        // The needed 5,000,000,000 bytes shows as 4768.37 Mb, formatted to two decimals.
        long availableSpaceMb = availableSpace / (1024 * 1024);
        float needSpaceMb = (fileDataSize * 2) / (1024 * 1024);
        builder.setMessage(activity.getString(R.string.map_no_space_1) + String.format("%.2f",  needSpaceMb) +
                " Mb, " + activity.getString(R.string.map_no_space_2) + availableSpaceMb + " Mb");
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    } //do nothing
                });
        builder.show();
    }

    /**
     * Each save overwrites the previous id for the same key, so only the latest download of each
     * type can be found or cancelled.
     */
    private void saveEnqueue(long enqueue, int objectType) {
        if (objectType == VECTOR_MAP) {
            Log.d(LOG_TAG, "saved vector enqueue= " + enqueue);
            myPreferencesManager.saveLongPreferences("download_helper_enqueue_vector", enqueue);
        } else if (objectType == RASTER_MAP) {
            Log.d(LOG_TAG, "saved raster enqueue= " + enqueue);
            myPreferencesManager.saveLongPreferences("download_helper_enqueue_raster", enqueue);
        } else {
            Log.d(LOG_TAG, "saved db enqueue= " + enqueue);
            myPreferencesManager.saveLongPreferences("download_helper_enqueue_db", enqueue);
        }
    }

    public long getEnqueue(int objectType) {
        if (objectType == VECTOR_MAP) {
            return myPreferencesManager.loadLongPreferences("download_helper_enqueue_vector");
        } else if (objectType == RASTER_MAP) {
            return myPreferencesManager.loadLongPreferences("download_helper_enqueue_raster");
        } else {
            return myPreferencesManager.loadLongPreferences("download_helper_enqueue_db");
        }
    }

    public void stopDownload(int objectType) {
        // The flag is set when a request is enqueued and cleared here.
        downloading = false;
        // Cancels the download whose id was last saved for this type's key.
        dm.remove(getEnqueue(objectType));
    }

    /**
     * Skips the Wi-Fi, free-space and permission checks and does not set the downloading flag. The
     * URL is parsed directly, so it must be a valid address. The id is saved under the db key,
     * replacing any id stored there by saveEnqueue, so stopDownload with the db type cancels this
     * download.
     */
    public void startDownloadSQLite(String fileUrl) {
        Log.d(LOG_TAG, "fileUrl: " + fileUrl);

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(fileUrl));
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "main.sqlite");
        request.setTitle(activity.getString(R.string.app_name));
        long enqueue = dm.enqueue(request);
        myPreferencesManager.saveLongPreferences("download_helper_enqueue_db", enqueue);
    }


}
