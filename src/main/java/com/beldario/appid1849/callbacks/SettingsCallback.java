package com.beldario.appid1849.callbacks;

/**
 * Settings screen actions: links, sharing, clipboard, messages and analytics.
 */
public interface SettingsCallback {

    /**
     * Opens a URL.
     */
    void openUrl(String url);

    void onBegin();

    void onSkip();

    void onPrepare();

    void onRelease();

    boolean isReady();

    void onFinish();

    void shareText(String text);

    /**
     * Records an analytics event.
     */
    void trackEvent(String category, String action, String label, boolean important);

    void copyText(String text);

    void showMessage(boolean success, String message);

    void showAlert(boolean success, String message);

    void setLevel(int level);

    void setTitle(String title);

    void reload();

    /**
     * Sends an analytics event.
     */
    void sendEvent(String group, String key, String value);

    /**
     * Returns the current token.
     */
    String getToken();

    /**
     * Builds a URL from route parts.
     */
    String buildUrl(String host, String group, String key, String value, String token);
}
