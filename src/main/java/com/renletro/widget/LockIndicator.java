package com.renletro.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.renletro.R;

/** A small 3x3 grid that marks the points of a gesture code (digits 1-9). */
public class LockIndicator extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private String path = "";

	public LockIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Shows the points of the code; "" shows none. */
	public void setPath(String path) {
		this.path = path;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// This uses the same grid as GestureDrawline, but the dots are twice as large relative to
		// the view.
		float r = Math.min(getWidth(), getHeight()) / 9f;
		for (int i = 0; i < 9; i++) {
			// Only membership counts: order, repeats and characters other than 1-9 are ignored.
			boolean marked = path.indexOf((char) ('1' + i)) >= 0;
			paint.setColor(getResources().getColor(marked ? R.color.maincolor : R.color.gray));
			canvas.drawCircle(getWidth() * (i % 3 * 2 + 1) / 6f, getHeight() * (i / 3 * 2 + 1) / 6f, r, paint);
		}
	}
}
