/*
 * Connects the map to regional apps by reading a map bounding box from preferences and testing
 * points against it. It also finds which region in a JSON file contains a point, and opens
 * StartActivity for a chosen region. The constructor calls loadBorders, so border checks work
 * right after construction. findRegionAt reports a match only through the PairCallback given to
 * setListener, which must be set before the search for the result to be delivered.
 */
package com.beldario.appid1849.binder_module;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.beldario.appid1849.callbacks.EventTracker;
import com.beldario.appid1849.callbacks.PairCallback;
import com.beldario.appid1849.helper.LogUtils;
import com.beldario.appid1849.helper.MyPreferencesManager;
import com.beldario.appid1849.objects.MyGeoPoint;
import com.beldario.appid1849.start.CenterMenuHandler;
import com.beldario.appid1849.start.StartActivity;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class BindHelper {
    private MyPreferencesManager prefs;
    private PairCallback listener;
    /**
     * Parsed region JSON; when non-null, loadRegionData returns it without reading the file.
     */
    Object cachedRegions=null;
    /**
     * All four borders default to 0.0, so with no stored values isWithinBorders is false for every
     * point, since no longitude is both above and below 0.0.
     */
    private double leftBorder = 0.0, bottomBorder = 0.0, rightBorder = 0.0, topBorder = 0.0;

    /**
     * Each border is updated only when its preference is non-empty. A stored value that fails to
     * parse resets that border to 0.0, while an empty value keeps whatever the field already held.
     */
    public void loadBorders(){
        String left = prefs.loadStringPreferences("map_border_left");
        String bottom = prefs.loadStringPreferences("map_border_bottom");
        String right = prefs.loadStringPreferences("map_border_right");
        String top = prefs.loadStringPreferences("map_border_top");

        if (left != null && !left.equals("")) {
            try {
                leftBorder = Double.parseDouble(left);
            } catch (NumberFormatException e) {
                leftBorder = 0.0;
            }
        }

        if (bottom != null && !bottom.equals("")) {
            try {
                bottomBorder = Double.parseDouble(bottom);
            } catch (NumberFormatException e) {
                bottomBorder = 0.0;
            }
        }

        if (right != null && !right.equals("")) {
            try {
                rightBorder = Double.parseDouble(right);
            } catch (NumberFormatException e) {
                rightBorder = 0.0;
            }
        }

        if (top != null && !top.equals("")) {
            try {
                topBorder = Double.parseDouble(top);
            } catch (NumberFormatException e) {
                topBorder = 0.0;
            }
        }
    }



    /**
     * Where a region click came from; openRegionActivity turns it into the analytics action text.
     */
    public enum ClickSource {BinderModule, MapBinding, Drawer,Scheme}

    public BindHelper(MyPreferencesManager prefs) {
        this.prefs = prefs;
        loadBorders();
    }

    /**
     * Logs the click, then saves the display name under a per-id key (only when given, so null
     * keeps any earlier name), APP_ID and the set of clicked ids. All of this happens before the
     * center menu is loaded for that appId and before StartActivity is launched.
     */
    public void openRegionActivity(EventTracker aTracker,Activity activity, String appId, String appName, MyGeoPoint point, ClickSource clickSource) {
        String click_source_event_value = "";
        if (clickSource.equals(ClickSource.BinderModule)) {
            click_source_event_value = "item click";
        } else if (clickSource.equals(ClickSource.MapBinding)) {
            click_source_event_value = "map click";
        }else if(clickSource.equals(ClickSource.Scheme)){
            // Any other source, which is Drawer, falls through to "drawer click".
            click_source_event_value="scheme click";
        }else {click_source_event_value="drawer click";}
        aTracker.sendEvent("region", click_source_event_value, "ID = " + appId);
        if (appName != null) {
            prefs.saveStringPreferences("region_bind_activity_name_" + appId, appName);
        }
        prefs.saveStringPreferences("APP_ID", appId);
        // The set may be null on first use. The id is added and the whole set saved back, and set
        // semantics absorb repeated clicks on the same region.
        Set<String> ids = prefs.loadStringSet("region_click_id");
        if (ids == null)
            ids = new HashSet<String>();
        ids.add(appId);
        prefs.saveStringSet("region_click_id", ids);
        Intent i = new Intent(activity, StartActivity.class);
        // These extras ask StartActivity for the map screen and a refresh; the point is attached
        // only when one was given.
        i.putExtra("is_need_easymap_activity", true);
        i.putExtra("refresh_map", true);
        if (point != null) {
            i.putExtra("my_geo_point", point);
        }
        CenterMenuHandler menuHandler=new CenterMenuHandler(activity,prefs, appId);
        Object menu=menuHandler.loadMenu();
        if (menu!=null)
            menuHandler.applyMenu((JSONObject)menu);
        activity.startActivity(i);
    }


    public void setListener(PairCallback listener){
        this.listener=listener;
    }
    /**
     * Scans the array in order and stops at the first region whose box strictly contains the
     * point. For example, a box with west 10, east 20, south 40 and north 50 matches lat 45, lon
     * 15, but not lon 10. Entries missing a coordinate are skipped, while a matching entry without
     * name or id ends the search with no callback. A coordinate that is not a number makes
     * Double.valueOf throw out of this method.
     */
    public void findRegionAt(double lat, double lon, String dataPath) {
        Object root = loadRegionData(dataPath);
        if(root==null) return;
        JSONArray array = (JSONArray) root;
        for (int i = 0; i < array.size(); i++) {
            JSONObject obj = (JSONObject) array.get(i);
            if (obj != null) {
                Object west = obj.get("coordinate_1");
                Object south = obj.get("coordinate_2");
                Object east = obj.get("coordinate_3");
                Object north = obj.get("coordinate_4");
                if(west== null || south==null || east==null||north==null){
                    continue;
                }
                double westLon=Double.valueOf(west.toString());
                double southLat=Double.valueOf(south.toString());
                double eastLon=Double.valueOf(east.toString());
                double northLat=Double.valueOf(north.toString());
                if(westLon<lon && eastLon>lon&&southLat<lat&&northLat>lat){
                    Object regionName=obj.get("name");
                    if(regionName==null)return;
                    String regionNameStr=regionName.toString();
                    Object id=obj.get("id");
                    if(id==null)return;
                    String idStr=id.toString();
                    if(listener!=null)
                    {
                        listener.onPairReceived(regionNameStr,idStr);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Returns null when the file cannot be read or does not parse as JSON, and findRegionAt treats
     * that as no regions. The caller casts the result to a JSON array.
     */
    private Object loadRegionData(String dataPath){
        if(cachedRegions!=null)
            return cachedRegions;
        String sourceJson;
        try {
            sourceJson = FileUtils.readFileToString(new File(dataPath));
        }
        catch (IOException e) {
            Log.d("BindHelper", "File read failed: " + e.toString());
            return null;
        }
        JSONParser parser = new JSONParser();
        try {
            return parser.parse(sourceJson);
        }
        catch (ParseException e) {
            return null;
        }
    }

    /**
     * The comparisons are strict, so a point exactly on a border counts as outside. The borders
     * and the point are logged on every call.
     */
    public boolean isWithinBorders(double latitude, double longitude) {
        LogUtils.debug("BindHelper", "leftBorder: " + leftBorder);
        LogUtils.debug("BindHelper", "rightBorder: " + rightBorder);
        LogUtils.debug("BindHelper", "bottomBorder: " + bottomBorder);
        LogUtils.debug("BindHelper", "topBorder: " + topBorder);
        LogUtils.debug("BindHelper", "longitude: " + longitude);
        LogUtils.debug("BindHelper", "latitude: " + latitude);
        return (leftBorder < longitude && longitude < rightBorder && latitude > bottomBorder && latitude < topBorder);
    }



}
