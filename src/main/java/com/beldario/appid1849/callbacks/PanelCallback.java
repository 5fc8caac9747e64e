package com.beldario.appid1849.callbacks;

/**
 * Callback for panel-open/close actions.
 */
public interface PanelCallback {

    /**
     * Opens the panel.
     */
    void openPanel();

    /**
     * Closes the panel.
     */
    void closePanel();

    /**
     * Toggles panel visibility.
     */
    void togglePanel();
}
