package com.renletro.myviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.renletro.R;

/**
 * A 24-hour temperature line chart drawn like PanelAreaChart. While editable, a drag moves the
 * point nearest to where it started up or down, kept between min and max.
 */
public class PanelLineChart extends View {
	private int ScrWidth, ScrHeight;
	private int lnSpaceX;
	private int lnSpaceY;
	private float textSize;
	private int initX, initY;

	private Paint PaintText;
	private Paint PaintLine;

	private float[] data;
	private float max = 35;
	private float min = 5;
	private boolean editable;
	/** Index of the point being dragged, -1 when none. */
	private int dragIndex = -1;

	public PanelLineChart(Context context, AttributeSet attrs) {
		super(context, attrs);

		DisplayMetrics dm = getResources().getDisplayMetrics();
		// The width is always the screen's, never the parent's, and onMeasure reports it as is.
		ScrWidth = dm.widthPixels;

		lnSpaceY = getResources().getDimensionPixelOffset(R.dimen.lnSpaceY_PanelAreaChart);
		// Ten rows: the grid starts nine rows down (initY) and the row below it holds the x
		// labels.
		ScrHeight = lnSpaceY * 10;
		// Eight 3-hour steps plus margins span the screen, as in PanelAreaChart.
		lnSpaceX = (int) ((float) ScrWidth / 9.5);
		// On a 1080 px screen lnSpaceX is 113 and initX is 90, so the 24h column sits at 90 + 8 *
		// 113 = 994.
		initX = (int) ((float) ScrWidth / 9.5 * 0.8);
		initY = lnSpaceY * 9;

		textSize = getResources().getDimension(R.dimen.textsize_tiny_l);
		PaintText = new Paint();
		PaintText.setAntiAlias(true);
		PaintText.setTextSize(textSize);

		PaintLine = new Paint();
		PaintLine.setAntiAlias(true);
		PaintLine.setStyle(Paint.Style.STROKE);
		PaintLine.setStrokeWidth(getResources().getDimension(R.dimen.line_PanelAreaChart));
		PaintLine.setColor(getResources().getColor(R.color.line_color05));
	}

	/** The hourly temperatures to show; null shows no line. */
	public void setData(float[] data) {
		this.data = data;
		invalidate();
	}

	public float[] getData() {
		return data;
	}

	public void setMax(float max) {
		this.max = max;
	}

	public void setMin(float min) {
		this.min = min;
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
		invalidate();
	}

	/** x of point i: the points spread evenly over the 24 hours. */
	private float pointX(int i) {
		// Callers ensure data is non-empty. With 24 values, point 3 is one column (3h) right of
		// initX.
		return initX + lnSpaceX * 8f * i / data.length;
	}

	/** y of a temperature: one grid row is 5 degrees. */
	private float pointY(float temp) {
		// For example 20 degrees is four rows above initY. Values are not clamped when drawn, only
		// when dragged.
		return initY - temp * lnSpaceY / 5;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!editable || data == null || data.length == 0) {
			return super.onTouchEvent(event);
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			float step = lnSpaceX * 8f / data.length;
			// Rounds to the nearest point. The clamp on the next line gives touches past either
			// end the first or last point.
			dragIndex = Math.round((event.getX() - initX) / step);
			dragIndex = Math.max(0, Math.min(data.length - 1, dragIndex));
			moveTo(event.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			moveTo(event.getY());
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragIndex = -1;
			break;
		}
		// Every event is consumed while editable, so MOVE and UP keep arriving here.
		return true;
	}

	private void moveTo(float y) {
		if (dragIndex < 0) {
			return;
		}
		// This is the inverse of pointY.
		float temp = (initY - y) * 5 / lnSpaceY;
		// This writes into the array given to setData (getData returns the same one). setMin and
		// setMax do not re-clamp values already held.
		data[dragIndex] = Math.max(min, Math.min(max, temp));
		invalidate();
	}

	@Override
	public void onDraw(Canvas canvas) {
		canvas.drawColor(Color.WHITE);

		int i, startY = initY;
		// Grid rows and y labels: 5 to 35 degrees, the top row shows the unit.
		for (i = 0; i < 9; i++) {
			// After this loop startY is initY - 9 rows. The column loop draws from one row below
			// that, at the °C level, down to initY.
			startY -= lnSpaceY;
			PaintText.setColor(getResources().getColor(R.color.line_color));
			if (i < 8)
				canvas.drawLine(initX, startY + lnSpaceY, ScrWidth - lnSpaceX / 4, startY + lnSpaceY, PaintText);
			if (i != 0) {
				PaintText.setColor(getResources().getColor(R.color.gray));
				canvas.drawText(i == 8 ? "\u00b0C" : Integer.toString(i * 5), initX - (int) (textSize * 1.5), startY + lnSpaceY + 10, PaintText);
			}
		}

		// Grid columns and x labels every 3 hours, the last column is 24h.
		for (i = 0; i < 9; i++) {
			int x = initX + lnSpaceX * i;
			PaintText.setColor(getResources().getColor(R.color.line_color));
			canvas.drawLine(x, startY + lnSpaceY, x, initY, PaintText);
			PaintText.setColor(getResources().getColor(R.color.gray));
			// The x labels go in the row below the grid, the tenth row of the view.
			canvas.drawText(i == 8 ? "24h" : Integer.toString(i * 3), x - (int) (textSize * 0.5), lnSpaceY + initY, PaintText);
		}

		if (data == null || data.length == 0) {
			return;
		}
		Path path = new Path();
		path.moveTo(pointX(0), pointY(data[0]));
		for (i = 1; i < data.length; i++) {
			path.lineTo(pointX(i), pointY(data[i]));
		}
		// The last hour holds until 24h.
		path.lineTo(initX + lnSpaceX * 8, pointY(data[data.length - 1]));
		canvas.drawPath(path, PaintLine);

		// While editable the points are drawn as dots to show they can be moved.
		if (editable) {
			PaintText.setColor(getResources().getColor(R.color.maincolor_red));
			for (i = 0; i < data.length; i++) {
				canvas.drawCircle(pointX(i), pointY(data[i]), lnSpaceY / 4f, PaintText);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Like PanelAreaChart: the screen width by 10 rows.
		setMeasuredDimension(ScrWidth, ScrHeight);
	}
}
