// Stand-in for the Android support library's FragmentTransaction (not served here): a list of
// steps that the stand-in FragmentManager runs on commit.
package android.support.v4.app;

import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class FragmentTransaction {
    private final FragmentManager manager;
    private final List<Runnable> ops = new ArrayList<>();

    FragmentTransaction(FragmentManager manager) {
        this.manager = manager;
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment, String tag) {
        ops.add(() -> manager.add(fragment, containerViewId, null, tag));
        return this;
    }

    /** For a pager: its page container may not be in the window yet, so it is handed over. */
    FragmentTransaction add(ViewGroup container, Fragment fragment) {
        ops.add(() -> manager.add(fragment, container.getId(), container, null));
        return this;
    }

    public FragmentTransaction remove(Fragment fragment) {
        ops.add(() -> manager.remove(fragment));
        return this;
    }

    /** Runs later on the main looper; returns -1 as there is no back stack. */
    public int commit() {
        // A second commit queues the transaction again here; the library throws
        // IllegalStateException.
        manager.enqueue(this);
        return -1;
    }

    public int commitAllowingStateLoss() {
        return commit();
    }

    public void commitNow() {
        run();
    }

    void run() {
        for (Runnable op : ops) {
            op.run();
        }
    }
}
