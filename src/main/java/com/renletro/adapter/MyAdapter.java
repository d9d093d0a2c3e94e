package com.renletro.adapter;

import android.widget.BaseAdapter;

/** A BaseAdapter whose subclasses give only getCount and getView. */
public abstract class MyAdapter extends BaseAdapter {

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		// The position is the id, so ids change when rows move.
		return position;
	}
}
