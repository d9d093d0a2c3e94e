package com.renletro.myviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * A list that reports a tapped item to its OnItemSelectedListener's onItemSelected. The listener is
 * kept here, so the list's own focus selection never calls it.
 */
public class SelectList extends ListView {
	private OnItemSelectedListener listener;

	public SelectList(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean performItemClick(View view, int position, long id) {
		// Super still runs first, so an OnItemClickListener also fires.
		boolean handled = super.performItemClick(view, position, id);
		if (listener != null) {
			listener.onItemSelected(this, view, position, id);
			// Returns true whenever a listener is set, even if super did not handle the click.
			return true;
		}
		return handled;
	}
}
