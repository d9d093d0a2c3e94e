package com.renletro.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

/** The adapter of the app's spinners: one text row per entry. */
public class MySpinnerAdapter extends ArrayAdapter<String> {

	/**
	 * resource must be a layout whose root is a TextView; ArrayAdapter puts each string into it.
	 */
	public MySpinnerAdapter(Context context, int resource, String[] objects) {
		super(context, resource, objects);
	}
}
