/*
 * Builds an arc menu by inflating arc_menu and placing added items in an ArcLayout. A touch on the
 * control area toggles the ArcLayout between expanded and shrunk and reports the new state to the
 * expand listener. Clicking an item runs the item animations, then clears them and shrinks the
 * layout. When the shrink ends, the shrink listener is told whether an item was picked. isExpanded
 * and isItemSelected are shared between these touch, click, animation and shrink callbacks.
 */
package com.renletro.myviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.renletro.R;

/**
 * 一个圆弧式菜单的实现.
 */
public class ArcMenu extends RelativeLayout {

	/**
	 * 记录菜单子项的点击事件回调接口
	 */
	public interface OnItemClickListener {
		/**
		 * Returning true consumes the click, which skips the default animate-and-collapse
		 * sequence.
		 */
		public boolean onClick(View viewClicked);
	}

	/**
	 * 菜单展开时的回调
	 */
	public interface OnExpandListener {
		public void onExpand(boolean isExpand);
	}

	/**
	 * 菜单收起的回调
	 */
	public interface OnShrinkListener {
		/**
		 * isSelected is true when the shrink followed an item click, and false when the control
		 * area caused it.
		 */
		public void onShrink(boolean isSelected);
	}

	/**
	 * Duration in milliseconds of each item's click animation.
	 */
	public static final int ANIM_DURATION = 280;

	private ArcLayout mArcLayout;
	private ImageView mImgTempCtrl;
	private OnShrinkListener onStrinklistener;
	private OnExpandListener onExpandListener;
	private View mControlLayout;
	/**
	 * Copied from the ArcLayout after each toggle, and cleared as soon as an item is clicked.
	 */
	private boolean isExpanded;
	private boolean isItemSelected;

	public ArcMenu(Context context) {
		super(context);
		init(context);
	}

