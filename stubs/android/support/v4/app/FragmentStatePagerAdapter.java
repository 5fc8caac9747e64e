// Stand-in for the Android support library's FragmentStatePagerAdapter (not served here): each page
// is a fragment from getItem, added to the FragmentManager with the pager as its container.
package android.support.v4.app;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.ViewGroup;

public abstract class FragmentStatePagerAdapter extends PagerAdapter {
    private final FragmentManager fragmentManager;

    public FragmentStatePagerAdapter(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public abstract Fragment getItem(int position);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = getItem(position);
        // This stub commits each page at once; the library batches them into one transaction run
        // in finishUpdate.
        fragmentManager.beginTransaction().add(container, fragment).commitNow();
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        fragmentManager.beginTransaction().remove((Fragment) object).commitNow();
    }

    // Pages keep no saved state here (a page is rebuilt by getItem), so nothing calls these hooks.
    public Parcelable saveState() {
        return null;
    }

    public void restoreState(Parcelable state, ClassLoader loader) {
    }
}
