package com.beldario.appid1849.objects;

import java.io.Serializable;
import java.util.Random;

/**
 * A point the user saved; it travels between screens as an Intent extra.
 */
public class Marker implements Serializable {
    /**
     * The fixed id keeps a serialized extra readable after compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The id stays empty until generateRandomId runs. The name is empty, not null, until set.
     */
    private String id = "";
    private String name = "";
    private double latitude;
    private double longitude;

    /**
     * A positive random number, used as the point's server_id in the user database.
     */
    public void generateRandomId() {
        // The id is stored as decimal text, e.g. "18273645".
        id = String.valueOf(new Random().nextInt(Integer.MAX_VALUE));
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
