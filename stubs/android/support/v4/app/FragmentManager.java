// Stand-in for the Android support library's FragmentManager (not served here): keeps the added
// fragments, runs transactions (commit posts to the main looper like the real one) and moves the
// fragments along with the host's lifecycle.
package android.support.v4.app;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A commit is accepted at any point in the host's lifecycle, while the library's manager throws
 * IllegalStateException for a commit after the state is saved.
 */
public class FragmentManager {
    final FragmentActivity activity;
    int state = Fragment.DETACHED;
    private final List<Fragment> added = new ArrayList<>();
    private final List<FragmentTransaction> pending = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    FragmentManager(FragmentActivity activity) {
        this.activity = activity;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this);
    }

    public boolean executePendingTransactions() {
        boolean any = !pending.isEmpty();
        while (!pending.isEmpty()) {
            pending.remove(0).run();
        }
        return any;
    }

    public Fragment findFragmentByTag(String tag) {
        for (int i = added.size() - 1; i >= 0; i--) {
            if (added.get(i).tag != null && added.get(i).tag.equals(tag)) {
                return added.get(i);
            }
        }
        return null;
    }

    void enqueue(FragmentTransaction transaction) {
        pending.add(transaction);
        if (pending.size() == 1) {
            handler.post(this::executePendingTransactions);
        }
    }

    void add(Fragment fragment, int containerId, ViewGroup container, String tag) {
        fragment.activity = activity;
        fragment.manager = this;
        fragment.containerId = containerId;
        fragment.container = container;
        fragment.tag = tag;
        // A fragment added twice is listed twice here, where the library throws
        // IllegalStateException.
        added.add(fragment);
        fragment.moveTo(state);
    }

    void remove(Fragment fragment) {
        if (added.remove(fragment)) {
            fragment.moveTo(Fragment.DETACHED);
            fragment.manager = null;
        }
    }

    void dispatch(int newState) {
        state = newState;
        // A copy, because callbacks may add or remove fragments (a pager turning its page).
        for (Fragment fragment : new ArrayList<>(added)) {
            if (added.contains(fragment)) {
                fragment.moveTo(newState);
            }
        }
    }

    ViewGroup findContainer(int id) {
        View container = activity.findViewById(id);
        if (container == null) {
            throw new IllegalArgumentException("No view found for id 0x" + Integer.toHexString(id));
        }
        return (ViewGroup) container;
    }
}
