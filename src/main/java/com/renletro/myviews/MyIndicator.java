/*
 * Draws a horizontal row of count dots centred on the screen width. A second, highlighted dot sits
 * over the dot at the position passed to updateOffset. Dots are radius * NUM = 25 px apart on a
 * fixed y of 20.
 */
package com.renletro.myviews;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.renletro.R;

public class MyIndicator extends View {
	private float mStartOffset;
	private Paint mPaintStroke;
	private Paint mPaintIndicator;
	private float mOffset;
	private float radius = 5;
	private final int NUM = 5;
	private int count = 1;

	public MyIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
        setStartOffset();
	}

	private  void initPaint() {
		Resources resources = getResources();
		// initialize the paint
		this.mPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaintStroke.setColor(resources.getColor(R.color.indicator));
		
		this. mPaintIndicator = new Paint(Paint.ANTI_ALIAS_FLAG);
		 mPaintIndicator.setColor(resources.getColor(R.color.indicator_selected));
	}
	
	 @Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (int i = 0; i < count; i++) {
			// Dot i sits 25 * i px right of the start offset.
			canvas.drawCircle(mStartOffset + radius * NUM *i, 20, radius, mPaintStroke);	
		}
		canvas.drawCircle(mStartOffset+mOffset,20, radius, mPaintIndicator);
	}
	
	public void updateOffset(int position) {
		// Position 2 gives an offset of 5 * 5 * 2 = 50 px, the third dot.
		mOffset = radius * NUM *position;
		invalidate();
	}
	
	public void setCount(int count) {
		this.count = count;
		// The start offset depends on count, so it is recomputed before redrawing.
		setStartOffset();
		invalidate();
	}

    private void setStartOffset() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int width  = dm.widthPixels;
        // Centres the span between the first and last dot. With width 1080 and count 5: (1080 - 4
        // * 25) / 2 = 490, so the dots run from 490 to 590.
        mStartOffset = (width- (count -1) * NUM * radius)/2;
    }


}
