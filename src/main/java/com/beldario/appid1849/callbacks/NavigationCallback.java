package com.beldario.appid1849.callbacks;

import android.location.Location;

import com.graphhopper.util.InstructionList;

/**
 * Navigation instructions, location acceptance, and route recalculation.
 */
public interface NavigationCallback {

    /**
     * Sends a spoken navigation message.
     */
    void announce(String msg);

    /**
     * Accepts a location if it is useful for navigation.
     */
    boolean acceptLocation(Location location);

    /**
     * Enables or disables voice prompts.
     */
    void setMuteVoice(boolean muted);

    /**
     * Shows or hides navigation UI.
     */
    void setVisible(boolean visibility);

    /**
     * Forces a route recalculation.
     */
    void recalculate();

    /**
     * Returns whether navigation is active.
     */
    boolean isActive();

    /**
     * Returns current route instructions.
     */
    InstructionList getInstructions();

    /**
     * Returns the last accepted location.
     */
    Location getLastLocation();
}
