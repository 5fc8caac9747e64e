/*
 * Installs a database that was downloaded to the public Downloads folder as main.sqlite. It copies
 * the file to the path StartHelper reports and deletes the download, then records the new hash and
 * build date if the copy succeeded. It also carries favorite flags from the user table into the
 * markers database and opens SearchGlActivity. The "newHash" and "oldHash" extras drive this, and
 * an empty oldHash is treated as a first install. Fields persist between intents on the same
 * instance, so a null intent keeps the previous hashes.
 */
package com.beldario.appid1849.start;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.util.SparseArray;

import com.beldario.appid1849.activities.SearchGlActivity;
import com.beldario.appid1849.database.MarkersTable;
import com.beldario.appid1849.database.UserTable;
import com.beldario.appid1849.expansion.StartHelper;
import com.beldario.appid1849.helper.FirebaseUtil;
import com.beldario.appid1849.helper.FlurryUtil;
import com.beldario.appid1849.helper.Helper;
import com.beldario.appid1849.helper.MyPreferencesManager;
import com.beldario.appid1849.helper.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class CopyDatabaseService extends IntentService {
    final String logTag ="CopyDatabaseService";
    /**
     * Hash of the downloaded database; it is saved as the device's current hash only after a
     * successful copy.
     */
    String newHash ="";
    /**
     * An empty value marks a new user; null or non-empty counts as an existing install in
     * openSearchActivity.
     */
    private String oldHash ="";
    String dbFileIfNotExisting ="";
    /**
     * Markers database name used by the fallback check and by updateFavoriteMarkers.
     */
    String dbFileName ="";

    public CopyDatabaseService() {
        super("CopyDatabaseService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("CopyDatabaseService", "onStartCommand");

        if(intent != null) {
            // A missing extra gives null from getStringExtra, and the later checks allow for that.
            newHash = intent.getStringExtra("newHash");
            oldHash = intent.getStringExtra("oldHash");
        }

        MyPreferencesManager preferenceManager = new MyPreferencesManager(CopyDatabaseService.this);

        FirebaseUtil firebaseUtil = new FirebaseUtil();
        String appId = new Settings().getAppId(this);
        dbFileIfNotExisting = new Settings().getDbFileNameIfDbNotExisting(this);
        dbFileName = new Settings().getDbFileName(this, "CopyDatabaseService");
        //copy downloaded db to working directory
        File from = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + "main.sqlite");
        //try to close tables before
        new UserTable(this).closeDatabase();
        new Helper(this);
        // The subclass exists only to reach getObbDBPath; its status callback has nothing to
        // update here.
        StartHelper startHelper = new StartHelper(this, appId, preferenceManager){
            @Override
            public void updateZipStatus(String status){
            }
        };
        String dbPath = startHelper.getObbDBPath();
        File dbPathFile = new File(dbPath);
        Log.d(logTag, "to = " + dbPathFile.getAbsolutePath());
        Log.d(logTag, "from.getAbsolutePath() = " + from.getAbsolutePath());
        Log.d(logTag, "from.exists() = " + from.exists());
        Log.d(logTag, "from.canRead() = " + from.canRead());

        boolean result = false;
        // Copying needs the download to exist and be readable; otherwise the else branch logs why
        // and still opens the search screen.
        if (from.exists() && from.canRead()) {
            result = copyFile(from, dbPathFile);
            // Before the first copy there was no patch file, so the name was still the bare one.
            dbFileName = new Settings().getDbFileName(this, "CopyDatabaseService");
            if (result) {
                // Only a first install, where oldHash is exactly empty, logs the new-user success
                // event.
                if (oldHash!=null && oldHash.isEmpty())
                    firebaseUtil.logEvent("new_user_db_copy_success",  new Bundle());
                Log.d(logTag, "Копирование выполнено");
            } else {
                Log.d(logTag, "Ошибка копирования");
                logFlurryEvent("start", "db updater", "service copy file error");
            }
        } else {
            Log.d(logTag, "Копирование скачанной БД невозможно");
            logFlurryEvent("start", "db updater", "service copy impossible = "+Environment.getExternalStorageDirectory().getPath());
            if(!from.exists()){
                logFlurryEvent("start", "db updater", "service copy impossible - from isn't exist!");
            } else if(!from.canRead()){
                logFlurryEvent("start", "db updater", "service copy impossible - from can't read!");
            } else if(!dbPathFile.canWrite()){
                logFlurryEvent("start", "db updater", "service copy impossible - dbPathFile can't write!");
            }
            // The existing markers database is probed only to report whether its table is present;
            // each branch opens the search screen.
            MarkersTable markers_table = new MarkersTable(this, dbFileName);
            if(markers_table.isTableExists()) {
                logFlurryEvent("start", "db updater", "service copy impossible, table exist");
                openSearchActivity();
            } else{
                if(markers_table.isTableExists()){
                    logFlurryEvent("start", "db updater", "service copy impossible, copied");
                    markers_table.closeDatabase();
                    openSearchActivity();
                    return;
                }
                else{
                    logFlurryEvent("start", "db updater", "service copy impossible, table isn't exist");
                    openSearchActivity();
                }
            }
            markers_table.closeDatabase();
        }

        //удаление старых файлов
        File[] fileList = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
        if(fileList != null && fileList.length > 0) {
            for (File file : fileList) {
                if (file.equals(from)) {
                    file.delete();
                }
            }
        }
        Log.d(logTag, "Выполнили удаление старых файлов");
        Log.d(logTag, "newHash: " + newHash);
        // The hash is saved only when the copy succeeded and a non-empty one was passed, which
        // marks the update as done.
        if(result && newHash != null && !newHash.equals("")) {
            preferenceManager.saveStringPreferences("sqlite_hash_" + appId, newHash);
            preferenceManager.saveIntPreferences("is_db_need_update", 0);
        }
        String db_build_date_server = preferenceManager.loadStringPreferences("db_build_date_server_"+appId);
        // The device build date only moves forward when the copy succeeded and a server date has
        // been stored.
        if(result && !db_build_date_server.isEmpty()) {
            preferenceManager.saveStringPreferences("db_build_date_device_"+appId, db_build_date_server);
        }
        //update favorite markers
        updateFavoriteMarkers();
        preferenceManager.saveIntPreferences("map_setting_type_user", 2);
        Log.d(logTag, "Запустили MainActivity");
        // The search screen opens on every path through this method, including after a failed
        // copy.
        openSearchActivity();
    }

    /**
     * Copies favorites from the user table to the markers database: each server_id flagged
     * favorite=1 is looked up in the markers table and set to favorite "1" when found, while ids
     * not present are skipped.
     */
    private void updateFavoriteMarkers() {
        UserTable user_table = new UserTable(this);
        SparseArray<HashMap<String, String>> favorite_list_ids =
                user_table.select(new String[]{"server_id"},"favorite=?", new String[]{"1"});
        user_table.closeDatabase();

        MarkersTable markers_table = new MarkersTable(this, dbFileName);
        // SparseArray.get takes a key, not a position, so this loop relies on select keying its
        // rows from 0 to size minus 1.
        for(int i =0; i<favorite_list_ids.size(); i++){
            HashMap<String , String > item = favorite_list_ids.get(i);
            String server_id = item.get("server_id");
            //find marked marker, if exist, update favorite, if not exist - ignore it
            SparseArray<HashMap<String, String>> markers_list =
                    markers_table.select(new String[]{"id"},"server_id=?", new String[]{server_id});

            if(markers_list.size()>0) {
                Log.d(logTag, "Обновили точку "+server_id);
                ContentValues cv = new ContentValues();
                cv.put("favorite", "1");
                markers_table.update(cv, "server_id=?", new String[]{server_id});
            }
        }
        markers_table.closeDatabase();
    }

    /**
     * Example: oldHash "" adds is_new_from_start, while oldHash "ab12" or null adds
     * is_old_from_start.
     */
    private void openSearchActivity() {
        Intent intent = new Intent(this, SearchGlActivity.class);
        if(oldHash!=null && oldHash.isEmpty())
            intent.putExtra("is_new_from_start", true);
        else
            intent.putExtra("is_old_from_start", true);
        intent.putExtra("map_trigger", "offline_map");
        //Start in a new task, clearing any existing one
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Overwrites toFile with the bytes of fromFile in 1 KB chunks, creating its parent folders
     * first; returns true only when every read, write and close succeeded, and false after logging
     * an IOException.
     */
    private boolean copyFile(File fromFile, File toFile) {
        try {
            //noinspection ResultOfMethodCallIgnored
            toFile.getParentFile().mkdirs();

            InputStream in = new FileInputStream(fromFile);
            OutputStream out = new FileOutputStream(toFile);

            byte[] buffer = new byte[1024];
            int read;
            // read returns -1 at end of file, which ends the loop.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }

            out.flush();
            out.close();
            in.close();

            return true;
        } catch (IOException e) {
            Log.e(logTag, e.getMessage());
            return false;
        }
    }
    /**
     * A null or empty value is sent as "load", and the event carries one parameter keyed by
     * category.
     */
    public void logFlurryEvent(String page, String category, String value) {
        if(value == null || value.isEmpty())
            value = "load";
        Map<String, String> articleParams = new HashMap<>();
        articleParams.put(category, value);
        FlurryUtil.logEvent(page, articleParams);
    }
    //region Bind service
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }
    //endregion
}
