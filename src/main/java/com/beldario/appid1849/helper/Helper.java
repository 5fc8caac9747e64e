package com.beldario.appid1849.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.TypedValue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Helper {
    private final Context context;

    public Helper(Context context) {
        this.context = context;
    }

    /**
     * The work folder: the public Downloads folder, where DownloadHelper has the map zip saved and
     * the unzip code looks for it. It is shared by all regions, whose files carry the region id
     * (offlineMap<id>-gh/, data/main_json_<id>, pics/<id>/). Ends with "/" because callers append
     * file names.
     */
    public String getMobotexFolder() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/";
    }

    public float dipToPixel(float dip) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
    }

    /**
     * Size in bytes of the server database, from the menu JSON.
     */
    public long getDbSize(MyPreferencesManager preferences) {
        // The size is stored as a float, so it is exact only up to 16,777,216 bytes. For example,
        // 16,777,217 reads back as 16,777,216. A missing key gives 0.
        return (long) preferences.loadFloatPreferences("db_size_server");
    }

    public boolean isHaveFreeSpaceForDb(MyPreferencesManager preferences) {
        // The comparison is strict, so exactly equal space counts as too little. While no size is
        // stored (0), any free byte is enough.
        return getTotalSpaceOnStorage() > getDbSize(preferences);
    }

    /**
     * Bytes still free on external storage, where downloads land.
     */
    public long getTotalSpaceOnStorage() {
        // Despite the name, this is the usable free space, not the capacity.
        return Environment.getExternalStorageDirectory().getUsableSpace();
    }

    /**
     * Removable cards only: entry 0 is the primary storage, and an unmounted card is null.
     */
    public File[] getExternalStorageDirectories() {
        List<File> directories = new ArrayList<>();
        File[] all = context.getExternalFilesDirs(null);
        // Starts at 1 to skip the primary storage.
        for (int i = 1; i < all.length; i++) {
            if (all[i] != null) {
                directories.add(all[i]);
            }
        }
        return directories.toArray(new File[0]);
    }

    /**
     * The language picked in the settings, else the device's.
     */
    public String getPersistLang() {
        String language = new MyPreferencesManager(context).loadStringPreferences("user_lang_pref");
        // An empty value means no language was picked in the settings.
        return language.isEmpty() ? Locale.getDefault().getLanguage() : language;
    }

    public boolean isInternetAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no connectivity service or no active network, the result is false.
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
