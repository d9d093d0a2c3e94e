/*
 * onMeasure sizes the view from preferredRadius plus a child size on each side, and onLayout
 * spaces the children at equal angle steps on a circle that fits the bounds. The expanded flag
 * drives child visibility in addView, switchState and onShrinkEnd; switchState animates between
 * the centre and the places from the last layout.
 */
package com.renletro.myviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;

/**
 * Lays its children on an arc from fromDegrees to toDegrees (0 is to the right, clockwise)
 * around its centre. Collapsed, the children are hidden; switchState expands them out of the
 * centre or shrinks them back into it.
 */
public class ArcLayout extends ViewGroup {

	/** Told when a shrink has ended. */
	public interface OnAnimationsEndListener {
		void onShrink();
	}

	private static final long ANIM_DURATION = 280;

	/**
	 * The default arc is a quarter from straight up (270) to the right (360), since y grows
	 * downward.
	 */
	private float mFromDegrees = 270f;
	private float mToDegrees = 360f;
	private int mChildSize;
	private boolean mExpanded;
	private OnAnimationsEndListener mListener;

	public ArcLayout(Context context) {
		super(context);
		init();
	}

	public ArcLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ArcLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// 48 dp in pixels, e.g. 96 at density 2.
		mChildSize = (int) (48 * getResources().getDisplayMetrics().density);
	}

	public void setArc(float fromDegrees, float toDegrees) {
		mFromDegrees = fromDegrees;
		mToDegrees = toDegrees;
		requestLayout();
	}

	public int getChildSize() {
		return mChildSize;
	}

	public void setChildSize(int size) {
		mChildSize = size;
		requestLayout();
	}

	public boolean isExpanded() {
		return mExpanded;
	}

	public void setOnAnimationsEndListener(OnAnimationsEndListener listener) {
		mListener = listener;
	}

	@Override
	public void addView(View child, int index, LayoutParams params) {
		// A child added later takes the current state, so it stays hidden while collapsed.
		child.setVisibility(mExpanded ? VISIBLE : INVISIBLE);
		super.addView(child, index, params);
	}

	/** Radius that keeps neighbouring children about a child size apart. */
	private int preferredRadius() {
		int count = getChildCount();
		if (count < 2) {
			return mChildSize;
		}
		double step = Math.toRadians(Math.abs(mToDegrees - mFromDegrees)) / (count - 1);
		// Neighbouring centres are 2·r·sin(step/2) apart; solving for 1.2 child sizes with 96 px
		// children, four over 90° gives a step of 30° and r ≈ 115.2 / 0.5176 ≈ 222.
		return (int) Math.max(mChildSize, mChildSize * 1.2 / (2 * Math.sin(step / 2)));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Room for the radius and a full child on each side: 2·(222+96) = 636 before the parent's
		// spec limits it.
		int size = 2 * (preferredRadius() + mChildSize);
		setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
		int childSpec = MeasureSpec.makeMeasureSpec(mChildSize, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(childSpec, childSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int count = getChildCount();
		float cx = (r - l) / 2f;
		float cy = (b - t) / 2f;
		// Shrinks the radius when the bounds are smaller, keeping children inside: a 400 px square
		// gives min(222, 200-48) = 152.
		float radius = Math.min(preferredRadius(), Math.min(r - l, b - t) / 2f - mChildSize / 2f);
		float step = count > 1 ? (mToDegrees - mFromDegrees) / (count - 1) : 0;
		for (int i = 0; i < count; i++) {
			double angle = Math.toRadians(mFromDegrees + step * i);
			// Top-left of a child centred on the arc point; 270 degrees puts it straight above the
			// centre.
			int x = (int) (cx + radius * Math.cos(angle) - mChildSize / 2f);
			int y = (int) (cy + radius * Math.sin(angle) - mChildSize / 2f);
			getChildAt(i).layout(x, y, x + mChildSize, y + mChildSize);
		}
	}

	/** Expands the children if collapsed, otherwise shrinks them; onShrink follows a shrink. */
	public void switchState(boolean showAnimation) {
		mExpanded = !mExpanded;
		int count = getChildCount();
		if (!showAnimation || count == 0) {
			for (int i = 0; i < count; i++) {
				getChildAt(i).setVisibility(mExpanded ? VISIBLE : INVISIBLE);
			}
			// Without animation the shrink ends at once, and the listener still hears onShrink.
			if (!mExpanded) {
				onShrinkEnd();
			}
			return;
		}
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			// Offset from the child's place on the arc to the centre.
			float dx = cx - (child.getLeft() + child.getRight()) / 2f;
			float dy = cy - (child.getTop() + child.getBottom()) / 2f;
			Animation animation;
			if (mExpanded) {
				child.setVisibility(VISIBLE);
				animation = new TranslateAnimation(dx, 0, dy, 0);
				animation.setInterpolator(new DecelerateInterpolator());
			} else {
				animation = new TranslateAnimation(0, dx, 0, dy);
				animation.setInterpolator(new AccelerateInterpolator());
				// Keeps a shrunk child drawn at the centre until onShrinkEnd clears the animation.
				animation.setFillAfter(true);
				// All animations share one duration and start in the same pass, so the last
				// child's end marks the end of the shrink.
				if (i == count - 1) {
					animation.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							// Posted so the animations are not cleared from their own callback.
							post(new Runnable() {
								@Override
								public void run() {
									// Skipped if switchState expanded the layout again before the
									// shrink ended.
									if (!mExpanded) {
										onShrinkEnd();
									}
								}
							});
						}
					});
				}
			}
			animation.setDuration(ANIM_DURATION);
			child.startAnimation(animation);
		}
		invalidate();
	}

	private void onShrinkEnd() {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Clearing drops the filled-after offset, so the children return to their arc places,
			// now hidden.
			child.clearAnimation();
			child.setVisibility(INVISIBLE);
		}
		if (mListener != null) {
			mListener.onShrink();
		}
	}
}
