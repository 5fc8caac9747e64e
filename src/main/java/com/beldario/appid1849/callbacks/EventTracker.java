package com.beldario.appid1849.callbacks;

/**
 * Analytics event tracking.
 */
public interface EventTracker {

    /**
     * Sends an analytics event.
     */
    void sendEvent(String event, String category, String action);

    /**
     * Sends a Firebase analytics event name.
     */
    void sendFirebaseEvent(String key);

}
