/*
 * Shows one page of info-window text with two fixed attribution links and one button whose role
 * depends on Prefs.isPremium(). The text goes into the arguments bundle in newInstance and is read
 * back in onCreateView. A click on the button either lifts the line limit on that text or, for
 * non-premium users, asks the MapCallback to select index 0. The callback comes through
 * setListener rather than onAttach, so it must be set on each instance before a click arrives.
 */
package com.beldario.appid1849.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.beldario.appid1849.R;
import com.beldario.appid1849.callbacks.MapCallback;
import com.beldario.appid1849.helper.LogUtils;
import com.beldario.appid1849.helper.Prefs;

public class InfoWindowPagerFragment extends Fragment implements View.OnClickListener {

    /**
     * Stores the text under the "text" key so it stays with the fragment's arguments and is read
     * back in onCreateView.
     */
    public static InfoWindowPagerFragment newInstance(String text) {
        LogUtils.debug("InfoWindowPagerFragment", "newInstance");
        InfoWindowPagerFragment fragment = new InfoWindowPagerFragment();
        Bundle bundle = new Bundle();
        bundle.putString("text", text);
        fragment.setArguments(bundle);
        return fragment;
    }

    private TextView text;
    private Button unblockButton;
    /**
     * Set only by setListener and null until then; onClick handles the null case with a toast.
     */
    private MapCallback listener;

    public void setListener(MapCallback listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtils.debug("InfoWindowPagerFragment", "onCreateView");
        View v = inflater.inflate(R.layout.infowindow_fragment_pager, container, false);
        text = (TextView) v.findViewById(R.id.infowindow_fragment_pager_tv);
        Bundle bundle = getArguments();
        // Without arguments the TextView keeps the text from its layout.
        if(bundle != null) {
            text.setText(bundle.getString("text"));
        }
        TextView wikipediaLink = (TextView) v.findViewById(R.id.infowindow_fragment_pager_license_1);
        TextView licenseLink = (TextView) v.findViewById(R.id.infowindow_fragment_pager_license_2);
        // The movement method makes the anchor in the HTML respond to taps; without it the link is
        // only styled.
        wikipediaLink.setMovementMethod(LinkMovementMethod.getInstance());
        wikipediaLink.setText(Html.fromHtml("<a href=\"https://www.wikipedia.org/\">Wikipedia</a>"));
        licenseLink.setMovementMethod(LinkMovementMethod.getInstance());
        licenseLink.setText(Html.fromHtml("<a href=\"http://creativecommons.org/licenses/by-sa/3.0/\">Creative Commons Attribution-Share Alike 3.0</a>"));
        unblockButton = (Button) v.findViewById(R.id.infowindow_fragment_pager_unblock);
        // The label is chosen once here, but onClick checks Prefs.isPremium() again, so the action
        // follows the current value even if the label is out of date.
        if(Prefs.isPremium()) {
            unblockButton.setText(getString(R.string.bottom_sheet_more));
        } else {
            unblockButton.setText(getString(R.string.get_full_version));
        }
        unblockButton.setOnClickListener(this);
        return v;
    }

    /**
     * Integer.MAX_VALUE removes any maxLines limit set in the layout, and hiding the button
     * prevents a second expand.
     */
    private void expandText() {
        text.setMaxLines(Integer.MAX_VALUE);
        unblockButton.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.infowindow_fragment_pager_unblock) {
            // Premium users expand the text in place; other users are sent to index 0 through the
            // callback.
            if(Prefs.isPremium()) {
                expandText();
            } else {
                if(listener != null) {
                    listener.selectIndex(0);
                } else {
                    Toast.makeText(getContext(), "Error. Info window interface is null", Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
