package com.beldario.appid1849.callbacks;

/**
 * Callback for the offline map download panel and its button.
 */
public interface PanelCallback {

    /**
     * Shows the panel and its button for the current map state.
     */
    void updateDownloadPanel();

    /**
     * Starts the offline map download.
     */
    void startDownload();

    /**
     * Stops the offline map download.
     */
    void stopDownload();
}
