package com.beldario.appid1849.callbacks;

import android.util.SparseArray;

import com.beldario.appid1849.objects.Marker;

import java.util.HashMap;

/**
 * Map callback for marker operations, selection and filtering.
 */
public interface MapCallback {

    /**
     * Clears all markers from the active map.
     */
    void clearMarkers();

    /**
     * Marker display and selection operations for the active map.
     */
    void showMarkers();

    void animateCamera();

    void abort();

    boolean isVisibleOnMap();

    boolean isEmpty();

    /**
     * Per-id checks; enabled, known and present are distinct questions about the same id.
     */
    boolean isEnabledFor(String id);

    boolean isKnown(String id);

    boolean hasItem(String id);

    /**
     * Adds a marker to the map.
     */
    void addMarker(Marker marker);

    /**
     * Removes a marker from the map.
     */
    void removeMarker(Marker marker);

    /**
     * Selects a marker by index.
     */
    void selectIndex(int index);

    void highlightMarker(Marker marker);

    /**
     * Applies a filter map to the map.
     */
    void applyFilter(HashMap<String, String> filters);

    boolean isLoaded();

    /**
     * Restores from state keyed by int; returns whether anything was restored.
     */
    boolean restoreState(SparseArray<HashMap<String, String>> input);

    boolean isAnimating();

    /**
     * Writes state into the given array; the boolean reports success.
     */
    boolean saveState(SparseArray<HashMap<String, String>> output);

    void onReady();

    void refresh();

    void scrollToTop();

    void onSync();

}
