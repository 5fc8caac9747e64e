package com.beldario.appid1849.expansion;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;
import android.util.SparseArray;

import com.beldario.appid1849.database.VersionTable;
import com.beldario.appid1849.helper.Helper;
import com.beldario.appid1849.helper.MyPreferencesManager;

import org.apache.commons.io.FileUtils;
import org.oscim.tiling.source.mapfile.MapFileTileSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Finds the city's data files. The offline map lives in the work folder as
 * <name>-gh/<name>.map beside its routing graph. The app's expansion (OBB) folder holds the
 * database as the "patch" file and may hold the zipped map as the "main" file, named
 * <type>.<versionCode>.<package>.obb.
 */
public abstract class StartHelper {
    protected final Context context;
    protected final MyPreferencesManager preferences;

    public StartHelper(Context context, String appId, MyPreferencesManager preferences) {
        this.context = context;
        this.preferences = preferences;
    }

    /**
     * Progress of copyMap, e.g. "42%"; it arrives on copyMap's thread.
     */
    public abstract void updateZipStatus(String status);

    /**
     * Full path of the expansion file of the given type ("main" or "patch"), or "" when there is
     * none.
     */
    public String getAPKExpansionFiles(String type) {
        // listFiles is null when the folder is missing or unreadable, which counts as no file.
        File[] files = getObbFolder().listFiles();
        if (files != null) {
            // Sorting makes the pick the same each time when several files match. It sorts by
            // name, so "patch.12…" comes before "patch.9…".
            Arrays.sort(files);
            for (File file : files) {
                String name = file.getName();
                // The dot after the type keeps "main" from matching a name like "mainx.1.obb".
                // Directories are skipped.
                if (file.isFile() && name.startsWith(type + ".") && name.endsWith(".obb")) {
                    return file.getAbsolutePath();
                }
            }
        }
        return "";
    }

    /**
     * Where a downloaded database goes: over the present patch file, else a new one.
     */
    public String getObbDBPath() {
        String path = getAPKExpansionFiles("patch");
        if (!path.isEmpty()) {
            return path;
        }
        // This stays 0 without package info, giving "patch.0.<package>.obb". A versionCode of 7
        // gives "patch.7.<package>.obb".
        long versionCode = 0;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("StartHelper", "no package info: " + e);
        }
        return new File(getObbFolder(), "patch." + versionCode + "." + context.getPackageName() + ".obb").getAbsolutePath();
    }

    /**
     * True when the database exists and its version table holds at least minVersion.
     */
    public boolean isDbExistAndVersionAtLeast(int minVersion) {
        String dbPath = getAPKExpansionFiles("patch");
        if (dbPath.isEmpty()) {
            return false;
        }
        VersionTable versionTable = null;
        try {
            versionTable = new VersionTable(context, dbPath);
            if (!versionTable.isTableExists()) {
                return false;
            }
            SparseArray<HashMap<String, String>> rows = versionTable.select(new String[]{"version"});
            // Only the first row counts. A missing or non-numeric version makes parseInt throw,
            // which the catch below turns into false.
            return rows.size() > 0 && Integer.parseInt(rows.get(0).get("version")) >= minVersion;
        } catch (RuntimeException e) {
            // Not a database, or no readable version
            Log.e("StartHelper", "db check: " + e);
            return false;
        } finally {
            if (versionTable != null) {
                versionTable.closeDatabase();
            }
        }
    }

    public boolean checkIsMapExists() {
        return getMapFile().exists();
    }

    /**
     * The map file opens as a map and the routing graph beside it has its properties file.
     */
    public boolean checkIsMapFilesValid() {
        File mapFile = getMapFile();
        // The properties file sits in the same <name>-gh folder as the map.
        if (!mapFile.isFile() || !new File(mapFile.getParentFile(), "properties").isFile()) {
            return false;
        }
        MapFileTileSource source = new MapFileTileSource();
        if (!source.setMapFile(mapFile.getAbsolutePath())) {
            return false;
        }
        boolean valid = source.open().isSuccess();
        source.close();
        return valid;
    }

    public boolean isObbMapExist() {
        return !getAPKExpansionFiles("main").isEmpty();
    }

    /**
     * Unzips the "main" expansion file into the work folder, which gives <name>-gh/.
     */
    public void copyMap() {
        String obbPath = getAPKExpansionFiles("main");
        if (obbPath.isEmpty()) {
            return;
        }
        File workFolder = new File(new Helper(context).getMobotexFolder());
        try (ZipFile zip = new ZipFile(obbPath)) {
            // The trailing separator stops a sibling such as "/work-old/x" from passing the prefix
            // test for "/work".
            String target = workFolder.getCanonicalPath() + File.separator;
            int count = 0;
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File out = new File(workFolder, entry.getName());
                // An entry such as "../x" must not be written outside the work folder
                if (!out.getCanonicalPath().startsWith(target)) {
                    throw new IOException("Entry is outside of the target dir: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                } else {
                    try (InputStream in = zip.getInputStream(entry)) {
                        // copyInputStreamToFile creates missing parent folders, so files whose
                        // directory entries are absent still land in place.
                        FileUtils.copyInputStreamToFile(in, out);
                    }
                }
                count++;
                // Progress counts entries, not bytes, using integer division: the 3rd of 8 entries
                // shows "37%". zip.size() is at least 1 inside the loop.
                updateZipStatus(count * 100 / zip.size() + "%");
            }
        } catch (IOException e) {
            // Extraction stops at the first failing entry, and files already written stay.
            Log.e("StartHelper", "copyMap: " + e);
            updateZipStatus("Unzip error");
        }
    }

    /**
     * getObbDir() is null while shared storage is unavailable; the folder
     * is then the one it would be.
     */
    private File getObbFolder() {
        File folder = context.getObbDir();
        return folder != null ? folder : new File(Environment.getExternalStorageDirectory(), "Android/obb/" + context.getPackageName());
    }

    private File getMapFile() {
        // getMobotexFolder must end with a separator because it is joined by plain concatenation.
        // "city.zip" gives <folder>city-gh/city.map.
        String name = preferences.loadStringPreferences("offline_map_name").replace(".zip", "");
        return new File(new Helper(context).getMobotexFolder() + name + "-gh/" + name + ".map");
    }
}