	public ArcMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
		// Attributes are applied after init because they configure the ArcLayout that init looks
		// up.
		applyAttrs(attrs);
	}

	private void init(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.arc_menu, this);

		mImgTempCtrl = (ImageView) findViewById(R.id.img_temp_ctrl);

		mArcLayout = (ArcLayout) findViewById(R.id.item_layout);
		// 当整个收起动画结束后的回调监听
		mArcLayout.setOnAnimationsEndListener(new ArcLayout.OnAnimationsEndListener() {
			@Override
			public void onShrink() {
				if (onStrinklistener != null) {
					onStrinklistener.onShrink(isItemSelected);
				}
				// Resetting the flag keeps a later shrink from the control area from being
				// reported as a selection.
				if (isItemSelected) {
					isItemSelected = false;
				}
			}
		});

		mControlLayout = findViewById(R.id.control_layout);
		mControlLayout.setClickable(true);

		mControlLayout.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// The icon is chosen from the state before switching: icon_temp_ctrl while
					// expanded (about to collapse), otherwise icon_temp_ctrl_s.
					mImgTempCtrl.setBackgroundResource(mArcLayout.isExpanded() ? R.drawable.icon_temp_ctrl
							: R.drawable.icon_temp_ctrl_s);
					mArcLayout.switchState(true);

					isExpanded = mArcLayout.isExpanded();
					if (onExpandListener != null) {
						onExpandListener.onExpand(mArcLayout.isExpanded());
					}
				}
				// Returning false does not consume the event, so the clickable control still gets
				// normal click handling.
				return false;
			}
		});
	}

	private void applyAttrs(AttributeSet attrs) {
		if (attrs != null) {
			// 获取ArcLayout在XML中的属性设置
			TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ArcLayout, 0, 0);
			// 下标1: fromDegrees，下标2: toDegrees
			float fromDegrees = a.getFloat(R.styleable.ArcLayout_fromDegrees, 270f);
			float toDegrees = a.getFloat(R.styleable.ArcLayout_toDegrees, 360f);
			mArcLayout.setArc(fromDegrees, toDegrees);
			// childSize修改（下标0）
			int defaultChildSize = mArcLayout.getChildSize();
			int newChildSize = a.getDimensionPixelSize(R.styleable.ArcLayout_childSize, defaultChildSize);
			mArcLayout.setChildSize(newChildSize);
			// The TypedArray is recycled once all three values have been read.
			a.recycle();
		}
	}

	/**
	 * 添加子元件
	 */
	public void addItem(View item, OnItemClickListener listener) {
		mArcLayout.addView(item);
		// The caller's listener is wrapped so that unconsumed clicks start the collapse sequence.
		item.setOnClickListener(getItemClickListener(listener));
	}

	public void setOnShrinkListener(OnShrinkListener listener) {
		this.onStrinklistener = listener;
	}

	public void setOnExpandListener(OnExpandListener listener) {
		this.onExpandListener = listener;
	}

	private View.OnClickListener getItemClickListener(final OnItemClickListener listener) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View viewClicked) {
				if (listener != null && listener.onClick(viewClicked)) {
					return;
				}

				// Set before the animation runs, so isExpanded() already reads false while items
				// are still animating.
				isExpanded = false;
				// 先绑定被点击子元件的动画，动画结束后收起菜单
				Animation animation = bindItemAnimation(viewClicked, true, ANIM_DURATION);
				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// A zero delay moves clearing the animations and shrinking out of the
						// animation callback and into a later message-loop pass.
						postDelayed(new Runnable() {
							@Override
							public void run() {
								itemDidDisappear();
								isItemSelected = true;
							}
						}, 0);
					}
				});

				// Every other item gets the same kind of animation set and duration as the clicked
				// one.
				final int itemCount = mArcLayout.getChildCount();
				for (int i = 0; i < itemCount; i++) {
					View item = mArcLayout.getChildAt(i);
					// 为其余子项绑定动画
					if (viewClicked != item) {
						bindItemAnimation(item, false, ANIM_DURATION);
					}
				}

				// 重绘当前布局layout
				mArcLayout.invalidate();
				// Resets the control icon to the one shown in the collapsed state.
				mImgTempCtrl.setBackgroundResource(R.drawable.icon_temp_ctrl);
			}
		};
	}

	/**
	 * 菜单状态是否展开
	 */
	public boolean isExpanded() {
		return isExpanded;
	}

	/**
	 * 切换到另一个状态
	 */
	public void switchState() {
		// Same toggle as the touch handler, but the expand listener is not notified.
		mImgTempCtrl.setBackgroundResource(mArcLayout.isExpanded() ? R.drawable.icon_temp_ctrl : R.drawable.icon_temp_ctrl_s);
		mArcLayout.switchState(true);
		isExpanded = mArcLayout.isExpanded();
	}

	private Animation bindItemAnimation(final View child, final boolean isClicked, final long duration) {
		Animation animation = createItemDisapperAnimation(duration, isClicked);
		child.setAnimation(animation);
		return animation;
	}

	/**
	 * item消失时的回调实现，使其恢复原大小与透明度
	 */
	private void itemDidDisappear() {
		final int itemCount = mArcLayout.getChildCount();
		for (int i = 0; i < itemCount; i++) {
			View item = mArcLayout.getChildAt(i);
			// Clearing drops the fillAfter end state left by the click animation.
			item.clearAnimation();
		}

		// This shrink ends by firing the onShrink callback registered in init. That callback still
		// sees isItemSelected as it stood when it fires.
		mArcLayout.switchState(true);
	}

	private static Animation createItemDisapperAnimation(final long duration, boolean isClicked) {
		// true shares the set's decelerate interpolator with its children. fillAfter holds the end
		// state until itemDidDisappear clears it.
		AnimationSet animationSet = new AnimationSet(true);
		animationSet.setDuration(duration);
		animationSet.setInterpolator(new DecelerateInterpolator());
		animationSet.setFillAfter(true);
		return animationSet;
	}
}
