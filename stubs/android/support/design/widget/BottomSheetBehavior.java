// Stand-in for the Android support library's BottomSheetBehavior (not served here): the sheet is
// shown when expanded and, when collapsed, only if it has a peek height. No dragging.
package android.support.design.widget;

import android.view.View;

public class BottomSheetBehavior {
    public static final int STATE_EXPANDED = 3;
    public static final int STATE_COLLAPSED = 4;

    private final View sheet;
    private int peekHeight;
    private int state = STATE_COLLAPSED;

    private BottomSheetBehavior(View sheet) {
        this.sheet = sheet;
    }

    /**
     * This stub takes any view; the library throws unless the view's layout params carry this
     * behavior.
     */
    public static BottomSheetBehavior from(View view) {
        return new BottomSheetBehavior(view);
    }

    public void setPeekHeight(int peekHeight) {
        this.peekHeight = peekHeight;
        apply();
    }

    public void setState(int state) {
        this.state = state;
        apply();
    }

    private void apply() {
        sheet.setVisibility(state == STATE_EXPANDED || peekHeight > 0 ? View.VISIBLE : View.GONE);
    }
}
