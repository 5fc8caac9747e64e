package com.beldario.appid1849.callbacks;

/**
 * Navigation/step-tracking commands.
 */
public interface TrackingCallback {

    /**
     * Stops the current tracking/navigation session.
     */
    void stopTracking();

    /**
     * Updates the current navigation step.
     */
    void onStepChanged(int step);

    /**
     * Clears route geometry and tracking UI.
     */
    void clearRoute();

    /**
     * Shows navigation summary UI.
     */
    void showSummary();

    /**
     * Hides navigation summary UI.
     */
    void hideSummary();

    /**
     * Resets tracking state.
     */
    void reset();
}
