package com.beldario.mapbinder;

/**
 * One region of the server's region list.
 */
public class RegionInfo {
    private final String name;
    private final String country;
    private final String id;
    // c1..c4 of the JSON, in the order the app's own region data uses (BindHelper.findRegionAt).
    private final double minLongitude;
    private final double minLatitude;
    private final double maxLongitude;
    private final double maxLatitude;
    private final float sizeMb;
    /** Search rank: name matches get 10 and sort first. */
    private int priority;

    /**
     * c1 to c4 are min longitude, min latitude, max longitude and max latitude, e.g. 13.0, 52.3,
     * 13.8, 52.7. Their order is not checked.
     */
    public RegionInfo(String name, String country, String id, double c1, double c2, double c3, double c4, float sizeMb) {
        this.name = name;
        this.country = country;
        this.id = id;
        this.minLongitude = c1;
        this.minLatitude = c2;
        this.maxLongitude = c3;
        this.maxLatitude = c4;
        this.sizeMb = sizeMb;
    }

    /**
     * Priority is copied too, so a search can rank copies without touching the list's own entries.
     */
    public RegionInfo(RegionInfo other) {
        this(other.name, other.country, other.id, other.minLongitude, other.minLatitude,
                other.maxLongitude, other.maxLatitude, other.sizeMb);
        this.priority = other.priority;
    }

    public String getName() {
        return name;
    }

    public String getCountry() {
        return country;
    }

    /** The search's second text: the region list has no other name, so a search also finds a country's regions. */
    public String getAltName() {
        // A null country gives "", so matching never receives null.
        return country == null ? "" : country;
    }

    public String getId() {
        return id;
    }

    public double getMinLongitude() {
        return minLongitude;
    }

    public double getMinLatitude() {
        return minLatitude;
    }

    public double getMaxLongitude() {
        return maxLongitude;
    }

    public double getMaxLatitude() {
        return maxLatitude;
    }

    public float getSizeMb() {
        return sizeMb;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
