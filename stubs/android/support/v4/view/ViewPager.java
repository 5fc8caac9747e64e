// Stand-in for the Android support library's ViewPager (not served here): a FrameLayout that shows
// the adapter's current page alone. There is no swiping; setCurrentItem turns the page.
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Only the current page is instantiated, while the library also keeps one page on each side by
 * default, and listeners get onPageSelected alone, never onPageScrolled or
 * onPageScrollStateChanged.
 */
public class ViewPager extends FrameLayout {
    private final List<OnPageChangeListener> listeners = new ArrayList<>();
    private PagerAdapter adapter;
    private int current;
    /** What the adapter's instantiateItem returned for the current page. */
    private Object page;

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(PagerAdapter adapter) {
        if (this.adapter != null && page != null) {
            this.adapter.destroyItem(this, current, page);
        }
        this.adapter = adapter;
        current = 0;
        page = null;
        if (adapter != null) {
            adapter.pager = this;
            if (adapter.getCount() > 0) {
                page = adapter.instantiateItem(this, 0);
            }
        }
    }

    public void setCurrentItem(int item) {
        if (adapter == null || adapter.getCount() <= 0) {
            return;
        }
        item = Math.max(0, Math.min(item, adapter.getCount() - 1));
        if (item == current && page != null) {
            return;
        }
        if (page != null) {
            adapter.destroyItem(this, current, page);
        }
        boolean changed = item != current;
        current = item;
        page = adapter.instantiateItem(this, item);
        if (changed) {
            for (OnPageChangeListener listener : listeners) {
                listener.onPageSelected(item);
            }
        }
    }

    public int getCurrentItem() {
        return current;
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        listeners.add(listener);
    }

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }
}
