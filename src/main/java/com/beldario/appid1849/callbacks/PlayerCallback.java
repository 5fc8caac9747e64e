package com.beldario.appid1849.callbacks;

/**
 * Audio player commands.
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
     * Pauses audio playback.
     */
    void pauseAudio();

    /**
     * Resumes audio playback.
     */
    void resumeAudio();

    /**
     * Skips to the next track.
     */
    void skipTrack();

    /**
     * Stops playback.
     */
    void stopAudio();

    /**
     * Replays the current track.
     */
    void replay();

    /**
     * Returns whether player is currently active.
     */
    boolean isActive();

}
