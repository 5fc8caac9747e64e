/*
 * A plain view that is made visible with a scale-up animation.
 */
package com.beldario.appid1849.map_module;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.ScaleAnimation;

/**
 * Small round hint that appears once there are favorites.
 */
public class CircleSmallView extends View {

    public CircleSmallView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showCircleWithAnimate() {
        setVisibility(View.VISIBLE);
        // Scales from 0 to full size around the view's centre. Before layout, width and height are
        // 0, so the pivot falls on the top-left corner.
        ScaleAnimation grow = new ScaleAnimation(0, 1, 0, 1, getWidth() / 2f, getHeight() / 2f);
        grow.setDuration(300);
        startAnimation(grow);
    }
}
