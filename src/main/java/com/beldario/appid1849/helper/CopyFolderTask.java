package com.beldario.appid1849.helper;

import android.os.Environment;
import android.util.Log;

import java.io.File;

import org.apache.commons.io.FileUtils;

public abstract class CopyFolderTask extends SaneAsyncTask<Boolean> {

    private static String TAG = "CopyFolderTask";
    private File mapSource;
    private File dbSource;
    private File destination;
    private File defDbPath;

    public CopyFolderTask(File mapSource, File dbSource, File destination, File defDbPath) {
        this.mapSource = mapSource;
        this.dbSource = dbSource;
        this.destination = destination;
        this.defDbPath = defDbPath;
    }

    public abstract void onEnd(boolean success);

    @Override
    public Boolean performTask() throws Throwable {
        Log.d(TAG, "performTask");

        File[] listFiles = mapSource.listFiles();
        // The extra operation is the database copy, which runs before any map file so the first
        // published step covers it.
        int allOperationsCount = listFiles.length + 1; //each map file is 1 operation, copy db is 1 operation
        // A destination under external storage gets the database in defDbPath instead; anywhere
        // else it goes next to the maps.
        if (destination.getAbsolutePath().contains(Environment.getExternalStorageDirectory().getAbsolutePath())) {
            Log.d(TAG, "Need def db");
            // Copying a file onto its own location is skipped, so a database already in defDbPath
            // is left as is.
            if (!dbSource.getParentFile().getAbsolutePath().equals(defDbPath.getAbsolutePath())) {
                Log.d(TAG, "defDbPath: " + defDbPath);
                FileUtils.copyFileToDirectory(dbSource, defDbPath);
            } else {
                Log.d(TAG, "Ooops. Path is same.");
            }
        } else {
            FileUtils.copyFileToDirectory(dbSource, destination);
        }
        // 3 map files give 100 / 4 = 25 per step, and 6 files 100 / 7, ending at 100.
        float oneStepProgressPercent = (100f / allOperationsCount); //one step for map copy is oneStepProgressPercent%

        float progress = oneStepProgressPercent;
        publishProgress(Math.round(progress));
        for (File file : listFiles) {
            Log.d(TAG, "File: " + file.getAbsolutePath());
            if (file.isDirectory()) {
                FileUtils.copyDirectory(file, new File(destination, file.getName())); // subfolder keeps its name inside destination
            } else {
                FileUtils.copyFileToDirectory(file, destination);
            }
            progress = progress + oneStepProgressPercent;
            Log.d(TAG, "Progress: " + progress);
            publishProgress(Math.round(progress));
        }

        // Any copy failure throws out of this method instead of returning false, so the result
        // arrives through onCatch.
        return true;
    }

    @Override
    public void onCatch(Throwable t) {
        Log.d(TAG, "onCatch: " + t.getLocalizedMessage());
    }

    @Override
    public void onFinish(Boolean success) {
        // onEnd runs after the superclass handling so subclasses see the outcome last.
        super.onFinish(success);
        onEnd(success);
    }
}
