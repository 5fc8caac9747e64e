/*
 * Bundles the map screen's views as final fields, all set once in the constructor. Most are copied
 * from the arguments; downloadInfo is the only one looked up, inside mapMain.
 */
package com.beldario.appid1849.holders;

import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.beldario.appid1849.R;
import com.beldario.appid1849.views.BigCircleView;
import com.beldario.appid1849.views.SmallCircleView;

/**
 * The map screen's views, looked up once in ControlGlActivity. Views nothing reads yet are taken
 * but not kept.
 */
public class MapViewHolder {
    public final BigCircleView plus;
    public final BigCircleView minus;
    public final BigCircleView circle;
    public final BigCircleView myPosition;
    public final SmallCircleView compass;
    public final SmallCircleView threeD;
    public final CardView relationsCard;
    public final TextView licenseText;
    public final FrameLayout mapContainer;
    public final Toolbar toolbar;
    public final CoordinatorLayout mapMain;
    public final ListView resultsContainer;
    public final TextView noSearchResult;
    public final FrameLayout adsContainer;
    // Not among the constructor arguments, yet NavigationDrawerActivity.onCreate shows or hides it.
    public final View downloadInfo;

    /**
     * relationsBackButton, bigCircles, compassContainer, poiContainer, threeDContainer and
     * frameContainer are accepted but not kept. Many neighbouring parameters share a type
     * (BigCircleView, FrameLayout, TextView), so a call with two of them swapped still compiles
     * and silently binds the wrong view.
     */
    public MapViewHolder(BigCircleView plus, BigCircleView minus, BigCircleView circle,
                         BigCircleView myPosition, SmallCircleView compass, SmallCircleView threeD,
                         CardView relationsCard, Button relationsBackButton, LinearLayout bigCircles,
                         TextView licenseText, FrameLayout mapContainer, FrameLayout compassContainer,
                         FrameLayout poiContainer, FrameLayout threeDContainer, Toolbar toolbar,
                         CoordinatorLayout mapMain, FrameLayout frameContainer, ListView resultsContainer,
                         TextView noSearchResult, FrameLayout adsContainer) {
        this.plus = plus;
        this.minus = minus;
        this.circle = circle;
        this.myPosition = myPosition;
        this.compass = compass;
        this.threeD = threeD;
        this.relationsCard = relationsCard;
        this.licenseText = licenseText;
        this.mapContainer = mapContainer;
        this.toolbar = toolbar;
        this.mapMain = mapMain;
        this.resultsContainer = resultsContainer;
        this.noSearchResult = noSearchResult;
        this.adsContainer = adsContainer;
        // mapMain must be non-null here; if it has no view with this id, downloadInfo ends up null
        // and the code that shows or hides it must allow for that.
        downloadInfo = mapMain.findViewById(R.id.open_gl_download_info);
    }
}
