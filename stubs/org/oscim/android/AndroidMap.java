// Stand-in for vtm-android's org.oscim.android.AndroidMap, the Android org.oscim.map.Map (that one
// can't be built here: its Viewport loads a JNI library). It keeps the map position, the opened
// base map and a plain layer list that holds the app's own marker and route data; it draws nothing.
package org.oscim.android;

import android.util.Log;

import org.oscim.core.MapPosition;
import org.oscim.tiling.TileSource;

import java.util.ArrayList;
import java.util.List;

public class AndroidMap {

    private final List<Object> layers = new ArrayList<>();
    private final MapPosition position = new MapPosition();
    private TileSource baseMap;

    AndroidMap() {
    }

    public List<Object> layers() {
        return layers;
    }

    /**
     * Opens the tile source (for a map file: reads and checks its header). Returns false when it
     * can't be opened, e.g. a missing or broken file; the previous base map then stays.
     */
    public boolean setBaseMap(TileSource tileSource) {
        TileSource.OpenResult result = tileSource.open();
        if (!result.isSuccess()) {
            Log.e("AndroidMap", "setBaseMap: " + result.getErrorMessage());
            return false;
        }
        if (baseMap != null) {
            baseMap.close();
        }
        baseMap = tileSource;
        return true;
    }

    public MapPosition getMapPosition() {
        MapPosition copy = new MapPosition();
        copy.copy(position);
        return copy;
    }

    public void setMapPosition(MapPosition mapPosition) {
        position.copy(mapPosition);
    }

    public void destroy() {
        layers.clear();
        if (baseMap != null) {
            baseMap.close();
            baseMap = null;
        }
    }
}
