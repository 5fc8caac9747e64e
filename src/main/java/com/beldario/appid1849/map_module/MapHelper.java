/*
 * Turns marker rows into a sorted MarkersSorted array for the marker lists, computing each row's
 * distance from an optional location. It also checks whether a point lies inside the map borders
 * stored in Prefs. sortData publishes the saved sort type through the static
 * MarkersSorted.sortType before sorting, because compareTo reads it from there. The coordinate
 * helpers parse a row's latitude and longitude strings, giving 0 for a null row, a missing key or
 * unparsable text.
 */
package com.beldario.appid1849.map_module;

import android.location.Location;
import android.util.Log;
import android.util.SparseArray;

import com.beldario.appid1849.helper.MyPreferencesManager;
import com.beldario.appid1849.helper.Prefs;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

public class MapHelper{
    private final int LIMIT_GOOGLE = 100;
    MyPreferencesManager myPreferencesManager;

    public MapHelper(MyPreferencesManager myPreferencesManager) {
        this.myPreferencesManager = myPreferencesManager;
    }

    public MapHelper() {
    }


    public MarkersSorted[] sortData(Location location, SparseArray<HashMap<String, String>> markersTempArray) {
        // Without a preference manager the sort type stays 0, the distance order.
        int sortType = 0;
        if(myPreferencesManager != null) {
            sortType = myPreferencesManager.loadIntPreferences("maplist_sort_type");
            Log.d("MapHelper", "sortType = " + sortType);
        }
        if(markersTempArray == null) {
            // A null input returns null, after the sort type has been read.
            return null;
        }
        if(markersTempArray.size() < 300){
            markersTempArray.size();
        }
        MarkersSorted[] markersUnSortedArray = new MarkersSorted[markersTempArray.size()];
        MarkersSorted.sortType = sortType;
        String recommendedValueFromBD;
        // SparseArray.get takes a key, not a position, so this loop reads keys 0 through size-1.
        for(int i = 0; i < markersTempArray.size(); i++){
            HashMap<String, String> item = markersTempArray.get(i);
            float distanceFromAttractionToUser = 0;
            Location itemLocation = new Location("itemLocation");
            itemLocation.setLatitude(getLatitudeFromHashMap(item));
            itemLocation.setLongitude(getLongitudeFromHashMap(item));
            if(location != null) {
                // distanceTo gives metres, so the stored distance is in kilometres: 2500 m becomes
                // 2.5.
                distanceFromAttractionToUser = location.distanceTo(itemLocation) / 1000;
            }

            boolean recommended = false;
            recommendedValueFromBD = item.get("recommended");
            if(recommendedValueFromBD != null){
                // Only the exact string "1" marks a row as recommended; a missing value means not
                // recommended.
                recommended = recommendedValueFromBD.equals("1");
            }

            markersUnSortedArray[i] = new MarkersSorted(item,
                    distanceFromAttractionToUser, recommended);
        }
        // Reversed natural order puts the highest compareTo first; MarkersSorted compares
        // distances the other way round, so under the default type nearer items come earlier.
        Arrays.sort(markersUnSortedArray, Collections.reverseOrder());
        Log.d("MapHelper", "markersUnSortedArray = " + markersUnSortedArray.length);
        return markersUnSortedArray;
    }

    public static boolean isPointInMap(double latitude, double longitude) {
        String borderLeftStr = Prefs.getLeftBorder();
        String borderBottomStr = Prefs.getBottomBorder();
        String borderRightStr = Prefs.getRightBorder();
        String borderTopStr = Prefs.getTopBorder();


        // Each border falls back to 0 when its saved text is empty or not a number.
        double leftBorder = 0;
        if(!borderLeftStr.equals("")){
            try {
                leftBorder = Double.parseDouble(borderLeftStr);
            } catch (NumberFormatException e) {
                leftBorder = 0;
            }
        }
        double bottomBorder = 0;
        if(!borderBottomStr.equals("")){
            try {
                bottomBorder = Double.parseDouble(borderBottomStr);
            } catch (NumberFormatException e) {
                bottomBorder = 0;
            }
        }
        double rightBorder = 0;
        if(!borderRightStr.equals("")){
            try {
                rightBorder = Double.parseDouble(borderRightStr);
            } catch (NumberFormatException e) {
                rightBorder = 0;
            }
        }
        double topBorder = 0;
        if(!borderTopStr.equals("")){
            try {
                topBorder = Double.parseDouble(borderTopStr);
            } catch (NumberFormatException e) {
                topBorder = 0;
            }
        }

        // Borders are exclusive: with left 10 and right 20, longitude 15 is inside but 10 and 20
        // are not.
        return leftBorder < longitude && longitude < rightBorder
                && bottomBorder < latitude && latitude < topBorder;
    }


    public static double getLatitudeFromHashMap(HashMap<String, String> item){
        double latitude = 0;
        if(item != null) {
            String latitudeStr = item.get("latitude");
            if (latitudeStr != null) {
                try {
                    latitude = Double.parseDouble(latitudeStr);
                } catch (NumberFormatException e) {
                    return 0;
                }
            }
        }
        return latitude;
    }

    public static double getLongitudeFromHashMap(HashMap<String, String> item){
        double longitude = 0;
        if(item != null) {
            String longitudeStr = item.get("longitude");
            if (longitudeStr != null) {
                try {
                    longitude = Double.parseDouble(longitudeStr);
                } catch (NumberFormatException e) {
                    return 0;
                }
            }
        }
        return longitude;
    }

}
