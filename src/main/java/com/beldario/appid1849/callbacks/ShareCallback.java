package com.beldario.appid1849.callbacks;

/**
 * User responses to a prompt: accept, decline, or pick an option by key.
 */
public interface ShareCallback {

    /**
     * Called when a user accepts a prompt.
     */
    void onAccept();

    /**
     * Called when a user declines a prompt.
     */
    void onDecline();

    /**
     * Called when a user selects an option by key.
     */
    void onSelected(String key);
}
