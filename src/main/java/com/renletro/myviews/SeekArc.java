/*
 * Keeps a progress in 0..max and shows it as the part of a fixed 270-degree arc swept from the
 * start angle, with a thumb at the sweep's end. Touches become an angle around the view's centre,
 * then progress through updateProgress, which clamps it, notifies the listener and redraws. The
 * arc rectangle is set in onSizeChanged and read by both drawing and the touch test, so both rely
 * on the view having been sized.
 */
package com.renletro.myviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.renletro.R;

/**
 * A circular seek bar: a 270-degree arc open at the bottom, from bottom-left (0) clockwise to
 * bottom-right (max). Touching or dragging along the arc sets the progress.
 */
public class SeekArc extends View {

	/** Receives progress changes and the start and end of a touch. */
	public interface OnSeekArcChangeListener {
		void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser);

		void onStartTrackingTouch(SeekArc seekArc);

		void onStopTrackingTouch(SeekArc seekArc);
	}

	/**
	 * Canvas angles run clockwise from 3 o'clock because y grows downward, so 135 is bottom-left
	 * and 135 plus 270 ends at bottom-right.
	 */
	private static final float START_ANGLE = 135f;
	private static final float SWEEP_ANGLE = 270f;

	private int mMax = 100;
	private int mProgress;
	private boolean mProgressChanged;
	private OnSeekArcChangeListener mListener;

	private final Paint mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mArcRect = new RectF();
	private float mThumbRadius;

	public SeekArc(Context context) {
		super(context);
		init();
	}

	public SeekArc(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SeekArc(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		float density = getResources().getDisplayMetrics().density;
		mThumbRadius = 12 * density;
		mArcPaint.setStyle(Paint.Style.STROKE);
		mArcPaint.setStrokeWidth(6 * density);
		mArcPaint.setStrokeCap(Paint.Cap.ROUND);
		mArcPaint.setColor(getResources().getColor(R.color.line_color));
		mProgressPaint.setStyle(Paint.Style.STROKE);
		mProgressPaint.setStrokeWidth(6 * density);
		mProgressPaint.setStrokeCap(Paint.Cap.ROUND);
		mProgressPaint.setColor(getResources().getColor(R.color.maincolor));
		mThumbPaint.setColor(getResources().getColor(R.color.maincolor_red));
	}

	public void setOnSeekArcChangeListener(OnSeekArcChangeListener listener) {
		mListener = listener;
	}

	public void setMax(int max) {
		mMax = max;
		invalidate();
	}

	public int getProgress() {
		return mProgress;
	}

	/** Sets the progress (kept within 0..max) and tells the listener, fromUser false. */
	public void setProgress(int progress) {
		updateProgress(progress, false);
	}

	/** Whether the user changed the progress during the current or last touch. */
	public boolean isProgressChanged() {
		return mProgressChanged;
	}

	private void updateProgress(int progress, boolean fromUser) {
		// Out-of-range values are clamped, e.g. 120 with max 100 becomes 100. Touch updates that
		// land on the current value return without a callback, while setProgress always calls the
		// listener.
		progress = Math.max(0, Math.min(mMax, progress));
		if (fromUser) {
			if (progress == mProgress) {
				return;
			}
			mProgressChanged = true;
		}
		mProgress = progress;
		if (mListener != null) {
			mListener.onProgressChanged(this, progress, fromUser);
		}
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The arc is inset by the thumb radius so the thumb stays inside the view.
		float radius = Math.min(w, h) / 2f - mThumbRadius;
		mArcRect.set(w / 2f - radius, h / 2f - radius, w / 2f + radius, h / 2f + radius);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// E.g. progress 50 of max 100 gives a 135-degree sweep; a max of 0 or less draws no
		// progress.
		float sweep = mMax > 0 ? SWEEP_ANGLE * mProgress / mMax : 0;
		canvas.drawArc(mArcRect, START_ANGLE, SWEEP_ANGLE, false, mArcPaint);
		canvas.drawArc(mArcRect, START_ANGLE, sweep, false, mProgressPaint);
		double angle = Math.toRadians(START_ANGLE + sweep);
		float radius = mArcRect.width() / 2;
		canvas.drawCircle(mArcRect.centerX() + (float) (radius * Math.cos(angle)),
				mArcRect.centerY() + (float) (radius * Math.sin(angle)), mThumbRadius, mThumbPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Touches in the middle are left to the views beneath.
			float dx = event.getX() - getWidth() / 2f;
			float dy = event.getY() - getHeight() / 2f;
			// The dead zone is a circle of half the arc's radius.
			if (Math.sqrt(dx * dx + dy * dy) < mArcRect.width() / 4) {
				return false;
			}
			if (getParent() != null) {
				// Stops a scrolling parent from taking over the drag.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			mProgressChanged = false;
			if (mListener != null) {
				mListener.onStartTrackingTouch(this);
			}
			updateOnTouch(event);
			return true;
		case MotionEvent.ACTION_MOVE:
			updateOnTouch(event);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mListener != null) {
				mListener.onStopTrackingTouch(this);
			}
			return true;
		}
		return super.onTouchEvent(event);
	}

	/** Maps the touch point's angle around the centre to progress. */
	private void updateOnTouch(MotionEvent event) {
		double angle = Math.toDegrees(Math.atan2(event.getY() - getHeight() / 2f,
				event.getX() - getWidth() / 2f));
		// Offset clockwise from the start, normalised to 0..360: a touch straight above the centre
		// gives atan2 -90, offset 135, so progress 50 of 100.
		double offset = ((angle - START_ANGLE) % 360 + 360) % 360;
		if (offset > SWEEP_ANGLE) {
			// In the gap at the bottom: snap to the nearer end.
			offset = offset < (SWEEP_ANGLE + 360) / 2 ? SWEEP_ANGLE : 0;
		}
		updateProgress((int) Math.round(offset / SWEEP_ANGLE * mMax), true);
	}
}
