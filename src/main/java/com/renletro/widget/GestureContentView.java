package com.renletro.widget;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** Holds the gesture pad (GestureDrawline) and puts it into a screen's container. */
public class GestureContentView extends FrameLayout {

	private final GestureDrawline gestureDrawline;

	/**
	 * @param isVerify true to compare each drawing with passWord, false to hand it to the callback
	 */
	public GestureContentView(Context context, boolean isVerify, String passWord,
			GestureDrawline.GestureCallBack callBack) {
		super(context);
		// The pad fills this frame; passWord only matters when isVerify is true.
		gestureDrawline = new GestureDrawline(context, isVerify, passWord, callBack);
		addView(gestureDrawline, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** Adds this view to parent, filling it. */
	public void setParentView(ViewGroup parent) {
		// Call this once: a view that already has a parent cannot be added again.
		parent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/** Whether the line through the drawn points is shown. */
	public void setDrawLine(boolean drawLine) {
		gestureDrawline.setDrawLine(drawLine);
	}

	/** Clears the drawing now (delay 0) or after delayMs. */
	public void clearDrawlineState(long delayMs) {
		// A delayed clear still runs later, even if another clear comes first.
		gestureDrawline.clearDrawlineState(delayMs);
	}
}
