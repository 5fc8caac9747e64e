/*
 * Feeds an ExpandableListView with a two-level list: group rows are read from the groups list and
 * city rows from the children list, where children.get(g) holds the cities of group g. Both row
 * kinds inflate the same list-item layout and fill its text view, and group rows also show an
 * expand or collapse icon. Ids are plain positions and are declared unstable, so the list keys
 * nothing to them.
 */
package com.beldario.appid1849.binder_module;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldario.appid1849.R;

import java.util.ArrayList;
import java.util.Map;

public class CityExpandableAdapter extends BaseExpandableListAdapter {
	Context context;
	/**
	 * Each group map supplies its label under the "groupName" key.
	 */
	ArrayList<Map<String, String>> groups;
	/**
	 * Must stay index-aligned with groups; each inner map supplies its label under "cityName", and
	 * a missing group index throws from getChildrenCount or getChild.
	 */
	ArrayList<ArrayList<Map<String, String>>> children;
	/**
	 * Kept from the constructor but not read by any method of this adapter.
	 */
	ArrayList<Map<String, String>> recentItems;

	public CityExpandableAdapter(Context context,
			ArrayList<Map<String, String>> groups,
			ArrayList<ArrayList<Map<String, String>>> children,
			ArrayList<Map<String, String>> recentItems) {
		this.context = context;
		this.groups = groups;
		this.children = children;
		this.recentItems = recentItems;
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return children.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return children.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		// A recycled row is reused as is and only its text and icon are reset, so every bound
		// field must be set on each call.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.standart_listview_item,
					parent, false);
		}

		TextView textView = (TextView) convertView
				.findViewById(R.id.standart_listview_item_text);
		textView.setText(groups.get(groupPosition).get("groupName"));

		ImageView imageView = (ImageView) convertView
				.findViewById(R.id.standart_listview_item_icon);

		// The icon is forced visible so the group row always shows it whatever state the inflated
		// or recycled view had.
		imageView.setVisibility(View.VISIBLE);

		// An expanded group shows the expand-more icon and a collapsed one shows the right
		// chevron, so the icon follows each expand or collapse redraw.
		if (isExpanded) {
			imageView.setImageResource(R.drawable.ic_expand_more_grey600_24dp);
		} else {
			imageView.setImageResource(R.drawable.ic_chevron_right_grey600_24dp);
		}

		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.standart_listview_item,
					parent, false);
		}
		TextView textView = (TextView) convertView
				.findViewById(R.id.standart_listview_item_text);
		textView.setText(children.get(groupPosition).get(childPosition)
				.get("cityName"));
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
