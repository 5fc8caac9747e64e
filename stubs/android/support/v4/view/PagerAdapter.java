// Stand-in for the Android support library's PagerAdapter (not served here): supplies the pages of
// the stand-in ViewPager.
package android.support.v4.view;

import android.view.ViewGroup;

public abstract class PagerAdapter {
    /** The pager showing this adapter, set by ViewPager.setAdapter. */
    ViewPager pager;

    public abstract int getCount();

    public CharSequence getPageTitle(int position) {
        return null;
    }

    /** Puts page position into container and returns the object that stands for it. */
    public abstract Object instantiateItem(ViewGroup container, int position);

    public abstract void destroyItem(ViewGroup container, int position, Object object);

    public void notifyDataSetChanged() {
        if (pager != null) {
            // Keeps the shown page unless the count shrank below it.
            pager.setCurrentItem(pager.getCurrentItem());
        }
    }
}
