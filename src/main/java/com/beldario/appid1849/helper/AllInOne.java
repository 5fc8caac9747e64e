package com.beldario.appid1849.helper;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.beldario.appid1849.MyApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * The store page of the app with all cities in one ("two thousand cities in one app", the city
 * guides app of AppPromoHelper), offered where this city's app can't help (a point outside the
 * city, the full version).
 */
public class AllInOne {
    /**
     * Package of the all-in-one app. It is used both for the store link and for the web link
     * below.
     */
    private static final String PACKAGE_NAME = "com.beldario.cityguides";

    /**
     * The source ("splash", "drawer", ...) goes to analytics and into the store referrer.
     */
    public static void openInAppStore(String source) {
        Map<String, String> params = new HashMap<>();
        params.put("source", source);
        FlurryUtil.logEvent("all_in_one", params);

        Context context = MyApplication.getAppContext();
        // %3D is an encoded "=", so "utm_source=<source>" stays inside the single referrer
        // parameter. Uri.encode keeps a source containing "&" or "=" from splitting the query.
        String query = "?id=" + PACKAGE_NAME + "&referrer=utm_source%3D" + Uri.encode(source);
        try {
            // The context is the application context, not an activity, so FLAG_ACTIVITY_NEW_TASK
            // is required here and in the fallback.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details" + query))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details" + query))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
