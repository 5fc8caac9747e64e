/*
 * Shows the premium offer screen: a title, a ViewPager of four PremiumFragment pages, a buy button
 * priced from Prefs.getPrice() and a cancel button. The "position" argument set by newInstance
 * selects the page shown on every resume. The buy button passes that same argument to
 * TrackingCallback.onStepChanged, whatever page the user has swiped to. The host activity must
 * implement TrackingCallback, which onAttach checks.
 */
package com.beldario.appid1849.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.beldario.appid1849.R;
import com.beldario.appid1849.callbacks.TrackingCallback;
import com.beldario.appid1849.helper.LogUtils;
import com.beldario.appid1849.helper.Prefs;

import io.reactivex.disposables.CompositeDisposable;

public class ProFragment extends Fragment implements View.OnClickListener {

    /**
     * Disposed in onDestroy.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    public static ProFragment newInstance(int position) {
        final ProFragment fragment = new ProFragment();
        final Bundle args = new Bundle();
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
    }

    private ViewPager pager;
    private TrackingCallback listener;

    @Override
    public void onAttach(Context context) {
        LogUtils.debug("ProFragment", "onAttach");
        super.onAttach(context);
        try {
            listener = (TrackingCallback) context;
        } catch (ClassCastException e) {
            // A host that does not implement TrackingCallback fails at attach time.
            throw new ClassCastException(context.toString() + " must implement OnInfoWindow");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtils.debug("ProFragment", "onCreateView");
        View v = inflater.inflate(R.layout.premium, container, false);

        TextView title = (TextView) v.findViewById(R.id.premium_title);
        title.setText(String.format("%s PRO", getString(R.string.app_name)));
        // On non-tablet devices in landscape the title is hidden; tablets show it in both
        // orientations.
        if(!getResources().getBoolean(R.bool.isTablet) && !isPortrait()) {
            title.setVisibility(View.GONE);
        }

        pager = (ViewPager) v.findViewById(R.id.premium_view_pager);
        // The adapter uses the activity's fragment manager, so the pages are managed there and not
        // as children of this fragment.
        PremiumPagerAdapter pagerAdapter = new PremiumPagerAdapter(getActivity().getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        pagerAdapter.notifyDataSetChanged();
        Button buyButton = (Button) v.findViewById(R.id.premium_buy);
        buyButton.setText(String.format("%s (%s)", getString(R.string.buy), Prefs.getPrice()));
        buyButton.setOnClickListener(this);
        Button cancel = (Button) v.findViewById(R.id.premium_cancel);
        cancel.setOnClickListener(this);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        final Bundle args = getArguments();
        // Runs on every resume, so returning to this screen moves the pager back to the argument's
        // page.
        int position = args.getInt("position");
        LogUtils.debug("ProFragment", "position: " + position);
        pager.setCurrentItem(position);
    }

    public boolean isPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.premium_buy) {
            if(listener != null) {
                // Reports the argument position, not pager.getCurrentItem().
                int position = getArguments().getInt("position");
                LogUtils.debug("ProFragment", "buy position: " + position);
                listener.onStepChanged(position);
            }
        } else if(id == R.id.premium_cancel) {
            if(listener != null) {
                listener.showSummary();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        disposables.dispose();
    }

    /**
     * Builds each page fresh from its index; the count is fixed at four, matching
     * PremiumFragment's cases 0 to 3.
     */
    private class PremiumPagerAdapter extends FragmentStatePagerAdapter {

        public PremiumPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment f = new PremiumFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("position", position);
            f.setArguments(bundle);
            return f;
        }

        @Override
        public int getCount() {
            return 4;
        }

        /**
         * Saves an empty bundle and ignores restores, so no page state is carried over; getItem
         * recreates the pages from their index.
         */
        @Override
        public Parcelable saveState() {
            return new Bundle();
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {

        }

        /**
         * Every page has an empty title.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }
    }
}
