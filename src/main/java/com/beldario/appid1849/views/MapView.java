package com.beldario.appid1849.views;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.beldario.appid1849.R;
import com.beldario.appid1849.activities.ControlGlActivity;
import com.beldario.appid1849.fragment.ProFragment;
import com.beldario.appid1849.holders.MapViewHolder;

/**
 * Look and state of the map screen's own views. Not the map surface (org.oscim.android.MapView);
 * the map controls are wired by MapBaseActivity, which has the map and the location.
 */
public class MapView {

    private final ControlGlActivity activity;
    private final MapViewHolder holder;
    private final int backgroundColor;

    public MapView(ControlGlActivity activity, MapViewHolder holder, int backgroundColor) {
        this.activity = activity;
        this.holder = holder;
        this.backgroundColor = backgroundColor;
    }

    public void initViews() {
        // Search results, the no-result note and the relations card start hidden.
        holder.resultsContainer.setVisibility(View.GONE);
        holder.noSearchResult.setVisibility(View.GONE);
        holder.relationsCard.setVisibility(View.GONE);
        // The offline map data comes from OpenStreetMap, whose licence asks for this credit.
        holder.licenseText.setText("\u00a9 OpenStreetMap contributors");
    }

    public void setupViews() {
        // Only these four round buttons take the colour.
        for (BigCircleView button : new BigCircleView[]{holder.plus, holder.minus, holder.circle, holder.myPosition}) {
            button.setCircleColor(backgroundColor);
        }
    }

    /**
     * Shows the premium screen at the given page (0 articles, 1 routing, 2 address search, 3 no ads).
     */
    public void applyMapType(int page) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Removing the fragment tagged "pro" first keeps at most one premium screen in the
        // container.
        Fragment shown = fragmentManager.findFragmentByTag("pro");
        if (shown != null) {
            transaction.remove(shown);
        }
        // Billing results can arrive before onResume, so state loss is allowed here.
        transaction.add(R.id.map_frame_container, ProFragment.newInstance(page), "pro").commitAllowingStateLoss();
    }

    public void onPremiumSelected() {
        // Only sends the analytics event.
        activity.sendEvent("premium", "dialog", "buy");
    }

    /**
     * The download strip changed visibility, so the map area is laid out again.
     */
    public void refresh() {
        holder.mapMain.requestLayout();
    }

    /**
     * Same as refresh.
     */
    public void reloadDownloads() {
        refresh();
    }
}
