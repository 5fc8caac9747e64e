// Stand-in for the Android support library's DrawerLayout (not served here): a FrameLayout whose
// child with layout_gravity "start" is the one drawer, hidden until openDrawer. No sliding.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A child with end gravity stays ordinary content, and openDrawer or closeDrawer with no drawer
 * return quietly; the library treats end children as drawers and throws IllegalArgumentException
 * when no drawer matches.
 */
public class DrawerLayout extends FrameLayout {
    private View drawer;
    private DrawerListener listener;

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        int gravity = ((LayoutParams) child.getLayoutParams()).gravity;
        if (gravity != LayoutParams.UNSPECIFIED_GRAVITY
                && (gravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == Gravity.START) {
            drawer = child;
            child.setVisibility(GONE);
        }
    }

    /** There is one drawer, so gravity is not consulted. */
    public void openDrawer(int gravity) {
        if (drawer == null || isDrawerOpen(gravity)) {
            return;
        }
        drawer.setVisibility(VISIBLE);
        drawer.bringToFront();
        if (listener != null) {
            listener.onDrawerOpened(drawer);
        }
    }

    public void closeDrawer(int gravity) {
        if (!isDrawerOpen(gravity)) {
            return;
        }
        drawer.setVisibility(GONE);
        if (listener != null) {
            listener.onDrawerClosed(drawer);
        }
    }

    public boolean isDrawerOpen(int gravity) {
        return drawer != null && drawer.getVisibility() == VISIBLE;
    }

    public void setDrawerListener(DrawerListener listener) {
        this.listener = listener;
    }

    public interface DrawerListener {
        void onDrawerOpened(View drawerView);

        void onDrawerClosed(View drawerView);
    }
}
