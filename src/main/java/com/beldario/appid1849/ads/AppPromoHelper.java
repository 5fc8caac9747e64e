/*
 * Builds a fixed list of promoted apps and opens store pages or web links for them. It also offers
 * two checks used to decide whether ads appear. getPromoApps reads titles from string resources,
 * so it needs a Context on each call. The launch methods turn a failed start into a browser
 * fallback or a toast, and shouldShowAds combines the premium flag from Prefs with Helper's
 * internet check.
 */
package com.beldario.appid1849.ads;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.widget.Toast;

import com.beldario.appid1849.R;
import com.beldario.appid1849.helper.Helper;
import com.beldario.appid1849.helper.Prefs;
import com.beldario.appid1849.start.AppItem;

import java.util.ArrayList;

public class AppPromoHelper {

    /**
     * Returns a new list on each call, in the same order every time, so callers can shuffle or
     * alter it without affecting later calls.
     */
    public ArrayList<AppItem> getPromoApps(Context context){
        ArrayList<AppItem> apps = new ArrayList<>();

        apps.add(new AppItem(
                context.getString(R.string.trip_planner),
                context.getString(R.string.trip_planner),
                "com.beldario.tripplanner",
                0,
                R.drawable.trip_planner_icon,R.drawable.trip_planner_no_bg, Color.parseColor("#064cff")));

        apps.add(new AppItem(
                context.getString(R.string.city_guides),
                context.getString(R.string.city_guides)+". "+context.getString(R.string.two_thousands_cities_in_one_app),
                "com.beldario.cityguides",  0,
                R.drawable.guides_icon,R.drawable.guide_no_bg, Color.parseColor("#f4574b")));

        apps.add(new AppItem(
                context.getString(R.string.offline_maps),
                context.getString(R.string.get_all_offline_world_maps),
                "com.beldario.appid1849",  5,
                R.drawable.icon,R.drawable.maps_no_bg, Color.parseColor("#006756")));

        return apps;
    }

    public void openStorePage(Context context, String packageName){
        try {
            Intent i =new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            context.startActivity(i);
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * Any failure to launch the VIEW intent, such as an unhandled or malformed URL, is reported to
     * the user with a long toast instead of propagating.
     */
    public void openLink(Context context,String url){
        try{
            Intent i =new Intent(Intent.ACTION_VIEW,Uri.parse(url));
            context.startActivity(i);
        }catch (Exception e){
            Toast.makeText(context, "Error. Wrong link.", Toast.LENGTH_LONG).show();
        }

    }

    public boolean isAvailable(Context context) {
        return new Helper(context).isInternetAvailable();
    }

    /**
     * Returns true only when the user is not premium and the device is online; if either condition
     * fails, it returns false.
     */
    public boolean shouldShowAds(Context context){
        Helper helper=new Helper(context);
        boolean isInternetAvailable=helper.isInternetAvailable();
        if(!Prefs.isPremium() && isInternetAvailable)
            return true;

        return false;
    }
}
