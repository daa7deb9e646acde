/*
 * Backs a ListView with the NavDrawerItem list it is given, one platform single-choice row per
 * item, reusing rows the list hands back.
 */
package com.zennevia.dispho.adpter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import java.util.ArrayList;

/** The ratio dialog's rows: each size's title, the current one checked. */
public class NavDrawerListAdapter extends BaseAdapter {
	private final Context mContext;
	private final ArrayList<NavDrawerItem> mItems;

	public NavDrawerListAdapter(Context context, ArrayList<NavDrawerItem> items) {
		mContext = context;
		mItems = items;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions double as ids, since items carry no id of their own.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A row is inflated only when the list offers none to reuse; a reused row is kept as it is
		// and refilled below.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					android.R.layout.simple_list_item_single_choice, parent, false);
		}
		CheckedTextView row = (CheckedTextView) convertView;
		row.setText(mItems.get(position).getTitle());
		// The mark is set from the item on every bind, so a reused row never keeps another size's
		// check.
		row.setChecked(mItems.get(position).isCurrent());
		return row;
	}
}
