// Stand-in for the Android support library's Fragment (not served here). android.app.Fragment can't
// serve (its getActivity() is final and returns an Activity), so this is a small lifecycle of its
// own, driven by the stand-in FragmentManager.
package android.support.v4.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Callbacks run only from moveTo. Unlike the library's Fragment, it never calls onStart, onPause,
 * onStop, onDestroyView or onDetach, and every hook gets a null saved state.
 */
public class Fragment {
    static final int DETACHED = 0;
    static final int CREATED = 1;
    static final int STARTED = 2;
    static final int RESUMED = 3;

    FragmentActivity activity;
    FragmentManager manager;
    ViewGroup container;
    int containerId;
    String tag;
    int state = DETACHED;
    private Bundle arguments;
    private View view;

    public FragmentActivity getActivity() {
        return activity;
    }

    public Context getContext() {
        return activity;
    }

    public View getView() {
        return view;
    }

    public Bundle getArguments() {
        return arguments;
    }

    public void setArguments(Bundle arguments) {
        this.arguments = arguments;
    }

    public Resources getResources() {
        // With no activity attached this throws NullPointerException, where the library's Fragment
        // throws IllegalStateException.
        return activity.getResources();
    }

    public String getString(int resId) {
        return getResources().getString(resId);
    }

    public void startActivity(Intent intent) {
        activity.startActivity(intent);
    }

    public void onAttach(Context context) {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    public void onViewStateRestored(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    // State is not kept across activity recreation here, so nothing calls this hook.
    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroy() {
    }

    /** Steps through the callbacks between the current state and target. */
    void moveTo(int target) {
        if (state == DETACHED && target > DETACHED) {
            onAttach(activity);
            activity.onAttachFragment(this);
            onCreate(null);
            if (container == null && containerId != 0) {
                container = manager.findContainer(containerId);
            }
            view = onCreateView(activity.getLayoutInflater(), container, null);
            if (view != null) {
                if (container != null) {
                    container.addView(view);
                }
                onViewCreated(view, null);
                onViewStateRestored(null);
            }
            state = CREATED;
        }
        if (state == CREATED && target > CREATED) {
            state = STARTED;
        }
        if (state == STARTED && target > STARTED) {
            onResume();
            state = RESUMED;
        }
        if (state == RESUMED && target < RESUMED) {
            state = STARTED;
        }
        if (state == STARTED && target < STARTED) {
            state = CREATED;
        }
        if (state == CREATED && target < CREATED) {
            if (view != null) {
                if (container != null) {
                    container.removeView(view);
                }
                view = null;
            }
            onDestroy();
            state = DETACHED;
            activity = null;
        }
    }
}
