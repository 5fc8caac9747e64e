/*
 * Extracts a zip archive on an AsyncTask into the folder that holds the archive, posting percent
 * progress to an optional bar and label. It deletes the archive once every entry is written. On
 * success it logs an event through FlurryUtil and, when the host is a DownloadGlActivity,
 * refreshes that activity's download panel, current item and views. Any exception, including a
 * refused entry path or a failed directory creation, aborts the run: files already extracted stay,
 * the archive is kept and no completion work runs.
 */
package com.beldario.appid1849.helper;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beldario.appid1849.activities.DownloadGlActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;

public class UnZipHelper {
    final static String LOG_TAG = "UnZipHelper";

    public void unzipFile(final Activity activity, File zipFile, final ProgressBar progressBar, final TextView textProgress) {

        //perform operation async
        AsyncTask<File, Integer, Integer> asyncTask = new AsyncTask<File, Integer, Integer>() {
            @Override
            protected Integer doInBackground(File... arg) {
                Log.d(LOG_TAG, "Start unzip");
                // try-with-resources closes the ZipFile on every exit path, including the early
                // null returns.
                try (ZipFile zipfile = new ZipFile(arg[0])) {
                    int nFiles = zipfile.size();
                    Enumeration<? extends ZipEntry> entries = zipfile.entries();
                    int percent = 0;
                    int unzipped = 0;
                    while (entries.hasMoreElements()) {
                        unzipEntry(zipfile, entries.nextElement(), arg[0].getParent());
                        unzipped++;
                        // Progress counts entries, directories included, not bytes: the 3rd of 12
                        // entries gives 25. An empty archive never enters the loop, so this
                        // division is never reached with zero.
                        percent = unzipped * 100 / nFiles;
                        publishProgress(percent);
                    }
                } catch (IOException e) {
                    Log.d(LOG_TAG, "IOException", e);
                    // null signals failure to onPostExecute, which then returns without doing
                    // anything.
                    return null;
                } catch (Exception e) {
                    Log.d(LOG_TAG, "Exception", e);
                    return null;
                }
                arg[0].delete();
                return 1;
            }

            @Override
            protected void onProgressUpdate(Integer... progress) {
                // Both views must be present; if either one is null, no progress is shown.
                if (progressBar != null && textProgress != null) {
                    progressBar.setProgress(progress[0]);
                    textProgress.setText(progress[0] + "%");
                }
            }

            @Override
            protected void onPostExecute(Integer success) {
                Log.d(LOG_TAG, "Finished unzip");

                if (success == null) {
                    return;
                }

                Map<String, String> map = new HashMap<>();
                map.put("vector", "unzip through activity finished");

                FlurryUtil.logEvent("map", map);

                if (activity instanceof DownloadGlActivity) {
                    DownloadGlActivity downloadActivity = (DownloadGlActivity) activity;
                    downloadActivity.updateDownloadPanel();
                    downloadActivity.updateItem(downloadActivity.getCurrentItem());
                    downloadActivity.refreshViews();
                }
            }
        };
        // From Honeycomb on, execute() runs tasks one at a time, so the thread pool lets the unzip
        // run alongside other AsyncTasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, zipFile);
        } else {
            asyncTask.execute(zipFile);
        }
    }


    public static void unzipEntry(ZipFile zipfile, ZipEntry entry,
                                   String outputDir) throws IOException {

        // reject entries that would be written outside the output directory
        String outputDirPath = new File(outputDir).getCanonicalPath() + File.separator;
        if (!new File(outputDir, entry.getName()).getCanonicalPath().startsWith(outputDirPath)) {
            throw new IOException("Entry is outside of the target dir: " + entry.getName());
        }

        if (entry.isDirectory()) {
            File dir = new File(outputDir, entry.getName());
            if (!dir.exists()) {
                createDir(dir);
            }
            return;
        }

        File outputFile = new File(outputDir, entry.getName());
        // Entries may arrive without their directory entries, so parent folders are created on
        // demand.
        if (!outputFile.getParentFile().exists()) {
            createDir(outputFile.getParentFile());
        }

        BufferedInputStream inputStream = new BufferedInputStream(zipfile.getInputStream(entry));
        BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));

        try {
            IOUtils.copy(inputStream, outputStream);
        } finally {
            // Both streams are closed even when the copy fails, and the exception still reaches
            // the caller.
            outputStream.close();
            inputStream.close();
        }
    }

    private static void createDir(File dir) {
        // mkdirs also returns false when the folder already exists, which is why the callers check
        // exists() first.
        if (!dir.mkdirs()) {
            throw new RuntimeException("Can not create dir " + dir);
        }

    }
}
