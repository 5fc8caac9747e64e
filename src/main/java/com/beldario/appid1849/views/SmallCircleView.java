package com.beldario.appid1849.views;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.util.StateSet;
import android.widget.ImageView;

/**
 * Small round map button (compass, 3D, POI).
 */
public class SmallCircleView extends ImageView {

    public SmallCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * While pressed the button shows a circle of the given colour; otherwise its own background.
     */
    public void setPressedBackground(int color) {
        // The circle is shown only while pressed.
        ShapeDrawable pressed = new ShapeDrawable(new OvalShape());
        pressed.getPaint().setColor(color);
        StateListDrawable states = new StateListDrawable();
        // The pressed state is added first, and the states are matched in the order they are
        // added, so it wins over the wildcard.
        states.addState(new int[]{android.R.attr.state_pressed}, pressed);
        // The current background becomes the released state. Without one, the released button
        // shows no background.
        if (getBackground() != null) {
            states.addState(StateSet.WILD_CARD, getBackground());
        }
        setBackground(states);
    }
}
