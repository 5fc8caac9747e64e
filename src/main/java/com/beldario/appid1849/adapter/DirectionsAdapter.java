package com.beldario.appid1849.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beldario.appid1849.R;

/**
 * Rows of the directions point sheet. The order is fixed by GetDirectionFragment's click handler:
 * 0 my location, 1 search history, 2 favorites.
 */
public class DirectionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Position indexes this array directly and getItemCount is its length, so a row added here
     * appears in the sheet, and the click handler must handle its position.
     */
    private static final int[] ROWS = {R.string.my_location, R.string.history, R.string.favorites};

    private final Context context;

    public DirectionsAdapter(Context context) {
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass.
        return new RecyclerView.ViewHolder(LayoutInflater.from(context)
                .inflate(android.R.layout.simple_list_item_1, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // simple_list_item_1's root is the TextView itself
        ((TextView) holder.itemView).setText(ROWS[position]);
    }

    @Override
    public int getItemCount() {
        return ROWS.length;
    }
}
