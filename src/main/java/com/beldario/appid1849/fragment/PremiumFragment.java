/*
 * Renders one page of the premium feature carousel, choosing an icon and label from the "position"
 * argument. Positions 0 to 3 each map to one feature, and any other position leaves the layout's
 * defaults. The arguments bundle must be set, as ProFragment's adapter does, or reading the
 * position fails.
 */
package com.beldario.appid1849.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldario.appid1849.R;
import com.beldario.appid1849.helper.LogUtils;

public class PremiumFragment extends Fragment {

    /**
     * Assigned in onCreateView and filled by the position branch below; nothing else reads them.
     */
    private ImageView icon;
    private TextView label;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.premium_fragment, container, false);

        icon = (ImageView) v.findViewById(R.id.premium_fragment_iv);
        label = (TextView) v.findViewById(R.id.premium_fragment_tv);

        // getInt returns 0 when the key is missing from a present bundle, which shows the first
        // feature.
        int position = getArguments().getInt("position");

        if(position == 0) {
            icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_account_balance_black_24dp));
            label.setText(getString(R.string.many_articles_about_landmarks_with_photos));
        } else if(position == 1) {
            icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_directions_black_24dp));
            label.setText(getString(R.string.offline_routing));
        } else if(position == 2) {
            icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_search_black_24dp));
            label.setText(getString(R.string.offline_address_search));
        } else if(position == 3) {
            icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_mood_black_24dp));
            label.setText(getString(R.string.no_ads));
        }

        return v;
    }

    /**
     * Only logs; the page keeps no state of its own, since onCreateView derives everything from
     * the arguments again.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        LogUtils.debug("PremiumFragment", "onSaveInstanceState");
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        LogUtils.debug("PremiumFragment", "onViewStateRestored");
    }
}
