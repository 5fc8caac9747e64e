package com.beldario.appid1849.views;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Round map button (zoom, favorites, my position): its icon on a filled circle.
 */
public class BigCircleView extends ImageView {

    public BigCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCircleColor(int color) {
        // A fresh circle replaces any background, including one from XML. The oval fills the
        // view's bounds, so a non-square view gets an ellipse.
        ShapeDrawable circle = new ShapeDrawable(new OvalShape());
        circle.getPaint().setColor(color);
        setBackground(circle);
    }
}
