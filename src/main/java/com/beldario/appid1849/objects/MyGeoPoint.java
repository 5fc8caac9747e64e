/*
 * An immutable holder for a latitude, longitude, zoom level and label, all set once by the
 * constructor and only read afterwards. It is Serializable, so a whole point can go into an Intent
 * extra or a Bundle.
 */
package com.beldario.appid1849.objects;

import java.io.Serializable;

/**
 * A point from a map link, handed through the start screens to the map.
 */
public class MyGeoPoint implements Serializable {
    /**
     * The fixed serialVersionUID keeps a serialized point readable as long as the fields stay the
     * same.
     */
    private static final long serialVersionUID = 1L;

    private final double latitude;
    private final double longitude;
    private final int zoom;
    private final String label;

    public MyGeoPoint(double latitude, double longitude, int zoom, String label) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.zoom = zoom;
        this.label = label;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getZoom() {
        return zoom;
    }

    public String getLabel() {
        return label;
    }
}
