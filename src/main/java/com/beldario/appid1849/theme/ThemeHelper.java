package com.beldario.appid1849.theme;

import android.content.Context;

/**
 * Colours of the screens that take their theme from the app (the region picker).
 */
public class ThemeHelper {
    private final Context context;

    public ThemeHelper(Context context) {
        this.context = context;
    }

    /** The app's main colour, the one its other screens use for bars and buttons. */
    public int getActionBarColor() {
        // A new provider per call. The colour is the given context's colorPrimary, or 0 when its
        // theme sets none.
        return new BackgroundColorProvider(context).getBackgroundColor();
    }
}
