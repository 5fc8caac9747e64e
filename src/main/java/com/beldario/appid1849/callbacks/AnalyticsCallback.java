package com.beldario.appid1849.callbacks;

/**
 * Analytics hooks for a screen's lifecycle and outcome, plus direct event logging.
 */
public interface AnalyticsCallback {

    /**
     * Sends an analytics event.
     */
    void logEvent(String category, String action, String label, boolean important);

    void onStart();

    void onStop();

    void onRetry();

    void onCancel();

    /**
     * Called when a screen completes with a result.
     */
    void onResult(boolean allowed, String label);

    void onError(String label);

    void onWarning(String label);
}
