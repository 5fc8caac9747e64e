package com.beldario.appid1849.theme;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * Colours of the current theme. 0 means the theme sets none.
 */
public class BackgroundColorProvider {
    private final Context context;

    public BackgroundColorProvider(Context context) {
        this.context = context;
    }

    /**
     * Background of the start screen, the map's action bar and its panels.
     */
    public int getBackgroundColor() {
        // Same attribute as getColor, so the map's bars and the other screens' always match.
        return getThemeColor(android.R.attr.colorPrimary);
    }

    /**
     * Action bar colour of the other screens, the same as the map's.
     */
    public int getColor() {
        return getThemeColor(android.R.attr.colorPrimary);
    }

    /**
     * Highlight colour, e.g. of the distance in list rows.
     */
    public int getMainColor() {
        return getThemeColor(android.R.attr.colorAccent);
    }

    private int getThemeColor(int attribute) {
        // This is read from the context's theme. An attribute the theme lacks gives the default 0.
        TypedArray values = context.obtainStyledAttributes(new int[]{attribute});
        try {
            return values.getColor(0, 0);
        } finally {
            // Recycling in finally hands the array back even when getColor throws.
            values.recycle();
        }
    }
}
