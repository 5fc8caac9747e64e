package com.beldario.appid1849.callbacks;

/**
 * Progress and busy-state callback for loading indicators.
 */
public interface ProgressCallback {

    /**
     * Updates the progress value.
     */
    void setProgress(int progress);

    /**
     * Updates whether the UI is busy.
     */
    void setBusy(boolean busy);
}
