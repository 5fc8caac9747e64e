package com.beldario.appid1849.callbacks;

/**
 * View state control: loading, fallback state, interactivity, title and dismissal.
 */
public interface ViewCallback {

    /**
     * Changes the current loading state.
     */
    void setLoading(boolean loading);

    /**
     * Shows an empty/error state.
     */
    void showFallback();

    /**
     * Hides an empty/error state.
     */
    void hideFallback();

    /**
     * Enables or disables interaction.
     */
    void setInteractive(boolean enabled);

    /**
     * Sets the view title.
     */
    void showTitle(String title);

    void dismiss();

    void clearView();

}
