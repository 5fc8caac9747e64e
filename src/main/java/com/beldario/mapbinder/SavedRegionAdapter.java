/*
 * Lists saved region ids, showing each one's stored display name with a remove button and
 * reporting taps to a SavedRegionListener. The id list is held by reference, so a caller that
 * changes it must also notify the adapter for the rows to update. Display names come from
 * PrefsStore under a key built from the id.
 */
package com.beldario.mapbinder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

public class SavedRegionAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<String> regionIds;
    private SavedRegionListener listener;
    private PrefsStore prefs;

    SavedRegionAdapter(Context context, SavedRegionListener listener, ArrayList<String> regionIds) {
        this.context = context;
        this.regionIds = regionIds;
        this.listener = listener;
        prefs = new PrefsStore(context);
    }

    @Override
    public int getCount() {
        return regionIds.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = LayoutInflater.from(context);

        View view;

        if (convertView == null) {
            view = inflater.inflate(R.layout.saved_change_region, parent, false);
        } else {
            view = convertView;
        }

        TextView textView = (TextView) view.findViewById(R.id.saved_text);
        Button removeButton = (Button) view.findViewById(R.id.saved_remove);

        final String regionId = regionIds.get(position);
        // The key is the fixed prefix plus the id; an id with no stored name shows as empty text.
        String name = prefs.getString("region_bind_activity_name_" + regionId);

        textView.setText(name);
        // Both click handlers are replaced on every bind, so a recycled row reports its current
        // id, not the one it was first built for.
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No name is passed when picking from the saved list.
                listener.onRegionSelected(regionId, null);
            }
        });

        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRegionRemoved(regionId);
            }
        });

        return view;
    }
}
