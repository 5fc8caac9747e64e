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

public class FragmentManager {
    final FragmentActivity activity;
    /** The fragment whose child manager this is, or null for the activity's manager. */
    final Fragment parent;
    int state;
    private final List<Fragment> added = new ArrayList<>();
    private final List<FragmentTransaction> pending = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    FragmentManager(FragmentActivity activity, Fragment parent) {
        this.activity = activity;
        this.parent = parent;
        state = parent == null ? Fragment.DETACHED : parent.state;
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

    public Fragment findFragmentById(int id) {
        for (int i = added.size() - 1; i >= 0; i--) {
            if (added.get(i).containerId == id) {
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
        added.add(fragment);
        fragment.moveTo(state);
    }

    void remove(Fragment fragment) {
        if (added.remove(fragment)) {
            fragment.moveTo(Fragment.DETACHED);
            fragment.manager = null;
        }
    }

    void replace(int containerId, Fragment fragment, String tag) {
        for (Fragment old : new ArrayList<>(added)) {
            if (old.containerId == containerId) {
                remove(old);
            }
        }
        add(fragment, containerId, null, tag);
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

    /** The container is looked up in the activity, or in the parent fragment's view. */
    ViewGroup findContainer(int id) {
        View root = parent == null ? activity.getWindow().getDecorView() : parent.getView();
        View container = root == null ? null : root.findViewById(id);
        if (container == null) {
            throw new IllegalArgumentException("No view found for id 0x" + Integer.toHexString(id));
        }
        return (ViewGroup) container;
    }
}
