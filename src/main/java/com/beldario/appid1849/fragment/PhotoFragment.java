/*
 * Shows one photo with an underlined owner credit; tapping the credit opens a PhotoCreditDialog
 * with the owner, license and original link. All four values come from the arguments bundle, which
 * onCreateView assumes is present.
 */
package com.beldario.appid1849.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldario.appid1849.R;
import com.beldario.appid1849.views.PhotoCreditDialog;
import com.squareup.picasso.Picasso;

public class PhotoFragment extends Fragment {

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        String photoUrl = bundle.getString("pic_url");
        final String owner = bundle.getString("owner");
        final String license = bundle.getString("license");
        final String originalLink = bundle.getString("original");
        View v = inflater.inflate(R.layout.pic_fragment, container, false);
        ImageView iv = (ImageView) v.findViewById(R.id.pic_fragment_iv);
        // Picasso is asked to load only a non-empty URL, so a missing URL leaves the layout's
        // image in place.
        if (photoUrl != null && !photoUrl.isEmpty()) {
            Picasso.with(getActivity()).load(photoUrl).into(iv);
        }
        TextView tv = (TextView) v.findViewById(R.id.pic_fragment_owner);
        // The credit view may be absent from the layout; without it, the dialog cannot be opened.
        if (tv != null) {
            SpannableString content = new SpannableString("Photo: " + owner);
            // Index 7 is the length of "Photo: ", so only the owner part is underlined: owner
            // "abc" gives "Photo: abc" with the span covering 7 to 10. A null owner prints as
            // "null".
            content.setSpan(new UnderlineSpan(), 7, content.length(), 0);
            tv.setText(content);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PhotoCreditDialog dialog = new PhotoCreditDialog(getContext(), owner, license, originalLink);
                    dialog.open();
                }
            });
        }
        return v;
    }
}
