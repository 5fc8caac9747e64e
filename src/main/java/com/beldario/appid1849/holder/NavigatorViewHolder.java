/*
 * Holds the navigator panel's views as final fields, so callers reach them directly instead of
 * looking each one up again; the constructor only copies the references it is given.
 */
package com.beldario.appid1849.holder;

import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Views of the navigator panel (layout navigator), filled in by NavigatorFragment.
 */
public class NavigatorViewHolder {

    public final LinearLayout prepareRoot;
    public final FrameLayout hintsRoot;
    public final TextView totalDistance;
    public final TextView nextHintDistance;
    public final TextView nextHintText;
    public final ProgressBar nextHintLoader;
    public final LinearLayout navigatorRoot;
    public final LinearLayout reloadRoot;
    public final ImageView hintImage;
    public final TextView infoDistance;

    /**
     * goButton and cancelButton are accepted but not stored, so this holder gives no access to
     * them. Several neighbouring parameters share a type, so swapped arguments would still
     * compile.
     */
    public NavigatorViewHolder(Button goButton, Button cancelButton, LinearLayout prepareRoot, FrameLayout hintsRoot,
                               TextView totalDistance, TextView nextHintDistance, TextView nextHintText,
                               ProgressBar nextHintLoader, LinearLayout navigatorRoot, LinearLayout reloadRoot,
                               ImageView hintImage, TextView infoDistance) {
        this.prepareRoot = prepareRoot;
        this.hintsRoot = hintsRoot;
        this.totalDistance = totalDistance;
        this.nextHintDistance = nextHintDistance;
        this.nextHintText = nextHintText;
        this.nextHintLoader = nextHintLoader;
        this.navigatorRoot = navigatorRoot;
        this.reloadRoot = reloadRoot;
        this.hintImage = hintImage;
        this.infoDistance = infoDistance;
    }
}
