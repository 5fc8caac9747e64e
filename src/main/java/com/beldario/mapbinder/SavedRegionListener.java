/*
 * Callbacks for picking or removing a saved region by id.
 */
package com.beldario.mapbinder;

public interface SavedRegionListener {

    void onRegionSelected(String regionId, String name);
    void onRegionRemoved(String regionId);

}
