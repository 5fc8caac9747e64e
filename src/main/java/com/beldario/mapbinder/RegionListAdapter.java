/*
 * Feeds an array of RegionInfo into a list view, one row per element, showing name, country and
 * size and marking one row with an icon. The marked position is fixed at construction, while
 * setRegions swaps the array and asks the list to redraw.
 */
package com.beldario.mapbinder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class RegionListAdapter extends BaseAdapter {

    private Context context;
    private RegionInfo[] regions;
    /**
     * Compared only against row positions. setRegions leaves it unchanged, so after a swap the
     * icon stays on the same position of the new array.
     */
    private int selectedIndex;


    public RegionListAdapter(Context context, RegionInfo[] regions, int selectedIndex) {
        this.context = context;
        this.regions = regions;
        this.selectedIndex = selectedIndex;
    }

    public void setRegions(RegionInfo[] regions) {
        this.regions = regions;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return regions.length;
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
            view = inflater.inflate(R.layout.lv_item, parent, false);
        } else {
            view = convertView;
        }

        TextView text = (TextView) view.findViewById(R.id.lv_item_text);
        TextView sub = (TextView) view.findViewById(R.id.lv_item_sub);
        TextView size = (TextView) view.findViewById(R.id.lv_item_size);
        ImageView icon = (ImageView) view.findViewById(R.id.lv_item_icon);

        // Both branches set visibility because a recycled row keeps whatever state its previous
        // position left.
        if (position == selectedIndex) {
            icon.setVisibility(View.VISIBLE);
        } else {
            icon.setVisibility(View.INVISIBLE);
        }

        text.setText(regions[position].getName());
        sub.setText(regions[position].getCountry());
        // %s prints the value's plain string form before the unit.
        size.setText(String.format("%s Mb", regions[position].getSizeMb()));


        return view;
    }
}
