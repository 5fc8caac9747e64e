/*
 * Holds fixed app configuration: ad, analytics and store identifiers, server paths and feature
 * switches. It also builds request URLs and local database file names from the constant app id.
 * The instance methods do not use their Context to find the id, since getAppId always returns the
 * same constant. getDbFileName prefers the name of an expansion patch file and otherwise falls
 * back to the name built by getDbFileNameIfDbNotExisting.
 */
package com.beldario.appid1849.helper;

import android.content.Context;
import android.util.Log;

import com.beldario.appid1849.expansion.StartHelper;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Settings {

    //если необходимо, чтобы пользователи могли вводить свои id
    public static final boolean isUserCanChangeId = false;
    public static final String ADMOB_FOR_MAP = "YOUR_ADMOB_AD_UNIT_ID";
    public static final String ANALYTICS_FOR_GUIDE = "UA-00000000-3";
    public static final String ANALYTICS_FOR_EASYMAP = "UA-00000000-2";
    public static final String ANALYTICS_FOR_SERVICES = "UA-00000000-4";
    public static final String ANALYTICS_FOR_TOURISTS = "UA-00000000-7";
    public static final String ANALYTICS_FOR_SHOW_COMPANY_INFO = "UA-00000000-6";
    public static final String ANALYTICS_FOR_RESIDENTS = "UA-00000000-8";
    public static final String ANALYTICS_FOR_TOURISTS_WITH_DATE = "UA-00000000-9";
    public static final String ANALYTICS_FOR_REMINDERS = "UA-00000000-5";
    public static final String ANALYTICS_FOR_REMINDERS_CITY_GUIDES = "UA-00000000-10";
    public static final String ANALYTICS_FOR_SEPARATE_GUIDE = "UA-00000000-11";
    public static final String FLURRY_OFFLINE_MAPS = "YOUR_FLURRY_KEY_OFFLINE_MAPS";
    public static final String FLURRY_OFFLINE_MAPS_ALONE = "YOUR_FLURRY_KEY_OFFLINE_MAPS_ALONE";
    public static final String FLURRY_GUIDE = "YOUR_FLURRY_KEY_GUIDE";
    public static final String FLURRY_GUIDE_SEPARATE = "YOUR_FLURRY_KEY_GUIDE_SEPARATE";
    public static final boolean isLoadImagesFromWeb = true;
    public static final String APP_RELATIONS = "/appsRelations/api/getList/module/35561/v/1/";
    public static final String APP_RELATIONS2 = "/api.php?action=getRelation&relationVersion=3";

    public static final String MAIN_URL = "http://service.example";
    public static final String MAIN_URL2 = "http://api.service.example";

    public static final String MAP_SKU = "offline_map_access1849";
    public static final String MAP_SKU_SALE = "offline_map_access_sale";
    private static final String ID = "1849";
    public static final boolean isEasyMap = true;
    public static final boolean SHOW_OFFLINE_MAP = true;

    private static final String CENTER_MENU = "/api.php?action=getMainMenuV2&lang=";

    public static final int USER_DB_VERSION = 5;

    public static String getCenterMenuUrl(String appId) {
        // The "&appId=" suffix is appended to the language part. With locale language "en" and
        // appId "1849", the URL ends in "lang=en&appId=1849".
        String language = Locale.getDefault().getLanguage() + "&appId=";
        String centerMenuUrl = MAIN_URL2 + CENTER_MENU + language + appId;
        return centerMenuUrl;
    }

    private static final String TAG = "Settings";

    public String getSqliteUrl(Context context) {
        // Every app uses the same file name; the app id only selects the server folder.
        String url = MAIN_URL + "/files/sqliteForAll/" + getAppId(context) + "/main.sqlite";
        return url;
    }

    public String getDbFileName(Context context, String caller) {
        // Builds a throwaway StartHelper only to look up the "patch" expansion file name; its
        // status callback is ignored. The caller parameter is not used. Without a patch file the
        // bare name stands, which the callers resolve in the app's database folder.
        String patchFileName = new StartHelper(context, getAppId(context), new MyPreferencesManager(context)) {
            @Override
            public void updateZipStatus(String message) {

            }
        }.getAPKExpansionFiles("patch");
        return patchFileName.isEmpty() ? getDbFileNameIfDbNotExisting(context) : patchFileName;
    }

    public static boolean isDbPath(String dbFileName) {
        // find() with the ^ anchor tests only the start of the name, and the method returns the
        // inverse of the match. "main1849.sqlite" gives false, while a full path such as
        // "/data/db/main1849.sqlite" or a name like "patch.obb" gives true.
        Matcher containsSQLPath = Pattern.compile("^main[0-9]+.sqlite").matcher(dbFileName);
        if (!containsSQLPath.find()) {
            return true;
        }
        return false;
    }

    public String getDbFileNameIfDbNotExisting(Context context) {
        // With the constant id this is always "main1849.sqlite".
        return "main" + getAppId(context) + ".sqlite";
    }

    /**
     * The context is not used; every call logs and returns the same id.
     */
    public String getAppId(Context context) {
        Log.d(TAG, "ID: " + ID);
        return ID;
    }

}
