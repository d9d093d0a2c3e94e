package com.renletro.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.renletro.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The gesture pad: a 3x3 grid of points numbered 1-9 row by row, each the centre of one third of
 * the view's width and height. A drag through points makes the code (their numbers in order).
 * After each drawing the pad ignores touches until clearDrawlineState is called.
 */
public class GestureDrawline extends View {

	/** What a finished drawing is reported to. */
	public interface GestureCallBack {

		/** A drawing made outside verify mode. */
		void onGestureCodeInput(String inputCode);

		/** In verify mode: the drawing matched the code. */
		void checkedSuccess();

		/** In verify mode: the drawing did not match. */
		void checkedFail();
	}

	private final boolean isVerify;
	private final String passWord;
	private final GestureCallBack callBack;

	/** State of each point (Constants.POINT_STATE_*), index = number - 1. */
	private final int[] states = new int[9];
	/** Indexes of the points drawn through, in order. */
	private final List<Integer> path = new ArrayList<Integer>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean drawLine = true;
	private boolean drawEnable = true;
	private boolean touching;
	private float touchX, touchY;

	private final Runnable clearRunnable = new Runnable() {

		@Override
		public void run() {
			for (int i = 0; i < states.length; i++) {
				states[i] = Constants.POINT_STATE_NORMAL;
			}
			path.clear();
			drawEnable = true;
			invalidate();
		}
	};

	public GestureDrawline(Context context, boolean isVerify, String passWord, GestureCallBack callBack) {
		super(context);
		this.isVerify = isVerify;
		this.passWord = passWord;
		this.callBack = callBack;
		// The stroke width is 8 px whatever the screen density.
		paint.setStrokeWidth(8);
	}

	public void setDrawLine(boolean drawLine) {
		this.drawLine = drawLine;
		invalidate();
	}

	/** Resets the points and the path now (delay 0) or after delayMs, and accepts touches again. */
	public void clearDrawlineState(long delayMs) {
		// A delay of 0 clears at once on the calling thread. Posted clears are never removed, so
		// each one posted runs.
		if (delayMs <= 0) {
			clearRunnable.run();
		} else {
			postDelayed(clearRunnable, delayMs);
		}
	}

	private float centerX(int index) {
		// Index 5 is column 2, row 1: x = width * 5/6, y = height * 3/6.
		return getWidth() * (index % 3 * 2 + 1) / 6f;
	}

	private float centerY(int index) {
		return getHeight() * (index / 3 * 2 + 1) / 6f;
	}

	private float radius() {
		// The hit radius is 1/9 of the smaller side; the dots are drawn at half that.
		return Math.min(getWidth(), getHeight()) / 9f;
	}

	/** The index of the point under (x, y), or -1. */
	private int pointAt(float x, float y) {
		float r = radius();
		for (int i = 0; i < 9; i++) {
			float dx = x - centerX(i);
			float dy = y - centerY(i);
			if (dx * dx + dy * dy <= r * r) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While disabled, touches are swallowed so nothing beneath gets them.
		if (!drawEnable) {
			return true;
		}
		touchX = event.getX();
		touchY = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			touching = true;
			int index = pointAt(touchX, touchY);
			// Each point joins once. Points the finger skips over between two touches are not
			// filled in.
			if (index >= 0 && !path.contains(index)) {
				path.add(index);
				states[index] = Constants.POINT_STATE_SELECTED;
			}
			break;
		case MotionEvent.ACTION_UP:
			touching = false;
			// A release that touched no point reports nothing and leaves the pad enabled.
			if (!path.isEmpty()) {
				// Touches are disabled before reporting, so a callback can call clearDrawlineState
				// to enable them again.
				drawEnable = false;
				StringBuilder code = new StringBuilder();
				for (int i : path) {
					// Indexes become digits 1-9; for example, the top row then the centre gives
					// "1235".
					code.append(i + 1);
				}
				report(code.toString());
			}
			break;
		default:
			break;
		}
		invalidate();
		return true;
	}

	private void report(String code) {
		if (!isVerify) {
			callBack.onGestureCodeInput(code);
		} else if (code.equals(passWord)) {
			callBack.checkedSuccess();
		} else {
			for (int i : path) {
				// Points are marked wrong before checkedFail, so the next draw shows them red.
				states[i] = Constants.POINT_STATE_WRONG;
			}
			callBack.checkedFail();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		boolean wrong = false;
		for (int i = 0; i < 9; i++) {
			paint.setColor(getResources().getColor(colorOf(states[i])));
			canvas.drawCircle(centerX(i), centerY(i), radius() / 2, paint);
			// Any wrong point turns the whole line red.
			wrong |= states[i] == Constants.POINT_STATE_WRONG;
		}
		if (!drawLine || path.isEmpty()) {
			return;
		}
		paint.setColor(getResources().getColor(wrong ? R.color.maincolor_red : R.color.maincolor));
		for (int i = 1; i < path.size(); i++) {
			canvas.drawLine(centerX(path.get(i - 1)), centerY(path.get(i - 1)),
					centerX(path.get(i)), centerY(path.get(i)), paint);
		}
		// While the finger is down, a line runs from the last point to the finger.
		if (touching) {
			int last = path.get(path.size() - 1);
			canvas.drawLine(centerX(last), centerY(last), touchX, touchY, paint);
		}
	}

	private static int colorOf(int state) {
		switch (state) {
		case Constants.POINT_STATE_SELECTED:
			return R.color.maincolor;
		case Constants.POINT_STATE_WRONG:
			return R.color.maincolor_red;
		default:
			return R.color.gray;
		}
	}
}
