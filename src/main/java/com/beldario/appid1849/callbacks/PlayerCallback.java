package com.beldario.appid1849.callbacks;

/**
 * Commands of the directions panel.
 */
public interface PlayerCallback {

    /**
     * Accepts a location with its address.
     */
    void onLocation(double latitude, double longitude, String address);

    /**
     * Enables or disables player mute.
     */
    void setMuted(boolean muted);

    /**
     * Playback state flag, separate from mute and visibility.
     */
    void setPlaying(boolean playing);

    /**
     * Shows or hides the player.
     */
    void setVisible(boolean visible);

    /**
     * Enables or disables the player.
     */
    void setEnabled(boolean enabled);

    /**
     * Swaps the From and To ends.
     */
    void swapEnds();

    /**
     * The point picker drawer has closed.
     */
    void onDrawerClosed();

    /**
     * Skips to the next track.
     */
    void skipTrack();

    /**
     * Stops playback.
     */
    void stopAudio();

    /**
     * Removes the directions panel.
     */
    void closeDirections();

    /**
     * Returns whether player is currently active.
     */
    boolean isActive();

}
