package com.beldario.appid1849.map_module;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

/**
 * Round badge with the favorites count.
 */
public class CircleView extends TextView {

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCircleText(String text) {
        setText(text);
    }

    /**
     * A short shake that draws attention to the badge.
     */
    public void startVibration() {
        // CycleInterpolator(5) swings the offset between -10 and +10 px five times. Each
        // back-and-forth takes 100 ms of the 500 ms.
        TranslateAnimation shake = new TranslateAnimation(0, 10, 0, 0);
        shake.setDuration(500);
        shake.setInterpolator(new CycleInterpolator(5));
        startAnimation(shake);
    }
}
