/*
 * Offers a five-level rating choice plus a "later" button and forwards the result to the host's
 * ShareCallback. Ratings 3 to 5 pass the app's package name to onSelected, ratings 1 and 2 call
 * onDecline, and the later button calls onAccept. The host must implement ShareCallback, which
 * onAttach checks.
 */
package com.beldario.appid1849.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.beldario.appid1849.R;
import com.beldario.appid1849.callbacks.ShareCallback;

public class SetMarkFragment extends Fragment implements View.OnClickListener {

    /**
     * The title color is stored in the arguments and applied to the later button's text.
     */
    public static SetMarkFragment newInstance(int titleColor) {
        final SetMarkFragment fragment = new SetMarkFragment();
        final Bundle args = new Bundle();
        args.putInt("titleColor", titleColor);
        fragment.setArguments(args);
        return fragment;
    }

    private ShareCallback listener;

    @Override
    public void onAttach(Context context) {
        Log.d("SetMarkFragment", "onAttach");
        super.onAttach(context);
        try {
            listener = (ShareCallback) context;
        } catch (ClassCastException e) {
            // A host that does not implement ShareCallback fails when attached.
            throw new ClassCastException(context.toString() + " must implement OnGuideManager");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.set_mark, container, false);

        Bundle args = getArguments();
        // Without arguments the color stays 0, which as an ARGB int is fully transparent.
        int titleColor = 0;
        if(args != null) {
            titleColor = args.getInt("titleColor");
        }

        Button later = (Button) v.findViewById(R.id.set_mark_later);
        later.setOnClickListener(this);
        later.setTextColor(titleColor);

        TextView mark1 = (TextView) v.findViewById(R.id.set_mark_1);
        mark1.setOnClickListener(this);
        // Each row shows a rating string followed by one emoji code point repeated as many times
        // as the row's number; here it appears once.
        String mark = getString(R.string.stars_1);
        String stars = "";
        for(int i = 0; i < 1; i++) {
            // Character.toChars returns a surrogate pair for this code point, so each repetition
            // adds two chars to the string.
            stars = stars + new String(Character.toChars(0x1F620));
        }
        mark1.setText(mark + " " + stars);

        TextView mark2 = (TextView) v.findViewById(R.id.set_mark_2);
        mark2.setOnClickListener(this);
        mark = getString(R.string.stars_2);
        stars = "";
        // Same pattern as the first row, with a different code point repeated twice; rows three to
        // five repeat theirs three, four and five times.
        for(int i = 0; i < 2; i++) {
            stars = stars + new String(Character.toChars(0x1F632));
        }
        mark2.setText(mark + " " + stars);

        TextView mark3 = (TextView) v.findViewById(R.id.set_mark_3);
        mark3.setOnClickListener(this);
        mark = getString(R.string.stars_3);
        stars = "";
        for(int i = 0; i < 3; i++) {
            stars = stars + new String(Character.toChars(0x1F61E));
        }
        mark3.setText(mark + " " + stars);

        TextView mark4 = (TextView) v.findViewById(R.id.set_mark_4);
        mark4.setOnClickListener(this);
        mark = getString(R.string.stars_4);
        stars = "";
        for(int i = 0; i < 4; i++) {
            stars = stars + new String(Character.toChars(0x1F60A));
        }
        mark4.setText(mark + " " + stars);

        TextView mark5 = (TextView) v.findViewById(R.id.set_mark_5);
        mark5.setOnClickListener(this);
        mark = getString(R.string.stars_5);
        stars = "";
        for(int i = 0; i < 5; i++) {
            stars = stars + new String(Character.toChars(0x1F60D));
        }
        mark5.setText(mark + " " + stars);


        return v;
    }

    @Override
    public void onClick(View v) {
        // The three checks are separate ifs, but each view id matches at most one of them, so a
        // click triggers one callback.
        if(v.getId() == R.id.set_mark_5 || v.getId() == R.id.set_mark_4 || v.getId() == R.id.set_mark_3) {
            String packageName = getContext().getPackageName();
            listener.onSelected(packageName);
        }

        if(v.getId() == R.id.set_mark_2 || v.getId() == R.id.set_mark_1) {
            listener.onDecline();
        }

        if(v.getId() == R.id.set_mark_later) {
            listener.onAccept();
        }
    }
}
