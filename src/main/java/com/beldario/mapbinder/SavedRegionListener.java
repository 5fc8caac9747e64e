package com.beldario.mapbinder;

/**
 * Callbacks from saved region rows, keyed by region id.
 */
public interface SavedRegionListener {

    void onRegionSelected(String region_id, String url);
    void onRegionRemoved(String region_id);

}
