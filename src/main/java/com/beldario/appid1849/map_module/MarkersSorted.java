/*
 * Wraps a marker row with its distance and recommended flag so MapHelper can sort the rows.
 */
package com.beldario.appid1849.map_module;

import java.util.HashMap;

public class MarkersSorted implements Comparable{
    final String LOG_TAG = "MarkersSorted";
    public HashMap<String, String> item;
    public float distance = 0;
    private boolean isRecommended = false;
    /**
     * Shared by every instance and read on each compareTo; MapHelper.sortData sets it before
     * sorting.
     */
    public static int sortType = 0;

    public MarkersSorted(HashMap<String, String> item, float distance, boolean isRecommended){
        this.item = item;
        this.distance = distance;
        this.isRecommended = isRecommended;
    }

    @Override
    public int compareTo(Object another) {

        MarkersSorted markersSorted = (MarkersSorted) another;

        // A recommended item ranks above one that isn't; two recommended items compare as any two.
        if(isRecommended != markersSorted.isRecommended) {
            return isRecommended ? 1 : -1;
        }else if(sortType == 1){
            // Type 1 sorts by name with case ignored, A before Z once the order is reversed; if
            // either name is missing, distance decides.
            if(markersSorted.item.get("name") != null && item.get("name") != null) {
                return markersSorted.item.get("name").compareToIgnoreCase(item.get("name"));
            }
        }

        return Float.compare(markersSorted.distance, distance);
    }
}
