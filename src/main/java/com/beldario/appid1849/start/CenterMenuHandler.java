package com.beldario.appid1849.start;

import android.content.Context;
import android.util.Log;

import com.beldario.appid1849.helper.Helper;
import com.beldario.appid1849.helper.MyPreferencesManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Turns the center menu JSON of a region into the preferences the app reads. Each JSON key is the
 * preference key; the build dates get "_<appId>" appended. The JSON is also kept as
 * <work folder>data/main_json_<appId>, where the region picker looks for it.
 */
public class CenterMenuHandler {
    /**
     * These are stored under their own name without the appId, so each applied menu overwrites the
     * previous one's values.
     */
    private static final String[] KEYS = {"offline_map_name", "offline_map_url", "offline_map_file_size_v3",
            "map_border_left", "map_border_bottom", "map_border_right", "map_border_top",
            "admob_number", "admob_number_banner", "admob_number_native_offline", "other_cities_guide", "is_offline_map_paid", "def_lang"};
    /**
     * These get "_" + appId, e.g. db_build_date_server_1849 for appId 1849.
     */
    private static final String[] APP_KEYS = {"map_build_date_v3_server", "db_build_date_server"};

    private final Context context;
    private final MyPreferencesManager preferences;
    private final String appId;

    public CenterMenuHandler(Context context, MyPreferencesManager preferences, String appId) {
        this.context = context;
        this.preferences = preferences;
        this.appId = appId;
    }

    /**
     * The menu bundled with the app, or null.
     */
    public Object loadAssetJson() {
        // For appId 1849 this reads main_json_1849.json. A missing asset or bad JSON gives null
        // instead of an exception.
        try (InputStream in = context.getAssets().open("main_json_" + appId + ".json")) {
            return new JSONParser().parse(IOUtils.toString(in, "UTF-8"));
        } catch (IOException | ParseException e) {
            Log.e("CenterMenuHandler", "loadAssetJson: " + e);
            return null;
        }
    }

    /**
     * The menu kept by processJson, or null.
     */
    public Object loadMenu() {
        // Null before the first processJson has written the file, or when the file does not hold
        // valid JSON.
        try {
            return new JSONParser().parse(FileUtils.readFileToString(getMenuFile(), "UTF-8"));
        } catch (IOException | ParseException e) {
            Log.d("CenterMenuHandler", "loadMenu: " + e);
            return null;
        }
    }

    /**
     * Keeps the menu and applies it. StartJsonActivity passes null when neither the server nor the
     * asset gave one.
     */
    public void processJson(JSONObject json) {
        if (json == null) {
            return;
        }
        try {
            // The file is written before the menu is applied. A failed write is only logged, and
            // the preferences are still updated.
            FileUtils.writeStringToFile(getMenuFile(), json.toJSONString(), "UTF-8");
        } catch (IOException e) {
            Log.e("CenterMenuHandler", "save: " + e);
        }
        applyMenu(json);
    }

    /**
     * Same as processJson.
     */
    public void parseCenterMenu(JSONObject json) {
        processJson(json);
    }

    /**
     * Keys missing from the JSON keep their stored value. Arrays (other_cities_guide) are stored as
     * JSON text.
     */
    public void applyMenu(JSONObject json) {
        for (String key : KEYS) {
            Object value = json.get(key);
            if (value != null) {
                // Numbers and booleans are stored as their text, e.g. 12 as "12" and true as
                // "true".
                preferences.saveStringPreferences(key, value.toString());
            }
        }
        for (String key : APP_KEYS) {
            Object value = json.get(key);
            if (value != null) {
                preferences.saveStringPreferences(key + "_" + appId, value.toString());
            }
        }
        // Read with loadFloatPreferences, so it is stored as a float (bytes).
        Object dbSize = json.get("db_size_server");
        if (dbSize != null) {
            try {
                // A number or a string both work: 35.5 and "35.5" give 35.5f. A value that won't
                // parse leaves the stored one unchanged.
                preferences.saveFloatPreferences("db_size_server", Float.parseFloat(dbSize.toString()));
            } catch (NumberFormatException e) {
                Log.e("CenterMenuHandler", "db_size_server: " + dbSize);
            }
        }
    }

    private File getMenuFile() {
        // The folder string is joined without a separator, so it has to end in one.
        return new File(new Helper(context).getMobotexFolder() + "data/main_json_" + appId);
    }
}
