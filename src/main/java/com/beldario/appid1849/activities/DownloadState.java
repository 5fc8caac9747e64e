package com.beldario.appid1849.activities;

/**
 * Preference keys of the location tracker.
 */
public class DownloadState {
    /** JSON array of logged points, each with its time in milliseconds under "ts". */
    public static final String TRACKER_LOG = "tracker_log";
    /** Granting the tracker permission sets it and the tracker's "stop" action clears it, so both
     * names are the same switch. */
    public static final String TRACKER_ENABLED = "tracker_enabled";
    public static final String TRACKING_ENABLED_KEY = TRACKER_ENABLED;
}
