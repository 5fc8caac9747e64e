/*
 * Shows each catalog entry as a one-line list row whose text is the value under "map_name_" plus
 * the language passed in, so a language of "en" reads the key "map_name_en".
 */
package com.beldario.appid1849.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.HashMap;

/**
 * Catalog rows (map_list_first or map_list), each showing its name in the user's language.
 */
public class CatalogAdapter extends BaseAdapter {
    private final Context context;
    private final SparseArray<HashMap<String, String>> maps;
    private final String language;

    public CatalogAdapter(Context context, SparseArray<HashMap<String, String>> maps, String language) {
        this.context = context;
        this.maps = maps;
        this.language = language;
    }

    @Override
    public int getCount() {
        // A null SparseArray yields an empty list rather than a crash.
        return maps == null ? 0 : maps.size();
    }

    @Override
    public HashMap<String, String> getItem(int position) {
        // SparseArray.get looks the row up by key, not by index, so the keys must run 0 to size-1,
        // or the row comes back null.
        return maps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A fresh row is inflated only when the list offers no recycled view; reused views
            // just get new text.
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        ((TextView) convertView).setText(getItem(position).get("map_name_" + language));
        return convertView;
    }
}
